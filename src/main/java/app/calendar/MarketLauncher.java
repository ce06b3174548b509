/*
 * Sends the user to one of two trading apps: an installed package is launched, otherwise a store
 * or download page is opened. openMt4 and openMt5 each pass a package name, a download Uri from
 * buildUri and a LaunchCallback to openOrInstall, which picks the path and reports it. The
 * alternate store is used only when that store app is present and this app was itself installed
 * from it. Otherwise the download Uri is opened with ACTION_VIEW.
 */
package app.calendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import kotlin.text.StringsKt;

import net.syronix.model.Journal;

import kotlin.jvm.internal.Intrinsics;

public final class MarketLauncher {

    public static final MarketLauncher INSTANCE = new MarketLauncher();

    private MarketLauncher() {
    }

    /**
     * Told which path openOrInstall took: onOpen before launching an installed app, onInstall
     * before a store or download page is opened.
     */
    interface LaunchCallback {
        void onOpen();

        void onInstall();
    }

    /**
     * Fills the three placeholders in order with the app type, the utm_source value and the
     * utm_campaign value.
     */
    private String buildUrl(String type, String source, String content) {
        String url = String.format("https://download.vendor.example/cdn/mobile/%s/android?utm_source=%s&utm_campaign=%s", type, source, content);
        Intrinsics.checkNotNullExpressionValue(url, "format(...)");
        return url;
    }

    private Uri buildUri(String type, String source, String content) {
        Uri uri = Uri.parse(buildUrl(type, source, content));
        Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
        return uri;
    }

    private boolean isInstalledFrom(Context context, String packageName) {
        String installer;
        try {
            // From API 30 the installer comes from getInstallSourceInfo; older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            // A null or empty installer gives false; otherwise the names are compared ignoring
            // case. Any exception also yields false.
            boolean result = !TextUtils.isEmpty(installer) && StringsKt.equals(installer, packageName, true);

            Journal.add("Android", "Is app installed from " + packageName + "? " + installer);
            return result;
        } catch (Exception e) {
            Journal.add("Android", "App not installed from " + packageName);
            e.printStackTrace();
            return false;
        }
    }

    private boolean isStoreInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            Journal.add("Android", "Store installed " + info);
            return true;
        } catch (Exception e) {
            Journal.add("Android", "Store " + packageName + " not installed");
            e.printStackTrace();
            return false;
        }
    }

    private boolean openGalaxyStore(Context context, String appId) {
        String packageName = "com.sec.android.app.samsungapps";
        if (!isStoreInstalled(context, packageName) || !isInstalledFrom(context, packageName)) {
            return false;
        }

        // appId receives the package name that openOrInstall passes in.
        Uri uri = Uri.parse("https://www.samsungapps.com/appquery/appDetail.as?appId=" + appId);
        try {
            Journal.add("Android", "Galaxy store opened: " + uri);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void openOrInstall(Context context, String packageName, Uri uri, LaunchCallback callback) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent means the package is not installed or has no launchable activity,
        // so the store path follows.
        if (launchIntent != null) {
            callback.onOpen();
            context.startActivity(launchIntent);
        } else {
            if (openGalaxyStore(context, packageName)) {
                callback.onInstall();
                return;
            }

            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // onInstall runs before startActivity, so the install event is recorded even when
                // no activity can handle the Uri and the exception is only logged.
                callback.onInstall();
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Journal.add("Android", "Unable to open market application");
            }
        }
    }

    public final void openMt4(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        openOrInstall(context, "net.syronix.metatrader4", buildUri("mt4", "vendor.calendar.android", "install.vendor"), new Mt4Callback());
    }

    public final void openMt5(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        openOrInstall(context, "net.syronix.metatrader5", buildUri("mt5", "vendor.calendar.android", "install.vendor"), new Mt5Callback());
    }
}
