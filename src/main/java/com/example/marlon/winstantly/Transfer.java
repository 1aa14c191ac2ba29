/*
 * Shows the user's stored winnings and sends a transfer request for an entered amount and
 * password. It reads the user id and winnings string from the shared preferences file. A click
 * validates the inputs and connectivity, then starts TransferWinningsAsync, which posts userID,
 * amount and password to the "transferWinnings" endpoint. A successful reply stores the new credit
 * and winnings in preferences and on screen. The button is disabled for the whole round trip, and
 * each path that ends it re-enables the button.
 */
package com.example.marlon.winstantly;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Transfer extends AppCompatActivity {

    /**
     * Formats numbers as en-US currency regardless of device locale, e.g. 12.5 becomes "$12.50".
     */
    Locale locale = new Locale("en", "US");
    NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
    Button transfer;
    Context context;
    EditText amount, password;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * user_id falls back to "NOT LOGGED IN" when absent. str_winnings is parsed with
     * Double.parseDouble in several places, so it must always hold numeric text.
     */
    String user_id, str_winnings;
    ConnectivityManager connMgr;
    NetworkInfo networkInfo;
    ProgressDialog pDialog;
    TextView winnings, errorBox;

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the service only when the shared flag reports it is not running, and keeps the
        // Intent in a static field rather than a local.
        if(!WinstantlyConstants.isServiceRunning){
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        context = this;
        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, Context.MODE_PRIVATE);
        user_id = prefs.getString("user_id", "NOT LOGGED IN");
        str_winnings = prefs.getString("winnings", "0.00");
        editor = prefs.edit();

        connMgr =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        winnings = (TextView)findViewById(R.id.tvTransferWinnings);
        errorBox = (TextView)findViewById(R.id.tvTransferError);
        amount = (EditText)findViewById(R.id.etTransferAmount);
        password = (EditText)findViewById(R.id.etTransferPassword);
        transfer = (Button)findViewById(R.id.btnTransfer);

        // A nonzero "xwinnings" extra only triggers the prefill; the amount is filled from the
        // stored winnings string, not from the extra. A missing extra reads as 0 and leaves the
        // field empty.
        if (getIntent().getDoubleExtra("xwinnings",0) != 0) {
            amount.setText(str_winnings);
        }
        // A non-numeric stored value throws NumberFormatException here; the default "0.00" shows
        // as "$0.00".
        winnings.setText(currencyFormatter.format(Double.parseDouble(str_winnings)));

        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first stops a second tap from starting another request; each branch
                // below that does not launch the task re-enables it itself.
                transfer.setEnabled(false);
                errorBox.setVisibility(View.GONE);
                // Uses the cached balance, so "0.00" or a negative value ends here without any
                // request.
                if(Double.parseDouble(str_winnings) <= 0) {
                    errorBox.setVisibility(View.VISIBLE);
                    errorBox.setText("You currently have no Winnings to facilitate a transfer.");
                    transfer.setEnabled(true);
                } else {
                    String errors = "";
                    // Only emptiness is checked; the amount is not compared with the balance here.
                    if (amount.getText().toString().length() == 0) {
                        errors += "Please enter the amount\n";
                    }
                    if (password.getText().toString().length() == 0) {
                        errors += "Your password is required\n";
                    }

                    if (!errors.equals("")) {
                        errorBox.setText(errors);
                        errorBox.setVisibility(View.VISIBLE);
                        transfer.setEnabled(true);
                    } else {
                        // Connectivity is re-read on every click rather than once in onCreate.
                        networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            // Network is present and connected
                            new TransferWinningsAsync().execute();

                        } else {
                            errorBox.setText("Please connect to the internet by turning on wifi or your data service.");
                            errorBox.setVisibility(View.VISIBLE);
                            transfer.setEnabled(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clearing the task makes GameMenu the only screen left, and super.onBackPressed is not
        // called, so back never just pops this screen.
        Intent intent = new Intent(context, GameMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    public class TransferWinningsAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a progressdialog
            pDialog = new ProgressDialog(context);
            // Set progressdialog message
            pDialog.setMessage("Transferring. Please wait...");
            pDialog.setIndeterminate(false);
            // Set progressdialog cancelable to false
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();

        }
        @Override
        protected String doInBackground(String... args) {
            try {
                // The amount and password are read from the fields when the background work runs,
                // not when the button was tapped.
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", user_id);
                formBuilder.add("amount", amount.getText().toString());
                formBuilder.add("password", password.getText().toString());

                // An exception in building or sending the request falls through to return null,
                // which onPostExecute reports as an upload error.
                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "transferWinnings", formBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // These defaults stand if the reply cannot be parsed.
            String message = "";
            int success = 0;
            String credit = "0";
            String winnings = "0";
            // Dismissed before any branching so the dialog closes on every outcome.
            pDialog.dismiss();
            transfer.setEnabled(true);
            if (result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // getString and getInt throw when a key is missing, so a reply with "success"
                    // 1 but no "win_total" still ends in the catch with success reset to 0.
                    JSONObject jObj = new JSONObject(result);
                    message = jObj.getString("message");
                    success =  jObj.getInt("success");
                    credit =  jObj.getString("bet_total");
                    winnings =  jObj.getString("win_total");
                } catch (JSONException e) {
                    // Error in parsing json
                    success = 0;
                    message = "An unexpected error occurred please try again.";
                }

                // Only the value 1 counts as success; any other value just shows the server's
                // message.
                if (success == 1) {
                    editor.putString("credit", credit);
                    editor.putString("winnings", winnings);
                    // apply() saves in the background; str_winnings and the shown winnings follow
                    // the reply so the zero-balance check and the screen see the new value.
                    editor.apply();
                    str_winnings = winnings;
                    // The local winnings string shadows the TextView field, hence the qualified
                    // Transfer.this.winnings.
                    Transfer.this.winnings.setText(currencyFormatter.format(Double.parseDouble(str_winnings)));

                    // These colours are set only here, so later messages keep them.
                    errorBox.setTextColor(Color.parseColor("#5dca60"));
                    errorBox.setBackgroundColor(Color.parseColor("#ff97de"));
                    amount.setText("");
                    password.setText("");
                }
                // The message is shown for success and failure alike; on a parse error it is the
                // generic text.
                errorBox.setVisibility(View.VISIBLE);
                errorBox.setText(message);

            }

        }
    }
}
