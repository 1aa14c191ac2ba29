/*
 * Tests BettingHistory's paging against StandInServer. A new user places 31 bets, and the list
 * first shows 29 rows plus one footer view. Scrolling to the end loads the rest and removes the
 * footer. The last row then shows the expected type, numbers and amount.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BettingHistoryTest extends StandInServer {

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        Account player = newUser(40);
        placeBets(player, 31);
        logIn(player);

        BettingHistory screen = open(BettingHistory.class);
        ListView list = screen.findViewById(R.id.lvBetHistory);
        // The adapter count includes the footer, so subtracting it leaves 29 data rows on the
        // first page.
        assertEquals(29, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());

        scrollToEnd(list);

        // No footer remains once all 31 bets are loaded, so list.getCount() counts data rows only.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(31, list.getCount());
        // Position 30 is the 31st and last row; it is built directly with getView and a null
        // convertView, so it does not need to be on screen.
        View row = list.getAdapter().getView(30, null, list);
        assertEquals("Big Boss 7 $1.00", ((TextView) row.findViewById(R.id.tvbhType)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvbhNumbers)).getText() + " " + ((TextView) row.findViewById(R.id.tvbhAmount)).getText());
    }
}
