/*
 * Tests paging and filtering in PayoutCollect against StandInServer, using 31 payout requests for
 * one account opened by the admin. The first page shows 29 requests, and scrolling to the end
 * reaches 31. Choosing a filter starts again at 29. A page load that is held back and released
 * only after a newer filter was chosen must not add rows, so the count stays at 29.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PayoutCollect's pages, on a stand-in of their own so that PayoutCollectTest's refnos stay 1, 2, ... */
@RunWith(RobolectricTestRunner.class)
public class PayoutCollectPagesTest extends StandInServer {

    @Test
    public void aNewFilterPagesFromTheStartAndDropsTheLoadItReplaces() throws Exception {
        Account player = newUser(0);
        // 31 requests are more than the 29 shown at first, so reaching all of them needs a second
        // page.
        for (int i = 0; i < 31; i++) post("makePayoutRequest", "userID", "1", "account_number", player.accountNumber);
        logIn(admin());
        PayoutCollect screen = open(PayoutCollect.class);
        ListView payouts = screen.findViewById(R.id.lvPayoutData);
        assertEquals("Top 29 payout(s)", text(screen, R.id.tvPayoutInfo));
        scrollToEnd(payouts);
        assertEquals("Top 31 payout(s)", text(screen, R.id.tvPayoutInfo));

        // A new filter starts paging from the first page again, shown by the label dropping back
        // to 29.
        filter(screen, "New");
        assertEquals("Top 29 payout(s)", text(screen, R.id.tvPayoutInfo));
        scrollToEnd(payouts);
        assertEquals("Top 31 payout(s)", text(screen, R.id.tvPayoutInfo));

        filter(screen, "New and Completed");
        // The page load started by the scroll below is held back here and only run after the
        // filter changes.
        List<Runnable> held = holdAsyncTasks();
        scrollToEnd(payouts);
        filter(screen, "New");
        held.forEach(Runnable::run);
        idle();
        assertEquals("Top 29 payout(s)", text(screen, R.id.tvPayoutInfo));
        // Data rows are counted by removing header and footer views from the adapter count, which
        // confirms the late page added nothing.
        assertEquals(29, payouts.getAdapter().getCount() - payouts.getHeaderViewsCount() - payouts.getFooterViewsCount());
    }
}
