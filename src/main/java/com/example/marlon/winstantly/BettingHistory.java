package com.example.marlon.winstantly;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that pages through the user's betting history and loads the next page when the list is
 * scrolled to its end.
 */
public class BettingHistory extends AppCompatActivity
{
    //UI references
    Context context;
    ProgressDialog pDialog;
    ListView betHistory;

    //Footer references
    View footer;

    //Global variables
    String userID;
    SharedPreferences prefs;
    /**
     * Number of pages loaded so far. It is also the page number sent in the next request, and it
     * only advances after a successful response.
     */
    int pageCount = 0;
    ArrayList<SingleBetHistory> list;
    BetHistoryAdapter adapter;
    /**
     * Page count that last started a scroll-triggered load, so the same page is not requested
     * twice.
     */
    int previousPageNumber = 0;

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
        setContentView(R.layout.activity_betting_history);
        context = this;

        //Initialize shared preferences
        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, Context.MODE_PRIVATE);

        //Gets the userID for server operations
        userID = prefs.getString("user_id", "NOT LOGGED IN");

        betHistory = (ListView)findViewById(R.id.lvBetHistory);
        list = new ArrayList<>();

        //Initializes and add footer
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is shown while a later page loads and is removed once no more pages are
        // expected.
        footer = inflater.inflate(R.layout.list_footer, null, false);

        //Add footer to the bottom
        betHistory.addFooterView(footer);

        //Scroll listener for list view
        betHistory.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Checked on every scroll state change. The check skips the idle state, so only an
                // active scroll or fling at the end can start a load.
                currentScrollState = scrollState;
                isComplete();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            //VALIDATION FOR END OF LIST
            public void isComplete()
            {
                //If the scroller is at the end of the list..
                if (betHistory.canScrollVertically(1) == false && pageCount != 0 && previousPageNumber != pageCount && currentScrollState != SCROLL_STATE_IDLE)
                {
                    // The page is recorded before the request starts. Further scroll events at the
                    // same end start no second request until a success bumps pageCount.
                    previousPageNumber = pageCount;
                    footer.setVisibility(View.VISIBLE);
                    new GetBetHistoryAsync().execute();
                }
            }
        });

        //Loads the first page of the betting history
        new GetBetHistoryAsync().execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) { pDialog.dismiss(); }
    }

    public class GetBetHistoryAsync extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            //Shows a progress dialog while the first page loads...
            if (pageCount == 0)
            {
                // Only the first page blocks the screen with a non-cancelable dialog. Later pages
                // show the footer instead.
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading history. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                //Sends the user ID and the page to load
                FormBody.Builder builder          =   new FormBody.Builder();

                JSONParser jParser      =   new JSONParser();
                builder.add("userID", userID);
                builder.add("pageCount", String.valueOf(pageCount));
                // Returns the raw response text. A null here is reported below as a general error.
                return jParser.makeHttpRequest("https://www.betting-server.example/getBetHistory", builder);
            }
            catch (Exception e) { e.printStackTrace(); }

            // Any exception in building or sending the request ends here and yields null.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            String message = "";
            int success = 1;
            JSONObject jsonObj;

            //Cancel the progress dialog
            if (pageCount == 0) { pDialog.dismiss(); }
            else { footer.setVisibility(View.GONE); }

            if (result != null)
            {
                try
                {
                    // The response must hold "message", "success" and a "bets" array, and any
                    // missing field counts as failure. Bets added before a parse error stay in the
                    // list.
                    jsonObj = new JSONObject(result);
                    message = jsonObj.getString("message");
                    success = jsonObj.getInt("success");
                    JSONArray bets = jsonObj.getJSONArray("bets");

                    int i;
                    for (i = 0; i < bets.length(); i++)
                    {
                        JSONObject bet = bets.getJSONObject(i);
                        list.add(new SingleBetHistory(bet.getString("bet_date"), bet.getString("winnings"), bet.getString("numbers"), bet.getString("amount"), bet.getString("type"), bet.getString("result")));
                    }

                    //If the server returned fewer than 29 bets...Remove footer
                    if (i < 29) { betHistory.removeFooterView(footer); }
                }
                catch (JSONException e) { success = 0; }

                //If there is a positive response, parse the message and write results to list view
                if (success == 1)
                {
                    // Advancing only on success means the following page is never asked for until
                    // this one has loaded.
                    pageCount++;

                    // The adapter is created once over the shared list. Later pages only append to
                    // that list and notify.
                    if (adapter == null)
                    {
                        //Set up list view adapter
                        adapter = new BetHistoryAdapter(context, list);
                        betHistory.setAdapter(adapter);
                    }
                    else { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    // On a failure the footer is removed, so the list stops showing it.
                    betHistory.removeFooterView(footer);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
            else { Toast.makeText(getApplicationContext(),"An error occurred while uploading. Please try again." , Toast.LENGTH_LONG).show(); }
        }
    }
}
