/*
 * Logs a user in with email and password. The login button first checks for a network connection
 * and non-empty fields, then disables itself and starts LoginAsync. LoginAsync shows a modal
 * progress dialog and posts the two fields to the server's "login" path on a background thread. It
 * then parses the JSON reply back on the main thread. When "success" is 1, it saves user_id, role,
 * bet_total as credit and win_total as winnings to the shared preferences file, opens GameMenu and
 * finishes. In every other case it shows the server's message or a fixed error text.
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
import android.widget.TextView;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: logs in with email and password, stores the user's id, role, credit and
 * winnings in the preferences that every screen reads, and opens the main menu.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    EditText email, password;
    /**
     * Copied from the EditTexts in onClick before the task starts; doInBackground reads these
     * strings because views must not be touched off the main thread.
     */
    String str_email, str_password;
    Button logIn, signUp;
    TextView error;
    Context context;
    /**
     * Created in onPreExecute, so it stays null until the first login attempt; dismissed both in
     * onPostExecute and in onDestroy.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        email = (EditText) findViewById(R.id.etLoginEmail);
        password = (EditText) findViewById(R.id.etLoginPassword);
        logIn = (Button) findViewById(R.id.btnLogin);
        signUp = (Button) findViewById(R.id.btnLoginSignUp);
        error = (TextView) findViewById(R.id.tvLoginError);

        logIn.setOnClickListener(this);
        signUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Sign-up skips the network and field checks entirely.
        if (v.getId() == R.id.btnLoginSignUp) {
            startActivity(new Intent(context, SignUp.class));
            return;
        }

        // Hides any earlier error so that a new attempt starts with a clean screen.
        error.setVisibility(View.GONE);

        //check if there is a network connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is available at all, which gets the
        // same message as a network that is not connected.
        if (activeInfo == null || !activeInfo.isConnected()) {
            error.setVisibility(View.VISIBLE);
            error.setText("Please connect to the internet by turning on wifi or your data service.");
            return;
        }

        str_email = email.getText().toString();
        str_password = password.getText().toString();

        String error_msg = "";
        // Both checks always run, so two empty fields give "Please enter your email
        // address.\nPlease enter your password.\n".
        if (str_email.length() == 0) {
            error_msg += "Please enter your email address.\n";
        }
        if (str_password.length() == 0) {
            error_msg += "Please enter your password.\n";
        }

        if (error_msg.equals("")) {
            // Disabled so a second tap cannot start another request; onPostExecute enables it again.
            logIn.setEnabled(false);
            new LoginAsync().execute();
        } else {
            error.setVisibility(View.VISIBLE);
            error.setText(error_msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    //async task to log the user in
    public class LoginAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Logging in. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            FormBody.Builder params = new FormBody.Builder();
            params.add("email", str_email);
            params.add("password", str_password);

            // Runs on the background thread; makeHttpRequest returns null on any exception or
            // non-success status, and onPostExecute reports that null as an error.
            return new JSONParser().makeHttpRequest(WinstantlyConstants.SERVER + "login", params);
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // Re-enabled before the reply is read, so every outcome below, including parse
            // failures, leaves the button usable again.
            logIn.setEnabled(true);

            //null value indicates there was an error so display message
            if (result == null) {
                error.setVisibility(View.VISIBLE);
                error.setText("An error occurred while uploading. Please try again.");
                return;
            }

            String message;
            int successCode = 0;
            String user_id = "", role = "", credit = "", winnings = "";
            try {
                JSONObject jsonObject = new JSONObject(result);
                message = jsonObject.getString("message");
                // getString and getInt throw JSONException when a key is missing or cannot be
                // converted, so a reply without "message" or "success" ends in the catch.
                successCode = jsonObject.getInt("success");
                if (successCode == 1) {
                    user_id = jsonObject.getString("user_id");
                    role = jsonObject.getString("role");
                    credit = jsonObject.getString("bet_total");
                    winnings = jsonObject.getString("win_total");
                }
            } catch (JSONException exception) {
                // Any reply that is not valid JSON, or that lacks one of the keys read above, is
                // reported with this fixed text and stores nothing.
                successCode = 0;
                message = "An unexpected error occurred please try again.";
            }

            if (successCode == 1) {
                SharedPreferences.Editor editor = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE).edit();
                editor.putString("user_id", user_id);
                editor.putString("role", role);
                editor.putString("credit", credit);
                editor.putString("winnings", winnings);
                // commit writes synchronously, so the values are in the file before GameMenu opens
                // and reads "winnings" from it.
                editor.commit();

                startActivity(new Intent(context, GameMenu.class));
                // Removes Login from the back stack, so Back from the menu does not return to the
                // login form.
                finish();
            } else {
                error.setVisibility(View.VISIBLE);
                error.setText(message);
            }
        }
    }
}
