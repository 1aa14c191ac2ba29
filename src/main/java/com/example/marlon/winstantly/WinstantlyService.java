/*
 * Runs in the background and polls the server every twenty seconds for a new message and a payout
 * request for the logged-in user. onStartCommand posts a Runnable on a Handler that reschedules
 * itself; each tick rereads user_id from preferences and, when logged in, starts both check tasks.
 * Each task posts the user ID off the main thread, and its onPostExecute compares the returned ID
 * with the last one saved in preferences, so one new ID raises one notification. The payout check
 * also stores the returned bet and win totals in preferences. The shared isServiceRunning flag is
 * set while an instance exists.
 */
package com.example.marlon.winstantly;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WinstantlyService extends Service {
    /**
     * Read in onCreate; user_id is reread on each tick, but role only here, so a role change is
     * seen only after the service is recreated.
     */
    String user_id, role;
    SharedPreferences prefs;
    /**
     * Shared editor; CheckForPayoutAsync replaces it with a fresh one from prefs.edit() before
     * use.
     */
    SharedPreferences.Editor editor;
    /**
     * Created as the service is constructed on the main thread, so the polling Runnable and the
     * tasks it starts are launched from there.
     */
    Handler handler = new Handler();
    Context context;
    /**
     * Polling interval in milliseconds: 20000 gives one round of both checks every 20 seconds.
     */
    int delay = 20000;

    public WinstantlyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences(WinstantlyConstants.FILE_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        user_id = prefs.getString("user_id", "NOT LOGGED IN");
        role = prefs.getString("role", "blank");
        // Users.onStart reads this and skips startService while it is true.
        WinstantlyConstants.isServiceRunning = true;
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first tick fires one delay after the start command; each call of onStartCommand
        // posts its own chain of ticks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rereading here picks up a login or logout made elsewhere without restarting the
                // service.
                user_id = prefs.getString("user_id", "NOT LOGGED IN");
                if (!user_id.equals("NOT LOGGED IN")) {
                    new CheckForPayoutAsync().execute();
                    new CheckMessageAsync().execute();
                }

                // Rescheduled whether or not the user is logged in, so checks resume by themselves
                // after a later login.
                handler.postDelayed(this, delay);
            }
        }, delay);

        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and onStartCommand again and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //stops the polling, so that the next start begins it again
        handler.removeCallbacksAndMessages(null);
        WinstantlyConstants.isServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    class CheckMessageAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... voids) {
            // user_id can change between the tick and this background run; if it now reads logged
            // out, the service stops itself and no request is sent.
            if (user_id.equals("NOT LOGGED IN")) {
                //user is already logged out
                try {
                    Intent intent = new Intent(context, WinstantlyService.class);
                    stopService(intent);
                } catch (Exception e) {

                }
                return null;
            }

            JSONParser jsonParser = new JSONParser();
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("userID", user_id);

            return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "checkMessageRequest", formBuilder);
        }

        @Override
        protected void onPostExecute(String responseString) {
            JSONObject json = null;

            //no reply, e.g. the server could not be reached: try again on the next check
            if (responseString == null) return;

            try {
                json = new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // If parsing failed above, json is still null and this first call throws, which
                // the catch below turns into a log entry.
                int success = json.getInt("success");
                String msg_id = json.getString("msg_id");

                // A msg_id of "0" is skipped; any other value is compared with the last notified
                // ID, so repeated polls returning the same message raise no more notifications.
                if (success == 1 && !msg_id.equals("0")) {
                    //does message id exists in preference
                    String msg_notify_id = prefs.getString("msg_notify_id", "0");

                    if (!msg_id.equals(msg_notify_id)) {
                        //notify user
                        Intent intent = new Intent(context, MessageList.class);

                        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        //Android 8.0+ needs a notification channel
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            String CHANNEL_ID = "channel-01";
                            String CHANNEL_NAME = "Channel Name";

                            // Creating a channel that already exists with the same values does
                            // nothing, so repeating it on each notification leaves one channel.
                            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // MessageList and updates it instead of adding another.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "channel-01")
                                .setAutoCancel(true)
                                .setContentTitle("Winstantly")
                                .setContentText("New message for you")
                                .setSound(Uri.parse("android.resource://com.example.marlon.winstantly/" + R.raw.winstantly_notification))
                                .setChannelId("channel-01")
                                .setSmallIcon(R.mipmap.notification)
                                .setContentIntent(pendingIntent);
                        // The notification ID is the previously saved ID, not the new one:
                        // starting from "0", message "5" is posted as ID 0, then message "7" as ID
                        // 5. A stored value that is not a number throws here, so nothing is shown
                        // or saved.
                        notificationManager.notify(Integer.valueOf(msg_notify_id), notBuilder.build());

                        //then save msg_id as notify_id in preference
                        editor.putString("msg_notify_id", msg_id);
                        // commit writes synchronously, so the new ID is stored before this method
                        // returns and later ticks compare against it.
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Winstantly Service", "Possible error");
            }
        }
    }//CheckMessageAsync

    class CheckForPayoutAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... voids) {
            // Same logged-out check as CheckMessageAsync; either task may stop the service.
            if (user_id.equals("NOT LOGGED IN")) {
                //user is already logged out
                try {
                    Intent intent = new Intent(context, WinstantlyService.class);
                    stopService(intent);
                } catch (Exception e) {

                }
                return null;
            }

            JSONParser jsonParser = new JSONParser();
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("userID", user_id);
            formBuilder.add("role", role);

            // The reply is handled in onPostExecute on the main thread, where preferences and
            // notifications are updated.
            return jsonParser.makeHttpRequest(WinstantlyConstants.SERVER + "checkForPayoutRequest", formBuilder);
        }

        @Override
        protected void onPostExecute(String responseString) {
            JSONObject json = null;

            //no reply, e.g. the server could not be reached: try again on the next check
            if (responseString == null) return;

            try {
                json = new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every field is read before anything is saved, so a missing key throws and skips both
            // the saving and the notification; a null json from a failed parse ends up here the
            // same way.
            try {
                int success = json.getInt("success");
                String transaction_id = json.getString("transaction_id");
                String viewed = json.getString("viewed");
                String transaction_date = json.getString("transaction_date");
                String transaction_amount = json.getString("transaction_amount");
                String username = json.getString("username");
                String account_number = json.getString("account_number");
                String bet_total = json.getString("bet_total");
                String win_total = json.getString("win_total");

                //save to sharedpref
                editor = prefs.edit();
                // Totals are stored on every fully parsed reply, even when success is not 1 or no
                // notification follows.
                editor.putString("credit", bet_total);
                editor.putString("winnings", win_total);
                editor.apply();

                //notify only for unviewed requests, or viewed ones for admins
                if (success == 1 && !transaction_id.equals("0") && (viewed.equals("no") || (viewed.equals("yes") && role.equals("Admin")))) {
                    //does old transaction id exists in preference
                    String notify_id = prefs.getString("notify_id", "0");

                    // Matches against the last notified transaction, so repeated polls returning
                    // the same transaction raise no further notifications.
                    if (!transaction_id.equals(notify_id)) {
                        //notify user
                        Intent intent = new Intent(context, PayoutCollectConfirm.class);
                        // These extras reach PayoutCollectConfirm when the notification is tapped;
                        // the username is passed under the "company" key.
                        intent.putExtra("refno", transaction_id);
                        intent.putExtra("transaction_date", transaction_date);
                        intent.putExtra("company", username);
                        intent.putExtra("transaction_amount", transaction_amount);
                        intent.putExtra("account_number", account_number);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        //Android 8.0+ needs a notification channel
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            String CHANNEL_ID = "channel-01";
                            String CHANNEL_NAME = "Channel Name";

                            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }

                        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for
                        // PayoutCollectConfirm and overwrites its extras with this transaction's,
                        // so an older payout notification still showing opens with the newest
                        // details.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "channel-01")
                                .setAutoCancel(true)
                                .setContentTitle("Winstantly")
                                .setContentText("Payout Request to be confirmed")
                                .setSound(Uri.parse("android.resource://com.example.marlon.winstantly/" + R.raw.winstantly_notification))
                                .setChannelId("channel-01")
                                .setSmallIcon(R.mipmap.notification)
                                .setContentIntent(pendingIntent);
                        // As with messages, the notification ID is the previously saved
                        // transaction ID, "0" the first time; a non-numeric stored value throws
                        // and nothing is saved.
                        notificationManager.notify(Integer.valueOf(notify_id), notBuilder.build());

                        //then save transaction_id as notify_id in preference
                        editor.putString("notify_id", transaction_id);
                        // Goes through the fresh editor created above, committing synchronously so
                        // the next poll sees this transaction ID.
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Winstantly Service", "Possible error");
            }
        }
    }//CheckForPayoutAsync
}
