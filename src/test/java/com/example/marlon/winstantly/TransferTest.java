/*
 * Turns a player's server-drawn winnings into credit through the transfer screen. It checks the
 * message, the stored winnings and credit, the cleared password and a second attempt refused for
 * lack of winnings. A second test uses stored preferences alone for the no-winnings and
 * empty-field cases, then closes the screen while a request is held.
 */
package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends StandInServer {

    @Test
    public void winningsBecomeCredit() throws Exception {
        Account player = newUser(0);
        // Winnings are random, so the expected values below are derived from this amount and the
        // credit read next.
        double winnings = winSomething(player);
        double credit = post("getUserInfo", "userID", player.id).getDouble("bet_total");
        SharedPreferences prefs = logIn(player);

        // The winnings shown come from the xwinnings extra, while the amount field comes from the
        // stored preferences.
        Transfer screen = open(Transfer.class, new Intent(RuntimeEnvironment.getApplication(), Transfer.class).putExtra("xwinnings", winnings));
        assertEquals(NumberFormat.getCurrencyInstance(Locale.US).format(winnings), text(screen, R.id.tvTransferWinnings));
        assertEquals(prefs.getString("winnings", null), text(screen, R.id.etTransferAmount));
        type(screen, R.id.etTransferPassword, player.password);
        click(screen, R.id.btnTransfer);

        // The whole winnings move, so credit becomes the old credit plus the winnings, formatted
        // with two decimals.
        assertEquals(String.format(Locale.ROOT, "%.2f of your winnings is now credit.", winnings), text(screen, R.id.tvTransferError));
        assertEquals("0.00", prefs.getString("winnings", null));
        assertEquals(String.format(Locale.ROOT, "%.2f", credit + winnings), prefs.getString("credit", null));
        assertEquals("", text(screen, R.id.etTransferPassword));
        assertEquals("$0.00", text(screen, R.id.tvTransferWinnings));
        // With winnings now 0.00, any further amount is refused.
        type(screen, R.id.etTransferAmount, "5");
        type(screen, R.id.etTransferPassword, player.password);
        click(screen, R.id.btnTransfer);
        assertEquals("You currently have no Winnings to facilitate a transfer.", text(screen, R.id.tvTransferError));
    }

    @Test
    public void noWinningsAndEmptyFieldsAreRefused() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0);
        // No server account backs user 2; the no-winnings check is made on the stored value alone.
        prefs.edit().putString("user_id", "2").putString("winnings", "0.00").commit();
        Transfer none = open(Transfer.class);
        type(none, R.id.etTransferAmount, "5");
        type(none, R.id.etTransferPassword, "secret123");
        click(none, R.id.btnTransfer);
        assertEquals("You currently have no Winnings to facilitate a transfer.", text(none, R.id.tvTransferError));

        prefs.edit().putString("winnings", "10.00").commit();
        Transfer empty = open(Transfer.class);
        // Both empty fields are listed in one message.
        click(empty, R.id.btnTransfer);
        assertEquals("Please enter the amount\nYour password is required\n", text(empty, R.id.tvTransferError));

        // Destroys the screen while its transfer request is held, checks that its dialog is gone,
        // then lets the request finish.
        closeWhileLoading(Transfer.class, new Intent(RuntimeEnvironment.getApplication(), Transfer.class), screen -> {
            type(screen, R.id.etTransferAmount, "5");
            type(screen, R.id.etTransferPassword, "secret123");
            click(screen, R.id.btnTransfer);
        });
    }
}
