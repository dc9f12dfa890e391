/*
 * Small helpers with no state of their own: text checks, unit and bitmap conversion, time and key
 * formatting, locale switching. Others are intents that start the head service, the settings
 * screen, the store, a video search or an email app. The public string fields name stored
 * settings, the preferences file and the head's test extra.
 */
package com.gardatix.chocolate.nm.nologic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.App;
import com.gardatix.chocolate.nm.activities.SettingsActivity;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Setting keys and the small helpers the screens and services share.
 */
public final class AppUtils {

    public static String keyIsMute = "nhead_is_mute";
    public static String keyScreenHeight = "nhead_screen_height";
    public static String keyScreenWidth = "nhead_screen_width";
    public static String keyShowOnLockScreen = "nhead_show_on_lock_screen";
    public static String prefsFileName = "nhead_prefs";
    public static String testTag = "nhead_is_test";

    private static final String MAIN_PACKAGE = "com.gardatix.chocolate.nm";
    private static final String PREMIUM_PACKAGE = "com.gardatix.chocolate.nfilter";

    public static boolean isEmptyText(Object text) {
        // Whitespace-only text counts as empty; any object is checked through its toString.
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M this permission is granted at install, so no check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded, not truncated: at density 1.5, 11 dp is 16.5 and gives 17 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic size is -1 for drawables without one, such as a plain colour. createBitmap
        // rejects sizes below 1, so 1 px is the floor.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The time of day of a post, in 12-hour form when AppState.formatIndex is 0, else 24-hour.
     */
    public static String formatTimestamp(long timestamp) {
        String pattern = AppState.getInstance().formatIndex == 0 ? "h:mm a" : "HH:mm";
        // A new formatter is made per call, so a change of formatIndex or default locale shows at
        // once. 14:05 becomes "2:05 PM" or "14:05", with the AM/PM text following the locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * The key NLService.postedNotifications holds a notification under: its key, or before
     * Lollipop its package, id (kept in importance) and tag (kept in ticker).
     */
    public static String buildPostedKey(NotificationInfo notification) {
        if (isPreLollipop()) {
            // This is plain concatenation: package "com.x", id 7 and no tag give "com.x7null".
            return notification.packageName + notification.importance + notification.ticker;
        }
        return notification.key;
    }

    /**
     * The head's transparency when idle, in percent; a value never stored reads as the default.
     */
    public static int readInactiveAlpha(PreferenceStore prefs) {
        return prefs.getInt(Constants.ALPHA_INACTIVE_KEY, Constants.DEFAULT_ALPHA);
    }

    public static void setAppLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        // Both the process-wide default locale and this context's resources are switched, so later
        // formatting and string lookups use the new language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getSystemLanguageCode() {
        // Resources.getSystem() holds the device's setting, so this is unaffected by setAppLocale.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static String getSystemLanguageName() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // The name is given in its own language: "de" reads "Deutsch".
        return locale.getDisplayLanguage(locale);
    }

    /**
     * The premium check: true only when this is not the free package.
     */
    public static boolean isNotMainPackage() {
        // The running package name is compared, so the same code reports premium when built under
        // any other package name.
        return !MAIN_PACKAGE.equals(App.getAppContext().getPackageName());
    }

    /**
     * Starts the head with a test message: the head shows, nothing is stored.
     */
    public static void showTestNotification(Context context) {
        Intent intent = new Intent(context, ChatHeadService.class);
        // startService delivers the intent whether or not the service is already running.
        intent.putExtra(testTag, true);
        context.startService(intent);
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText(activity.getString(R.string.ok))
                .show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showMusicTip(Context context) {
        showToast(context, context.getString(R.string.music_tip), Toast.LENGTH_LONG);
    }

    /**
     * Opens the settings screen from a service or the head's list.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // The flag is needed because the context may be a service, which has no task for the
        // activity to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openStoreListing(Context context) {
        openStorePage(context, context.getPackageName());
    }

    public static void openPremiumVersion(Context context) {
        openStorePage(context, PREMIUM_PACKAGE);
    }

    private static void openStorePage(Context context, String packageName) {
        // The market: scheme opens the store app's page for the package.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openVideoTutorial(Context context) {
        // Uri.encode escapes the search text, turning its spaces into %20.
        Uri uri = Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(context.getString(R.string.app_name) + " tutorial"));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void sendFeedbackEmail(Context context) {
        // A bare mailto: URI narrows the chooser to apps that send email, with no address filled
        // in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.give_feedback) + ": " + context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.give_feedback)));
    }
}
