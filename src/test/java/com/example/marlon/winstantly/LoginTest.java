/*
 * Logs in through the Login screen against StandInServer. The admin's credentials store user_id
 * "1", role "Admin", credit "1000.00" and winnings "0.00", open GameMenu and finish Login. The
 * sign-up button opens SignUp. Empty fields and a wrong password show their error texts, start
 * nothing and store no user id.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInServer {

    /**
     * Opens a fresh Login, types both fields and taps the login button, then returns the screen so
     * the caller can check its state.
     */
    private Login logInWith(String email, String password) {
        Login login = open(Login.class);
        type(login, R.id.etLoginEmail, email);
        type(login, R.id.etLoginPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void loggingInStoresTheUserAndOpensTheMenu() {
        Login login = logInWith(ADMIN_EMAIL, ADMIN_PASSWORD);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0);
        assertEquals("1", prefs.getString("user_id", null));
        assertEquals("Admin", prefs.getString("role", null));
        assertEquals("1000.00", prefs.getString("credit", null));
        assertEquals("0.00", prefs.getString("winnings", null));
        assertEquals(GameMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // A second Login is opened because the first one is already finishing.
        Login again = open(Login.class);
        click(again, R.id.btnLoginSignUp);
        assertEquals(SignUp.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        Login empty = logInWith("", "");
        // Both field checks fail at once, so their two lines are joined in order.
        assertEquals("Please enter your email address.\nPlease enter your password.\n", text(empty, R.id.tvLoginError));

        Login wrong = logInWith(ADMIN_EMAIL, "wrong");
        // The server's "message" is shown verbatim when "success" is not 1.
        assertEquals("The email address or password is incorrect.", text(wrong, R.id.tvLoginError));
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // The failure path must not write preferences, so no "user_id" key exists afterwards.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0).contains("user_id"));
    }
}
