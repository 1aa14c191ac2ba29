/*
 * Shows the logged-in user's message history in a paged list and sends new messages, using form
 * posts to the server whose JSON replies carry a success flag and a message text. On creation it
 * reads the user id and role from shared preferences, wires the send and help buttons, and starts
 * GetMessagesAsync for the first page, while a scroll listener fetches later pages when the list
 * bottom is reached. Both tasks share the activity's list, adapter, progress dialog and error
 * label, and whichever reply succeeds first creates the adapter. Only the Admin role sees the
 * recipient field, whose text becomes the account_number posted with a message.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends AppCompatActivity implements View.OnClickListener
{
    ListView messageList;
    MessageAdapter adapter;
    ArrayList<SingleMessage> list;
    Button send_message;
    EditText message,sendTo;
    ProgressDialog pDialog;
    TextView tvErrorMessage;
    ImageView help;
    Context context;
    /**
     * pageCount counts pages loaded successfully and is also the page index sent next;
     * previousPageNumber records the pageCount at which the last scroll fetch started, so hitting
     * the bottom again before that reply arrives does not repeat the request.
     */
    int pageCount = 0,previousPageNumber=0;
    /**
     * account_number stays empty unless an Admin fills the recipient field, and the empty value is
     * still posted with every message.
     */
    String userID,account_number,role;
    SharedPreferences prefs;
    /**
     * Loading row under the list: shown while a later page is fetched, hidden when it arrives, and
     * removed for good once a short page or a failed fetch comes back.
     */
    View footer;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // super finishes this screen first; CLEAR_TOP then brings an existing GameMenu forward and
        // closes the activities above it instead of stacking a new copy.
        Intent intent = new Intent(context,GameMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started only when the shared flag reports it is not running, and its
        // Intent is kept in WinstantlyConstants.winstantly_Service.
        if(!WinstantlyConstants.isServiceRunning){
            WinstantlyConstants.winstantly_Service = new Intent(getApplicationContext(),WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        context = this;
        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME,MODE_PRIVATE);
        // Without a stored login the user id "NOT LOGGED IN" is posted as is, and role "0" is not
        // Admin, so the recipient field keeps its layout visibility.
        userID = prefs.getString("user_id","NOT LOGGED IN");
        role = prefs.getString("role","0");
        account_number = "";
        message = (EditText) findViewById(R.id.etMessageListText);
        send_message = (Button) findViewById(R.id.btnMessageListSend);
        help = (ImageView) findViewById(R.id.ivMessageListHelp);
        tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        sendTo = (EditText)findViewById(R.id.etMessageListSendTo);
        if(role.equals("Admin")){
            sendTo.setVisibility(View.VISIBLE);
        }
        send_message.setOnClickListener(this);
        help.setOnClickListener(this);
        messageList = (ListView) findViewById(R.id.lvMessageList);
        list = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(R.layout.list_footer, null, false);
        // The footer is added before any setAdapter call, which older Android versions require for
        // ListView footers.
        messageList.addFooterView(footer);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the latest state is kept; isComplete ignores the idle state, so a fetch
                // fires when a drag or fling starts at the bottom, not when scrolling stops.
                currentScrollState = scrollState;
                isComplete();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            // loads the next page once the list is scrolled to its bottom
            public void isComplete() {
                // Example: after page 0 loads, pageCount is 1 and previousPageNumber 0; a drag at
                // the bottom sets previousPageNumber to 1 and fetches page 1, and further drags do
                // nothing until that reply raises pageCount to 2. pageCount 0 blocks scroll
                // fetches while the first page is still loading.
                if (!messageList.canScrollVertically(1) && pageCount != 0 && previousPageNumber != pageCount && currentScrollState != SCROLL_STATE_IDLE) {
                    previousPageNumber = pageCount;
                    footer.setVisibility(View.VISIBLE);
                    new GetMessagesAsync().execute();
                }
            }
        });
        // The first request runs with pageCount 0, so it shows the blocking dialog rather than the
        // footer.
        new GetMessagesAsync().execute();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btnMessageListSend:
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active, hence the null
                // check before isConnected.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if(!isConnected){
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText("Please connect to the internet by turning on wifi or your data service.");
                    break;
                }
                // Errors accumulate one line each; only an empty or whitespace-only message is
                // rejected.
                String errorMessage="";
                if(message.getText().toString().trim().length()==0)
                    errorMessage+="The Message is required\n";
                // A recipient that trims to empty resets account_number to "", so an earlier
                // recipient is not reused; otherwise the untrimmed text is sent.
                if(role.equals("Admin")){
                    if(!sendTo.getText().toString().trim().equals(""))
                        account_number = sendTo.getText().toString();
                    else
                        account_number = "";
                }
                if(!errorMessage.equals("")){
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(errorMessage);
                }else{
                    // The send starts only when no error line was collected.
                    new MLSendMessageAsync().execute();
                }
                break;
            case R.id.ivMessageListHelp:
                Intent help_Intent = new Intent(context,HelpScreen.class);
                // HelpScreen picks its text from the "message_to_show" extra.
                help_Intent.putExtra("message_to_show","message_list_help");
                context.startActivity(help_Intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes must not leave its dialog on a gone window
        if (pDialog != null) pDialog.dismiss();
    }

    public class MLSendMessageAsync extends AsyncTask<String,Integer,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sending Message. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                fb.add("userID",userID);
                // The text is read when the request is built; onPostExecute reads the field again
                // for the local entry.
                fb.add("message",message.getText().toString());
                fb.add("account_number",account_number);
                // Any exception becomes null, which onPostExecute reports as an upload error in
                // the label.
                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "sendMessage",fb);

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // success starts at 0, so a reply that does not parse counts as a failure and only the
            // toast is shown.
            int success=0;
            String message="";
            if (result == null) {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText("An error occurred while uploading. Please try again.");
            }else{
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    message = jsonObject.getString("message");
                    success = jsonObject.getInt("success");
                }catch (JSONException e){
                    // If parsing fails after "message" was read, that text is replaced by this
                    // generic one.
                    message = "An unexpected error occurred please try again.";
                }
                if (success == 1) {
                    // The qualified name is needed because the local String message shadows the
                    // EditText field; the sent text goes to index 0 so it shows first.
                    list.add(0,new SingleMessage("Just Now",MessageList.this.message.getText().toString(),"You"));
                    if(adapter==null){
                        adapter = new MessageAdapter(context,list);
                        messageList.setAdapter(adapter);
                    }else
                        adapter.notifyDataSetChanged();
                }
                // The toast shows the server's text, or the fallback, for both success and
                // failure.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class GetMessagesAsync extends AsyncTask<String,Integer,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first page uses the dialog; later pages rely on the footer made visible by
            // the scroll listener.
            if(pageCount == 0) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading history. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                JSONParser jsonParser = new JSONParser();
                fb.add("userID",userID);
                fb.add("pageCount",String.valueOf(pageCount));
                return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "getMessages",fb);

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Mirrors onPreExecute: page 0 closes the dialog, later pages hide the footer.
            if(pageCount==0)
                pDialog.dismiss();
            else
                footer.setVisibility(View.GONE);
            int success=0;
            String message ="";
            if (result == null) {
                // pageCount stays unchanged, and since previousPageNumber already equals it,
                // scrolling does not request the page again.
                Toast.makeText(getApplicationContext(),"An error occurred while uploading. Please try again.",Toast.LENGTH_LONG).show();
            }else{
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    message = jsonObject.getString("message");
                    success = jsonObject.getInt("success");
                    // Entries are appended after those of earlier pages.
                    JSONArray messageArray = jsonObject.getJSONArray("messages");
                    JSONObject obj;
                    int length = messageArray.length();
                    for(int i=0;i<length;i++){
                        obj = messageArray.getJSONObject(i);
                        // Each entry needs date, message and sent_by; a missing key throws,
                        // leaving entries already added in the list while the page counts as
                        // failed.
                        list.add(new SingleMessage(obj.getString("date"),obj.getString("message"),obj.getString("sent_by")));
                    }
                    // a short page means there is no more history to load
                    if(length<29)
                        messageList.removeFooterView(footer);
                }catch (JSONException e){
                    // A parse failure is handled like a server failure: the footer is removed and
                    // the toast shows whatever message was read, possibly empty.
                    success = 0;
                }
                if (success == 1) {
                    // Only a successful page advances pageCount, which makes it differ from
                    // previousPageNumber again and re-arms the scroll trigger.
                    pageCount++;
                    if(adapter==null){
                        adapter = new MessageAdapter(context,list);
                        messageList.setAdapter(adapter);
                    }else
                        adapter.notifyDataSetChanged();
                }else{
                    // After a failure the footer is removed, so no loading row remains for later
                    // pages.
                    messageList.removeFooterView(footer);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
