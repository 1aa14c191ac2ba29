package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayGameTest extends StandInServer {

    @Before
    public void registerGameSound() {
        // Registers the game sound's resource address with the shadow media player, with a 1000 ms
        // duration and no preparation delay, so the screen's player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.example.marlon.winstantly/" + R.raw.sound_game),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Taps a game button, then picks the number, quantity and amount on Number and Amount. */
    private void queue(PlayGame game, int gameButton, String number, String quantity, int amountButton) {
        // The game button starts Number for a result, which resultOf then runs and hands back.
        click(game, gameButton);
        resultOf(game, Number.class, pick -> {
            // Number shows the game type as the label of the button that opened it.
            assertEquals(((TextView) game.findViewById(gameButton)).getText().toString(), text(pick, R.id.tvNumberGameType));
            type(pick, R.id.etNumber, number);
            type(pick, R.id.etNumberQuantity, quantity);
            click(pick, R.id.btnNumberAmount);
            // Amount's result must reach Number before Number's Done is tapped, or Number would
            // send its result without an amount.
            resultOf(pick, Amount.class, amount -> {
                click(amount, amountButton);
                click(amount, R.id.btnDone);
            });
            click(pick, R.id.btnNumberDone);
        });
    }

    private void answerLatestDialog() {
        // Taps the positive button of the newest alert, then idles so any work it posted on the
        // main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void queueDeleteAndPostBetsThenPlayAgain() throws Exception {
        Account player = newUser(100);
        logIn(player);
        // Built through a controller rather than open so that the test can later pause, stop and
        // destroy it and check the media player afterwards.
        ActivityController<PlayGame> controller = Robolectric.buildActivity(PlayGame.class).setup();
        idle();
        PlayGame game = controller.get();
        assertEquals("$100.00", text(game, R.id.tvPlayGameCredit));

        // Two Big Boss bets at $10 plus one Double Down bet at $50 make 3 bets and $70.
        queue(game, R.id.btnGameBigBoss, "12345", "2", R.id.btnTen);
        queue(game, R.id.btnGameDoubleDown, "54321", "1", R.id.btnFif);
        assertEquals("Bets: 3. Total: $70.00", text(game, R.id.tvGameSaleTotal));

        ListView list = game.findViewById(R.id.listView);
        assertEquals("Double Down", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvGameType)).getText());
        // Position 2 is the Double Down bet, so deleting it after confirming leaves 2 bets worth
        // $20.
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnDelete).performClick();
        answerLatestDialog();
        assertEquals("Sale Total: $20.0", text(game, R.id.tvGameSaleTotal));
        // 100 more bets on top of the 2 queued ones would pass the 100-bet cap, so none are added.
        receiveBets(game, "100", "1");
        assertEquals("Bets: 2. You can only make a maximum of 100 bets. Current Bet Total: $20.00", text(game, R.id.tvGameSaleTotal));

        click(game, R.id.btnGameOK);

        // The server charged the 2 posted bets: 100 - 20 leaves 80.00 of credit.
        JSONObject account = post("getUserInfo", "userID", player.id);
        assertEquals("80.00", account.getString("bet_total"));
        NumberFormat dollars = NumberFormat.getCurrencyInstance(Locale.US);
        assertEquals("$80.00", text(game, R.id.tvPlayGameCredit));
        // Winnings are drawn by the server, so the screen is compared with the server's own
        // figure.
        assertEquals(dollars.format(account.getDouble("win_total")), text(game, R.id.tvPlayGameWinnings));
        assertEquals("80.0", RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0).getString("credit", null));
        assertEquals("Sale Total: $20.00", text(game, R.id.tvGameSaleTotal));
        assertEquals(3, list.getCount()); // the header and the two results
        // The list now shows results, and row 1 is the first $10 bet.
        TextView bet = list.getAdapter().getView(1, null, list).findViewById(R.id.tvbsBet);
        assertEquals("$10.00", bet.getText().toString());
        assertEquals("New Game", text(game, R.id.btnGameOK));
        assertFalse(game.findViewById(R.id.btnGameBigBoss).isEnabled());

        // Pressing New Game resets the bet count and enables the game buttons again.
        click(game, R.id.btnGameOK);
        assertEquals("OK", text(game, R.id.btnGameOK));
        assertEquals("Bets: 0. Total: $0", text(game, R.id.tvGameSaleTotal));
        assertTrue(game.findViewById(R.id.btnGameBigBoss).isEnabled());

        // Cancel asks first; confirming opens GameMenu and finishes this screen.
        click(game, R.id.btnGameCancel);
        answerLatestDialog();
        assertEquals(GameMenu.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen must take its media player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.player).getState());
    }

    /**
     * Skips the Number screen: the result of the Triple Down request is handed back directly with
     * the given quantity and amount on the number 123.
     */
    private void receiveBets(PlayGame game, String quantity, String amount) {
        click(game, R.id.btnGameTripleDown);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("number", "123").putExtra("quantity", quantity).putExtra("amount", amount));
    }

    @Test
    public void betLimitsAndEmptyChoicesAreRefused() {
        // Credit and user are put straight into the preferences; nothing in this test asks the
        // server for them.
        RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0).edit()
                .putString("user_id", "2").putString("credit", "100.00").commit();
        PlayGame game = open(PlayGame.class);

        // OK with an empty queue is refused with a toast.
        click(game, R.id.btnGameOK);
        assertEquals("Please select at least one number", ShadowToast.getTextOfLatestToast());

        receiveBets(game, "60", "1");
        // 60 queued plus 41 more would make 101, over the 100 cap, so the count stays 60.
        receiveBets(game, "41", "1");
        assertEquals("Bets: 60. You can only make a maximum of 100 bets. Current Bet Total: $60.00", text(game, R.id.tvGameSaleTotal));

        // One $50 bet on top of $60 queued would need $110 against $100 of credit, so it is
        // refused.
        receiveBets(game, "1", "50");
        assertEquals("Bets: 60. You don't have enough credit for this bet. Current Bet Total: $60.00", text(game, R.id.tvGameSaleTotal));
        ListView list = game.findViewById(R.id.listView);
        assertEquals(60, list.getCount());

        // A $2.50 bet fits: 60 + 2.50 = 62.50 ≤ 100. Position 60 is that 61st bet.
        receiveBets(game, "1", "2.50");
        assertEquals("Bets: 61. Total: $62.50", text(game, R.id.tvGameSaleTotal));
        assertEquals("$2.50", ((TextView) list.getAdapter().getView(60, null, list).findViewById(R.id.tvAmount)).getText());

        Number number = open(Number.class);
        // With all three fields empty, Number lists every missing field in one toast and stays
        // open.
        click(number, R.id.btnNumberDone);
        assertEquals("The Number is required\nThe Quantity is required\nThe Amount is required\n", ShadowToast.getTextOfLatestToast());
        assertFalse(number.isFinishing());
    }
}
