package com.quavonex.videocalllivechat.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Dialog.CustomConfirmDialog;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the whole app: preferences, JSON, dialogs and toasts, token checks,
 * dates, bitmaps, files, device and network state, and camera selection.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int THUMBNAIL_SIZE = 200;
    private static final String PREF_DEVICE_UUID = "deviceUUID";

    private static SharedPreferences sharedPref;
    private static final Gson gson = new Gson();
    private static final Random random = new Random();

    private Utils() {
    }

    public interface ActionCallback<T> {
        void onSuccess(T result);

        void onFailure(Error error);
    }

    public interface ImageResizeListener {
        void onComplete(InputStream is);

        void onFail();
    }

    // ============================================================ shared preferences

    /**
     * One preferences file for the whole app. Activities and the push service call this first;
     * any earlier access falls back to the application context.
     */
    public static void initSharedPref(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPref = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences pref() {
        if (sharedPref == null) {
            initSharedPref(GlobalApplication.getAppContext());
        }
        return sharedPref;
    }

    /**
     * A null value removes the key.
     */
    public static void putSharedPrefString(String key, String value) {
        pref().edit().putString(key, value).commit();
    }

    /**
     * Null when the key was never written.
     */
    public static String getSharedPrefString(String key) {
        return pref().getString(key, null);
    }

    public static String getSharedPrefString(String key, String defValue) {
        return pref().getString(key, defValue);
    }

    public static void putSharedPrefInt(String key, int value) {
        pref().edit().putInt(key, value).commit();
    }

    /**
     * -1 when the key was never written.
     */
    public static int getSharedPrefInt(String key) {
        return pref().getInt(key, -1);
    }

    public static int getSharedPrefInt(String key, int defValue) {
        return pref().getInt(key, defValue);
    }

    public static void putSharedPrefBoolean(String key, boolean value) {
        pref().edit().putBoolean(key, value).commit();
    }

    public static boolean getSharedPrefBoolean(String key) {
        return pref().getBoolean(key, false);
    }

    public static boolean getSharedPrefBoolean(String key, boolean defValue) {
        return pref().getBoolean(key, defValue);
    }

    public static boolean containSharedPrefKey(String key) {
        return pref().contains(key);
    }

    /**
     * Removes every key of the app's preferences file.
     */
    public static void deletePrefData() {
        pref().edit().clear().commit();
    }

    // ============================================================ JSON

    /**
     * Null when the text is null or is not JSON of that shape.
     */
    public static <T> T parseJsonData(String json, Class<T> klass) {
        try {
            return gson.fromJson(json, klass);
        } catch (JsonParseException e) {
            CustomLog.e(TAG, "parseJsonData : " + e.getMessage());
            return null;
        }
    }

    public static <T> T parseJsonData(JSONObject json, Class<T> klass) {
        return parseJsonData(json == null ? null : json.toString(), klass);
    }

    /**
     * For generic types such as a HashMap of String to Integer, built with a TypeToken.
     */
    public static <T> T parseJsonData(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            CustomLog.e(TAG, "parseJsonData : " + e.getMessage());
            return null;
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JSONObject parseStringToJSON(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            CustomLog.e(TAG, "parseStringToJSON : " + e.getMessage());
            return null;
        }
    }

    // ============================================================ toasts and dialogs

    public static void showSimpleToast(Context context, String msg) {
        showSimpleToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showSimpleToast(Context context, int resId) {
        showSimpleToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showSimpleToast(Context context, int resId, int duration) {
        showSimpleToast(context, context.getString(resId), duration);
    }

    /**
     * Callers on worker threads are served too: the toast is then posted to the main thread.
     */
    private static void showSimpleToast(final Context context, final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    /**
     * A message with a single OK button that closes it.
     */
    public static void showSimpleAlert(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.LN_CONFIRM), AlertOkClickListener.INSTANCE)
                .show();
    }

    public static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Asks whether to go on: Continue runs okListener, Cancel runs cancelListener.
     */
    public static Dialog createContinueAlert(Context context, String msg,
                                             DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnClickListener cancelListener) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.LN_CONTINUE), okListener)
                .setNegativeButton(context.getString(R.string.LN_CANCEL), cancelListener)
                .show();
    }

    /**
     * Tells that tokens are missing; both buttons only close it after their listener runs.
     */
    public static Dialog createPurchaseAlert(Context context,
                                             DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnClickListener cancelListener) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(context.getString(R.string.LN_CASH_NEED))
                .setPositiveButton(context.getString(R.string.LN_CONFIRM), okListener)
                .setNegativeButton(context.getString(R.string.LN_CANCEL), cancelListener)
                .show();
    }

    /**
     * Shows the confirm dialog with msg; the caller adds the listener and button text.
     */
    public static CustomConfirmDialog createPurchaseDialog(Context context, String msg) {
        CustomConfirmDialog dialog = new CustomConfirmDialog(context);
        dialog.setContentText(msg);
        dialog.show();
        return dialog;
    }

    // ============================================================ tokens

    /**
     * True when the stored token balance covers cost. A balance that was never stored counts as
     * -1, so it never covers a cost.
     */
    public static boolean checkToken(Context context, int cost) {
        int remainToken = getSharedPrefInt(context.getString(R.string.pref_remain_token));
        return remainToken >= cost;
    }

    // ============================================================ prohibited words

    /**
     * Masks each word of ArgoConstants.PROHIBITED_WORDS_LIST (comma separated) with one '*' per
     * character, ignoring case. For example, with the list "bad,ugly", "Bad boy" becomes
     * "*** boy". Null and text without such words come back unchanged.
     */
    public static String parseProhibitedWords(String text) {
        String list = ArgoConstants.PROHIBITED_WORDS_LIST;
        if (text == null || text.isEmpty() || list == null || list.trim().isEmpty()) {
            return text;
        }
        String result = text;
        for (String word : list.split(",")) {
            word = word.trim();
            if (word.isEmpty()) {
                continue;
            }
            Matcher matcher = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(result);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                char[] mask = new char[matcher.group().length()];
                Arrays.fill(mask, '*');
                matcher.appendReplacement(sb, new String(mask));
            }
            matcher.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    // ============================================================ dates

    /**
     * Whole calendar days from date (local time) to today: 0 for today, 1 for yesterday, negative
     * for a future date. Text that does not match format gives 0.
     */
    public static long calcDiffDay(String format, String date) {
        TimeZone zone = TimeZone.getDefault();
        try {
            long then = parseDate(format, date, zone);
            return epochDay(System.currentTimeMillis(), zone) - epochDay(then, zone);
        } catch (ParseException e) {
            CustomLog.e(TAG, "calcDiffDay : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Calendar days from fromDate to toDate, both read as GMT: positive when toDate is on a later
     * day, whatever the hours. Text that does not match format gives 0.
     */
    public static long calcDiffDayGMT(String format, String fromDate, String toDate) {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        try {
            return epochDay(parseDate(format, toDate, gmt), gmt) - epochDay(parseDate(format, fromDate, gmt), gmt);
        } catch (ParseException e) {
            CustomLog.e(TAG, "calcDiffDayGMT : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Seconds from fromDate to toDate, both read as GMT; negative when toDate is earlier. Text
     * that does not match format gives 0.
     */
    public static long calcDiffSecGMT(String format, String fromDate, String toDate) {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        try {
            return (parseDate(format, toDate, gmt) - parseDate(format, fromDate, gmt)) / 1000;
        } catch (ParseException e) {
            CustomLog.e(TAG, "calcDiffSecGMT : " + e.getMessage());
            return 0;
        }
    }

    /**
     * True when two "yyyy-MM-dd HH:mm:ss" times fall in different clock minutes, e.g. 12:00:59
     * and 12:01:00; false for 12:00:00 and 12:00:59. Times that cannot be read count as
     * different.
     */
    public static boolean isDiffMin(String time1, String time2) {
        TimeZone zone = TimeZone.getDefault();
        try {
            long t1 = parseDate("yyyy-MM-dd HH:mm:ss", time1, zone);
            long t2 = parseDate("yyyy-MM-dd HH:mm:ss", time2, zone);
            return Math.floorDiv(t1, 60000L) != Math.floorDiv(t2, 60000L);
        } catch (ParseException e) {
            return true;
        }
    }

    private static long parseDate(String format, String date, TimeZone zone) throws ParseException {
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(zone);
        sdf.setLenient(false);
        return sdf.parse(date).getTime();
    }

    private static long epochDay(long millis, TimeZone zone) {
        return Math.floorDiv(millis + zone.getOffset(millis), DAY_MS);
    }

    // ============================================================ bitmaps

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes with the largest power-of-two reduction that keeps the image at least width x
     * height, so big images are not loaded in full. Null when the bytes are not an image.
     */
    public static Bitmap byteArrayToBitmap(byte[] data, int width, int height) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calcSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while (srcWidth / (sampleSize * 2) >= reqWidth && srcHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A square thumbnail, cropped from the centre of the image.
     */
    public static Bitmap createThumbnail(byte[] data) {
        Bitmap bitmap = byteArrayToBitmap(data, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * A strongly blurred copy used as a dialog background: the image is shrunk, box-blurred in
     * both directions and scaled back to its size.
     */
    public static Bitmap getBlurBitmap(Context context, Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / 4);
        int height = Math.max(1, bitmap.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = 6;
        boxBlur(pixels, width, height, radius, true);
        boxBlur(pixels, width, height, radius, false);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pixels[horizontal ? l * width + i : i * width + l] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /**
     * Scales the image to exactly width x height and hands it over as a JPEG stream; onFail when
     * the bytes are not an image.
     */
    public static void resizeImageWithSize(byte[] data, int width, int height, ImageResizeListener listener) {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            listener.onFail();
            return;
        }
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!resized.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            listener.onFail();
            return;
        }
        listener.onComplete(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Turns and flips the image so that it stands as the Exif orientation says.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Shrinks the image so its longer side is maxDimension, keeping its proportions. Smaller
     * images come back as they are.
     */
    public static Bitmap scaleBitmapDown(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxDimension && height <= maxDimension) {
            return bitmap;
        }
        if (width >= height) {
            height = Math.max(1, (int) ((long) height * maxDimension / width));
            width = maxDimension;
        } else {
            width = Math.max(1, (int) ((long) width * maxDimension / height));
            height = maxDimension;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveImage(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            CustomLog.e(TAG, "saveImage : " + e.getMessage());
        }
    }

    /**
     * {width, height} of the image file, read without decoding the pixels; {-1, -1} when the file
     * is not an image.
     */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) stored in the file's Exif data.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            CustomLog.e(TAG, "getExifOrientation : " + e.getMessage());
            return 0;
        }
    }

    // ============================================================ files

    /**
     * Creates dir when missing and writes data to dir/fileName, replacing an older file. Failures
     * are logged.
     */
    public static void createDirectoryAndSaveFile(byte[] data, String dir, String fileName) {
        createDirectoryAndSaveFile(new ByteArrayInputStream(data), dir, fileName);
    }

    public static void createDirectoryAndSaveFile(InputStream in, String dir, String fileName) {
        File directory = new File(dir);
        if (!directory.exists() && !directory.mkdirs()) {
            CustomLog.e(TAG, "createDirectoryAndSaveFile : cannot create " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(directory, fileName))) {
            copy(in, out);
        } catch (IOException e) {
            CustomLog.e(TAG, "createDirectoryAndSaveFile : " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies in to out until the end of in; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The whole file as UTF-8 text; "" when it cannot be read.
     */
    public static String readFileToText(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            CustomLog.e(TAG, "readFileToText : " + e.getMessage());
            return "";
        }
    }

    /**
     * Extracts every entry of the zip into targetDir, creating folders as needed. An entry whose
     * name points outside targetDir stops the extraction with an IOException.
     */
    public static void unzip(String zipFilePath, String targetDir) throws IOException {
        File target = new File(targetDir).getCanonicalFile();
        if (!target.exists() && !target.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(target, entry.getName()).getCanonicalFile();
                if (!file.getPath().startsWith(target.getPath() + File.separator)) {
                    throw new IOException("zip entry outside target : " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zis, out);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    // ============================================================ numbers and text

    public static int getDp(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Thousands separated with commas, e.g. 1234567 gives "1,234,567".
     */
    public static String numberToDecimalFormat(int number) {
        return new DecimalFormat("#,##0").format(number);
    }

    public static String stringJoin(String delimiter, List<String> list) {
        return TextUtils.join(delimiter, list);
    }

    /**
     * defValue when the text is null or not a number.
     */
    public static long parseLong(String text, long defValue) {
        if (text == null) {
            return defValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Maps the gender the face service reports ("male"/"female", any case) to the app's code;
     * anything else is GENDER_UNKNOWN.
     */
    public static String generateGenderCode(String gender) {
        if ("male".equalsIgnoreCase(gender)) {
            return ArgoConstants.GENDER_MALE;
        } else if ("female".equalsIgnoreCase(gender)) {
            return ArgoConstants.GENDER_FEMALE;
        }
        return ArgoConstants.GENDER_UNKNOWN;
    }

    /**
     * Birth year for an age in years, counted from the current year.
     */
    public static int generateBirthYear(int age) {
        return Calendar.getInstance().get(Calendar.YEAR) - age;
    }

    // ============================================================ app, device and network

    /**
     * Starts the app again from its launcher screen in a fresh task, closing every open screen.
     */
    public static void RestartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            CustomLog.e(TAG, "RestartApp : no launcher activity");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * Ends the Facebook session, if the Facebook SDK was started in this process.
     */
    public static void facebookLogout(Context context) {
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Marks the user as logged out (or in): the next launch skips (or allows) auto login and the
     * app state follows.
     */
    public static void setLogOut(boolean isLogOut) {
        putSharedPrefBoolean("AutoLogin", !isLogOut);
        if (isLogOut) {
            ArgoConstants.getArgoStateMgr().setLogout();
        } else {
            ArgoConstants.getArgoStateMgr().setLogin();
        }
    }

    /**
     * The app's resources in another language, e.g. to word a message in the peer's language.
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getResources();
    }

    /**
     * The IMEI cannot be read by apps on current Android versions, so the device is identified by
     * its ANDROID_ID, or by a random id stored on first use when that is missing.
     */
    public static String getDeviceImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = getSharedPrefString(PREF_DEVICE_UUID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putSharedPrefString(PREF_DEVICE_UUID, id);
        }
        return id;
    }

    /**
     * Sends the unread count to launchers that show a number on the app icon.
     */
    public static void updateIconBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            ComponentName component = launch.getComponent();
            if (component != null) {
                intent.putExtra("badge_count_class_name", component.getClassName());
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * True when any network is connected.
     */
    public static boolean checkNetworkState(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ============================================================ camera

    /**
     * Uses the supported preview size closest to width x height, and continuous focus when the
     * camera offers it.
     */
    public static void setCameraParams(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            long bestDiff = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                long diff = Math.abs((long) size.width - width) + Math.abs((long) size.height - height);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
            params.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
    }

    private static boolean wantsFront() {
        return ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * A capturer for the camera facing ArgoConstants.CURRENT_CAMERA_FACING, else for any other
     * camera; null when none opens.
     */
    public static VideoCapturer createCameraCapturer(Camera1Enumerator enumerator,
                                                     CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName) == wantsFront()) {
                VideoCapturer capturer = enumerator.createCapturer(deviceName, eventsHandler);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName) != wantsFront()) {
                VideoCapturer capturer = enumerator.createCapturer(deviceName, eventsHandler);
                if (capturer != null) {
                    ArgoConstants.CURRENT_CAMERA_FACING = enumerator.isFrontFacing(deviceName)
                            ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * Switches to the other camera. ArgoConstants.CURRENT_CAMERA_FACING is updated before the
     * handler hears of it, so the handler can read the new facing.
     */
    public static void switchCameraDirection(VideoCapturer videoCapturer,
                                             final CameraVideoCapturer.CameraSwitchHandler handler) {
        ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                ArgoConstants.CURRENT_CAMERA_FACING = isFrontCamera
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                handler.onCameraSwitchDone(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String error) {
                handler.onCameraSwitchError(error);
            }
        });
    }

    /**
     * The Camera1 id (its index in the device list) of the first camera facing
     * ArgoConstants.CURRENT_CAMERA_FACING; 0 when none does.
     */
    public static int getCameraDeviceID(Camera1Enumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (int i = 0; i < deviceNames.length; i++) {
            if (enumerator.isFrontFacing(deviceNames[i]) == wantsFront()) {
                return i;
            }
        }
        return 0;
    }
}
