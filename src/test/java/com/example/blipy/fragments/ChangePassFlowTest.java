/*
 * Walks the change-password screen opened from the profile. The save button enables only when both
 * new passwords match. A wrong current password shows an error and sends no SMS. A right one sends
 * a code SMS, and delivering it confirms the new password, stores a fresh token, shows a toast and
 * restarts HomeActivity on the profile.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import com.example.blipy.helpers.LanguageCashe;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePassFlowTest extends BlipyTestBase {
    private static final String PHONE = "+821012345678";


    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void changedPasswordIsConfirmedByTheSmsCode() {
        String oldToken = loggedIn(PHONE, "secret123");
        // The profile extra opens HomeActivity on the profile, where change_pass_cont is found.
        HomeActivity home = launch(HomeActivity.class, new Intent(context(), HomeActivity.class).putExtra("profile", "profile"));
        home.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapKo().isEmpty());
        home.findViewById(R.id.change_pass_cont).performClick();
        shadowOf(home.getMainLooper()).idle();
        // Reads the fragment the click put over content_frame, which is the change-password
        // screen.
        View screen = top(home).getView();
        View save = screen.findViewById(R.id.btn_next);

        type(screen, R.id.current_pass, "wrong-pass1");
        type(screen, R.id.new_pass, "newpass99");
        type(screen, R.id.confirm_pass, "newpass9");
        // "newpass9" differs from "newpass99", so save stays disabled until the confirmation
        // matches.
        assertFalse(save.isEnabled());
        type(screen, R.id.confirm_pass, "newpass99");
        assertTrue(save.isEnabled());
        save.performClick();
        TextView error = screen.findViewById(R.id.error_txt);
        waitFor(error::isShown);
        assertEquals("The current password is not correct", error.getText().toString());
        // Nothing is sent to the outbox of SMS after the refusal.
        assertTrue(backend.outbox().isEmpty());

        // An aged session: the server refuses each step once with a renewed token, which the app
        // stores and repeats the step with; each step is carried out once.
        type(screen, R.id.current_pass, "secret123");
        // Aging the token a minute past its maximum age makes the server refuse the next step once
        // and hand back a renewed token.
        backend.ageToken(oldToken, backend.tokenMaxAgeMillis + 60000);
        save.performClick();
        waitFor(() -> top(home) instanceof EnterPinFragment);
        assertEquals(1, backend.outbox().size());
        assertEquals(PHONE, backend.outbox().get(0).phone);
        // The app must have stored the renewed token in place of the old one.
        String renewed = prefs(R.string.pref).getString(context().getString(R.string.acc_token), "");
        assertNotEquals(oldToken, renewed);
        // Aging the renewed token as well sends the confirming step through the same
        // refuse-and-repeat path.
        backend.ageToken(renewed, backend.tokenMaxAgeMillis + 60000);

        // The code SMS arrives through the SMS Retriever that the change started (Play services
        // holds the permission its receiver requires).
        deliverSms(backend.outbox().get(0).text);
        // The activity finishes once the code is confirmed and HomeActivity is started again.
        waitFor(home::isFinishing);

        assertEquals("newpass99", backend.user(PHONE).password);
        String token = prefs(R.string.pref).getString(context().getString(R.string.acc_token), "");
        assertNotEquals(oldToken, token);
        assertTrue(backend.isTokenValid(token));
        // The toast uses a custom layout, and its text view must show the SmsVer_Footer1 text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(LanguageCashe.getText("SmsVer_Footer1"), toast.getText().toString());
        Intent next = startedBy(home);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("profile", next.getStringExtra("profile"));
    }
}
