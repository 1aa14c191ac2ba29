/*
 * Starts the app and prints what its screens show. It resolves the manifest's launcher intent,
 * builds that activity under Robolectric and prints the text of its visible views. When the
 * winstantly.email property is set, it fills in the login fields and taps the login button. It
 * then pumps the main looper until another activity has been started or the login error is
 * visible. Finally it prints the started screen, or the login screen with its error.
 */
package com.example.marlon.winstantly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the launcher activity that the manifest names,
 * printing what its screen shows. With -Dwinstantly.email and -Dwinstantly.password it logs in and
 * prints the next screen. Not part of the default test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = show(launch);

        String email = System.getProperty("winstantly.email");
        if (email != null) {
            ((EditText) screen.findViewById(R.id.etLoginEmail)).setText(email);
            ((EditText) screen.findViewById(R.id.etLoginPassword)).setText(System.getProperty("winstantly.password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            // Polls up to 100 times at 100 ms, about ten seconds, because the request runs on a
            // real background thread; idling the main looper lets onPostExecute run.
            // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
            // still returns it.
            for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivity() == null && !screen.findViewById(R.id.tvLoginError).isShown(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // When no activity was started, the login screen itself is printed, including its now
            // visible error text.
            if (next != null) show(next);
            else print(screen.getWindow().getDecorView());
        }
    }

    private Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private void print(View view) {
        // Hidden views and all their children are skipped, so GONE labels such as an unused error
        // line print nothing.
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            // Edit fields print as "[hint: text]", so an empty field still shows which field it
            // is.
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
