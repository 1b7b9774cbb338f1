package org.valrino.trackpay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;

/** Helpers shared by the screens. */
public class GenericUtils {

    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    /** Returns the resource id of the colour that a theme attribute refers to. */
    public static int getColorResourceId(Resources.Theme theme, int attr) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }

    /** Fits the toolbar's logo into the toolbar's height. */
    public static void setActionbarLogo(Activity activity, String tag, Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageView) {  // the logo's view, the toolbar having no navigation icon
                ((ImageView) child).setAdjustViewBounds(true);
                ((ImageView) child).setMaxHeight(toolbar.getMinimumHeight());
                Log.d(tag, "setActionbarLogo: fitted in " + activity.getClass().getSimpleName());
            }
        }
    }

    public static int getButtonPrimaryDrawable() {
        return R.drawable.button_primary;
    }

    public static int getEditTextDrawable() {
        return R.drawable.panel;
    }

    public static int getThemeDrawable() {
        return R.drawable.panel;
    }

    public static int getAlertDialogTheme() {
        return R.style.AlertDialogTheme;
    }

    public static SpannableString getColoredString(Context context, String text, int colorResourceId) {
        SpannableString coloredString = new SpannableString(text);
        coloredString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResourceId)),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return coloredString;
    }

    /** Toasts and logs the server's message; nothing where there was no error (a null code). */
    public static void handleGenericHttpErrors(Activity activity, String tag, String errorResponseCode, String errorResponseMessage) {
        if (errorResponseCode != null) {
            Log.d(tag, "HTTP error " + errorResponseCode + ": " + errorResponseMessage);
            Toast.makeText(activity.getApplicationContext(), errorResponseMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Deletes what the session cached in the app's cache directory, the photos' disk cache among it. */
    public static void deleteSessionCacheFile(Context context, String tag) {
        delete(context.getCacheDir());
        Log.d(tag, "deleteSessionCacheFile: " + context.getCacheDir().list().length + " left");
    }

    /** Deletes the directory's contents. */
    private static void delete(File directory) {
        File[] files = directory.listFiles();
        for (File file : files != null ? files : new File[0]) {
            delete(file);
            file.delete();
        }
    }
}
