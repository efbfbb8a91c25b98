package com.welravia.inapppaylib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the dialog's images and answers the questions the dialog and the
 * call-backs ask of the device.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Converts dip to pixels at the screen density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values: 3 dip at density 1.5 is 4.5 + 0.5, giving 5. Negative
        // values truncate toward zero.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Decodes an image from the application's assets, or returns null when it cannot be read.
     */
    public static Bitmap getAssetBitmap(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // decodeStream also returns null for data it cannot decode, not only on IOException.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("ResourceUtil", "cannot load " + path, e);
            return null;
        } finally {
            // Closes the stream whether decoding worked or not.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ResourceUtil", "cannot close " + path, e);
                }
            }
        }
    }

    public static BitmapDrawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    /**
     * Decodes the code picture that the server sends as Base64 PNG text.
     */
    public static Bitmap decodeBitmap(String base64) {
        // Bad Base64 throws IllegalArgumentException. Bytes that form no image give a null Bitmap.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network. Tests set it to null to force the -1 result.
        // Reading it needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
