// Stands in for gun0912.tedbottompicker.TedBottomPicker (the "TedBottomPicker" library),
// which no reachable registry serves. This is a small replacement written for this app, not
// the library: a Material BottomSheetDialog listing the image files (jpg/jpeg/png/webp) found
// recursively in the device's Pictures and DCIM folders, newest first; tapping a row
// dismisses the sheet and hands Uri.fromFile(file) to the listener. Single selection only,
// so the complete-button text is just kept. Views are built in code (no own resources).
package gun0912.tedbottompicker;

import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TedBottomPicker {

    /** Receives the file Uri of the picked image. */
    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private static final int MAX_DEPTH = 8;

    private final FragmentActivity activity;
    private int peekHeight = -1;
    private boolean showTitle = true;
    private String completeButtonText = "Done";

    private TedBottomPicker(FragmentActivity activity) {
        this.activity = activity;
    }

    public static TedBottomPicker with(FragmentActivity activity) {
        return new TedBottomPicker(activity);
    }

    public TedBottomPicker setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        return this;
    }

    public TedBottomPicker showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    /** Kept for the callers; a single tap selects, so no done button is shown. */
    public TedBottomPicker setCompleteButtonText(String completeButtonText) {
        this.completeButtonText = completeButtonText;
        return this;
    }

    public void show(final OnImageSelectedListener listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        int pad = dp(16);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);

        if (showTitle) {
            TextView title = new TextView(activity);
            title.setText("Select image");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setPadding(pad, pad, pad, pad);
            list.addView(title);
        }

        List<File> images = findImages();
        if (images.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No images found");
            empty.setPadding(pad, pad, pad, pad);
            list.addView(empty);
        }
        for (final File file : images) {
            TextView row = new TextView(activity);
            row.setText(file.getName());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(pad, pad, pad, pad);
            row.setClickable(true);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onImageSelected(Uri.fromFile(file));
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        if (peekHeight > 0) {
            dialog.getBehavior().setPeekHeight(peekHeight);
        }
        dialog.show();
    }

    private List<File> findImages() {
        List<File> found = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), found, 0);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), found, 0);
        Collections.sort(found, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return found;
    }

    private static void collect(File dir, List<File> out, int depth) {
        if (dir == null || depth > MAX_DEPTH) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out, depth + 1);
            } else if (isImage(child.getName())) {
                out.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp");
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
