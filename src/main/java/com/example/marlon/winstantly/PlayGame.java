/*
 * Runs a betting screen: the player picks one of three game types, each pick opens the Number
 * screen, and the bets it returns are added to a pending list capped at 100 bets and at the stored
 * credit. OK posts every pending bet in one form request on a background task. On success it
 * deducts the sale from the credit, adds the returned win total to the winnings, saves both to
 * shared preferences and lists the per-bet results under a header. The OK button's label decides
 * whether a tap submits bets or resets the screen for a new game. Looping background music keeps
 * playing while a number is being picked.
 */
package com.example.marlon.winstantly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayGame extends AppCompatActivity implements View.OnClickListener{
    Button btnCancel, btnOK, bigBoss, doubleDown, tripleDown;
    TextView saleTotal, displayCredit, displayWinnings;
    /**
     * Incremented after each accepted batch of bets; nothing in this class reads it.
     */
    int codeCount = 1;
    /**
     * Pending bets, one SingleCode per bet, so a batch of quantity N adds N identical entries;
     * emptied after a successful upload or a reset.
     */
    ArrayList<SingleCode> codeList;
    /**
     * Stays null until the first batch of bets is accepted in onActivityResult; the later
     * notifyDataSetChanged calls rely on that having happened.
     */
    CodeAdapter adapter;
    ListView listView;
    /**
     * Inflated once and attached to the list only while upload results are shown, then removed
     * again on reset.
     */
    View header;
    /**
     * Set by the game button tapped last and copied into each bet added afterwards; cleared once a
     * batch is accepted or the screen is reset.
     */
    String gameType = "";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    String userID;
    /**
     * Stored credit and winnings are kept as strings in preferences and parsed into these fields;
     * total is the sum of the pending bet amounts and is recomputed before it is checked or
     * uploaded.
     */
    double credit, winnings, total;
    Context context;
    NumberFormat currencyFormatter;
    Locale locale;
    ProgressDialog pDialog;
    SoundPool sounds;
    int winSound;
    MediaPlayer player;

    /**
     * True while this screen opens the Number screen, so that onPause leaves the music playing;
     * onResume sets it back to false.
     */
    boolean continuePlaying;

    @Override
    protected void onStart() {
        super.onStart();

        // Starts the background service only when the shared flag says it is not already running,
        // and keeps the Intent so it can be referred to later.
        if(!WinstantlyConstants.isServiceRunning) {
            WinstantlyConstants.winstantly_Service = new Intent(this.getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back on screen, any later pause (such as leaving the app) should stop the music again.
        continuePlaying = false;

        if(!player.isPlaying()){
            player.start();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Leaving only to pick a number keeps the loop going; any other pause stops it.
        if(!continuePlaying && player.isPlaying()){
            player.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
        // Releases both audio objects; they must not be used after this, which the win-sound path
        // in onPostExecute checks with isDestroyed.
        player.release();
        sounds.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_game);

        context = this;

        prefs = this.getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);
        editor = prefs.edit();

        // This fallback text is sent as the userID if nobody is logged in.
        userID = prefs.getString("user_id", "NOT LOGGED IN");
        // Missing values default to "0.00"; a stored value that is not a number would throw
        // NumberFormatException here.
        credit = Double.parseDouble(prefs.getString("credit", "0.00"));
        winnings = Double.parseDouble(prefs.getString("winnings", "0.00"));

        locale = new Locale("en", "US");
        currencyFormatter = NumberFormat.getCurrencyInstance(locale);

        // Only one sound stream at a time is needed, for the win sound.
        sounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        winSound = sounds.load(context, R.raw.sound_win, 1);
        sounds.setVolume(winSound, 8, 8);

        player = MediaPlayer.create(context, R.raw.sound_game);
        player.setLooping(true);
        player.start();

        continuePlaying = false;

        btnCancel = (Button)findViewById(R.id.btnGameCancel);
        btnOK = (Button)findViewById(R.id.btnGameOK);
        bigBoss = (Button)findViewById(R.id.btnGameBigBoss);
        doubleDown = (Button)findViewById(R.id.btnGameDoubleDown);
        tripleDown = (Button)findViewById(R.id.btnGameTripleDown);
        saleTotal = (TextView)findViewById(R.id.tvGameSaleTotal) ;

        displayCredit = (TextView)findViewById(R.id.tvPlayGameCredit);
        displayWinnings = (TextView)findViewById(R.id.tvPlayGameWinnings);

        displayCredit.setText(currencyFormatter.format(credit));
        displayWinnings.setText(currencyFormatter.format(winnings));

        saleTotal.setText("Bets: 0. Total: $0");

        listView = (ListView)findViewById(R.id.listView);
        // Passing the list as parent with attachToRoot false gives the header correct layout
        // params without adding it; it is added only after a successful upload.
        header = getLayoutInflater().inflate(R.layout.bet_status_header, listView, false);

        codeList = new ArrayList<>();

        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        bigBoss.setOnClickListener(this);
        doubleDown.setOnClickListener(this);
        tripleDown.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // All three game buttons work alike: remember the game type, highlight only the tapped
            // button, and open the Number screen with request code 100, which onActivityResult
            // checks.
            case R.id.btnGameTripleDown:

                continuePlaying = true;

                gameType = "Triple Down";

                bigBoss.setBackgroundColor(Color.parseColor("#AB47BC"));
                doubleDown.setBackgroundColor(Color.parseColor("#AB47BC"));
                tripleDown.setBackgroundColor(Color.parseColor("#15c23a"));

                Intent tripleDownIntent = new Intent(context, Number.class);
                tripleDownIntent.putExtra("gameType", gameType);
                startActivityForResult(tripleDownIntent, 100);
                break;

            case R.id.btnGameDoubleDown:

                continuePlaying = true;

                gameType = "Double Down";

                bigBoss.setBackgroundColor(Color.parseColor("#AB47BC"));
                doubleDown.setBackgroundColor(Color.parseColor("#15c23a"));
                tripleDown.setBackgroundColor(Color.parseColor("#AB47BC"));

                Intent doubleDownIntent = new Intent(context, Number.class);
                doubleDownIntent.putExtra("gameType", gameType);
                startActivityForResult(doubleDownIntent, 100);
                break;

            case R.id.btnGameBigBoss:

                continuePlaying = true;

                gameType = "Big Boss";

                bigBoss.setBackgroundColor(Color.parseColor("#15c23a"));
                doubleDown.setBackgroundColor(Color.parseColor("#AB47BC"));
                tripleDown.setBackgroundColor(Color.parseColor("#AB47BC"));

                Intent bigBossIntent = new Intent(context, Number.class);
                bigBossIntent.putExtra("gameType", gameType);
                startActivityForResult(bigBossIntent, 100);
                break;

            case R.id.btnGameCancel:

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Cancel Sale!");
                // Not cancellable, so the player must answer Yes or No; Yes drops the pending bets
                // without uploading and returns to the game menu.
                builder
                        .setMessage("Are you sure?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (player.isPlaying()) {
                                            player.stop();
                                        }

                                        Intent intent = new Intent(context, GameMenu.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;

            case R.id.btnGameOK:

                // The label equals the ok string until a sale succeeds, when onPostExecute changes
                // it to "New Game"; any other label means this tap resets the screen.
                if(btnOK.getText().toString().equals(getResources().getString(R.string.ok))){

                    if(codeList.size() > 0) {

                        // Disabled so a second tap cannot start another upload; it is enabled
                        // again if there is no connection or when the upload finishes.
                        btnOK.setEnabled(false);

                        ConnectivityManager connService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo connNetInfo = connService.getActiveNetworkInfo();

                        if (connNetInfo != null && connNetInfo.isConnected()) {

                            // A bet deleted in the list changes only the adapter's total
                            total = 0;
                            for (SingleCode sc : codeList) {
                                total += Double.parseDouble(sc.amount);
                            }

                            new UploadDropAsync().execute();

                        } else {

                            Toast.makeText(this, "Please connect to the internet by turning on wifi or your data service.", Toast.LENGTH_LONG).show();
                            btnOK.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(context, "Please select at least one number", Toast.LENGTH_LONG).show();
                    }

                } else {

                    // Reset path: only reachable after a successful sale, so the adapter was
                    // already created. It empties the bets, detaches the results and header, and
                    // re-enables the game buttons that were turned off after the sale.
                    codeList.clear();
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(null);
                    listView.removeHeaderView(header);
                    gameType = "";

                    btnOK.setText(getResources().getString(R.string.ok));
                    bigBoss.setBackgroundColor(Color.parseColor("#AB47BC"));
                    doubleDown.setBackgroundColor(Color.parseColor("#AB47BC"));
                    tripleDown.setBackgroundColor(Color.parseColor("#AB47BC"));

                    bigBoss.setEnabled(true);
                    doubleDown.setEnabled(true);
                    tripleDown.setEnabled(true);

                    saleTotal.setTextColor(Color.parseColor("#5dca60"));
                    saleTotal.setBackgroundColor(Color.parseColor("#ffffff"));
                    saleTotal.setText("Bets: 0. Total: $0");
                }

                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {

            if (requestCode == 100) {

                if(data != null) {

                    // The Number screen returns quantity, amount and number as strings; a
                    // non-numeric quantity or amount throws NumberFormatException.
                    int quantity = Integer.parseInt(data.getStringExtra("quantity"));

                    // A bet deleted in the list changes only the adapter's total
                    total = 0;
                    for (SingleCode sc : codeList) {
                        total += Double.parseDouble(sc.amount);
                    }

                    // A batch that would pass 100 bets is rejected whole, with nothing added: for
                    // example 98 existing bets plus a quantity of 3 gives 101. Exactly 100 is
                    // allowed.
                    if ((codeList.size() + quantity) > 100){

                        saleTotal.setTextColor(Color.parseColor("#ff0000"));
                        saleTotal.setBackgroundColor(Color.parseColor("#ff97de"));
                        saleTotal.setText("Bets: " + codeList.size() + ". You can only make a maximum of 100 bets. Current Bet Total: " + currencyFormatter.format(total));
                    } else {

                        // Each of the quantity copies gets the same amount, number and the
                        // currently selected game type.
                        for (int i = 1; i <= quantity; i++) {
                            codeList.add(new SingleCode(gameType, data.getStringExtra("amount"), data.getStringExtra("number")));
                        }

                        total = 0;

                        for (SingleCode sc : codeList) {
                            total += Double.parseDouble(sc.amount);
                        }

                        // A total equal to the credit is accepted. For example, with credit 10,
                        // existing bets of 6 and three new bets of 2, the total becomes 12, so the
                        // three just appended are removed and the total returns to 6.
                        if (total > credit) {

                            // Roll back the bets just added
                            while (quantity > 0) {

                                // Removing from the end is correct because the batch was appended
                                // last.
                                codeList.remove(codeList.size() - 1);
                                quantity--;
                            }

                            total = 0;

                            for (SingleCode sc : codeList) {
                                total += Double.parseDouble(sc.amount);
                            }

                            saleTotal.setTextColor(Color.parseColor("#ff0000"));
                            saleTotal.setBackgroundColor(Color.parseColor("#ff97de"));
                            saleTotal.setText("Bets: " + codeList.size() + ". You don't have enough credit for this bet. Current Bet Total: " + currencyFormatter.format(total));

                        } else {

                            saleTotal.setTextColor(Color.parseColor("#5dca60"));
                            saleTotal.setBackgroundColor(Color.parseColor("#ffffff"));
                            saleTotal.setText("Bets: " + codeList.size() + ". Total: " + currencyFormatter.format(total));
                            codeCount++;
                            // A new adapter is built each time, given the current list and total,
                            // and replaces the previous one.
                            adapter = new CodeAdapter(context, codeList, "show", saleTotal, total);
                            listView.setAdapter(adapter);
                            // Clearing the type means each new batch needs a game button tap
                            // first; on the two rejection paths the type and the highlight stay as
                            // they were.
                            gameType = "";

                            bigBoss.setBackgroundColor(Color.parseColor("#AB47BC"));
                            doubleDown.setBackgroundColor(Color.parseColor("#AB47BC"));
                            tripleDown.setBackgroundColor(Color.parseColor("#AB47BC"));
                        }
                    }
                }
            }
        }
    }

    public class UploadDropAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Held in the activity field so onDestroy can dismiss it if the screen closes
            // mid-upload; not cancellable, so the user waits for the result.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Posting bets. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                FormBody.Builder builder = new FormBody.Builder();
                JSONParser jParser = new JSONParser();

                // The three array fields are added once per bet in the same order, so entry i of
                // amounts[], numbers[] and gametypes[] describes the same bet.
                builder.add("userID", userID);

                for(SingleCode sc : codeList) {

                    builder.add("amounts[]", sc.amount);
                    builder.add("numbers[]", sc.number);
                    builder.add("gametypes[]", sc.gameType);
                }

                // Runs off the main thread and returns the response text from JSONParser; any
                // exception falls through to return null.
                return jParser.makeHttpRequest("https://www.bets.example/uploadbet", builder);

            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread; the button is enabled again whatever the outcome, so a
            // failed upload can be retried.
            pDialog.dismiss();
            btnOK.setEnabled(true);

            int success = 0;
            double totalWinnings = 0;
            String message = "";
            ArrayList<SingleBetStatus> sbsList = new ArrayList<>();

            if(result != null) {

                try {

                    // Expects message, success, winTotal and a bsList array whose items carry
                    // type, numbers, bet, systemNumber and winnings. Any missing or mistyped key
                    // raises JSONException, which counts as failure.
                    JSONObject jObject = new JSONObject(result);
                    message = jObject.getString("message");
                    success = jObject.getInt("success");
                    totalWinnings = jObject.getDouble("winTotal");

                    JSONArray jsonArray = jObject.getJSONArray("bsList");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject betStatus = jsonArray.getJSONObject(i);

                        sbsList.add(new SingleBetStatus(betStatus.getString("type"),
                                                        betStatus.getString("numbers"),
                                                        betStatus.getString("bet"),
                                                        betStatus.getString("systemNumber"),
                                                        betStatus.getString("winnings")));
                    }


                } catch (JSONException e) {
                    success = 0;
                }

                // Any value other than 1 shows the server's message, which is empty if it could
                // not be read, and leaves the bets in place for another try.
                if (success == 1) {

                    // The sounds are released once the screen is gone
                    if (totalWinnings > 0 && !isDestroyed()) {

                        // The music pauses and the win sound plays at the current music volume for
                        // one second before the loop resumes.
                        player.pause();

                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                        sounds.play(winSound, streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        player.start();
                    }

                    // Uses the total calculated when OK was tapped. For example, credit 50, a
                    // total of 12 and winTotal 30 give credit 38 and winnings raised by 30; both
                    // are written back as strings, with apply saving in the background.
                    credit -= total;
                    winnings += totalWinnings;

                    editor.putString("credit", String.valueOf(credit));
                    editor.putString("winnings", String.valueOf(winnings));
                    editor.apply();

                    displayCredit.setText(currencyFormatter.format(credit));
                    displayWinnings.setText(currencyFormatter.format(winnings));

                    codeList.clear();

                    adapter.notifyDataSetChanged();

                    // From here the OK button resets instead of submitting, and the game buttons
                    // stay disabled until that reset.
                    btnOK.setText("New Game");
                    saleTotal.setTextColor(Color.parseColor("#5dca60"));
                    saleTotal.setBackgroundColor(Color.parseColor("#ffffff"));
                    saleTotal.setText("Sale Total: " + currencyFormatter.format(total));

                    bigBoss.setEnabled(false);
                    doubleDown.setEnabled(false);
                    tripleDown.setEnabled(false);

                    // The adapter is detached before the header is added and a new one attached,
                    // because ListView before Android 4.4 only accepts a header while no adapter
                    // is set.
                    listView.setAdapter(null);

                    listView.addHeaderView(header);

                    listView.setAdapter(new BetStatusAdapter(context, sbsList));

                } else {

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
