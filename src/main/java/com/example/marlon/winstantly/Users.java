/*
 * Shows a searchable list of users and a form for adding one, both backed by server calls.
 * onCreate reads the logged-in ID from preferences and starts a list load. The search button
 * stores the query in search_value and reloads, while the add button validates the form, copies
 * its values into fields and starts the add request. Each request runs as an AsyncTask that shows
 * the shared pDialog, posts form fields off the main thread, then parses the JSON reply back on
 * the main thread. onStart also starts the background polling service when the shared flag says it
 * is not running.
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users extends AppCompatActivity implements View.OnClickListener {

    /**
     * The activity itself, kept so the inner tasks can build dialogs, adapters and intents.
     */
    Context context;
    Button btnAddUser, btnSearch;
    EditText etUsername, etEmail, etSearch;
    /**
     * Form input and current search text, set on the main thread before a task starts and read by
     * that task's doInBackground.
     */
    String strUsername, strEmail, strRole, search_value;
    TextView tvMessage, tvUsersDescription;
    Spinner spRole;
    ListView lvUsers;
    /**
     * Logged-in user ID from preferences, or "NOT LOGGED IN" when none is stored; it is sent with
     * every request and handed to the list adapter.
     */
    String userID;
    /**
     * Rows from the last list load; the same list instance backs each new adapter.
     */
    ArrayList<MyUser> usersList;

    /**
     * Holds the most recently created progress dialog; each task's onPostExecute dismisses
     * whatever this refers to at that moment.
     */
    ProgressDialog pDialog;

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is set true in the service's onCreate and false in its onDestroy, so a running
        // service is not started again each time this screen comes into view.
        if (!WinstantlyConstants.isServiceRunning) {
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        SharedPreferences prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);
        userID = prefs.getString("user_id", "NOT LOGGED IN");

        context = this;
        usersList = new ArrayList<>();
        // An empty search_value is what the first load posts, before any search has been typed.
        search_value = "";

        etUsername = (EditText) findViewById(R.id.etUsername);
        etEmail = (EditText) findViewById(R.id.etEmailAddress);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvUsersDescription = (TextView) findViewById(R.id.tvUsersDescription);
        spRole = (Spinner) findViewById(R.id.spRole);
        lvUsers = (ListView) findViewById(R.id.lvUsers);
        btnAddUser = (Button) findViewById(R.id.btnAddUser);
        etSearch = (EditText) findViewById(R.id.etUsersSearch);
        btnSearch = (Button) findViewById(R.id.btnUsersSearch);

        btnAddUser.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        // Initial load; its reply fills lvUsers and tvUsersDescription.
        new GetUserListAsync().execute();
    }

    @Override
    public void onClick(View v) {
        // Clears any earlier error before either action runs.
        tvMessage.setVisibility(View.GONE);

        if (v.getId() == R.id.btnAddUser) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Only adding checks connectivity; search goes straight to the request, where a
            // failure shows up as a null reply.
            if (networkInfo == null || !networkInfo.isConnected()) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText("Please connect to the internet by turning on wifi or your data service.");
                return;
            }

            // Errors are collected one per line, so with both fields blank the text is "Username
            // is required", a newline, "Email is required", a newline.
            String tv_message = "";

            if (etUsername.getText().toString().trim().length() == 0) {
                tv_message += "Username is required" + '\n';
            }
            if (etEmail.getText().toString().trim().length() == 0) {
                tv_message += "Email is required" + '\n';
            }

            if (!tv_message.equals("")) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(tv_message);

                return;
            }

            // Values are taken untrimmed; trimming was only used for the emptiness check, so "
            // bob " is sent with its spaces.
            strUsername = etUsername.getText().toString();
            strEmail = etEmail.getText().toString();
            // The selected spinner item's text becomes the role sent to the server.
            strRole = spRole.getSelectedItem().toString();

            new AddUserAsync().execute();
        } else if (v.getId() == R.id.btnUsersSearch) {
            search_value = etSearch.getText().toString();

            new GetUserListAsync().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    public class GetUserListAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot close it while the request is in flight;
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading Data. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            pDialog.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            // Any exception while building or sending the request becomes null, which
            // onPostExecute reports as an error.
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", userID);
                formBuilder.add("search_value", search_value);

                // Posts the current search text along with the user ID; the reply is handled on
                // the main thread in onPostExecute.
                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "getUserList", formBuilder);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String data) {
            // Dismissed first, so the dialog closes on every path, including the early return
            // below.
            pDialog.dismiss();
            String message = "";
            int success = 0;

            if (data == null) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText("An error occurred while uploading. Please try again.");
                return;
            }

            try {
                JSONObject json = new JSONObject(data);
                message = json.getString("message");
                success = json.getInt("success");

                // Only a successful reply clears the old rows; with any other success value,
                // parsed users are appended to those already held.
                if (success == 1) {
                    usersList.clear();
                }

                // A missing key or bad entry throws JSONException, which is ignored below; users
                // parsed before that point stay in usersList.
                JSONArray users = json.getJSONArray("users");
                JSONObject user;

                for (int i = 0; i < users.length(); i++) {
                    user = users.getJSONObject(i);
                    usersList.add(new MyUser(user.getInt("user_id"), user.getString("username"), user.getString("account_number"), user.getString("email"), user.getString("status"), user.getString("role"), user.getString("bet_total"), user.getString("win_total"), user.getString("last_activity")));
                }
            } catch (JSONException e) {

            }

            // If reading success failed it is still 0, and the toast shows whatever message was
            // parsed, possibly the empty string.
            if (success == 1) {
                tvUsersDescription.setText(message);
                // A new adapter is built on each successful load rather than updating the old one.
                lvUsers.setAdapter(new UserListAdapter(context, usersList, userID));
            } else {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AddUserAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Adding User. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            pDialog.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", userID);
                // strUsername, strEmail and strRole were set in onClick just before this task
                // started.
                formBuilder.add("username", strUsername);
                formBuilder.add("email", strEmail);
                formBuilder.add("role", strRole);

                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "addUser", formBuilder);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String data) {
            pDialog.dismiss();
            String message = "";
            int success = 0;

            if (data == null) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText("An error occurred while uploading. Please try again.");
                return;
            }

            try {
                JSONObject json = new JSONObject(data);
                message = json.getString("message");
                success = json.getInt("success");
            } catch (JSONException e) {
                // An unparseable reply falls back to this text and leaves success at 0, so the
                // screen stays open.
                message = "An unexpected error occurred please try again.";
            }

            // The reply message is shown on screen whether the add succeeded or not.
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(message);

            if (success == 1) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                Intent i = new Intent(context, GameMenu.class);
                // NEW_TASK with CLEAR_TASK empties the current task before opening GameMenu, so
                // this screen is closed and Back does not return to it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        }
    }
}
