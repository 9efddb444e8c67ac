/*
 * Drives the profile screen inside HomeActivity. It shows the saved phone number, profile photo
 * and app version, and routes taps to the language sheet, the support chat, the logout dialog and
 * the password, phone and notification screens. Labels come from LanguageCashe when either of its
 * maps has entries and from app resources otherwise, and setTexts rereads the saved language each
 * time to choose them. Choosing a language saves it locally, changes the locale, reports it to the
 * server and to Intercom, and relabels HomeActivity and any open PostFragment or
 * NotificationFragment. A new photo is shown at once and sent as a multipart upload, and the
 * returned URL is stored under "logo" so the next initViews can load it.
 */
package com.example.blipy.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.CursorLoader;

import com.bumptech.glide.Glide;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.BlipyApplication;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.LanguageRequest;
import com.example.blipy.models.Responce;
import com.example.blipy.models.UploadImageRespoce;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import gun0912.tedbottompicker.TedBottomPicker;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles every clickable row itself through onClick, so each listener registered in initViews
 * lands in one switch on the view id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    private ImageView placeholder;
    private TextView addPhotoTxt;

    /**
     * Request code passed with the combined storage and camera permission request;
     * onRequestPermissionsResult branches on the grant results rather than on this code.
     */
    private static final int REQUEST_CODE = 123;
    /**
     * Request code for both the gallery pick and the camera capture intents; onActivityResult
     * tells the two apart by whether the result carries a data URI.
     */
    private static final int RESULT_LOAD_IMG = 1991;
    private RelativeLayout photoContent;
    /**
     * True once a non-empty "logo" URL is found in preferences or an upload succeeds; it decides
     * whether Glide loads the stored image and chooses between the change-photo and add-photo
     * labels.
     */
    private boolean havePhoto;
    private RelativeLayout langContent, passContent, phoneContent, supportContent, notificationContent;

    private Button logOut;
    /**
     * Cancel label of the language sheet; it stays null until showBottomSheetDialog has run at
     * least once.
     */
    private TextView cancel;
    /**
     * engCheck, koCheck and spCheck are the tick marks of the language sheet, bound again each
     * time the sheet is built.
     */
    private ImageView engCheck, koCheck, spCheck, chat;
    private TextView language, title, languageTitle, phoneTitle, phone, changePass, notification, versionTitle, version;
    private boolean isEng;

    /**
     * Guards the photo row against repeated taps: set on a handled tap and cleared one second
     * later by a posted Handler callback.
     */
    private boolean isImageSelected;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        title = view.findViewById(R.id.title);
        languageTitle = view.findViewById(R.id.txt_1);
        language = view.findViewById(R.id.language_txt);
        phoneTitle = view.findViewById(R.id.txt_3);
        phone = view.findViewById(R.id.phone);
        // Phone number and photo URL are read from the preferences file named by R.string.pref,
        // while the chosen language lives in the separate file named by R.string.pref2.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
        String phoneStr = sharedPreferences.getString(getResources().getString(R.string.number), "");
        String logo = sharedPreferences.getString("logo", "");
        if (logo != null && !logo.isEmpty()) {
            havePhoto = true;
        }
        // An empty string is shown when no number has been stored.
        phone.setText(phoneStr);
        chat = view.findViewById(R.id.ic_chat);
        chat.setOnClickListener(this);
        placeholder = view.findViewById(R.id.profile_image);
        addPhotoTxt = view.findViewById(R.id.add_photo_txt);
        notification = view.findViewById(R.id.txt_5);
        changePass = view.findViewById(R.id.txt_4);
        versionTitle = view.findViewById(R.id.version_title);
        version = view.findViewById(R.id.version_txt);
        version.setText(getVersion());
        supportContent = view.findViewById(R.id.support_cont);
        supportContent.setOnClickListener(this);
        logOut = view.findViewById(R.id.btn_login);
        notificationContent = view.findViewById(R.id.notification_content);
        notificationContent.setOnClickListener(this);
        langContent = view.findViewById(R.id.labguage_content);
        langContent.setOnClickListener(this);
        passContent = view.findViewById(R.id.change_pass_cont);
        passContent.setOnClickListener(this);
        phoneContent = view.findViewById(R.id.phone_content);
        phoneContent.setOnClickListener(this);
        logOut.setOnClickListener(this);
        photoContent = view.findViewById(R.id.image_content);
        photoContent.setOnClickListener(this);
        if (havePhoto) {
            // Loads the stored photo URL cropped to a circle; without a stored URL the layout's
            // own placeholder image stays.
            Glide.with(getActivity().getBaseContext())
                    .load(logo)
                    .circleCrop()
                    .into(placeholder);
        }
        // Must run after every view above is bound, because setTexts writes into most of them.
        setTexts();
    }

    /**
     * Fills the labels in the current language. With both LanguageCashe maps empty, only the
     * language name and, when a photo exists, the change-photo label are set from resources, and
     * every other label keeps its layout text. Otherwise every label is looked up in LanguageCashe
     * by key.
     */
    private void setTexts() {
        if (LanguageCashe.getTextMapKo().isEmpty() && LanguageCashe.getTextMapEng().isEmpty()) {
            language.setText(getResources().getString(R.string.language));
            if (havePhoto) {
                addPhotoTxt.setText(R.string.change_photo);
            }
        } else {
            title.setText(LanguageCashe.getText("Profile_Header"));
            languageTitle.setText(LanguageCashe.getText("Profile_Language"));
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
            // An unset language counts as Korean here, so any stored value other than "eng" or
            // "es" shows the Korean label.
            String restoredText = prefs.getString("language", "ko");
            if (restoredText.equals("eng")) {
                language.setText(LanguageCashe.getText("Language_English"));
            } else if (restoredText.equals("es")) {
                // The Spanish name comes from app resources rather than LanguageCashe, unlike the
                // English and Korean names.
                language.setText(R.string.language_spanish);
            } else {
                language.setText(LanguageCashe.getText("Language_Korean"));
            }
            phoneTitle.setText(LanguageCashe.getText("Phone_Number"));
            changePass.setText(LanguageCashe.getText("Profile_ChangePassword"));
            notification.setText(LanguageCashe.getText("Profile_Notifications"));
            logOut.setText(LanguageCashe.getText("Profile_Logout"));
            versionTitle.setText(LanguageCashe.getText("Profile_Version"));
            if (havePhoto) {
                addPhotoTxt.setText(LanguageCashe.getText("Profile_ChangePhoto"));
            } else {
                addPhotoTxt.setText(LanguageCashe.getText("Profile_AddPhoto"));
            }
            // cancel is still null when the language sheet has never been opened, so this call can
            // throw; the catch logs it, and every label set above stays in place.
            try {
                cancel.setText(LanguageCashe.getText("Language_Cancel"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // ic_chat and support_cont share one case, so the chat icon and the support row open the
        // same messenger.
        switch (v.getId()) {
            case R.id.change_pass_cont:
                openPassFragment();
                break;
            case R.id.labguage_content:
                showBottomSheetDialog();
                break;
            case R.id.ic_chat:
            case R.id.support_cont:
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
                String id = sharedPreferences.getString("id", "");
                // The messenger opens only for a user with a stored non-empty id; without one the
                // tap does nothing.
                if (id != null && !id.isEmpty()) {
                    String phone = sharedPreferences.getString(getResources().getString(R.string.number), "");
                    ((HomeActivity) getActivity()).trackChatOpen(phone);
                    Intercom.client().displayMessenger();
                }
                break;
            case R.id.phone_content:
                openPhoneFragment();
                break;
            case R.id.btn_login:
                openLogoutConfirmationDialog();
                break;
            case R.id.notification_content:
                openNotificationSetUpFragment();
                break;
            case R.id.image_content:
                // Taps within one second of a handled tap are ignored: a tap at 0 ms sets the
                // flag, a tap at 500 ms is dropped, and a tap after the 1000 ms callback has run
                // is handled again.
                if (!isImageSelected) {
                    isImageSelected = true;
                    // With storage and camera both already granted, the combined picker opens
                    // straight away; otherwise both are requested together and
                    // onRequestPermissionsResult chooses the flow.
                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        getImage();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                REQUEST_CODE);
                    }
                    // The Handler binds to the current thread's looper, here the main thread, so
                    // the flag is reset on the same thread that reads it.
                    new Handler().postDelayed(() -> {
                        isImageSelected = false;
                    }, 1000);
                }
                break;
        }
    }


    /**
     * Registers an identified Intercom user under the given id.
     */
    private void loginIntercom(String id) {
        Registration registration = Registration.create().withUserId(id);
        Intercom.client().registerIdentifiedUser(registration);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Grant results follow the order of the request array: index 0 is storage and index 1 is
        // camera. Both granted opens the combined picker, only storage opens the gallery, and only
        // camera opens the camera. Fewer than two results, as when the request is interrupted,
        // match no branch.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            getImage();
        } else if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The intent is launched only when this activity was not started for a result, or was
            // started by this same package.
            if (requireActivity().getCallingActivity() == null || requireActivity().getCallingActivity().getPackageName()
                    .equals(requireActivity().getApplicationContext().getPackageName())) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                // Any image MIME type is accepted from the gallery.
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto, RESULT_LOAD_IMG);
            }
        } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if (requireActivity().getCallingActivity() == null || requireActivity().getCallingActivity().getPackageName()
                    .equals(requireActivity().getApplicationContext().getPackageName())) {
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // No output URI is supplied, so the camera returns only a small bitmap in the
                // "data" extra, which onActivityResult handles as its null-URI case.
                startActivityForResult(captureIntent, RESULT_LOAD_IMG);
            }
        }
    }

    /**
     * Builds a fresh bottom sheet on each call, ticks the saved language and wires one listener
     * per language row. Each row listener moves the tick, saves the code, relabels this fragment,
     * HomeActivity and any open PostFragment or NotificationFragment, reports the code to the
     * server, sets the locale and the Intercom language override, and closes the sheet.
     */
    public void showBottomSheetDialog() {
        View view = getLayoutInflater().inflate(R.layout.language_fragment, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(view);
        RelativeLayout engCont = view.findViewById(R.id.lng_content_1);
        RelativeLayout koCont = view.findViewById(R.id.lng_content_2);
        RelativeLayout spCont = view.findViewById(R.id.lng_content_3);
        TextView engLng = view.findViewById(R.id.lng_1);
        TextView koLng = view.findViewById(R.id.lng_2);
        TextView espLng = view.findViewById(R.id.lng_3);
        // The sheet's cancel label is stored in a field so that setTexts can relabel it later.
        cancel = view.findViewById(R.id.cancel_txt);
        engCheck = view.findViewById(R.id.eng_check);
        koCheck = view.findViewById(R.id.ko_check);
        spCheck = view.findViewById(R.id.esp_check);
        // The cancel label is localized only when LanguageCashe holds texts; otherwise the
        // layout's own text stays.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            try {
                cancel.setText(LanguageCashe.getText("Language_Cancel"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
        // Same default as setTexts: unset means Korean, and any value other than "eng" or "ko"
        // ticks Spanish.
        String restoredText = prefs.getString("language", "ko");
        if (restoredText.equals("eng")) {
            engCheck.setVisibility(View.VISIBLE);
            koCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.GONE);
        } else if (restoredText.equals("ko")) {
            engCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.GONE);
            koCheck.setVisibility(View.VISIBLE);
        } else {
            engCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.VISIBLE);
            koCheck.setVisibility(View.GONE);
        }

        RelativeLayout cancelSheet = view.findViewById(R.id.cancel_content);
        cancelSheet.setOnClickListener(v -> dialog.dismiss());

        // English stores "eng" for the app and the server but passes "en" to the Locale and to
        // Intercom; Korean and Spanish use one code in every place.
        engCont.setOnClickListener(view1 -> {
            engCheck.setVisibility(View.VISIBLE);
            koCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.GONE);
            // saveLanguage has to run before setTexts, because setTexts reads the saved code back;
            // apply updates the in-memory preferences at once, so that read already sees "eng".
            saveLanguage("eng");
            setTexts();
            setLocale("en");
            updateLanguage("eng");
            ((HomeActivity) getActivity()).setTexts();
            // Relabels fragments already on screen right away; updateLanguage repeats this pass
            // once the server confirms the change.
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof PostFragment) {
                    ((PostFragment) fragment).setTexts(true);
                }
                if (fragment instanceof NotificationFragment) {
                    ((NotificationFragment) fragment).setTexts(true);
                }
            }
            dialog.dismiss();
            // Sets Intercom's language override to match the language just chosen.
            UserAttributes userAttributes =
                    new UserAttributes.Builder()
                            .withLanguageOverride("en")
                            .build();
            Intercom.client().updateUser(userAttributes);

        });

        koCont.setOnClickListener(view1 -> {
            engCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.GONE);
            koCheck.setVisibility(View.VISIBLE);
            // Korean and Spanish report the code before changing the locale and relabeling, while
            // English relabels first; in every row the save still precedes setTexts, which is the
            // order the labels depend on.
            saveLanguage("ko");
            updateLanguage("ko");
            setLocale("ko");
            setTexts();
            ((HomeActivity) getActivity()).setTexts();
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof PostFragment) {
                    ((PostFragment) fragment).setTexts(true);
                }
                if (fragment instanceof NotificationFragment) {
                    ((NotificationFragment) fragment).setTexts(true);
                }
            }
            dialog.dismiss();
            UserAttributes userAttributes =
                    new UserAttributes.Builder()
                            .withLanguageOverride("ko")
                            .build();
            Intercom.client().updateUser(userAttributes);
        });

        spCont.setOnClickListener(view1 -> {
            engCheck.setVisibility(View.GONE);
            koCheck.setVisibility(View.GONE);
            spCheck.setVisibility(View.VISIBLE);
            saveLanguage("es");
            updateLanguage("es");
            setLocale("es");
            setTexts();
            ((HomeActivity) getActivity()).setTexts();
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof PostFragment) {
                    ((PostFragment) fragment).setTexts(true);
                }
                if (fragment instanceof NotificationFragment) {
                    ((NotificationFragment) fragment).setTexts(true);
                }
            }
            dialog.dismiss();
            UserAttributes userAttributes =
                    new UserAttributes.Builder()
                            .withLanguageOverride("es")
                            .build();
            Intercom.client().updateUser(userAttributes);
        });
        dialog.show();
    }


    /**
     * Handles results from the gallery and camera intents. A result without a URI is a camera
     * thumbnail taken from the "data" extra and written to a cache file before upload; a result
     * with a URI is decoded for the preview and uploaded from its resolved file. Results other
     * than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                final Uri imageUri = data.getData();

                if (imageUri == null) {
                    Bitmap mBitmap = (Bitmap) data.getExtras().get("data");
                    placeholder.setImageBitmap(mBitmap);
                    addPhotoTxt.setText(LanguageCashe.getText("Profile_ChangePhoto"));
                    File file = getFilefromBitmap(mBitmap);
                    uploadImage(file);
                } else {
                    final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    // The upload sends the original file at the resolved path, not the half-size
                    // preview bitmap. A provider that gives no path has the picked image saved to
                    // the cache file instead, as a camera photo is.
                    String path = getRealPathFromURI(imageUri);
                    final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    File file = path != null ? new File(path) : getFilefromBitmap(selectedImage);
                    // Halves both sides for the preview, rounding down: a 1080 by 1920 image is
                    // shown at 540 by 960.
                    Bitmap bm = Bitmap.createScaledBitmap(selectedImage, selectedImage.getWidth() / 2, selectedImage.getHeight() / 2, true);
                    placeholder.setImageBitmap(bm);
                    addPhotoTxt.setText(LanguageCashe.getText("Profile_ChangePhoto"));
                    uploadImage(file);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as PNG to a file named "logo" in the cache directory. The name is fixed,
     * so each call replaces the previous image: createNewFile does nothing when the file exists,
     * and FileOutputStream truncates it before writing.
     */
    private File getFilefromBitmap(Bitmap mBitmap) throws IOException {
        File f = new File(getActivity().getCacheDir(), "logo");
        f.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored and the full image is kept.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return f;
    }

    /**
     * Sends the file as the "image" part of a multipart request. The preview is already on screen,
     * so the reply matters only for what is stored: on HTTP 200 with status "ok" the returned file
     * URL replaces "logo" in preferences and havePhoto is set. Any other reply is ignored, and a
     * network failure is only logged.
     */
    private void uploadImage(File file) {
        final IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        Call<Responce<UploadImageRespoce>> uploadImage = apiService.uploadImage(body);
        uploadImage.enqueue(new Callback<Responce<UploadImageRespoce>>() {
            @Override
            public void onResponse(Call<Responce<UploadImageRespoce>> call, Response<Responce<UploadImageRespoce>> response) {
                // The catch logs any exception raised here, such as when the fragment has been
                // detached before the reply arrives and getActivity returns null.
                try {
                    if (response.code() == 200 && response.body().getStatus().equals("ok")) {
                        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("logo", response.body().getData().getFileUrl());
                        editor.apply();
                        havePhoto = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Responce<UploadImageRespoce>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Reports the chosen language code to the server. On HTTP 200 with status "ok" it empties the
     * feed cache and asks each open PostFragment and NotificationFragment to relabel; any other
     * reply is ignored and a failure is only logged.
     */
    private void updateLanguage(String isoLng) {
        final IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        LanguageRequest request = new LanguageRequest();
        request.setIsoLanguageName(isoLng);
        Call<Responce<Object>> call = apiService.updateLanguage(request);
        call.enqueue(new Callback<Responce<Object>>() {
            @Override
            public void onResponse(Call<Responce<Object>> call, Response<Responce<Object>> response) {
                try {
                    if (response.code() == 200 && response.body().getStatus().equals("ok")) {
                        // Cached feed items are dropped once the server holds the new language.
                        FeedsCashe.getItems().clear();
                        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof PostFragment) {
                                ((PostFragment) fragment).setTexts(true);
                            }
                            if (fragment instanceof NotificationFragment) {
                                ((NotificationFragment) fragment).setTexts(true);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Responce<Object>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Looks up the file path of a content URI in the MediaStore DATA column.
     * CursorLoader.loadInBackground runs the query synchronously on the calling thread. Any
     * failure, such as a missing cursor, an absent column or an empty result, is logged and yields
     * null, which onActivityResult answers by saving the decoded bitmap to the cache file instead.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(requireActivity(), contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Stores the language code under "language" in the pref2 file, the key that setTexts and
     * showBottomSheetDialog read back with "ko" as default.
     */
    private void saveLanguage(String isoCode) {
        SharedPreferences settings = requireActivity().getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language", isoCode);
        editor.apply();
    }

    /**
     * Uses a fixed English message and resource button labels when LanguageCashe is empty, and
     * cached texts otherwise; on both paths the positive button calls HomeActivity.logOut before
     * dismissing.
     */
    public void openLogoutConfirmationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity()).create();
        if (LanguageCashe.getTextMapKo().isEmpty() && LanguageCashe.getTextMapEng().isEmpty()) {
            alertDialog.setMessage("Are you sure you want to log out? ");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.log_out), (dialog, which) -> {
                ((HomeActivity) getActivity()).logOut();
                dialog.dismiss();

            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });
        } else {
            alertDialog.setMessage(LanguageCashe.getText("Logout_Message"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, LanguageCashe.getText("Logout_ButtonOk"), (dialog, which) -> {
                ((HomeActivity) getActivity()).logOut();
                dialog.dismiss();
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, LanguageCashe.getText("Logout_ButtonCancel"), (dialog, which) -> {
                dialog.dismiss();
            });
        }
        alertDialog.show();

        // AlertDialog buttons exist only after show, so the colors are set afterwards; getButton
        // called earlier returns null.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#F96376"));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#898989"));
    }

    /**
     * Switches the default Locale and the activity's resource configuration to the given code.
     * When NetworkUtil.getConnectivityStatus returns 0, HomeActivity is restarted in a cleared
     * task with the "profile" extra; otherwise the current activity stays and its callers relabel
     * the views. Exceptions are logged.
     */
    private void setLocale(String localeName) {
        try {
            Locale myLocale = new Locale(localeName);
            Locale.setDefault(myLocale);
            Configuration config = getActivity().getResources().getConfiguration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
            if (NetworkUtil.getConnectivityStatus(getActivity()) == 0) {
                Intent refresh = new Intent(getActivity(), HomeActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                refresh.putExtra("profile", "profile");
                startActivity(refresh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the installed versionName with a single leading space, read through the application
     * context so it does not need this fragment to be attached.
     */
    private String getVersion() {
        PackageManager pm = BlipyApplication.getAppContext().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(BlipyApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return " " + packageInfo.versionName;
    }


    /**
     * Each screen opener adds its fragment over content_frame instead of replacing, so this
     * profile stays underneath, and names the back-stack entry so Back returns here.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    private void openNotificationSetUpFragment() {
        NotificationSetup notificationSetup = new NotificationSetup();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, notificationSetup).addToBackStack("notification_setUp");
        ft.commitAllowingStateLoss();
    }

    private void openPassFragment() {
        ChangePassFragment changePassFragment = new ChangePassFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, changePassFragment).addToBackStack("pass");
        ft.commitAllowingStateLoss();
    }

    private void openPhoneFragment() {
        ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, changePhoneFragment).addToBackStack("phone");
        ft.commitAllowingStateLoss();
    }


    /**
     * Opens the bottom picker at a 1600-pixel peek height with a "Done" button. The chosen URI is
     * decoded only for the half-size preview, while the upload sends the file at the URI's path.
     * Any error while reading or decoding is logged and leaves the current photo on screen.
     */
    private void getImage() {
        TedBottomPicker.with(getActivity())
                .setPeekHeight(1600)
                .showTitle(false)
                .setCompleteButtonText("Done")
                .show(uri -> {
                    try {
                        final InputStream imageStream = getActivity().getContentResolver().openInputStream(uri);
                        File file = new File(uri.getPath());
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        Bitmap bm = Bitmap.createScaledBitmap(selectedImage, selectedImage.getWidth() / 2,
                                selectedImage.getHeight() / 2, true);
                        placeholder.setImageBitmap(bm);
                        addPhotoTxt.setText(LanguageCashe.getText("Profile_ChangePhoto"));
                        uploadImage(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

}
