/*
 * Static helpers with no shared state, covering device facts, fonts, text encoding, image caching
 * and layout direction. downloadImage is the one multi-step path: it asks FileCache for the file
 * for a URL, treats a file there that decodes as already cached, and otherwise streams the
 * response body into that file through CopyStream. forceRTLIfSupported reads the language from
 * MyApp's user settings, so those must be set up before it runs.
 */
package com.jalrerix.shiavoice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.jalrerix.shiavoice.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Utils {

    public static boolean isExists(String name) {
        // The folder that Category's download requests save to.
        if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Shiavoice/" + name).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A new Typeface is built from the asset on every call, and SVAdapter calls both for each row
     * it binds.
     */
    public static Typeface TypefaceLight(Context c) {
        return Typeface.createFromAsset(c.getAssets(),"FrutigerLTArabic-45Light.ttf");
    }

    public static Typeface TypefaceBold(Context c) {
        return Typeface.createFromAsset(c.getAssets(),"FrutigerLTArabic-55Roman.ttf");
    }

    public static String getAppVersion(Context c) {
        // Returned as is if the package lookup fails.
        String appVersion = "2.0";
        try {
            appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(),0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }
        return appVersion;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        // Only spaces are escaped, e.g. "Model X 2" gives "Model%20X%202".
        return Build.MODEL.replace(" ", "%20");
    }

    public static String getAppUserAgent(Context c) {
        return "Shiavoice/" + getAppVersion(c) + " Android/" + Build.VERSION.RELEASE;
    }

    public static String encode(String url) {
        try {
            // Form-encodes with the named charset; if the platform lacks it, the input comes back
            // unchanged.
            return URLEncoder.encode(url, "windows-1256");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device is assumed online.
        if(cm == null) return true;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isEmulator(Context c) {
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // True only when the sensor service exists but lists no sensors.
        return sm != null && sm.getSensorList(Sensor.TYPE_ALL).isEmpty();
    }

    /**
     * Copies in 1024-byte chunks until end of stream; any exception ends the copy quietly with
     * partial output, and neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, 1024);
                if (count == -1) {
                    return;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ignored) {
        }
    }

    public static void downloadImage(String url, Context c) {

        // Empty URLs are skipped.
        if(url.length() == 0) return;
        MyApp.LogInfo(url);
        FileCache fileCache = new FileCache(c);
        File f = fileCache.getFile(url);

        // A cache file that decodes means the image is already present; a missing or undecodable
        // file falls through to the fetch.
        Bitmap bitmap = decodeFile(f);
        if(bitmap != null) return;

        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            // The response body overwrites the cache file for this URL.
            OutputStream os = new FileOutputStream(f);
            Utils.CopyStream(is, os);
            os.close();
            is.close();
            conn.disconnect();
        } catch (Throwable ex){
            ex.getStackTrace();
        }
    }

    /**
     * Decodes twice: bounds only, then pixels at inSampleSize, the largest power of two keeping
     * both sides at least 90. E.g. 400x300 halves to 200x150, then stops since 150/2 is 75, so
     * scale is 2. A missing file gives null without logging.
     */
    private static Bitmap decodeFile(File file) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(file);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();
            final int REQUIRED_SIZE = 90;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while(true) {
                if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isRTL(Activity activity) {
        // Layout direction is read only from API 17 on; earlier versions report left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int layoutDirection = activity.getResources().getConfiguration().getLayoutDirection();
            return layoutDirection == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }

    public static void forceRTLIfSupported(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // "fa" and "ar", in any letter case, get right-to-left and every other language
            // left-to-right; below API 17 the direction is left untouched.
            if (MyApp.getUserSettings().getLanguage().equalsIgnoreCase("fa")
                    || MyApp.getUserSettings().getLanguage().equalsIgnoreCase("ar"))
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            else {
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }
}
