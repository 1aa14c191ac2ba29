/*
 * Starts the background service from onStart when the shared flag
 * WinstantlyConstants.isServiceRunning is false. It also routes each of eight menu buttons to the
 * screen it opens. onCreate opens the preferences file and registers this activity as the click
 * listener for every button. onClick maps the clicked view's id to an activity class and starts
 * that class. Only the Transfer screen gets an extra: the stored winnings, parsed to a double.
 */
package com.example.marlon.winstantly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The main menu: a button for each screen of the app.
 */
public class GameMenu extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Opened in onCreate and read again in onClick, so a click always sees the winnings as
     * currently stored, not as they were when the menu was created.
     */
    SharedPreferences prefs;

    @Override
    protected void onStart()
    {
        super.onStart();

        //Starts the background service if it is not already running
        if (!WinstantlyConstants.isServiceRunning)
        {
            WinstantlyConstants.winstantly_Service = new Intent(this.getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_menu);

        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);

        int[] buttons = { R.id.btnMenuPlayGame, R.id.btnMenuBettingHistory, R.id.btnMenuSendCredit, R.id.btnMenuTransfer,
                R.id.btnMenuPayoutCollect, R.id.btnMenuMessages, R.id.btnMenuUserInfo, R.id.btnMenuUsers };
        // Each id here must exist in activity_game_menu, otherwise findViewById returns null and
        // setOnClickListener throws.
        for (int button : buttons) { findViewById(button).setOnClickListener(this); }
    }

    @Override
    public void onClick(View v)
    {
        Class<?> screen;
        switch (v.getId())
        {
            case R.id.btnMenuPlayGame: screen = PlayGame.class; break;
            case R.id.btnMenuBettingHistory: screen = BettingHistory.class; break;
            case R.id.btnMenuSendCredit: screen = SendCredit.class; break;
            case R.id.btnMenuTransfer: screen = Transfer.class; break;
            case R.id.btnMenuPayoutCollect: screen = PayoutCollect.class; break;
            case R.id.btnMenuMessages: screen = MessageList.class; break;
            case R.id.btnMenuUserInfo: screen = UserInfo.class; break;
            // The default arm covers btnMenuUsers and any other registered view, so a button added
            // to the array but not to this switch opens Users.
            default: screen = Users.class; break;
        }

        Intent intent = new Intent(this, screen);
        // Stored "12.50" is sent as 12.5; with no stored value the "0.00" default sends 0.0; a
        // text that is not a number makes parseDouble throw.
        if (screen == Transfer.class)
        {
            //Transfer fills in the stored winnings when they are passed on
            intent.putExtra("xwinnings", Double.parseDouble(prefs.getString("winnings", "0.00")));
        }
        startActivity(intent);
    }
}
