package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WinstantlyServiceTest extends StandInServer {

    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Lets the service's 20 s timer run once; returns the texts it notified, and clears them. */
    private List<String> tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        notifications.cancelAll();
        return texts;
    }

    @Test
    public void theTimerNotifiesEachNewMessageAndRequestOnceAndStoresTheTotals() throws Exception {
        Account player = newUser(30);
        SharedPreferences prefs = logIn(player);
        post("sendCredit", "userID", "1", "accountNumber", player.accountNumber, "amount", "20");
        post("sendMessage", "userID", "1", "message", "Hello", "account_number", player.accountNumber);
        Robolectric.buildService(WinstantlyService.class).create().startCommand(0, 1);

        assertEquals(List.of("New message for you"), tick());
        assertEquals("50.00", prefs.getString("credit", null));

        post("makePayoutRequest", "userID", "1", "account_number", player.accountNumber);
        assertEquals(List.of("Payout Request to be confirmed"), tick());
        assertEquals(List.of(), tick());
    }

    @Test
    public void anUnreachableServerIsNoCrashAndAStoppedServiceStopsPolling() throws Exception {
        Account player = newUser(0);
        logIn(player);
        post("sendMessage", "userID", "1", "message", "Hello", "account_number", player.accountNumber);
        ServiceController<WinstantlyService> service = Robolectric.buildService(WinstantlyService.class).create().startCommand(0, 1);

        withServer("http://127.0.0.1:1", () -> assertEquals(List.of(), tick()));

        service.destroy();
        assertFalse(WinstantlyConstants.isServiceRunning);
        assertEquals(List.of(), tick());
    }

    @Test
    public void anAdminIsToldThatARequestWasCollected() throws Exception {
        Account player = newUser(0);
        winSomething(player);
        JSONObject request = post("makePayoutRequest", "userID", "1", "account_number", player.accountNumber);
        post("collectConfirm", "userID", player.id, "amount", "1", "refno", request.getString("refno"));
        logIn(admin());
        Robolectric.buildService(WinstantlyService.class).create().startCommand(0, 1);

        assertEquals(List.of("Payout Request to be confirmed"), tick());
    }
}
