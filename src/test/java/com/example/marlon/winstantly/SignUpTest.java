/*
 * Signs up through the screen and reads back whichever of the success or error text is shown. It
 * covers a new account that can log in, a reused email, the field checks made before any request,
 * no network, and a server that cannot be reached.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends StandInServer {

    /**
     * Opens a fresh screen for each attempt, so no field or message carries over between calls.
     */
    private String signUp(String name, String email, String password, String confirm) {
        SignUp screen = open(SignUp.class);
        type(screen, R.id.etSignUpName, name);
        type(screen, R.id.etSignUpEmailAddress, email);
        type(screen, R.id.etSignUpPassword, password);
        type(screen, R.id.etSignUpConfirmPassword, confirm);
        click(screen, R.id.btnSignUp);
        // The button must be enabled again once the attempt ends, whether it succeeded or failed.
        assertTrue(screen.findViewById(R.id.btnSignUp).isEnabled());
        View shown = screen.findViewById(R.id.tvSignUpSuccess).getVisibility() == View.VISIBLE
                ? screen.findViewById(R.id.tvSignUpSuccess) : screen.findViewById(R.id.tvSignUpError);
        return (shown.getId() == R.id.tvSignUpSuccess ? "ok: " : "error: ") + text(screen, shown.getId());
    }

    @Test
    public void signUpMakesAnAccountThatCanLogIn() throws Exception {
        // The admin holds A1, and the other tests in this class create no accounts, so the first
        // sign-up here gets A2 in any test order.
        assertEquals("ok: Your account A2 was created. You may now log in.",
                signUp("Mark Fuller-Smith", "mark.fuller@winstantly.com", "secret123", "secret123"));
        assertEquals("User", post("login", "email", "mark.fuller@winstantly.com", "password", "secret123").getString("role"));

        // The email alone decides reuse: a different name with the same address is still refused.
        assertEquals("error: That email address is already in use.",
                signUp("Mark Fuller", "mark.fuller@winstantly.com", "secret123", "secret123"));
        // An address with a plus sign, hyphens and a subdomain is accepted.
        assertEquals("ok: Your account A3 was created. You may now log in.",
                signUp("Mark Fuller", "mark-fuller+games@mail.winstantly.org", "secret123", "secret123"));
    }

    @Test
    public void fieldsAreCheckedBeforeAnyRequest() {
        assertEquals("error: Please enter your full name.\nPlease enter your email address.\nPlease enter the New Password.\n",
                signUp("", "", "", ""));
        // A one-word name and an email with no dot after the @ both fail, and both messages are
        // joined.
        assertEquals("error: Please enter a valid name. example Mark Fuller.\nPlease enter a valid email address.\n",
                signUp("Mark", "mark@winstantly", "secret123", "secret123"));
        assertEquals("error: The New Password and Confirm Password do not match. They must be the same.\n",
                signUp("Mark Fuller", "mark@winstantly.com", "secret123", "secret124"));
        // Seven characters fall short of the 8 to 16 range.
        assertEquals("error: The new password must be between 8 and 16 characters in length.\n",
                signUp("Mark Fuller", "mark@winstantly.com", "secret1", "secret1"));
    }

    @Test
    public void noNetworkAndNoReplyShowTheirErrors() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the screen refuse before sending anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("error: Please connect to the internet by turning on wifi or your data service.",
                signUp("Mark Fuller", "mark@winstantly.com", "secret123", "secret123"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored, but the app is pointed at port 1 on localhost, where the
        // request fails, to reach the upload error.
        withServer("http://127.0.0.1:1", () -> assertEquals("error: An error occurred while uploading. Please try again.",
                signUp("Mark Fuller", "mark@winstantly.com", "secret123", "secret123")));
    }
}
