/*
 * Tests the Amount screen under Robolectric. Tapped denominations add up to a total shown with a
 * dollar sign. Done returns that total without the sign as the "amount" extra and finishes. Done
 * after the total has been cleared keeps the screen open and shows a toast.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmountTest {

    @Test
    public void tappedAmountsAddUpAndDoneReturnsThem() {
        Amount amount = Robolectric.setupActivity(Amount.class);
        amount.findViewById(R.id.btnTen).performClick();
        amount.findViewById(R.id.btnFif).performClick();
        // Ten plus fifty is displayed as "$60".
        assertEquals("$60", ((TextView) amount.findViewById(R.id.amtView)).getText().toString());

        amount.findViewById(R.id.btnDone).performClick();

        assertTrue(amount.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(amount).getResultCode());
        // The returned extra drops the sign, "60", which Number then shows on its amount button.
        assertEquals("60", shadowOf(amount).getResultIntent().getStringExtra("amount"));
    }

    @Test
    public void doneWithNothingPickedStaysOpen() {
        Amount amount = Robolectric.setupActivity(Amount.class);
        amount.findViewById(R.id.btnTen).performClick();
        // Clear resets the total, so Done below has nothing to return.
        amount.findViewById(R.id.btnClear).performClick();

        amount.findViewById(R.id.btnDone).performClick();

        // The screen must stay open; only the toast tells the user what to do.
        assertFalse(amount.isFinishing());
        assertEquals("Please select an amount or use the Back Button on the phone to go back.", ShadowToast.getTextOfLatestToast());
    }
}
