/*
 * Account screen that loads the user's details on creation and lets them change their password.
 * onCreate starts GetUserInfoAsync, which posts the stored user id to "getUserInfo" and fills the
 * labelled text views on success. One click handler serves two views: the instruction text toggles
 * the password area, and the button runs local checks before ChangePasswordAsync posts to
 * "changePassword". The password strings are captured into fields on the UI thread before the task
 * starts, and the background work reads them from there. Both tasks create and dismiss the same
 * pDialog field.
 */
package com.example.marlon.winstantly;

import android.app.ProgressDialog;
import android.content.Context;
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

public class UserInfo extends AppCompatActivity implements View.OnClickListener {

    TextView accNumber, username, email, betT, winT, passInstr;
    SharedPreferences prefs;
    /**
     * Set by onClick just before ChangePasswordAsync runs and read by its doInBackground, so they
     * must be filled before execute.
     */
    String userID, str_con_new_password, str_new_password, str_cur_password;
    Locale locale;
    NumberFormat currencyFormatter;
    LinearLayout passwordArea;
    Button changePass;
    ProgressDialog pDialog;
    EditText curPass, newPass, conPass;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        context = this;
        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to "NOT LOGGED IN" when no user id is stored; that text is then sent as the
        // id.
        userID = prefs.getString("user_id", "NOT LOGGED IN");
        locale = new Locale("en", "US");
        currencyFormatter = NumberFormat.getCurrencyInstance(locale);

        accNumber = (TextView)findViewById(R.id.tvUserInfoAccNumber);
        username = (TextView)findViewById(R.id.tvUserInfoUsername);
        email = (TextView)findViewById(R.id.tvUserInfoEmail);
        betT = (TextView)findViewById(R.id.tvUserInfoBetT);
        winT = (TextView)findViewById(R.id.tvUserInfoWinT);
        passInstr = (TextView) findViewById(R.id.tvUserInfoPassInstr);
        passwordArea = (LinearLayout) findViewById(R.id.llUserInfoPasswordArea);
        curPass = (EditText) findViewById(R.id.etUserInfoCurPass);
        newPass = (EditText) findViewById(R.id.etUserInfoNewPass);
        conPass = (EditText) findViewById(R.id.etUserInfoConPass);
        changePass = (Button)findViewById(R.id.btnUserInfoChangePass);
        // This activity is the listener for both views; onClick tells them apart by view id.
        changePass.setOnClickListener(this);
        passInstr.setOnClickListener(this);

        // The fetch starts without a connectivity check; a failed request shows the upload error
        // toast.
        new GetUserInfoAsync().execute();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnUserInfoChangePass) {
            // Stays disabled until validation fails, the network check fails, or the reply
            // arrives.
            changePass.setEnabled(false);
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Network is present and connected
                str_new_password = newPass.getText().toString();
                str_con_new_password = conPass.getText().toString();
                str_cur_password = curPass.getText().toString();
                String constraintError = "";
                // Both tests match only the empty string.
                if(str_cur_password.equals("") || str_cur_password.length() == 0) {
                    constraintError += "Please enter the current Password.\n";
                }
                if(str_new_password.equals("") || str_new_password.length() == 0) {
                    constraintError += "Please enter the New Password.\n";
                }
                // A mismatch is reported only when the new password is non-empty, so an empty new
                // password produces a single message.
                if((!str_new_password.equals(str_con_new_password)) && (!str_new_password.equals(""))) {
                    constraintError += "The New Password and Confirm Password do not match. They must be the same.\n";
                }
                // E.g. current "abc12345" and new "abc12345" adds this message.
                if(str_new_password.equals(str_cur_password) && (!str_new_password.equals(""))) {
                    constraintError += "The New Password cannot be the same as the Current Password.\n";
                }
                // The length rule runs only after every earlier check passed, so it is reported on
                // its own: "short7" (6 characters) fails, lengths 8 to 16 inclusive pass.
                if(constraintError.equals("")) {
                    if (str_new_password.length() < 8 || str_new_password.length() > 16) {
                        constraintError += "The new password must be between 8 and 16 characters in length.\n";
                    }
                }

                // All collected messages are shown together, newline-separated, in one toast.
                if(constraintError.equals("")) {
                    new ChangePasswordAsync().execute();
                } else {
                    changePass.setEnabled(true);
                    Toast.makeText(context, constraintError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Please connect to the internet by turning on wifi or your data service.", Toast.LENGTH_LONG).show();
                changePass.setEnabled(true);
            }

        } else if(v.getId() == R.id.tvUserInfoPassInstr){
            // Compares the shown text with the password_clicker string; any other text, such as
            // password_hide, collapses the area instead.
            if(passInstr.getText().equals(getResources().getString(R.string.password_clicker))){
                passwordArea.setVisibility(View.VISIBLE);
                passInstr.setText(getResources().getString(R.string.password_hide));
            } else {
                passwordArea.setVisibility(View.GONE);
                passInstr.setText(getResources().getString(R.string.password_clicker));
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
     * Posts the current, new and confirmation passwords for the stored user and reports the
     * server's reply in a toast.
     */
    public class ChangePasswordAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a progressdialog
            pDialog = new ProgressDialog(context);
            // Set progressdialog message
            pDialog.setMessage("Posting bets. Please wait...");
            pDialog.setIndeterminate(false);
            // Set progressdialog cancelable to false
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();

        }
        @Override
        protected String doInBackground(String... args) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                formBuilder.add("userID", userID);
                formBuilder.add("curr_password", str_cur_password);
                formBuilder.add("new_password", str_new_password);
                // The confirmation is sent as well, even though the match was already checked
                // locally.
                formBuilder.add("con_new_password", str_con_new_password);

                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "changePassword", formBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when the request throws; onPostExecute treats null as an upload error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String message = "";
            int success = 0;

            // Dismissed first so the dialog closes whatever the reply.
            pDialog.dismiss();

            if (result == null) {
                // The button is re-enabled on this path and again after parsing, so every outcome
                // leaves it usable.
                changePass.setEnabled(true);
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                // A parse failure leaves success at 0 and replaces the message with the generic
                // text; both outcomes then show the message in a toast.
                try {
                    JSONObject jObj = new JSONObject(result);
                    message = jObj.getString("message");
                    success =  jObj.getInt("success");
                } catch (JSONException e) {
                    // Error in parsing json
                    message = "An unexpected error occurred please try again.";
                }
                changePass.setEnabled(true);
                if (success == 1) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Fetches the stored user's details and writes them, with labels, into the account views.
     */
    public class GetUserInfoAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a progressdialog
            pDialog = new ProgressDialog(context);
            // Set progressdialog message
            pDialog.setMessage("Posting bets. Please wait...");
            pDialog.setIndeterminate(false);
            // Set progressdialog cancelable to false
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();

        }
        @Override
        protected String doInBackground(String... args) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                // Only the user id is sent; every field shown comes back from the server reply.
                formBuilder.add("userID", userID);

                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "getUserInfo", formBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String message = "";
            int success = 0;
            // These stay empty unless the whole reply parses.
            String username_t = "";
            String email_t = "";
            String credit_t = "";
            String winnings_t = "";
            String account_number_t = "";

            // Dismissed before branching so the dialog closes on every outcome.
            pDialog.dismiss();

            if (result == null) {
                Toast.makeText(getApplicationContext(), "An error occurred while uploading. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jObj = new JSONObject(result);
                    message = jObj.getString("message");
                    success =  jObj.getInt("success");
                    // Each value gets its label prepended, e.g. "Username: " plus the server's
                    // username.
                    username_t =  "Username: "+jObj.getString("username");
                    email_t = "Email Address: "+jObj.getString("email");
                    account_number_t = "Account Number: "+jObj.getString("account_number");
                    // bet_total and win_total arrive as strings and are formatted as en-US
                    // currency. For example, "50" becomes "Credit: $50.00". A non-numeric value
                    // throws NumberFormatException, handled below like a parse error.
                    credit_t = "Credit: "+currencyFormatter.format(Double.parseDouble(jObj.getString("bet_total")));
                    winnings_t = "Winnings: "+currencyFormatter.format(Double.parseDouble(jObj.getString("win_total")));
                } catch (JSONException | NumberFormatException e) {
                    // Error in parsing json
                    success = 0;
                }

                // The views are written only when the full reply parsed; otherwise they keep their
                // previous text.
                if (success == 1) {
                    accNumber.setText(account_number_t);
                    username.setText(username_t);
                    email.setText(email_t);
                    betT.setText(credit_t);
                    winT.setText(winnings_t);
                } else {
                    // Shows the server's message, or an empty toast if the reply failed to parse
                    // before "message" was read.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
