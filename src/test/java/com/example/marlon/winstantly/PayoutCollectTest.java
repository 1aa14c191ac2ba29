package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayoutCollectTest extends StandInServer {

    @Test
    public void anAdminRequestsAPayoutAndTheHolderOpensIt() throws Exception {
        // The player gets no credit, so the request's amount is 0.00, as checked at the end.
        Account player = newUser(0);
        logIn(admin());
        PayoutCollect admin = open(PayoutCollect.class);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.llAdminArea).getVisibility());
        assertEquals("No data", text(admin, R.id.tvPayoutInfo));

        type(admin, R.id.etPayoutAccountNumber, player.accountNumber);
        click(admin, R.id.btnPayoutRequest);
        // The request number is 1 because each test class starts its own fresh server, and this is
        // its first payout.
        assertEquals("The payout request 1 was made for " + player.accountNumber + ".", text(admin, R.id.tvPCListSuccess));
        assertEquals("Top 1 payout(s)", text(admin, R.id.tvPayoutInfo));
        ListView payouts = admin.findViewById(R.id.lvPayoutData);
        shadowOf(payouts).performItemClick(1);
        assertEquals("1", shadowOf(admin).getNextStartedActivity().getStringExtra("refno"));

        // The new request is in New status, so the Completed filter empties the list and the New
        // filter brings it back.
        filter(admin, "Completed");
        assertEquals("No data", text(admin, R.id.tvPayoutInfo));
        filter(admin, "New");
        assertEquals("Top 1 payout(s)", text(admin, R.id.tvPayoutInfo));

        logIn(player);
        // Opening the same screen as a plain user shows the user area instead of the admin area.
        PayoutCollect holder = open(PayoutCollect.class);
        assertEquals(View.VISIBLE, holder.findViewById(R.id.llUserArea).getVisibility());
        assertEquals("Top 1 collect(s)", text(holder, R.id.tvCollectInfo));
        shadowOf((ListView) holder.findViewById(R.id.lvCollectData)).performItemClick(1);
        Intent confirm = shadowOf(holder).getNextStartedActivity();
        assertEquals(PayoutCollectConfirm.class.getName(), confirm.getComponent().getClassName());
        // The four extras are joined into one string so that a single assert checks them all.
        assertEquals("1 Admin 0.00 " + player.accountNumber, confirm.getStringExtra("refno") + " " + confirm.getStringExtra("company")
                + " " + confirm.getStringExtra("transaction_amount") + " " + confirm.getStringExtra("account_number"));
    }
}
