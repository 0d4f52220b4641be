package com.screenshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

class OpenAppClickListener implements DialogInterface.OnClickListener {
    final ScreenshotService service;
    final String packageName;

    OpenAppClickListener(ScreenshotService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (URLUtil.isNetworkUrl(service.openedApp)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(service.openedApp));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(i);
        } else {
            // A null packageName or com.android.vending skips the launch attempt and falls through
            // to the details page.
            if (packageName != null && !packageName.equals("com.android.vending")) {
                Intent i = service.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                // A package with no launcher activity gives null here, which also falls through to
                // the details page.
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(i);
                    return;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + service.openedApp));
            service.startActivity(intent);
        }
    }
}
