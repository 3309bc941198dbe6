/*
 * Static helpers with no state of their own: a private SharedPreferences file named etsmytv_prefs,
 * a MAC address read from the network interfaces, and three AlertDialog shapes that differ only in
 * their buttons.
 */
package com.dranemex.etsmytvtlaid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The app's preferences, this device's MAC address and the app's plain dialogs.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "etsmytv_prefs";

    public static SharedPreferences getPrefs(Context context) {
        // Every caller gets the same named file; MODE_PRIVATE keeps it to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The hardware address of the first network interface that has one, as AA:BB:CC:DD:EE:FF,
     * or "" when none can be read.
     */
    public static String getMacAddress(Context context) {
        try {
            // Interfaces are tried in the order the system lists them, and the first with a
            // non-empty hardware address wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Formatter adds 256 to a negative Byte for %X, so -86 prints as AA; a
                    // six-byte address gives 17 characters with the colons.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    public static void showDialog(Context context, String title, String msg,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative) {
        // OK and Cancel buttons; a null listener just closes the dialog when that button is
        // pressed.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.txt_ok, positive)
                .setNegativeButton(R.string.txt_cancel, negative)
                .show();
    }

    public static void showMessage(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.txt_ok, null)
                .show();
    }

    public static void showConfirm(Context context, String title, String msg,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnClickListener negative) {
        // Same as showDialog but labelled Yes and No.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.txt_yes, positive)
                .setNegativeButton(R.string.txt_no, negative)
                .show();
    }
}
