/*
 * Tests MessageList through StandInServer's sendMessage and getMessages calls. A player sees a
 * message from an admin and does not see the send-to field. The player's reply shows at the top as
 * from "You" and reaches user 1. An admin must enter a message text and can address a message to
 * an account number. A message with an empty send-to field does not reach that player's inbox. The
 * help icon opens HelpScreen with the message_list_help text.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest extends StandInServer {

    /**
     * Builds the row with getView and a null convertView, so a new row is inflated even when it is
     * off screen, and returns it as "sender: text".
     */
    private String row(MessageList screen, int position) {
        ListView list = screen.findViewById(R.id.lvMessageList);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvMessageSentBy)).getText() + ": " + ((TextView) row.findViewById(R.id.tvMessageText)).getText();
    }

    @Test
    public void aUserReadsAndAnswersTheAdmins() throws Exception {
        Account player = newUser(0);
        // User id "1" is the admin account; LoginTest shows it logging in with role "Admin".
        post("sendMessage", "userID", "1", "message", "Welcome!", "account_number", player.accountNumber);
        logIn(player);

        MessageList screen = open(MessageList.class);
        assertEquals(View.GONE, screen.findViewById(R.id.etMessageListSendTo).getVisibility());
        assertEquals("Admin: Welcome!", row(screen, 0));

        type(screen, R.id.etMessageListText, "Thank you");
        click(screen, R.id.btnMessageListSend);
        assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
        // The reply appears at position 0, above the admin's message.
        assertEquals("You: Thank you", row(screen, 0));
        JSONObject toAdmin = post("getMessages", "userID", "1", "pageCount", "0").getJSONArray("messages").getJSONObject(0);
        // Reads the admin's inbox directly from the server and checks the message text and its
        // sent_by name.
        assertEquals("Thank you from Player Number", toAdmin.getString("message") + " from " + toAdmin.getString("sent_by"));
    }

    @Test
    public void anAdminWritesToAnAccountAndOpensTheHelp() throws Exception {
        Account player = newUser(0);
        logIn(admin());
        MessageList screen = open(MessageList.class);

        click(screen, R.id.btnMessageListSend);
        // With neither field filled in, only the message text is reported missing.
        assertEquals("The Message is required\n", text(screen, R.id.tvErrorMessage));

        type(screen, R.id.etMessageListSendTo, player.accountNumber);
        type(screen, R.id.etMessageListText, "Your payout is ready");
        click(screen, R.id.btnMessageListSend);
        JSONObject received = post("getMessages", "userID", player.id, "pageCount", "0").getJSONArray("messages").getJSONObject(0);
        assertEquals("Admin: Your payout is ready", received.getString("sent_by") + ": " + received.getString("message"));
        type(screen, R.id.etMessageListSendTo, "");
        type(screen, R.id.etMessageListText, "To the Admins");
        click(screen, R.id.btnMessageListSend);
        // The player's inbox still holds one message, so the message sent with an empty send-to
        // field did not go to the player.
        assertEquals(1, post("getMessages", "userID", player.id, "pageCount", "0").getJSONArray("messages").length());

        click(screen, R.id.ivMessageListHelp);
        Intent help = shadowOf(screen).getNextStartedActivity();
        // The started intent is opened as a real activity, so HelpScreen resolves its string
        // resource from the "message_to_show" extra.
        HelpScreen helpScreen = open(HelpScreen.class, help);
        assertEquals(helpScreen.getString(R.string.message_list_help), text(helpScreen, R.id.tvHelpText));
    }
}
