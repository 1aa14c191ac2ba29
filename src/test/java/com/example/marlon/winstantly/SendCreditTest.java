/*
 * Sends credit between two new accounts through the screen and the Amount picker. It checks the
 * progress message, the new history row, both balances on the server and the history loaded on
 * reopening. A second test covers the missing-field messages and the server's refusal of an
 * unknown account.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendCreditTest extends StandInServer {

    /**
     * Joins a history row's date, account number and amount into one string for comparison.
     */
    private String row(SendCredit screen, int position) {
        ListView list = screen.findViewById(R.id.lvCreditHistory);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvchDate)).getText() + " " + ((TextView) row.findViewById(R.id.tvchAccountNumber)).getText()
                + " " + ((TextView) row.findViewById(R.id.tvchAmount)).getText();
    }

    @Test
    public void sentCreditMovesAndShowsInTheHistory() throws Exception {
        Account sender = newUser(200), receiver = newUser(0);
        logIn(sender);
        SendCredit screen = open(SendCredit.class);

        // The account number is typed in lower case, and the send is still expected to reach the
        // receiver.
        type(screen, R.id.etSendCreditAccountNumber, receiver.accountNumber.toLowerCase());
        click(screen, R.id.btnSendCreditAmount);
        resultOf(screen, Amount.class, amount -> {
            click(amount, R.id.btnFif);
            click(amount, R.id.btnDone);
        });
        // The amount button shows the amount picked on Amount.
        assertEquals("50", text(screen, R.id.btnSendCreditAmount));
        click(screen, R.id.btnSendCredit);
        assertEquals("Sending Credit. Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        // After a send, the amount button goes back to "$" and the new row shows "Just Now".
        assertEquals("$", text(screen, R.id.btnSendCreditAmount));
        assertEquals("Just Now " + receiver.accountNumber + " $50.00", row(screen, 1));
        // 200 - 50 leaves the sender 150.00, and the receiver gets the 50.00.
        assertEquals("150.00", post("getUserInfo", "userID", sender.id).getString("bet_total"));
        assertEquals("50.00", post("getUserInfo", "userID", receiver.id).getString("bet_total"));

        SendCredit reopened = open(SendCredit.class);
        assertEquals(2, ((ListView) reopened.findViewById(R.id.lvCreditHistory)).getCount());
        // substring(20) skips the first 20 characters, the date part, which on reload comes from
        // the server and not "Just Now".
        assertEquals(receiver.accountNumber + " $50.00", row(reopened, 1).substring(20));
    }

    @Test
    public void missingFieldsAndARefusalAreShown() throws Exception {
        logIn(newUser(10));
        SendCredit screen = open(SendCredit.class);
        click(screen, R.id.btnSendCredit);
        assertEquals("The Account Number is required. e.g A1\nThe Amount is required\n", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etSendCreditAccountNumber, "A99");
        ((TextView) screen.findViewById(R.id.btnSendCreditAmount)).setText("10");
        click(screen, R.id.btnSendCredit);
        assertEquals("There is no account A99.", ShadowToast.getTextOfLatestToast());
        // After a refusal, the typed amount is kept.
        assertEquals("10", text(screen, R.id.btnSendCreditAmount));
    }
}
