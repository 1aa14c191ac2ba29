/*
 * Shows one pending transaction, passed in through Intent extras, and lets the user confirm it
 * with the server. The stored role picks the panel: Admin sees the payout details and confirms the
 * payout, while any other role enters an amount and confirms a collection. onClick checks the
 * input and connectivity, disables the tapped confirm button and starts one of two AsyncTasks.
 * Each task shows the shared progress dialog, posts a form in the background, then reads a JSON
 * reply with message and success keys. The reply fills either the success or the error line and
 * decides whether the confirm button is enabled again for a retry.
 */
package com.example.marlon.winstantly;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for all four buttons, telling them apart by view id in onClick.
 */
public class PayoutCollectConfirm extends AppCompatActivity implements View.OnClickListener{

    TextView payoutRequestDate,payoutAccNumber,payoutAmount;
    TextView error,success;
    TextView collectRequestDate,collectCompany;
    EditText collectAmount;
    Button payoutConfirm,payoutCancel;
    Button collectConfirm,collectCancel;
    LinearLayout payoutArea,collectArea;

    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onPostExecute and
     * onDestroy dismiss whichever one is current.
     */
    ProgressDialog pDialog;
    Context context;
    SharedPreferences prefs;

    /**
     * Filled once in onCreate from the login preferences and the starting Intent; the tasks read
     * user_id and refno from here when they build their forms.
     */
    String transaction_date,transaction_amount,account_number,company,user_id,refno,role;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, but starts the service only when the shared flag
        // says it is not running, and keeps the Intent in the shared constant.
        if(!WinstantlyConstants.isServiceRunning) {
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(),WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_collect_confirm);
        context = this;

        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);
        // When no login is stored, this placeholder text is what gets posted as userID; a missing
        // role becomes "blank", which leads to the collect panel.
        user_id = prefs.getString("user_id", "NOT LOGGED IN");
        role = prefs.getString("role", "blank");

        // Extras are read as strings, and any that are absent stay null.
        refno = getIntent().getStringExtra("refno");
        transaction_date = getIntent().getStringExtra("transaction_date");
        company = getIntent().getStringExtra("company");
        transaction_amount = getIntent().getStringExtra("transaction_amount");
        account_number = getIntent().getStringExtra("account_number");

        // Fixed to US dollars whatever the device locale, so an amount of "1234.5" is shown as
        // $1,234.50.
        NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("en","US"));

        success = (TextView) findViewById(R.id.tvPCSuccess);
        error = (TextView) findViewById(R.id.tvPCError);

        collectRequestDate = (TextView) findViewById(R.id.tvCollectConfirmRequestDate);
        collectCompany = (TextView) findViewById(R.id.tvCollectConfirmCompany);
        collectConfirm = (Button) findViewById(R.id.btnCollectConfirm);
        collectCancel = (Button) findViewById(R.id.btnCollectCancel);
        collectAmount = (EditText) findViewById(R.id.etCollectAmount);

        payoutRequestDate = (TextView) findViewById(R.id.tvPayoutConfirmRequestDate);
        payoutAccNumber = (TextView) findViewById(R.id.tvPayoutConfirmAccNumber);
        payoutAmount = (TextView) findViewById(R.id.tvPayoutConfirmAmount);
        payoutConfirm = (Button) findViewById(R.id.btnPayoutConfirm);
        payoutCancel = (Button) findViewById(R.id.btnPayoutCancel);

        payoutArea = (LinearLayout) findViewById(R.id.llPayoutConfirm);
        collectArea = (LinearLayout) findViewById(R.id.llCollectConfirm);

        // Admins confirm payouts; everyone else confirms collections
        if(role.equals("Admin")) {
            payoutArea.setVisibility(View.VISIBLE);
            payoutRequestDate.setText(transaction_date);
            // transaction_amount must hold a number here, because parseDouble rejects null or
            // non-numeric text.
            payoutAmount.setText(currency.format(Double.parseDouble(transaction_amount)));
            payoutAccNumber.setText(account_number);
        }else{
            collectArea.setVisibility(View.VISIBLE);
            collectRequestDate.setText(transaction_date);
            collectCompany.setText(company);
        }

        collectCancel.setOnClickListener(this);
        collectConfirm.setOnClickListener(this);
        payoutCancel.setOnClickListener(this);
        payoutConfirm.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Both result lines are hidden on each tap, so a message from an earlier attempt does not
        // stay beside a new one.
        error.setVisibility(View.GONE);
        success.setVisibility(View.GONE);
        if(v.getId()==R.id.btnCollectCancel||v.getId()==R.id.btnPayoutCancel)
            finish();
        else if(v.getId()==R.id.btnCollectConfirm) {
            // Only an empty field is stopped, and both tests catch that same case; text such as
            // spaces is sent as the amount unchanged.
            if (collectAmount.getText().toString().equals("")||collectAmount.getText().length()==0)
                Toast.makeText(context, "Please enter the Amount you would like to collect", Toast.LENGTH_LONG).show();
            else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so the null test
                // has to come first.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    // Disabled before the task starts so a second tap cannot post the same
                    // collection twice; it is re-enabled when the request fails or is refused.
                    collectConfirm.setEnabled(false);
                    new CollectConfirmAsync().execute();
                } else {
                    Toast.makeText(context, "Please connect to the internet by turning on wifi or your data service.", Toast.LENGTH_LONG).show();
                }
            }
        }else if(v.getId()==R.id.btnPayoutConfirm){
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                // Same guard as the collect button: it stays disabled until the task's reply
                // decides whether a retry is allowed.
                payoutConfirm.setEnabled(false);
                new PayoutConfirmAsync().execute();
            } else {
                Toast.makeText(context, "Please connect to the internet by turning on wifi or your data service.", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    /**
     * Posts the collection with the entered amount; onPreExecute and onPostExecute run on the UI
     * thread around the background post.
     */
    public class CollectConfirmAsync extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Posting your confirmation. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Returns the raw reply text, or null when building or sending the request throws; the
         * args are not used.
         */
        protected String doInBackground(String... args) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", user_id);
                formBuilder.add("amount", collectAmount.getText().toString());
                formBuilder.add("refno", refno);

                return jsonParser.makeHttpRequest("https://www.payments.example/collectConfirm", formBuilder);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // On this path the confirm button is enabled again, so the user can retry.
            if(result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
                collectConfirm.setEnabled(true);
            }
            else
            {
                String message = "";
                // Stays 0 if the reply is not JSON or lacks either key, which routes the reply to
                // the error line with a general message.
                int success=0;

                try {
                    // If message is read but success is missing, the catch replaces the server
                    // text with the general message; a missing message leaves both defaults in
                    // place.
                    JSONObject json = new JSONObject(result);
                    message = json.getString("message");
                    success = json.getInt("success");
                } catch (JSONException e) {
                    message = "An unexpected error occurred please try again.";
                }

                // Only a value of exactly 1 counts as success; for example, 0 or 2 puts the
                // message on the error line.
                if(success==1) {
                    // Qualified because the local int success hides the TextView field of the same
                    // name.
                    PayoutCollectConfirm.this.success.setVisibility(View.VISIBLE);
                    PayoutCollectConfirm.this.success.setText(message);
                }
                else {
                    error.setVisibility(View.VISIBLE);
                    error.setText(message);
                }

                // Re-enabled only after a refusal, so a confirmed refno is not posted again.
                collectConfirm.setEnabled(success != 1);
            }
        }
    }

    /**
     * Same flow as the collect task, but the form carries only userID and refno, with no amount.
     */
    public class PayoutConfirmAsync extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Posting your confirmation. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", user_id);
                formBuilder.add("refno", refno);

                return jsonParser.makeHttpRequest("https://www.payments.example/payoutConfirm", formBuilder);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // A null result means the background post threw, so the button comes back and the
            // payout can be retried.
            if(result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
                payoutConfirm.setEnabled(true);
            }
            else
            {
                String message = "";
                int success=0;

                try {
                    JSONObject json = new JSONObject(result);
                    message = json.getString("message");
                    success = json.getInt("success");
                } catch (JSONException e) {
                    message = "An unexpected error occurred please try again.";
                }

                // As in the collect task, any success value other than 1 goes to the error line.
                if(success==1) {
                    PayoutCollectConfirm.this.success.setVisibility(View.VISIBLE);
                    PayoutCollectConfirm.this.success.setText(message);
                }
                else {
                    PayoutCollectConfirm.this.error.setVisibility(View.VISIBLE);
                    PayoutCollectConfirm.this.error.setText(message);
                }

                // Re-enabled only after a refusal, so a confirmed payout is not confirmed again.
                payoutConfirm.setEnabled(success != 1);
            }
        }
    }
}
