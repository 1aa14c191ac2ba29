/*
 * Shows a user's account details and changes the password through the screen. It checks the
 * password area toggle, a change confirmed by a fresh login and the refusal of the old password.
 * Other tests cover the checks made before any request, a reply with null and empty totals, and
 * closing the screen while it loads.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest extends StandInServer {

    /**
     * Fills the three password fields, taps change and returns the latest toast, which carries
     * either the server's answer or the check messages.
     */
    private String changePassword(UserInfo screen, String current, String password, String confirm) {
        type(screen, R.id.etUserInfoCurPass, current);
        type(screen, R.id.etUserInfoNewPass, password);
        type(screen, R.id.etUserInfoConPass, confirm);
        click(screen, R.id.btnUserInfoChangePass);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheAccountAndChangesThePassword() throws Exception {
        // 25 of credit shows as $25.00; the name comes from the sign-up in newUser.
        Account player = newUser(25);
        logIn(player);
        UserInfo screen = open(UserInfo.class);
        assertEquals("Account Number: " + player.accountNumber, text(screen, R.id.tvUserInfoAccNumber));
        assertEquals("Username: Player Number", text(screen, R.id.tvUserInfoUsername));
        assertEquals("Email Address: " + player.email, text(screen, R.id.tvUserInfoEmail));
        assertEquals("Credit: $25.00", text(screen, R.id.tvUserInfoBetT));
        assertEquals("Winnings: $0.00", text(screen, R.id.tvUserInfoWinT));

        // The instruction text toggles the password area and swaps its own label.
        click(screen, R.id.tvUserInfoPassInstr);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llUserInfoPasswordArea).getVisibility());
        assertEquals("Hide Password", text(screen, R.id.tvUserInfoPassInstr));

        assertEquals("Your password was changed.", changePassword(screen, player.password, "newSecret1", "newSecret1"));
        // Logging in with the new password on the server confirms the change.
        assertEquals(1, post("login", "email", player.email, "password", "newSecret1").getInt("success"));
        // The old password is now wrong, so a second change with it is refused.
        assertEquals("The current password is incorrect.", changePassword(screen, player.password, "newSecret2", "newSecret2"));

        click(screen, R.id.tvUserInfoPassInstr);
        assertEquals(View.GONE, screen.findViewById(R.id.llUserInfoPasswordArea).getVisibility());
        assertEquals("Change Password", text(screen, R.id.tvUserInfoPassInstr));
    }

    @Test
    public void passwordFieldsAreCheckedBeforeAnyRequest() throws Exception {
        logIn(newUser(0));
        UserInfo screen = open(UserInfo.class);
        // With the new password empty, only the two empty-field messages appear, though the
        // confirm field holds "x".
        assertEquals("Please enter the current Password.\nPlease enter the New Password.\n", changePassword(screen, "", "", "x"));
        assertEquals("The New Password and Confirm Password do not match. They must be the same.\n"
                + "The New Password cannot be the same as the Current Password.\n", changePassword(screen, "secret123", "secret123", "other"));
        assertEquals("The new password must be between 8 and 16 characters in length.\n", changePassword(screen, "secret123", "abc", "abc"));
    }

    @Test
    public void aBadReplyOrAClosedScreenIsNoCrash() throws Exception {
        logIn(newUser(0));
        // Every request gets this fixed reply, with a null bet_total and an empty win_total. The
        // screen must still show the message and leave the account number empty.
        withReply("{\"success\":1,\"message\":\"Your details.\",\"username\":\"New\",\"email\":\"new@winstantly.com\","
                + "\"account_number\":\"A9\",\"bet_total\":null,\"win_total\":\"\"}", () -> {
            UserInfo screen = open(UserInfo.class);
            assertEquals("Your details.", ShadowToast.getTextOfLatestToast());
            assertEquals("", text(screen, R.id.tvUserInfoAccNumber));
        });

        // Closes the screen while its opening load is held, with no actions needed, since the load
        // starts when the screen opens.
        closeWhileLoading(UserInfo.class, new Intent(RuntimeEnvironment.getApplication(), UserInfo.class), screen -> { });
    }
}
