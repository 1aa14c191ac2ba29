/*
 * Shows a paged history of payout or collect transactions fetched from a remote API, and lets
 * admins submit a payout request. onCreate reads user_id and role from shared preferences: role
 * "Admin" shows the payout list and request form, and any other role shows the collect list.
 * GetPayoutCollectHistoryAsync posts the user, page number and status filter, appends the returned
 * rows to list_payout or list_collect, and advances pageCount. Scroll listeners request the next
 * page at the list bottom, and the status spinner resets paging and reloads. Tapping a row with
 * status "new" opens PayoutCollectConfirm, while PayoutRequestAsync appends a newly requested
 * payout; both tasks share pDialog, the message views and the lists.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the payout request button, which onCreate registers for
 * admins alone.
 */
public class PayoutCollect extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    /**
     * _status is the filter condition sent to the server as the "status" field; it starts as
     * new-or-completed and changes with the spinner.
     */
    String user_id,role,_status;
    TextView success,error;
    Context context;
    EditText accountNumber;
    Spinner statuses;
    ProgressDialog pDialog;
    /**
     * list_collect feeds the non-admin collect list and list_payout the admin payout list; the
     * history task fills only the one for the current role, and a filter change clears both.
     */
    ArrayList<SinglePayoutCollect> list_collect,list_payout;
    /**
     * pageCount counts pages loaded with success == 1 and is also the page number sent in the next
     * request, so 0 means nothing has loaded yet.
     */
    int pageCount = 0;
    /**
     * previousPageNumber remembers which pageCount a scroll already requested, so reaching the
     * bottom fires only one request per page.
     */
    int previousPageNumber = 0;
    /**
     * firstRun stays 0 until the spinner's first selection callback has run.
     */
    int firstRun = 0;
    /**
     * historyTask points at the most recently started history load, so a filter change can cancel
     * it.
     */
    GetPayoutCollectHistoryAsync historyTask;
    CollectAdapter collectAdapter;
    PayoutAdapter payoutAdapter;
    TextView collectInfo,payoutInfo;
    /**
     * The same footer view is added to both lists; it shows while a later page loads and is
     * removed after a short page or an error.
     */
    View header,footer;
    ListView collectData,payoutData;
    LinearLayout adminArea,userArea;
    Button request;

    @Override
    protected void onStart() {
        super.onStart();

        // The running flag and the service intent are shared static state in WinstantlyConstants;
        // the service is started only when the flag reads false.
        if (!WinstantlyConstants.isServiceRunning) {
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_collect);

        context = this;
        // Matches the "New and Completed" spinner entry, so the first load agrees with that
        // selection.
        _status = " (status='new' OR status='completed')";
        prefs = this.getSharedPreferences(
                WinstantlyConstants.FILE_NAME, Context.MODE_PRIVATE);
        // A missing login is sent to the server as the literal user id "NOT LOGGED IN", and a
        // missing role falls to the non-admin branch below.
        user_id = prefs.getString("user_id", "NOT LOGGED IN");
        role = prefs.getString("role", "blank");
        list_collect = new ArrayList<SinglePayoutCollect>();
        list_payout = new ArrayList<SinglePayoutCollect>();
        success= (TextView)findViewById(R.id.tvPCListSuccess);
        error= (TextView)findViewById(R.id.tvPCListError);
        collectInfo = (TextView) findViewById(R.id.tvCollectInfo);
        payoutInfo = (TextView) findViewById(R.id.tvPayoutInfo);
        collectData = (ListView)findViewById(R.id.lvCollectData);
        payoutData = (ListView)findViewById(R.id.lvPayoutData);
        adminArea = (LinearLayout)findViewById(R.id.llAdminArea);
        userArea = (LinearLayout)findViewById(R.id.llUserArea);
        request = (Button)findViewById(R.id.btnPayoutRequest);
        accountNumber = (EditText)findViewById(R.id.etPayoutAccountNumber);
        statuses = (Spinner)findViewById(R.id.spPayoutStatus);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer=inflater.inflate(R.layout.list_footer, null,false);
        // The exact, case-sensitive role match decides which list, area and header are used here
        // and which list the history task fills later.
        if (role.equals("Admin")){
            request.setOnClickListener(this);
            adminArea.setVisibility(View.VISIBLE);
            // The header is inflated now but is attached only when the first successful response
            // creates that list's adapter.
            header=inflater.inflate(R.layout.header_credit_history, null,false);
        }
        else{
            userArea.setVisibility(View.VISIBLE);
            header=inflater.inflate(R.layout.header_collect_history, null,false);
        }
        collectData.addFooterView(footer);
        payoutData.addFooterView(footer);

        collectData.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentScrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState=scrollState;
                isComplete();
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
            // Loads the next page when the list cannot scroll further down, a first page has
            // loaded, this page was not already requested, and the user is touching or flinging.
            // Example: after page 0 loads, pageCount is 1. Reaching the bottom sets
            // previousPageNumber to 1 and requests page 1, and later scroll-state changes do
            // nothing until that load succeeds and pageCount becomes 2.
            public void isComplete() {
                if (!collectData.canScrollVertically(1) && pageCount != 0
                        && previousPageNumber!=pageCount
                        && currentScrollState != SCROLL_STATE_IDLE ) {
                    previousPageNumber = pageCount;
                    footer.setVisibility(View.VISIBLE);
                    // pageCount is nonzero here, so the new task skips the blocking dialog and
                    // only the footer shows progress.
                    new GetPayoutCollectHistoryAsync().execute();
                }
            }
        });

        payoutData.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentScrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState=scrollState;
                isComplete();
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
            // Applies the same paging rule as the collect list to the admin payout list.
            public void isComplete() {
                if (!payoutData.canScrollVertically(1) && pageCount != 0
                        && previousPageNumber!=pageCount
                        && currentScrollState != SCROLL_STATE_IDLE ) {
                    previousPageNumber = pageCount;
                    footer.setVisibility(View.VISIBLE);
                    new GetPayoutCollectHistoryAsync().execute();
                }
            }
        });

        statuses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each label maps to a condition string; a label matched by none of these keeps
                // the previous _status.
                if (statuses.getSelectedItem().toString().equals("New and Completed")) {
                    _status = " (status='new' OR status='completed')";
                }
                if (statuses.getSelectedItem().toString().equals("New")) {
                    _status = " status='new'";
                }
                if (statuses.getSelectedItem().toString().equals("Completed")) {
                    _status = " status='completed'";
                }
                if (statuses.getSelectedItem().toString().equals("Expired")) {
                    _status = " status='expired'";
                }
                if (statuses.getSelectedItem().toString().equals("Expired and Completed")) {
                    _status = " (status='expired' OR status='completed')";
                }
                // The first callback is skipped because onCreate already starts a load with the
                // default filter; later selections reset paging and reload from page 0.
                if (firstRun!=0){
                    //a page of the old filter still loading would add its rows to the new list
                    historyTask.cancel(true);
                    // With pageCount back at 0, the new load shows the full-screen dialog and
                    // refills the emptied lists; the existing adapter is kept and refreshed
                    // through notifyDataSetChanged.
                    pageCount = 0;previousPageNumber = 0;list_collect.clear();list_payout.clear();
                    error.setVisibility(View.GONE);
                    success.setVisibility(View.GONE);
                    new GetPayoutCollectHistoryAsync().execute();
                }
                firstRun = 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        payoutData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i counts the header row, which launchConfirmActivity allows for.
                launchConfirmActivity(list_payout, i);
            }
        });

        collectData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                launchConfirmActivity(list_collect,i);
            }
        });

        new GetPayoutCollectHistoryAsync().execute();
    }
    /**
     * Opens the confirm screen only for a tapped row whose status is "new" and only while a
     * network is connected; other rows do nothing.
     */
    public void launchConfirmActivity(ArrayList<SinglePayoutCollect> list, int index){
        // list position 0 is the header view
        index = index - 1;
        // The footer sits at position list.size() + 1, so with 3 rows a footer tap gives index 3
        // and returns here, as does the header at index -1.
        if (index < 0 || index >= list.size()) {
            return;
        }
        if (list.get(index).status.equals("new")) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Intent confirm = new Intent(context,PayoutCollectConfirm.class);
                confirm.putExtra("refno",list.get(index).refno);
                confirm.putExtra("transaction_date",list.get(index).date);
                confirm.putExtra("transaction_amount",list.get(index).amount);
                confirm.putExtra("account_number",list.get(index).accountNumber);
                confirm.putExtra("company",list.get(index).company);
                startActivity(confirm);
            } else {
                Toast.makeText(getApplicationContext(), "Please connect to the internet", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both messages are cleared first so an old result does not stay beside a new request.
        error.setVisibility(View.GONE);
        success.setVisibility(View.GONE);
        int id = view.getId();
        if (id == R.id.btnPayoutRequest){
            // Either check alone catches an empty field; text made only of spaces passes and is
            // sent as typed.
            if (accountNumber.getText().toString().equals("") || accountNumber.getText().length() == 0)
            {
                Toast.makeText(context, "Please enter the Account Number",Toast.LENGTH_LONG).show();
            }
            else{
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    // The network is checked here rather than in the task, so an offline tap shows
                    // only a toast and never opens the dialog.
                    new PayoutRequestAsync().execute();
                }
                else{
                    Toast.makeText(context, "Please connect to the internet by turning on wifi or your data service.",Toast.LENGTH_LONG).show();
                }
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
     * Sends the admin's user id and the entered account number to the payout request endpoint and,
     * on success, appends the new payout to list_payout.
     */
    public class PayoutRequestAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the shared pDialog field, so onDestroy dismisses whichever
            // dialog was shown last.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Making Request. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                JSONParser jParser = new JSONParser();
                fb.add("userID", user_id);
                fb.add("account_number", accountNumber.getText().toString());
                // Any exception while building or sending the request becomes a null result, which
                // onPostExecute reports with a toast.
                return jParser.makeHttpRequest("https://api.payouts.example/makePayoutRequest", fb);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String json) {
            // This local success shadows the success TextView field, hence the PayoutCollect.this
            // qualifier below.
            int success = 0; String message = "",date = "",account_number = "", refno = "";
            pDialog.dismiss();
            if (json == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Keys are read in order, so a missing one stops parsing there. A reply with
                    // message and success 0 but no date still shows its message, while a reply
                    // without message shows an empty error.
                    JSONObject result = new JSONObject(json);
                    message = result.getString("message");
                    success = result.getInt("success");
                    date = result.getString("date");
                    account_number = result.getString("account_number");
                    refno = result.getString("refno");
                } catch (JSONException e) {
                    success = 0;
                }

                if (success == 1){
                    // The new row has amount "0.00", status "new" and an empty company, so tapping
                    // it opens the confirm screen like a server row.
                    list_payout.add(new SinglePayoutCollect(date,"0.00",account_number,"new",""
                            ,refno));
                    // If no history has loaded successfully yet, the list has no adapter, so the
                    // header and adapter are set up here the same way the history task does it.
                    if (payoutAdapter == null) {
                        payoutData.addHeaderView(header);
                        payoutAdapter = new PayoutAdapter(context, list_payout);
                        payoutData.setAdapter(payoutAdapter);
                    } else {
                        payoutAdapter.notifyDataSetChanged();
                    }

                    payoutInfo.setText("Top " + list_payout.size() + " payout(s)");
                    if (list_payout.size() == 0) {
                        payoutInfo.setText("No data");
                    }
                    PayoutCollect.this.success.setVisibility(View.VISIBLE);
                    PayoutCollect.this.success.setText(message);
                }
                else{
                    PayoutCollect.this.error.setVisibility(View.VISIBLE);
                    PayoutCollect.this.error.setText(message);
                }
            }
        }
    }

    /**
     * Loads one page of history for the current filter and appends it to the list that belongs to
     * the role.
     */
    public class GetPayoutCollectHistoryAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored before the request runs, so a spinner change during the load can cancel this
            // task; a cancelled AsyncTask does not reach onPostExecute.
            historyTask = this;
            // Only the first page blocks the screen with a dialog; later pages rely on the footer
            // that the scroll listener already showed.
            if (pageCount == 0) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading history. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                JSONParser jParser = new JSONParser();
                fb.add("userID", user_id);
                // pageCount changes only in onPostExecute, so the value sent here equals the one
                // onPreExecute saw.
                fb.add("pageCount",String.valueOf(pageCount));
                fb.add("status",_status);
                return jParser.makeHttpRequest("https://api.payouts.example/getPayoutCollectHistory", fb);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String json) {
            String message = ""; int success = 0;
            // Mirrors onPreExecute: pageCount has not changed since then, so the dialog is
            // dismissed only when it was shown.
            if  (pageCount == 0)pDialog.dismiss();
            else{
                footer.setVisibility(View.GONE);
            }
            if (json == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject result = new JSONObject(json);
                    message = result.getString("message");
                    success = result.getInt("success");
                    JSONArray mydata = result.getJSONArray("mydata");

                    if (role.equals("Admin")){
                        int i;
                        for (i = 0; i<mydata.length();i++){
                            JSONObject transaction = mydata.getJSONObject(i);
                            list_payout.add(new SinglePayoutCollect(transaction.getString("date"), transaction.getString("amount"),
                                    transaction.getString("accountNumber"), transaction.getString("status"),
                                    transaction.getString("company"), transaction.getString("refno")));
                        }
                        // A page of fewer than 29 rows is taken as the last one and the footer is
                        // removed; for example, 12 rows removes it and 29 rows keeps it.
                        if (i<29)payoutData.removeFooterView(footer);
                    }
                    else{
                        int i;
                        for (i = 0; i<mydata.length();i++){
                            JSONObject transaction = mydata.getJSONObject(i);
                            list_collect.add(new SinglePayoutCollect(transaction.getString("date"), transaction.getString("amount"),
                                    transaction.getString("accountNumber"), transaction.getString("status"),
                                    transaction.getString("company"), transaction.getString("refno")));
                        }
                        if (i<29)collectData.removeFooterView(footer);
                    }
                } catch (JSONException e) {
                    success = 0;
                }

                if (success == 1){
                    // Only a successful page advances pageCount. That enables scroll loading after
                    // the first page and lets the scroll guard fire again for the next page.
                    pageCount++;
                    if (role.equals("Admin")){
                        if (payoutAdapter == null) {
                            // The header is added before setAdapter, the order older ListView
                            // versions require, and only once because the adapter is non-null
                            // afterwards.
                            payoutData.addHeaderView(header);
                            payoutAdapter = new PayoutAdapter(context, list_payout);
                            payoutData.setAdapter(payoutAdapter);
                        } else {
                            payoutAdapter.notifyDataSetChanged();
                        }

                        // The count covers every row loaded so far across pages, not just this
                        // page.
                        payoutInfo.setText("Top " + list_payout.size() + " payout(s)");
                        if (list_payout.size() == 0) {
                            payoutInfo.setText("No data");
                        }
                    }
                    else{
                        if (collectAdapter == null) {
                            collectData.addHeaderView(header);
                            collectAdapter = new CollectAdapter(context, list_collect);
                            collectData.setAdapter(collectAdapter);
                        } else {
                            collectAdapter.notifyDataSetChanged();
                        }

                        collectInfo.setText("Top " + list_collect.size() + " collect(s)");
                        if (list_collect.size() == 0) {
                            collectInfo.setText("No data");
                        }
                    }
                }
                else{
                    // On failure, pageCount is not advanced, the footer leaves both lists, and the
                    // server message is shown in the error view.
                    payoutData.removeFooterView(footer);
                    collectData.removeFooterView(footer);
                    PayoutCollect.this.error.setVisibility(View.VISIBLE);
                    PayoutCollect.this.error.setText(message);
                }
            }
        }
    }
}
