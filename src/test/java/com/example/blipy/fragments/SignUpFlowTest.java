/*
 * Runs the phone sign-up flow of LoginActivity end to end: the number screen, the SMS-code screen
 * and the password screen, then checks what the test backend stored. Each test seeds the
 * country-code cache with "+82", opens the login activity and taps the sign-up link. It then reads
 * the current fragment with top(a) and drives its views by id. Screen changes and error messages
 * arrive asynchronously, so each step polls with waitFor until the next fragment or a visible
 * error appears, and only then asserts. The last test rebuilds the activity mid-flow to check that
 * the number survives recreation.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.LanguageCashe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignUpFlowTest extends BlipyTestBase {
    /**
     * "+82" plus ten more digits gives 12 digits after the plus, inside the 10-to-14 range checked
     * below, so Next is enabled for it.
     */
    private static final String PHONE = "+821055550003";


    /**
     * The generic return type lets callers assign straight to EditText or TextView without a cast;
     * requireView() throws if the fragment has no view yet.
     */
    private static <T extends View> T view(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    private LoginActivity signUpScreen() {
        // Seeds the cache before the activity starts, so every number typed here begins with the
        // same "+82" prefix.
        CodeCashe.setCode("+82");
        LoginActivity a = launch(LoginActivity.class, new Intent());
        // After this tap, top(a) returns the sign-up fragment (the refusal test asserts
        // SignUpFragment).
        a.findViewById(R.id.txt_sign_up).performClick();
        return a;
    }

    @Test
    public void wrongCodeIsRefusedThenTheSmsCodeAndAPasswordRegisterAndOpenHome() {
        LoginActivity a = signUpScreen();
        Fragment signUp = top(a);
        type(signUp, R.id.number_edit_txt, PHONE);
        view(signUp, R.id.btn_next).performClick();
        waitFor(() -> top(a) instanceof EnterPinFragment);
        Fragment pin = top(a);
        // The first message in the backend's outbox holds the code the app was sent.
        String code = backend.outbox().get(0).code();
        ((EditText) view(pin, R.id.pin_edit_txt)).setText(code.equals("1234") ? "4321" : "1234");
        TextView error = view(pin, R.id.error_txt);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The verification code is not correct", error.getText().toString());

        // Delivering the SMS text lets the app fill in the code itself, which moves the flow on to
        // the password step.
        deliverSms(backend.outbox().get(0).text);
        waitFor(() -> top(a) instanceof SetPasswordFragment);

        Fragment pass = top(a);
        View signUpButton = view(pass, R.id.btn_sign_up);
        // The button stays off for "abcdef1" (seven characters), for "abcdefgh" (no digit) and
        // while the two fields differ. It turns on only when both fields hold "abcdefg1".
        type(pass, R.id.new_pass, "abcdef1");
        type(pass, R.id.confirm_pass, "abcdef1");
        assertFalse(signUpButton.isEnabled());
        type(pass, R.id.new_pass, "abcdefgh");
        type(pass, R.id.confirm_pass, "abcdefgh");
        assertFalse(signUpButton.isEnabled());
        type(pass, R.id.new_pass, "abcdefg1");
        assertFalse(signUpButton.isEnabled());
        type(pass, R.id.confirm_pass, "abcdefg1");
        assertTrue(signUpButton.isEnabled());

        signUpButton.performClick();
        // The click starts Home asynchronously, so this waits until an intent has been recorded.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedBy(a).getComponent().getClassName());
        assertEquals("abcdefg1", backend.user(PHONE).password);
        // The token saved under the acc_token key must be one the backend accepts, and the
        // remember flag must be set.
        assertTrue(backend.isTokenValid(prefs(R.string.pref).getString(a.getString(R.string.acc_token), "")));
        assertTrue(prefs(R.string.pref).getBoolean("remember", false));
    }

    @Test
    public void continueNeedsAPlusAndTenToFourteenDigits() {
        Fragment signUp = top(signUpScreen());
        View next = view(signUp, R.id.btn_next);
        assertFalse(next.isEnabled());
        // A plus with 9 digits fails, 10 passes, 15 fails, 14 passes, and 12 digits without a plus
        // fails.
        String[][] cases = {{"+821012345", "false"}, {"+8210123456", "true"}, {"+821012345678901", "false"},
                {"+82101234567890", "true"}, {"821012345678", "false"}};
        for (String[] c : cases) {
            type(signUp, R.id.number_edit_txt, c[0]);
            // c[0] is the assertion message, so a failure names the number that failed.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), next.isEnabled());
        }
    }

    @Test
    public void takenNumberShowsTheRefusalAndHttp500TheGenericError() {
        // Registers the number in advance, so the server refuses it.
        backend.addUser(PHONE, "secret123");
        // English is saved and the English texts are fetched first, so the refusal message can be
        // compared in English.
        prefs(R.string.pref2).edit().putString("language", "eng").commit();
        LoginActivity a = signUpScreen();
        a.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapEng().isEmpty());
        Fragment signUp = top(a);
        TextView error = view(signUp, R.id.error_txt);
        type(signUp, R.id.number_edit_txt, PHONE);
        view(signUp, R.id.btn_next).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("This phone number is already registered", error.getText().toString());

        // As the test name says, this makes the backend answer with HTTP 500. The error text is
        // then replaced by the generic message.
        backend.down = true;
        view(signUp, R.id.btn_next).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Something went wrong", error.getText().toString());
        // A failed request leaves the user on the number screen.
        assertTrue(top(a) instanceof SignUpFragment);
    }

    @Test
    public void theCodeAndPasswordStepsKeepTheNumberWhenRecreated() {
        CodeCashe.setCode("+82");
        // An ActivityController is used instead of launch so that recreate() can rebuild the
        // activity the way a configuration change does.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        controller.get().findViewById(R.id.txt_sign_up).performClick();
        Fragment signUp = top(controller.get());
        type(signUp, R.id.number_edit_txt, PHONE);
        view(signUp, R.id.btn_next).performClick();
        waitFor(() -> top(controller.get()) instanceof EnterPinFragment);

        // The pin screen must restore the number after recreation; the password check at the end
        // proves it reached the backend under PHONE.
        controller.recreate();
        type(top(controller.get()), R.id.pin_edit_txt, backend.outbox().get(0).code());
        waitFor(() -> top(controller.get()) instanceof SetPasswordFragment);
        controller.recreate();
        LoginActivity a = controller.get();
        Fragment pass = top(a);
        type(pass, R.id.new_pass, "abcdefg1");
        type(pass, R.id.confirm_pass, "abcdefg1");
        view(pass, R.id.btn_sign_up).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("abcdefg1", backend.user(PHONE).password);
    }
}
