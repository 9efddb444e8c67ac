/*
 * Tests the profile tab of HomeActivity: the account and version shown, the language dialog,
 * logout confirmation, a profile photo from camera or gallery, and the Intercom support chat. Each
 * test logs in, then profile() launches on the profile tab and waits for the English and Korean
 * text maps. The photo tests answer the permission request by hand and return a result to the
 * activity. They treat a non-empty logo preference as the sign the upload finished. freshIntercom
 * resets the SDK's static instances before the chat test.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.helpers.LanguageCashe;
import com.google.android.material.tabs.TabLayout;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

public class ProfileFragmentTest extends BlipyTestBase {
    private static final String PHONE = "+821012345678";

    /** HomeActivity opened on its Profile tab, with the texts loaded as after StartScreen. */
    private HomeActivity profile() {
        // The Spanish map is initialised directly, while getLanguageStrings loads English and
        // Korean, which the wait checks.
        LanguageCashe.initSpanishTexts();
        HomeActivity home = launch(HomeActivity.class, new Intent(context(), HomeActivity.class).putExtra("profile", "profile"));
        home.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapEng().isEmpty() && !LanguageCashe.getTextMapKo().isEmpty());
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void chooseLanguage(HomeActivity home, int row) {
        home.findViewById(R.id.labguage_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        shadowOf(home.getMainLooper()).idle();
    }

    @Test
    public void profileShowsAccountAndLanguageChoiceIsSavedSentAndDrawn() throws Exception {
        loggedIn(PHONE, "secret123");
        HomeActivity home = profile();
        assertTrue(home.findViewById(R.id.phone).isShown());
        assertEquals(PHONE, text(home, R.id.phone));
        String versionName = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        // The version line is the package's versionName with a leading space.
        assertEquals(" " + versionName, text(home, R.id.version_txt));

        TabLayout tabs = home.findViewById(R.id.tabs);
        // choices and rows are paired by index, and rows are not in id order: row 1 is English,
        // row 3 Spanish, row 2 Korean. The Korean title is read from the loaded map rather than
        // written out.
        String[][] choices = {{"eng", "Profile"}, {"es", "Perfil"}, {"ko", LanguageCashe.getTextMapKo().get("Profile_Header")}};
        int[] rows = {R.id.lng_content_1, R.id.lng_content_3, R.id.lng_content_2};
        for (int i = 0; i < rows.length; i++) {
            String lng = choices[i][0];
            chooseLanguage(home, rows[i]);
            // Each choice is saved in pref2 at once, while the backend update is awaited; then the
            // profile title and the first tab's label must be in the new language.
            assertEquals(lng, prefs(R.string.pref2).getString("language", ""));
            waitFor(() -> lng.equals(backend.user(PHONE).language));
            assertEquals(choices[i][1], text(home, R.id.title));
            // getText is read after the switch, so it must already return the chosen language's
            // text.
            assertEquals(LanguageCashe.getText("Menu_Feed"), tabs.getTabAt(0).getText().toString());
        }
    }

    @Test
    public void logoutConfirmedEndsTheSessionOnTheBackend() {
        String token = loggedIn(PHONE, "secret123");
        HomeActivity home = profile();
        home.findViewById(R.id.btn_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and starts nothing; startedBy returns null.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(home.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(startedBy(home));

        home.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(home.getMainLooper()).idle();
        Intent intent = startedBy(home);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Confirming starts LoginActivity with FLAG_ACTIVITY_CLEAR_TASK, so the task that held
        // HomeActivity is cleared.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The token, its backend validity and the remember flag are checked only after
        // LoginActivity is launched with that intent.
        launch(LoginActivity.class, intent);
        waitFor(() -> !prefs(R.string.pref).contains(context().getString(R.string.acc_token)));
        assertFalse(backend.isTokenValid(token));
        assertFalse(prefs(R.string.pref).getBoolean("remember", false));
    }

    /** Taps the photo, answers the storage and camera permissions as given and returns what opened. */
    private static ShadowActivity.IntentForResult photoSource(HomeActivity home, int storage, int camera) {
        home.findViewById(R.id.image_content).performClick();
        // The tap on image_content must have requested permissions; assertNotNull fails fast if
        // not.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        // The grants are passed in the order storage then camera, and the method assumes the
        // request lists its permissions that way.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{storage, camera});
        // Returns the intent the activity started for a result, or null if it started none.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static Bitmap photo() {
        // A plain red 8x8 bitmap is enough for the upload path.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    @Test
    public void cameraOnlyPermissionTakesAPhotoThatTheServerStores() {
        loggedIn(PHONE, "secret123");
        // CAMERA is granted to the application as well as in the callback result; storage is
        // denied in the callback, and the camera intent is expected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = profile();
        ShadowActivity.IntentForResult camera = photoSource(home, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The bitmap comes back in the "data" extra, the thumbnail form of an ACTION_IMAGE_CAPTURE
        // result.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo()));

        waitFor(() -> !prefs(R.string.pref).getString("logo", "").isEmpty());
        assertNotNull(backend.user(PHONE).avatar);
        // The stored logo must start with the API URL from the blipy.api.url system property
        // followed by files/avatar-.
        assertTrue(prefs(R.string.pref).getString("logo", "").startsWith(System.getProperty("blipy.api.url") + "files/avatar-"));
        // A fresh launch shows the change-photo label, so the saved avatar is picked up on start.
        HomeActivity reopened = launch(HomeActivity.class, new Intent(context(), HomeActivity.class).putExtra("profile", "profile"));
        assertEquals(LanguageCashe.getText("Profile_ChangePhoto"), text(reopened, R.id.add_photo_txt));
    }

    @Test
    public void galleryPhotoFromAProviderWithoutAFilePathIsUploaded() {
        loggedIn(PHONE, "secret123");
        HomeActivity home = profile();
        ShadowActivity.IntentForResult gallery = photoSource(home, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The quality argument is ignored for PNG, which is lossless.
        photo().compress(Bitmap.CompressFormat.PNG, 0, png);
        // A content URI backed only by a registered stream has no file path, so the image can only
        // be read through the ContentResolver.
        Uri picked = Uri.parse("content://com.example.gallery/images/1");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(() -> !prefs(R.string.pref).getString("logo", "").isEmpty());
        assertNotNull(backend.user(PHONE).avatar);
        assertEquals(LanguageCashe.getText("Profile_ChangePhoto"), text(home, R.id.add_photo_txt));
    }

    /**
     * Intercom keeps the first Application of the JVM in static singletons, while Robolectric
     * gives each test a new one; it is set up again here as on a fresh process start.
     */
    private static void freshIntercom() throws Exception {
        // Clears the static instance field of both classes by reflection, so initialize builds
        // them again against this test's Application.
        for (String type : new String[]{"io.intercom.android.sdk.Intercom", "io.intercom.android.sdk.Injector"}) {
            Field instance = Class.forName(type).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intercom.initialize(app, app.getString(R.string.intercom_api_key), app.getString(R.string.intercom_app_id));
    }

    @Test
    public void supportChatOpensIntercomOnlyWithAStoredId() throws Exception {
        freshIntercom();
        loggedIn(PHONE, "secret123");
        HomeActivity home = profile();
        // With the id stored by login, the tap starts Intercom's messenger activity, seen through
        // the application's started-activity queue.
        home.findViewById(R.id.support_cont).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals("io.intercom.android.sdk.activities.IntercomMessengerActivity", chat.getComponent().getClassName());

        // After id is removed from pref, the same tap must start nothing, from either the
        // application or the activity.
        prefs(R.string.pref).edit().remove("id").commit();
        home.findViewById(R.id.ic_chat).performClick();
        home.findViewById(R.id.support_cont).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(startedBy(home));
    }
}
