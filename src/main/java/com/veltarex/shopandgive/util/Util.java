/*
 * Gathers helpers used across the app, plus one piece of shared state: the progress HUD dialog in
 * a static field, which showProgressHUD replaces and hideProgressHUD clears. Text helpers format
 * numbers and dates in the UK locale and turn id lists into comma-separated strings and back. UI
 * helpers build alerts, share and browse intents and permission requests, and animate heights to
 * expand and collapse views. The dialog helpers do nothing for a context that is not an Activity,
 * and errors about a bad URL or a missing network go through ErrorManager.
 */
package com.veltarex.shopandgive.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;
import com.veltarex.shopandgive.util.glide.GlideApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers shared by the screens: formatting, dialogs, the progress HUD, intents and parsing.
 */
public class Util {

    /**
     * Dates sent by the web service, e.g. 2024-03-05T14:30:00.
     */
    private static final String WS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Milliseconds, as ValueAnimator.setDuration takes it, for both expand and collapse.
     */
    private static final int ANIM_DURATION = 150;

    /**
     * The one HUD on screen, or null; static so that any screen can hide a HUD that another call
     * showed.
     */
    private static ProgressDialog progressHUD;

    private Util() {

    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty is rejected before the pattern runs, so the matcher never sees null.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least 6 characters.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    public static String formatCurrency(float amount) {
        // The UK locale fixes the pound sign and the separators whatever the device language, e.g.
        // 1234.5f formats as £1,234.50.
        return NumberFormat.getCurrencyInstance(Locale.UK).format(amount);
    }

    public static String formatInt(int value) {
        return NumberFormat.getIntegerInstance(Locale.UK).format(value);
    }

    public static String dateToString(Date date, String format) {
        // A new formatter on every call, so no SimpleDateFormat instance is shared between
        // threads; the device's default time zone applies.
        return new SimpleDateFormat(format, Locale.UK).format(date);
    }

    public static Date stringToDate(String date, String format) {
        try {
            return new SimpleDateFormat(format, Locale.UK).parse(date);
        } catch (ParseException e) {
            // Unparseable dates count as the epoch, so a bad date never stops a list loading.
            return new Date(0);
        }
    }

    /**
     * Unlike stringToDate, this lets a ParseException reach the caller; parsing starts at the
     * beginning of the text, need not consume all of it, and uses the device's default time zone.
     */
    public static Date parseWSDate(String date) throws ParseException {
        return new SimpleDateFormat(WS_DATE_FORMAT, Locale.UK).parse(date);
    }

    public static float dpToPx(Context context, float dp) {
        // No rounding is done: 16 dp on a screen of density 2.0 gives 32.0 pixels.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Ids are stored as one comma-separated string; a null list is stored as an empty one.
     */
    public static String integerListToString(List<Integer> ids) {
        StringBuilder builder = new StringBuilder();
        if (ids != null) {
            for (Integer id : ids) {
                // A comma goes before every id but the first, so [3, 7, 12] becomes 3,7,12.
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(id);
            }
        }
        return builder.toString();
    }

    public static List<Integer> stringToIntegerList(String data) {
        List<Integer> ids = new ArrayList<>();
        // Reverses integerListToString: an empty string splits into one empty piece, which is
        // skipped, so it gives an empty list, and 3,,7 gives [3, 7]; a piece that is not a number
        // throws NumberFormatException.
        for (String id : data.split(",")) {
            if (id.length() > 0) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    /**
     * Reads the whole stream as UTF-8; a null stream reads as an empty string.
     */
    public static String readInputStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Reads in chunks of 4096 chars; closing the reader in finally also closes the stream,
        // even when a read throws.
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    public static boolean isNetworkAvailable(Context context, boolean showError) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        // A missing ConnectivityManager counts as offline, as does a network that exists but is
        // not connected; the error is shown only when the caller asks for it, and the result is
        // returned either way.
        if (!available && showError) {
            ErrorManager.displayError(context, TGMError.ERR_GENERIC_NO_NETWORK);
        }
        return available;
    }

    public static Document loadAssetDocument(Context context, String assetName) throws Exception {
        // Any failure to open or parse is thrown to the caller, and the asset stream is closed in
        // both cases.
        InputStream in = context.getAssets().open(assetName);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * The text of the first child element with the given tag, or null when there is none.
     */
    public static String getElementValue(Element parent, String tagName) {
        // getElementsByTagName matches every descendant in document order, so a nested element
        // with the same tag can be the one returned; its text is trimmed of surrounding
        // whitespace.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent().trim();
    }

    public static void loadMerchantImage(Context context, Merchant merchant, ImageView imageView) {
        // Loads the first logo's URL through the generated GlideApp; the merchant needs at least
        // one logo, since get(0) throws on an empty list.
        GlideApp.with(context).load(merchant.getLogos().get(0).getLogoUrl()).into(imageView);
    }

    public static void browseUrl(Context context, String url) {
        // A null or empty URL is reported and logged, and nothing is started.
        if (isNullOrEmpty(url)) {
            ErrorManager.displayAndLogError(context, TGMError.ERR_INVALID_URL);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent getShareIntent(Context context, String title, String message, String url) {
        return Intent.createChooser(getTextSendIntent(title, message, url), title);
    }

    private static Intent getTextSendIntent(String title, String message, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message and URL go out as one text joined by a space, with the title as the subject.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
        return intent;
    }

    /**
     * Shares a picture of the activity's screen with the message; without a saved picture only the
     * text is shared.
     */
    public static Intent getScreenshotShareIntent(Activity activity, String title, String message, String url) {
        View root = activity.getWindow().getDecorView().getRootView();
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // window not yet laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // insertImage saves the picture to the device's media store and returns its URI as a
        // string, or null when saving fails.
        String imageUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, message);

        Intent intent = getTextSendIntent(title, message, url);
        // With a saved image the type becomes image/png and the picture goes in as a stream; the
        // subject and text stay on the intent either way.
        if (imageUri != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        }
        return Intent.createChooser(intent, title);
    }

    /**
     * True when the permission is held; otherwise it is asked for, after the rationale when the
     * system says one is due, and false is returned.
     */
    public static boolean isPermissionGranted(final Activity activity, final String permission, final int requestCode, String rationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The rationale popup's only button is OK and carries the request, so backing out or
            // touching outside leaves the permission unasked; the answer reaches the activity's
            // onRequestPermissionsResult with requestCode.
            showPopupMessage(activity, null, rationale, null, null, null, true, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        // False even when a request has just started: the caller learns the outcome later from the
        // permission result.
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, the decor view supplies the window token, so the keyboard is
        // hidden either way.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showPopupMessage(Context context, String title, String message, String positiveButton) {
        // OK replaces a null or empty label; the popup can be cancelled with back but not by a
        // touch outside, and has no listener.
        showPopupMessage(context, title, message, positiveButton, null, null, true, false, null);
    }

    /**
     * Shows an alert over an activity (other contexts have no window to show it in); a null button
     * label leaves that button out, and every button reports to listener with its
     * DialogInterface.BUTTON_ constant.
     */
    public static void showPopupMessage(Context context, String title, String message, String positiveButton, String negativeButton,
                                        String neutralButton, boolean cancellable, boolean cancelOnTouchOutside,
                                        DialogInterface.OnClickListener listener) {
        if (!(context instanceof Activity)) {
            return;
        }
        // The positive button is always present, because a null or empty label falls back to the
        // platform's OK text.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(isNullOrEmpty(positiveButton) ? context.getString(android.R.string.ok) : positiveButton, listener);
        // Here only null leaves the button out, so an empty label still adds a button with no
        // text.
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, listener);
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, listener);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }

    public static void showProgressHUD(Context context) {
        showProgressHUD(context, null);
    }

    /**
     * One HUD at a time, over an activity: showing it again replaces the one already up.
     */
    public static void showProgressHUD(Context context, String message) {
        // Hiding first dismisses any earlier HUD, even when the new context is not an Activity and
        // nothing new is shown.
        hideProgressHUD();
        if (!(context instanceof Activity)) {
            return;
        }
        progressHUD = new ProgressDialog(context);
        progressHUD.setMessage(message);
        // Back cannot dismiss it, so every show needs a matching hideProgressHUD.
        progressHUD.setCancelable(false);
        progressHUD.show();
    }

    public static void hideProgressHUD() {
        if (progressHUD != null) {
            // Dismissed only if still showing; the field is then cleared, so later calls do
            // nothing and the dialog and its activity are no longer held.
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD = null;
        }
    }

    /**
     * Grows the view from its current height to the height of its content.
     */
    public static void expand(final View view) {
        // The view must sit in a View parent; its width is used exactly and the height left
        // unspecified, so getMeasuredHeight gives the full height of the content.
        int width = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Ends at WRAP_CONTENT rather than the measured number, so the view keeps fitting its
        // content if that changes after the animation.
        animateHeight(view, view.getHeight(), view.getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void collapse(View view) {
        // Animates to 0 and leaves the height at 0; visibility is not changed.
        animateHeight(view, view.getHeight(), 0, 0);
    }

    private static void animateHeight(final View view, int from, int to, final int finalHeight) {
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Frames before the last set the animated number; the last one sets finalHeight
                // instead, so expanding from 0 to 240 px ends at WRAP_CONTENT, not 240.
                params.height = animation.getAnimatedFraction() < 1 ? (int) animation.getAnimatedValue() : finalHeight;
                view.setLayoutParams(params);
            }
        });
        animator.setDuration(ANIM_DURATION);
        animator.start();
    }
}
