/*
 * Drives the change-phone flow from HomeActivity's profile through three screens: the new number,
 * the current password, then the SMS PIN. Each screen is found as the fragment in content_frame,
 * and results are checked against the backend's users, outbox and requests. The first test walks
 * the whole path. It covers button enabling, the password refusal, the code sent to the new
 * number, and the stored user, preference, toast and relaunched activity at the end. The second
 * test pops back from the password step before the backend answers, and expects the number screen
 * to be unchanged and no code sent.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.LanguageCashe;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePhoneFlowTest extends BlipyTestBase {
    private static final String PHONE = "+821012345678";
    private static final String NEW_PHONE = "+821099998888";

    /**
     * Idles the main looper first so pending fragment transactions commit; without that,
     * findFragmentById could still return the previous step's fragment. Each call therefore gives
     * the view of whichever step is showing now.
     */
    private static View screen(HomeActivity home) {
        shadowOf(home.getMainLooper()).idle();
        Fragment top = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return top.getView();
    }

    private static EditText field(View screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void newNumberIsConfirmedByPasswordAndCodeThenSavedAndShown() {
        loggedIn(PHONE, "secret123");
        backend.countryCode = "+82";
        Intent profile = new Intent(context(), HomeActivity.class).putExtra("profile", "profile");
        HomeActivity home = launch(HomeActivity.class, profile);
        // Both loads are started and awaited because the number field is expected to open with
        // "+82" and the final toast is compared with a LanguageCashe text.
        home.getLanguageStrings();
        home.getcountryCode();
        waitFor(() -> CodeCashe.getCode() != null && !LanguageCashe.getTextMapKo().isEmpty());

        home.findViewById(R.id.phone_content).performClick();
        View phoneScreen = screen(home);
        EditText number = field(phoneScreen, R.id.number_edit_txt);
        View save = phoneScreen.findViewById(R.id.btn_next);
        assertEquals("+82", number.getText().toString());
        // An 8-character prefix keeps Save disabled, while the full 13-character number enables
        // it; only these two lengths are checked.
        number.setText("+8210999");
        assertFalse(save.isEnabled());
        number.setText(NEW_PHONE);
        assertTrue(save.isEnabled());
        save.performClick();

        View passScreen = screen(home);
        EditText password = field(passScreen, R.id.current_pass);
        View next = passScreen.findViewById(R.id.btn_next);
        // "secret1" (seven characters) keeps Next disabled; "wrongpass1" enables it but is refused
        // by the backend, which shows in error_txt.
        password.setText("secret1");
        assertFalse(next.isEnabled());
        password.setText("wrongpass1");
        next.performClick();
        TextView error = passScreen.findViewById(R.id.error_txt);
        waitFor(error::isShown);
        assertEquals("The password is not correct", error.getText().toString());
        // An empty outbox shows that no code was sent after the refused password.
        assertTrue(backend.outbox().isEmpty());

        password.setText("secret123");
        next.performClick();
        // The PIN screen replaces the password screen only after the backend accepts the password,
        // so the test waits for its field instead of using a fixed delay.
        waitFor(() -> screen(home).findViewById(R.id.pin_edit_txt) != null);
        assertEquals(NEW_PHONE, backend.outbox().get(0).phone);
        // No button is pressed: setting the code from the first outbox message is enough for the
        // flow to complete and the activity to finish.
        field(screen(home), R.id.pin_edit_txt).setText(backend.outbox().get(0).code());
        waitFor(home::isFinishing);

        // The old number has no user and the new one keeps the same password, so the account moved
        // to the new number.
        assertNull(backend.user(PHONE));
        assertEquals("secret123", backend.user(NEW_PHONE).password);
        assertEquals(NEW_PHONE, prefs(R.string.pref).getString(context().getString(R.string.number), ""));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(LanguageCashe.getText("Phone_Footer3"), toast.getText().toString());
        // The finishing HomeActivity started a replacement carrying the profile extra; launching
        // it checks that the new number is what gets drawn.
        Intent next2 = startedBy(home);
        assertEquals("profile", next2.getStringExtra("profile"));
        HomeActivity fresh = launch(HomeActivity.class, next2);
        assertEquals(NEW_PHONE, ((TextView) fresh.findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void leavingThePasswordStepBeforeTheRefusalArrivesIsQuiet() {
        loggedIn(PHONE, "secret123");
        HomeActivity home = launch(HomeActivity.class, new Intent(context(), HomeActivity.class).putExtra("profile", "profile"));
        home.findViewById(R.id.phone_content).performClick();
        View phoneScreen = screen(home);
        field(phoneScreen, R.id.number_edit_txt).setText(NEW_PHONE);
        phoneScreen.findViewById(R.id.btn_next).performClick();
        View passScreen = screen(home);
        field(passScreen, R.id.current_pass).setText("wrongpass1");
        passScreen.findViewById(R.id.btn_next).performClick();
        home.getSupportFragmentManager().popBackStackImmediate();

        // Waits until the ChangePhone request actually reached the backend; settle then lets its
        // response be handled before the number field and outbox are checked.
        waitFor(() -> backend.requests().stream().anyMatch(r -> r.getPath().equals("/api/v1/Settings/ChangePhone")));
        settle();
        assertEquals(NEW_PHONE, field(screen(home), R.id.number_edit_txt).getText().toString());
        assertTrue(backend.outbox().isEmpty());
    }
}
