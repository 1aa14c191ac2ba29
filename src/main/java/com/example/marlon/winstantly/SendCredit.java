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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's credit history one page at a time and sends credit to an account, adding each
 * successful send to the top of the list.
 */
public class SendCredit extends AppCompatActivity implements View.OnClickListener {

    ListView list;
    Button sendCredit, sendCreditAmount;
    EditText accountNumber;
    Context context;
    ProgressDialog pDialog;
    SharedPreferences prefs;
    String user_id;
    View footer, header;
    /**
     * pageCount is how many history pages have loaded and is sent as the page index;
     * previousPageNumber stops the same page being requested twice.
     */
    int pageCount = 0, previousPageNumber = 0;
    ArrayList<SingleCreditHistory> codeList;
    CreditHistoryAdapter adapter;

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the background service only when the shared flag says it is not already running.
        if (!WinstantlyConstants.isServiceRunning) {
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_credit);

        context = this;

        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);
        // Without a stored id the literal "NOT LOGGED IN" is sent to the server as the user id.
        user_id = prefs.getString("user_id", "NOT LOGGED IN");

        codeList = new ArrayList<SingleCreditHistory>();

        LayoutInflater footerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //get list_footer layout inflater to add to footer
        footer = footerInflater.inflate(R.layout.list_footer, null, false);

        LayoutInflater headerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //get header to layoutinflater to add to listview header
        header = headerInflater.inflate(R.layout.header_credit_history, null, false);

        list = (ListView) findViewById(R.id.lvCreditHistory);
        list.addFooterView(footer);
        sendCredit = (Button) findViewById(R.id.btnSendCredit);
        accountNumber = (EditText) findViewById(R.id.etSendCreditAccountNumber);
        sendCreditAmount = (Button) findViewById(R.id.btnSendCreditAmount);

        sendCredit.setOnClickListener(this);
        sendCreditAmount.setOnClickListener(this);

        //scroll listener
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //set scroll state
                this.currentScrollState = scrollState;
                //call method to determine if the end of the list was reached
                this.isComplete();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            //loads the next page when the list can no longer scroll down
            public void isComplete() {
                // canScrollVertically(1) is false once the last row is fully shown, so this is the
                // bottom of the list.
                if (!list.canScrollVertically(1)) {
                    //the page count is not equal to zero meaning first page has loaded
                    //the previous page number is not the current page number
                    //the person actually moved their finger
                    if (pageCount != 0 && previousPageNumber != pageCount && currentScrollState != SCROLL_STATE_IDLE) {
                        // Recorded before the request starts so further scroll events at the
                        // bottom do not start a second load of the same page.
                        previousPageNumber = pageCount;
                        footer.setVisibility(View.VISIBLE);
                        //load more items
                        new GetCreditHistoryAsync().execute();
                    }
                }

            }
        });

        //load first page of history
        new GetCreditHistoryAsync().execute();
    }

    @Override
    public void onClick(View v) {

        //if the send credit button was clicked check if the account number field is not empty and
        //if the amount has been set
        if (v.getId() == R.id.btnSendCredit) {

            //check if there is an internet connection
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            //check if there is a network connection
            if (activeInfo != null && activeInfo.isConnected()) {

                String error = "";
                if (accountNumber.getText().toString().length() == 0)
                    error += "The Account Number is required. e.g A1\n";

                // The amount button starts with the one-character text "$", so length 1 means no
                // amount was picked yet.
                if (sendCreditAmount.getText().toString().length() == 1 || sendCreditAmount.getText().toString().equals("0"))
                    error += "The Amount is required\n";

                if (error.equals("")) {
                    new SendCreditAsync().execute();
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Please connect to the internet by turning on wifi or your data service.", Toast.LENGTH_LONG).show();
            }


        } else if (v.getId() == R.id.btnSendCreditAmount) {
            //to collect the amount of credit to send, an activity with buttons for various amounts is launched for result

            startActivityForResult(new Intent(context, Amount.class), 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //check if result is good result
        if (resultCode == RESULT_OK) {
            // 200 is the request code used when Amount is launched for a result.
            if (requestCode == 200 && data != null) {
                //get amount sent and set it to the button text

                sendCreditAmount.setText(data.getStringExtra("amount"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    //async task to send credit
    public class SendCreditAsync extends AsyncTask<String, Integer, String> {

        //create dialog to indicate system is taking action
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //create progress dialog to indicate system is working on something
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sending Credit. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        //background thread
        @Override
        protected String doInBackground(String... arg0) {

            try {
                FormBody.Builder params = new FormBody.Builder();
                //get json  parser
                JSONParser jsonParser = new JSONParser();

                params.add("userID", user_id);
                params.add("accountNumber", accountNumber.getText().toString());
                // The button text is sent as the amount, so it must hold only the value returned
                // by Amount.
                params.add("amount", sendCreditAmount.getText().toString());

                return jsonParser.makeHttpRequest("https://www.api-host.example/sendCredit", params);
            } catch (Exception e) {
                //print error message
                e.printStackTrace();

                return null;
            }


        }

        @Override
        protected void onPostExecute(String result) {

            //close progress dialog
            pDialog.dismiss();

            //null value indicates there was an error so display message
            if (result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                //result may not be null but it might not be json

                String message = "";

                // Stays 0 when the reply is not JSON or lacks a field, so any parse failure shows
                // the message as a failure.
                int success = 0;
                //try and since the result may not be json.. it may be a string or html code or empty
                try {
                    //create json object
                    JSONObject jsonObject = new JSONObject(result);

                    //get message result from server
                    message = jsonObject.getString("message");

                    //get success result.. was transaction successful or not
                    success = jsonObject.getInt("success");

                } catch (JSONException exception) {
                    message = "An unexpected error occurred please try again.";
                }

                //if the transaction is successful
                if (success == 1) {

                    //add new credit to the list at position zero
                    codeList.add(0, new SingleCreditHistory("Just Now", accountNumber.getText().toString().toUpperCase(), Double.parseDouble(sendCreditAmount.getText().toString())));

                    //set the send credit amount text to $
                    sendCreditAmount.setText("$");


                    //check if the adapter is null
                    //if the adapter is null set the list view
                    if (adapter == null) {
                        //add header for credit history.. need to do this before assigning the list adapter
                        list.addHeaderView(header);

                        adapter = new CreditHistoryAdapter(context, codeList);
                        list.setAdapter(adapter);
                    } else {
                        //just notify the list view that something needs attention
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //async task to get a page of credit history
    public class GetCreditHistoryAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //if the page count is zero this shows that this is the first time loading.. so create
            //a progress dialog
            if (pageCount == 0) {
                //create progress dialog to indicate system is working on something
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading history. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        //background process
        @Override
        protected String doInBackground(String... arg0) {

            try {
                FormBody.Builder params = new FormBody.Builder();
                //get json  parser
                JSONParser jsonParser = new JSONParser();

                params.add("userID", user_id);
                params.add("pageCount", String.valueOf(pageCount));

                return jsonParser.makeHttpRequest("https://www.api-host.example/getCreditHistory", params);
            } catch (Exception e) {
                //print error message
                e.printStackTrace();

                return null;
            }


        }

        @Override
        protected void onPostExecute(String result) {

            // Only the first page opened the progress dialog; later pages show the footer instead.
            if (pageCount == 0) {
                //close progress dialog
                pDialog.dismiss();
            } else {
                //set footer to not visible
                footer.setVisibility(View.GONE);
            }

            //null value indicates there was an error so display message
            if (result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {

                // numberOfResults doubles as the loop counter so that after the loop it holds the
                // number of rows in this page.
                int success = 0, numberOfResults = 0;
                //otherwise result is not null but it might be empty.. and not json
                String message = "";

                //try and grab the json object from server
                try {
                    //create json object
                    JSONObject jsonObject = new JSONObject(result);

                    //get message result from server
                    message = jsonObject.getString("message");

                    //get success result.. was transaction successful or not
                    success = jsonObject.getInt("success");

                    //get credits list from server
                    JSONArray credits = jsonObject.getJSONArray("credits");

                    for (numberOfResults = 0; numberOfResults < credits.length(); numberOfResults++) {
                        //get single credit details
                        JSONObject credit = credits.getJSONObject(numberOfResults);

                        //add it to the codelist
                        codeList.add(new SingleCreditHistory(credit.getString("date"), credit.getString("accountNumber"), credit.getDouble("amount")));
                    }//end of for loop


                    //fewer than 29 results means there are no more pages to load
                    if (numberOfResults < 29)
                        list.removeFooterView(footer);

                } catch (JSONException exception) {
                    // A partly parsed page keeps the rows already added to codeList but does not
                    // advance pageCount.
                    success = 0;
                }

                //if the transaction is successful
                if (success == 1) {
                    //increment page count
                    pageCount++;

                    //check if the adapter is null
                    //if the adapter is null set the list view
                    if (adapter == null) {
                        //add header for credit history.. need to do this before assigning the list adapter
                        list.addHeaderView(header);

                        adapter = new CreditHistoryAdapter(context, codeList);
                        list.setAdapter(adapter);
                    } else {
                        //just notify the list view that something needs attention
                        adapter.notifyDataSetChanged();
                    }
                } else {

                    //remove footer because error message has been displayed
                    list.removeFooterView(footer);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
