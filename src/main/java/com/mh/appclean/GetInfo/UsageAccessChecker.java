/*
 * Reports whether this app may read usage stats. On Android O and later, when it may not, it also
 * shows a dialog that sends the user to the usage access settings. Below O it returns false
 * without checking or prompting. The context must be an Activity, since choosing OK finishes it.
 */
package com.mh.appclean.GetInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.mh.appclean.R;

public class UsageAccessChecker {
    public boolean checkUsageAccess(final Context context){
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            // The op is checked for this process's uid, with the package name given as a literal.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), "com.mh.appclean");
            // MODE_DEFAULT defers to the manifest permission check; any other mode counts only if
            // it is MODE_ALLOWED.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
            if(!granted){
                new AlertDialog.Builder(context).setTitle(R.string.NeedPermission).setMessage(R.string.Please_allow_appclean_to_view_the_usage_of_the_application).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        // The settings screen starts in a new, cleared task, and the calling
                        // activity is then finished, so the user must reopen the app after
                        // granting access.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        ((Activity)context).finish();
                    }
                }).setNegativeButton(R.string.Cancel,null).show();
            }
        }
        // The dialog is asynchronous, so this returns false even if the user goes on to grant
        // access; callers must check again later.
        return granted;
    }
}
