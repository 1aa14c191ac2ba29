/*
 * Tests PayoutCollectConfirm opened with the extras of a payout request. A player collects 5 from
 * winnings gained by winSomething; the button is then disabled and win_total drops by 5. The admin
 * then confirms a $5.00 payout to the player's account, and the completed history lists it.
 * Further tests refuse an empty amount with a toast and an amount above what can be collected with
 * an error. They also run the collection through closeWhileLoading from StandInServer.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayoutCollectConfirmTest extends StandInServer {

    /** Opens the confirmation as the notification and the payout list do. */
    private PayoutCollectConfirm openRequest(JSONObject request, String amount) throws Exception {
        // transaction_date comes from the request's "date" field, and company is always "Admin"
        // here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayoutCollectConfirm.class)
                .putExtra("refno", request.getString("refno")).putExtra("transaction_date", request.getString("date"))
                .putExtra("company", "Admin").putExtra("transaction_amount", amount)
                .putExtra("account_number", request.getString("account_number"));
        return open(PayoutCollectConfirm.class, intent);
    }

    @Test
    public void theHolderCollectsAndTheAdminPaysOut() throws Exception {
        Account player = newUser(0);
        double winnings = winSomething(player);
        // User "1", the admin, creates the request for the player's account number.
        JSONObject request = post("makePayoutRequest", "userID", "1", "account_number", player.accountNumber);

        logIn(player);
        // Opened by the player with amount "0.00"; the collect layout is expected to be shown.
        PayoutCollectConfirm collect = openRequest(request, "0.00");
        assertEquals(View.VISIBLE, collect.findViewById(R.id.llCollectConfirm).getVisibility());
        assertEquals("Admin", text(collect, R.id.tvCollectConfirmCompany));
        type(collect, R.id.etCollectAmount, "5");
        click(collect, R.id.btnCollectConfirm);
        assertEquals("5.00 was collected from your winnings.", text(collect, R.id.tvPCSuccess));
        assertFalse(collect.findViewById(R.id.btnCollectConfirm).isEnabled());
        // The server's win_total is compared within 0.001, since it arrives as a double.
        assertEquals(winnings - 5, post("getUserInfo", "userID", player.id).getDouble("win_total"), 0.001);

        logIn(admin());
        // Opened again by the admin, now with the 5.00 that was collected as the transaction
        // amount.
        PayoutCollectConfirm payout = openRequest(request, "5.00");
        assertEquals(View.VISIBLE, payout.findViewById(R.id.llPayoutConfirm).getVisibility());
        assertEquals("$5.00 " + player.accountNumber, text(payout, R.id.tvPayoutConfirmAmount) + " " + text(payout, R.id.tvPayoutConfirmAccNumber));
        click(payout, R.id.btnPayoutConfirm);
        assertEquals("The payout of 5.00 to " + player.accountNumber + " is completed.", text(payout, R.id.tvPCSuccess));
        assertFalse(payout.findViewById(R.id.btnPayoutConfirm).isEnabled());
        // The first entry on the completed-status page of the admin's history is expected to be
        // this request.
        assertEquals("completed", post("getPayoutCollectHistory", "userID", "1", "pageCount", "0", "status", " status='completed'")
                .getJSONArray("mydata").getJSONObject(0).getString("status"));
    }

    @Test
    public void anEmptyOrTooLargeCollectionIsRefused() throws Exception {
        Account player = newUser(0);
        JSONObject request = post("makePayoutRequest", "userID", "1", "account_number", player.accountNumber);
        logIn(player);
        PayoutCollectConfirm collect = openRequest(request, "0.00");

        click(collect, R.id.btnCollectConfirm);
        // Without an amount only a toast appears, before any request is made.
        assertEquals("Please enter the Amount you would like to collect", ShadowToast.getTextOfLatestToast());

        type(collect, R.id.etCollectAmount, "5");
        click(collect, R.id.btnCollectConfirm);
        // A new user without winnings can collect at most 0.00, so 5 is refused, the success line
        // stays hidden and the button stays enabled for another try.
        assertEquals("You can collect at most 0.00.", text(collect, R.id.tvPCError));
        assertEquals(View.GONE, collect.findViewById(R.id.tvPCSuccess).getVisibility());
        assertTrue(collect.findViewById(R.id.btnCollectConfirm).isEnabled());

        // Only the refno extra is given; the typing and the click are handed to closeWhileLoading
        // from StandInServer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayoutCollectConfirm.class).putExtra("refno", request.getString("refno"));
        closeWhileLoading(PayoutCollectConfirm.class, intent, screen -> {
            type(screen, R.id.etCollectAmount, "5");
            click(screen, R.id.btnCollectConfirm);
        });
    }
}
