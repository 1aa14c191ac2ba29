/*
 * Seeds the stored winnings, opens GameMenu and clicks each of the eight buttons in turn. After
 * each click it checks the class of the started activity. For Transfer it also checks the
 * "xwinnings" extra parsed from the seeded value.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    @Test
    public void eachButtonOpensItsScreen() {
        // Stored before any click, because onClick reads "winnings" at the moment of the click.
        RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0).edit()
                .putString("winnings", "12.50").commit();
        GameMenu menu = Robolectric.setupActivity(GameMenu.class);

        int[] buttons = { R.id.btnMenuPlayGame, R.id.btnMenuBettingHistory, R.id.btnMenuSendCredit, R.id.btnMenuTransfer,
                R.id.btnMenuPayoutCollect, R.id.btnMenuMessages, R.id.btnMenuUserInfo, R.id.btnMenuUsers };
        Class<?>[] screens = { PlayGame.class, BettingHistory.class, SendCredit.class, Transfer.class,
                PayoutCollect.class, MessageList.class, UserInfo.class, Users.class };
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // A delta of 0 is enough because "12.50" parses to exactly 12.5.
            if (screens[i] == Transfer.class) assertEquals(12.5, started.getDoubleExtra("xwinnings", 0), 0);
        }
    }
}
