package com.example.blipy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.blipy.backend.BlipyBackend;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NotificationCashe;
import com.example.blipy.helpers.NotificationsCashe;
import com.example.blipy.models.NotificationResponce;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Each test gets the backend replacement in its seeded state, on the address the app's ApiManager
 * was pointed at, and app caches as on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BlipyTestBase {
    private static BlipyBackend shared;
    protected BlipyBackend backend;

    @Before
    public void startBackend() throws Exception {
        // One server for the whole run, and the address property set only then, so the app's
        // ApiManager keeps reaching the same address.
        if (shared == null) {
            shared = new BlipyBackend();
            System.setProperty("blipy.api.url", shared.start());
        }
        backend = shared;
        // Every test starts from the seeded users, posts and notifications, whatever earlier tests
        // changed.
        backend.reset();
        // The caches are static and outlive each test in one JVM, so each is emptied as on a fresh
        // start.
        LanguageCashe.setTextMapEng(new HashMap<>());
        LanguageCashe.setTextMapKo(new HashMap<>());
        CodeCashe.setCode(null);
        FeedsCashe.getItems().clear();
        NotificationsCashe.getItems().clear();
        NotificationCashe.setNotificationResponce(new NotificationResponce());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * name is a string resource id; its text is the preferences file name.
     */
    protected static SharedPreferences prefs(int name) {
        return context().getSharedPreferences(context().getString(name), Context.MODE_PRIVATE);
    }

    /** A user on the backend whose session the app has stored, as after a remembered log-in. */
    protected String loggedIn(String phone, String password) {
        BlipyBackend.User user = backend.addUser(phone, password);
        String token = backend.tokenOf(phone);
        // commit, not apply, so the session is written before the activity under test reads it.
        prefs(R.string.pref).edit()
                .putString(context().getString(R.string.acc_token), token)
                .putBoolean("remember", true)
                .putString(context().getString(R.string.number), phone)
                .putString("id", String.valueOf(user.id))
                .commit();
        return token;
    }

    /** Runs the main looper until the condition holds; HTTP answers arrive on it. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time, not looper time, as HTTP answers come from real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs what those threads posted so far; the callbacks run only when the main looper
            // is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the backend's threads time to answer between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper for half a second so that pending HTTP answers are handled. */
    protected static void settle() {
        // Half a second of wall time; unlike advance it does not move the looper clock.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Lets animations and delayed posts of the given length run. */
    protected static void advance(long millis) {
        // Moves the looper's clock, so work posted with a delay up to millis runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent startedBy(Activity activity) {
        // Takes the intent off the queue: a second call returns the next one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screen on top: the fragment last added over the activity's content_frame. */
    protected static Fragment top(FragmentActivity activity) {
        // Idling first commits pending fragment transactions before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Hands an SMS to the app as the SMS Retriever does. */
    protected static void deliverSms(String text) {
        // The receiver accepts only senders holding this permission; without it the broadcast is
        // not delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        context().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
    }
}
