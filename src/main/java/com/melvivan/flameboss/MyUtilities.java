/*
 * Static helpers shared by screens: a progress dialog, screen size and unit conversions, a
 * locale-based default, HTML conversion and network checks. None of them keep state; each works
 * from its arguments, the Context it is given and the device settings.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;

public class MyUtilities {
    /**
     * Returns a dialog inflated from my_progress_bar that is already showing, and the caller must
     * dismiss it. The window background is made transparent so only the layout is visible.
     */
    public static AlertDialog createDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).setView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.my_progress_bar, null)).setCancelable(true).create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    public static int getSmallestScreenWidth(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * The result is truncated: 10 dp at density 1.5 gives 15 px, and 3 dp at density 1.5 gives 4
     * px because 4.5 is cut down.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns false only for the country codes US, BZ, PW, BS and KY; any other code, including an
     * empty one, gives true.
     */
    public static boolean getDefaultTempScale() {
        String countryCode = Locale.getDefault().getCountry();
        return !countryCode.equals("US") && !countryCode.equals("BZ") && !countryCode.equals("PW") && !countryCode.equals("BS") && !countryCode.equals("KY");
    }

    public static Spanned stringToSpanned(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(string);
        }
    }

    /**
     * Reverse of stringToSpanned: produces HTML text from styled text, in legacy mode on N and
     * later.
     */
    public static String spannedToString(Spanned value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(value, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.toHtml(value);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as available, and no active network gives
            // false.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static boolean isReachable(String host, int openPort, int timeoutMs) {

        // Try-with-resources closes the socket on both paths. connect blocks for up to timeoutMs,
        // so this must not run on the main thread. Any IOException, including a timeout or an
        // unknown host, yields false.
        try (Socket socket = new Socket()) {
            SocketAddress socketAddress = new InetSocketAddress(host, openPort);
            socket.connect(socketAddress, timeoutMs);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
