/*
 * Tests the forgot-password screen reached from LoginActivity through txt_forgot. One test resets
 * a password through the SMS PIN step and expects HomeActivity to start with a valid token.
 * Another pins down exactly when the submit button is enabled. A third checks the unknown-number
 * refusal and that an offline attempt shows no error and stays on the screen. forgotScreen sets
 * the country code and English before launch, and the field and text checks depend on that.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.LanguageCashe;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForgotPassFlowTest extends BlipyTestBase {
    private static final String PHONE = "+821055550004";


    /**
     * Generic so callers receive an EditText or TextView without casting the result; requireView
     * throws if the fragment has no view yet.
     */
    private static <T extends View> T view(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    /**
     * Sets the fields in order; since each setText can re-evaluate the submit button, assertions
     * only read it after the third.
     */
    private static void fill(Fragment f, String phone, String password, String repeat) {
        ((EditText) view(f, R.id.number_edit_txt)).setText(phone);
        ((EditText) view(f, R.id.new_pass)).setText(password);
        ((EditText) view(f, R.id.confirm_pass)).setText(repeat);
    }

    /**
     * Code and language are set before launch so the screen starts with +82 and English; commit
     * writes the preference synchronously, unlike apply.
     */
    private LoginActivity forgotScreen() {
        CodeCashe.setCode("+82");
        prefs(R.string.pref2).edit().putString("language", "eng").commit();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        a.findViewById(R.id.txt_forgot).performClick();
        return a;
    }

    @Test
    public void newPasswordAndTheSmsCodeChangeThePasswordAndLogIn() {
        backend.addUser(PHONE, "oldpass11");
        LoginActivity a = forgotScreen();
        a.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapEng().isEmpty());
        // top(a) is looked up again on each use because the shown fragment changes from the forgot
        // screen to EnterPinFragment.
        fill(top(a), PHONE, "newpass22", "newpass22");
        view(top(a), R.id.btn_sign_up).performClick();
        waitFor(() -> top(a) instanceof EnterPinFragment);
        // Requesting the reset alone does not change the password; it changes only after the PIN.
        assertEquals("oldpass11", backend.user(PHONE).password);

        ((EditText) view(top(a), R.id.pin_edit_txt)).setText(backend.outbox().get(0).code());
        // Setting the PIN is enough; the wait is for the next activity to be started, after which
        // password, token and toast are checked.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedBy(a).getComponent().getClassName());
        assertEquals("newpass22", backend.user(PHONE).password);
        assertTrue(backend.isTokenValid(prefs(R.string.pref).getString(a.getString(R.string.acc_token), "")));
        assertEquals("Your password has been changed.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void submitNeedsEightCharactersADigitAMatchAndAPhone() {
        // Valid case is "abcdefg1" twice with a 13-character phone; each later fill breaks one
        // rule: 7 characters, no digit, unequal repeat, an 11-character phone.
        Fragment forgot = top(forgotScreen());
        View submit = view(forgot, R.id.btn_sign_up);
        assertFalse(submit.isEnabled());
        fill(forgot, PHONE, "abcdefg1", "abcdefg1");
        assertTrue(submit.isEnabled());
        fill(forgot, PHONE, "abcdef1", "abcdef1");
        assertFalse(submit.isEnabled());
        fill(forgot, PHONE, "abcdefgh", "abcdefgh");
        assertFalse(submit.isEnabled());
        fill(forgot, PHONE, "abcdefg1", "abcdefg2");
        assertFalse(submit.isEnabled());
        fill(forgot, "+8210123456", "abcdefg1", "abcdefg1");
        assertFalse(submit.isEnabled());
        ((EditText) view(forgot, R.id.number_edit_txt)).setText(PHONE);
        ((EditText) view(forgot, R.id.new_pass)).setText("abcdefg12");
        // Only the new password changes to "abcdefg12", so it no longer equals the repeat and the
        // button turns off; setting "abcdefg1" back turns it on, so editing either field re-checks
        // both.
        assertFalse(submit.isEnabled());
        ((EditText) view(forgot, R.id.new_pass)).setText("abcdefg1");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void unknownNumberShowsTheRefusalAndAnOfflineFailureNothing() {
        // No user is added to the backend, so the first submit gets the unknown-number refusal.
        LoginActivity a = forgotScreen();
        Fragment forgot = top(a);
        TextView error = view(forgot, R.id.error_txt);
        View submit = view(forgot, R.id.btn_sign_up);
        fill(forgot, PHONE, "newpass22", "newpass22");
        submit.performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("There is no account with this phone number", error.getText().toString());

        // Both the backend and Robolectric's active network are made unavailable. Submit becoming
        // enabled again marks the end of the attempt, after which the earlier error must be hidden
        // and ForgotPassFragment still on top.
        backend.unreachable = true;
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit.performClick();
        waitFor(submit::isEnabled);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(top(a) instanceof ForgotPassFragment);
    }
}
