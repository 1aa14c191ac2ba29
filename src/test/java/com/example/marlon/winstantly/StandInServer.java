package com.example.marlon.winstantly;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests that run the app against the stand-in server from stubs/: each test class
 * gets a fresh server on a free port, and JSONParser is pointed at it.
 */
public abstract class StandInServer {

    static final String ADMIN_EMAIL = "admin@winstantly.example", ADMIN_PASSWORD = "admin1234";
    static Process server;
    /**
     * This counter is never reset, so emails stay unique even across test classes.
     */
    static int accounts;

    /** An account on the stand-in, as its owner knows it. */
    static class Account {
        String id, email, password, accountNumber;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WinstantlyServer.java", "0",
                ADMIN_EMAIL, ADMIN_PASSWORD).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String started = output.readLine();
        System.setProperty("winstantly.server", started.substring(started.indexOf("http://")));
        // The rest of the output is kept flowing so the child process does not block on a full
        // pipe. Making the thread a daemon stops it from keeping the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("winstantly.server");
    }

    /** Runs each AsyncTask's background work in place; its onPostExecute waits for the looper. */
    @Before
    public void runAsyncTasksInPlace() {
        // This is set before every test because holdAsyncTasks replaces the executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Holds each AsyncTask's background work back until the caller runs the returned list. */
    static List<Runnable> holdAsyncTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Opens the screen, starts a request with the actions, closes the screen, then lets the request end. */
    static <T extends Activity> void closeWhileLoading(Class<T> screen, Intent intent, Consumer<T> actions) {
        // Background work is held, so the request is still pending when the screen closes.
        List<Runnable> held = holdAsyncTasks();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        actions.accept(controller.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // The progress dialog must be dismissed along with its screen.
        assertFalse("the dialog outlived its screen", dialog.isShowing());
        // The held work and its onPostExecute run only after the screen is destroyed. The test
        // passes if that does not crash.
        held.forEach(Runnable::run);
        idle();
    }

    /** Runs the actions against a server that gives every request the same reply. */
    static void withReply(String reply, Runnable actions) throws IOException {
        // Port 0 picks a free port.
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixed.start();
        try {
            withServer("http://127.0.0.1:" + fixed.getAddress().getPort(), actions);
        } finally {
            fixed.stop(0);
        }
    }

    /** Runs the actions with the app pointed at another server. */
    static void withServer(String address, Runnable actions) {
        // The previous address is restored in finally, even when an assertion inside fails.
        String server = System.getProperty("winstantly.server");
        System.setProperty("winstantly.server", address);
        try {
            actions.run();
        } finally {
            System.setProperty("winstantly.server", server);
        }
    }

    /** Posts to the stand-in as the app does, and returns its reply. */
    static JSONObject post(String action, String... namesAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Names and values alternate. An odd count throws an out-of-bounds exception.
        for (int i = 0; i < namesAndValues.length; i += 2) form.add(namesAndValues[i], namesAndValues[i + 1]);
        String reply = new JSONParser().makeHttpRequest(WinstantlyConstants.SERVER + action, form);
        assertNotNull(action + " had no reply", reply);
        return new JSONObject(reply);
    }

    static Account admin() {
        Account admin = new Account();
        admin.id = "1";
        admin.email = ADMIN_EMAIL;
        admin.password = ADMIN_PASSWORD;
        admin.accountNumber = "A1";
        return admin;
    }

    /** Signs up a new user, who gets the given credit from the Admin. */
    static Account newUser(double credit) throws Exception {
        Account user = new Account();
        // The counter is incremented before use, so the first user is player1.
        user.email = "player" + (++accounts) + "@winstantly.com";
        user.password = "password" + accounts;
        post("signUpUser", "fullname", "Player Number", "email", user.email, "password", user.password);
        user.id = post("login", "email", user.email, "password", user.password).getString("user_id");
        user.accountNumber = post("getUserInfo", "userID", user.id).getString("account_number");
        // The Admin (id 1) sends the credit. String.valueOf(100.0) sends "100.0".
        if (credit > 0) post("sendCredit", "userID", "1", "accountNumber", user.accountNumber, "amount", String.valueOf(credit));
        return user;
    }

    /** Posts count bets of $1 on the number 7, as PlayGame does. */
    static JSONObject placeBets(Account user, int count) throws Exception {
        List<String> form = new ArrayList<>(List.of("userID", user.id));
        // Each bet adds one entry to each of the three parallel arrays.
        for (int i = 0; i < count; i++) form.addAll(List.of("amounts[]", "1", "numbers[]", "7", "gametypes[]", "Big Boss"));
        return post("uploadbet", form.toArray(new String[0]));
    }

    /** Bets until the user has won something (each bet wins one time in ten); returns the winnings. */
    static double winSomething(Account user) throws Exception {
        // Each round first tops up $10 to cover 10 bets of $1. Ten rounds allow 100 bets in all.
        for (int round = 0; round < 10; round++) {
            post("sendCredit", "userID", "1", "accountNumber", user.accountNumber, "amount", "10");
            if (placeBets(user, 10).getDouble("winTotal") > 0) return post("getUserInfo", "userID", user.id).getDouble("win_total");
        }
        throw new AssertionError("no win in 100 bets");
    }

    /** Logs in as Login does: the stored preferences that every screen reads. */
    static SharedPreferences logIn(Account account) throws Exception {
        JSONObject reply = post("login", "email", account.email, "password", account.password);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(WinstantlyConstants.FILE_NAME, 0);
        // credit comes from bet_total and winnings from win_total.
        prefs.edit().putString("user_id", reply.getString("user_id")).putString("role", reply.getString("role"))
                .putString("credit", reply.getString("bet_total")).putString("winnings", reply.getString("win_total")).commit();
        return prefs;
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // setup runs the lifecycle to resume, and the idle lets posted replies reach the screen.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        // The touch-scroll state is sent after moving to the last row, so the scroll listener sees
        // a scroll that has reached the end.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        idle();
    }

    /** Picks the payout status filter on PayoutCollect. */
    static void filter(PayoutCollect screen, String status) {
        Spinner statuses = screen.findViewById(R.id.spPayoutStatus);
        for (int i = 0; i < statuses.getCount(); i++) {
            // If no item matches, the selection is unchanged. If several match, the last one wins.
            if (statuses.getItemAtPosition(i).equals(status)) statuses.setSelection(i);
        }
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the screen that the caller started for a result, then hands its result back. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> void resultOf(Activity caller, Class<T> screen, Consumer<T> actions) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(started);
        T activity = open(screen, started.intent);
        actions.accept(activity);
        // The result code and data are whatever the opened screen set before the actions returned.
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }
}
