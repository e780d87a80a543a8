package com.lorrono.aesadsnetwork.c;

import android.content.Context;
import android.content.pm.PackageManager;

public class NotificationHelper {
    /**
     * Asks the package manager for the package's info; a NameNotFoundException means it is not
     * installed, giving false.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
