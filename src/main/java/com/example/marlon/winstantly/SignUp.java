package com.example.marlon.winstantly;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks name, email and password locally and only sends them to the sign-up endpoint once all
 * checks pass.
 */
public class SignUp extends AppCompatActivity{

    EditText fullname, email, newPass, conPass;
    String str_new_password, str_con_new_password, str_email, str_fullname;
    Button signUp;
    TextView success, error;
    Context context;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        context = this;

        fullname = (EditText) findViewById(R.id.etSignUpName);
        email = (EditText) findViewById(R.id.etSignUpEmailAddress);
        newPass = (EditText) findViewById(R.id.etSignUpPassword);
        conPass = (EditText) findViewById(R.id.etSignUpConfirmPassword);
        signUp = (Button) findViewById(R.id.btnSignUp);
        success = (TextView) findViewById(R.id.tvSignUpSuccess);
        error = (TextView) findViewById(R.id.tvSignUpError);

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //reset text views and disable button
                success.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                // Disabled so a second tap cannot start another request; every path below that
                // does not start the task enables it again.
                signUp.setEnabled(false);

                //check if there is an internet connection
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                //check if there is a network connection
                if (activeInfo != null && activeInfo.isConnected()) {

                    //get values from text boxes
                    str_new_password = newPass.getText().toString();
                    str_con_new_password = conPass.getText().toString();
                    str_fullname = fullname.getText().toString();
                    str_email = email.getText().toString();


                    //pattern to validate each portion of name
                    Pattern pattern = Pattern.compile("^[a-zA-Z][a-zA-Z\\-]+(\\s[a-zA-Z][a-zA-Z\\-]+)+$");

                    //pattern to validate email: dots, hyphens or plus signs before the @, any domain after it
                    Pattern pattern_email = Pattern.compile("^[a-zA-Z][a-zA-Z_0-9\\.+\\-]+@([a-zA-Z0-9][a-zA-Z0-9\\-]*\\.)+[a-zA-Z]{2,}$");

                    //error message
                    String error_msg = "";

                    //check if full name is empty
                    if (str_fullname.equals("") || str_fullname.length() == 0) {
                        error_msg += "Please enter your full name.\n";
                    } else {
                        //compare here using pattern
                        /*NOTE: could be possible a hyphen might be in the name.. so allow that*/
                        Matcher matcher = pattern.matcher(str_fullname);

                        if (!matcher.find()) {
                            error_msg += "Please enter a valid name. example Mark Fuller.\n";
                        }
                    }

                    //check if email is empty
                    if (str_email.equals("") || str_email.length() == 0) {
                        error_msg += "Please enter your email address.\n";
                    } else {
                        //validate email
                        Matcher matcher = pattern_email.matcher(str_email);
                        if (!matcher.find()) {
                            error_msg += "Please enter a valid email address.\n";
                        }

                    }

                    //check if new password is empty
                    if (str_new_password.equals("") || str_new_password.length() == 0) {
                        error_msg += "Please enter the New Password.\n";
                    }
                    //check if the new password is equal to confirm new password
                    if (!str_new_password.equals(str_con_new_password) && !str_new_password.equals("")) {
                        error_msg += "The New Password and Confirm Password do not match. They must be the same.\n";
                    }

                    //if the error message is ok then check if the password has between 8 and 16 characters
                    if (error_msg.equals("")) {
                        // Both ends are inclusive, so 8 and 16 characters are accepted and 7 or 17
                        // are rejected.
                        if (str_new_password.length() < 8 || str_new_password.length() > 16) {
                            error_msg += "The new password must be between 8 and 16 characters in length.\n";
                        }
                    }

                    //if there is an error message then display it
                    //otherwise sign up
                    if (error_msg.equals("")) {
                        new SignUpAsync().execute();
                    } else {
                        //enable the button back
                        signUp.setEnabled(true);

                        error.setVisibility(View.VISIBLE);
                        error.setText(error_msg);
                    }
                } else {
                    error.setVisibility(View.VISIBLE);
                    error.setText("Please connect to the internet by turning on wifi or your data service.");
                    signUp.setEnabled(true);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    //async task to sign up the user
    public class SignUpAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //create progress dialog to indicate system is working on something
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Signing up. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        //background process
        @Override
        protected String doInBackground(String... arg0) {

            try {
                FormBody.Builder params = new FormBody.Builder();
                //get json  parser
                JSONParser jsonParser = new JSONParser();

                // The fields are read from the values captured at the click, not from the live
                // text boxes.
                params.add("fullname", str_fullname);
                params.add("email", str_email);
                params.add("password", str_new_password);

                return jsonParser.makeHttpRequest("https://www.api-host.example/signUpUser", params);
            } catch (Exception e) {
                //print error message
                e.printStackTrace();

                return null;
            }
        }//end of method do in background


        @Override
        protected void onPostExecute(String result) {

            //close progress dialog
            pDialog.dismiss();

            //null value indicates there was an error so display message
            if (result == null) {
                error.setVisibility(View.VISIBLE);
                error.setText("An error occurred while uploading. Please try again.");
                signUp.setEnabled(true);
            } else {

                String message;
                // Stays 0 when parsing fails, so a reply that is not JSON shows the fallback text
                // as an error.
                int successCode = 0;
                //try and since the result may not be json.. it may be a string or html code or empty
                try {
                    //create json object
                    JSONObject jsonObject = new JSONObject(result);

                    //get message result from server
                    message = jsonObject.getString("message");

                    //get success result.. was transaction successful or not
                    successCode = jsonObject.getInt("success");


                } catch (JSONException exception) {
                    message = "An unexpected error occurred please try again.";
                }

                //if the transaction is successful
                if (successCode == 1) {
                    success.setVisibility(View.VISIBLE);
                    success.setText(message);
                } else {
                    error.setVisibility(View.VISIBLE);
                    error.setText(message);
                }

                //enable button back
                signUp.setEnabled(true);
            }
        }
    }
}
