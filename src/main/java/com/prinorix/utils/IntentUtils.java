/*
 * Opens other apps and web pages through ACTION_VIEW intents built from a URL or from a parameter
 * string. openUrl always shows a chooser for a URL. openApp reads "id" and "path" values from an
 * "&"-separated key=value string and builds a deep link from "path". When only an id is given, or
 * when no activity can handle the deep link, it falls back to openMarket. openMarket tries a
 * market: URI first and then an http store page. Each method that starts an activity adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because a non-Activity context
 * cannot start an activity in its own task.
 */
package com.prinorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class IntentUtils {
    public static void openUrl(@Nullable Context context, @NonNull String url){
        if (context == null) {
            Timber.e("context is " + context);
            return;
        }

        Uri uri = Uri.parse(url);
        Intent baseIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The empty title still shows a chooser, so the user picks a handler each time instead of
        // a remembered default being used.
        Intent chooserIntent = Intent.createChooser(baseIntent, "");
        if (!(context instanceof Activity)) {
            // Without this flag, startActivity from an application or service context throws
            // AndroidRuntimeException.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooserIntent);
    }

    public static boolean openApp(@Nullable Context context, @Nullable String app) {
        if (context == null || TextUtils.isEmpty(app)) return false;

        String[] appComponents = app.split("&");
        HashMap<String, String> paramsMap = new HashMap<>();

        for (int i = 0; i < appComponents.length; i++) {
            String[] params = appComponents[i].split("=", 2);

            // skip components without a value
            if (params.length > 1 && params[0] != null && params[1] != null) {
                paramsMap.put(params[0], params[1]);
            }
        }

        // Only an id opens its store page. Only a path, or neither key, returns false without
        // starting anything.
        if (paramsMap.get("id") == null || paramsMap.get("path") == null) {
            if (paramsMap.get("id") != null) {
                return openMarket(context, paramsMap.get("id"));
            }

            return false;
        }

        String path = paramsMap.get("path");
        String[] pathComponents = path.split("://");

        // The split drops trailing empty strings, so a path of exactly "://" produces an empty
        // array and is rejected here.
        if (pathComponents.length == 0) return false;

        String destination = Uri.encode(path.replace(pathComponents[0] + "://", ""));
        String deepLink = pathComponents[0] + "://" +destination;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));

        List<ResolveInfo> list =
                context.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() == 0) {
            return openMarket(context, paramsMap.get("id"));
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        return true;
    }

    /**
     * Returns true when either the market: URI or the http store URL resolves to an activity and
     * was started, and false when neither resolves.
     */
    public static boolean openMarket(@Nullable Context context, @Nullable String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        List<ResolveInfo> list =
                context.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() == 0) {
            // The same intent is reused with new data, so the flag added below applies to
            // whichever URI was resolved.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appId));

            list = context.getPackageManager().queryIntentActivities(intent, 0);

            if(list.size()==0) {
                return false;
            }
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        return true;
    }
}
