package com.sdk37;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the 37 SDK (sign-in, billing, share, agreement and notice screens), a service that
 * is not rebuilt here. Init succeeds; sign-in gives a stand-in account, a fresh token each time
 * and a new uid on account change; pay answers unpaid unless a test sets {@link #paid}. Every
 * call is written with its arguments to android.util.Log (tag "SDK37"); the others do no more.
 */
public class SDK37 {
    public static final int SUCCESS = 0;
    public static final int UNPAID = 1;

    /** Only a test's own call may set this. */
    public static boolean paid = false;

    private static final String TAG = "SDK37";

    public interface Callback {
        void onResult(int code, Map<String, Object> data);
    }

    private String uid = newId();

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private void log(String call, Object... args) {
        Log.i(TAG, call + " " + Arrays.deepToString(args));
    }

    public void init(Activity activity, Callback callback) {
        log("init");
        callback.onResult(SUCCESS, new HashMap<String, Object>());
    }

    public void login(Activity activity, Callback callback) {
        log("login");
        Map<String, Object> account = new HashMap<String, Object>();
        account.put("uid", uid);
        account.put("token", UUID.randomUUID().toString());
        callback.onResult(SUCCESS, account);
    }

    public void changeAccount(Activity activity, Callback callback) {
        log("changeAccount");
        uid = newId();
        login(activity, callback);
    }

    public void pay(Activity activity, Map<String, Object> order, Callback callback) {
        log("pay", order);
        callback.onResult(paid ? SUCCESS : UNPAID, order);
    }

    public void submitRoleData(Map<String, Object> data) { log("submitRoleData", data); }
    public void notifyGameOk() { log("notifyGameOk"); }
    public void shareWX(Activity activity) { log("shareWX"); }
    public void notifyGameClickXHS() { log("notifyGameClickXHS"); }
    public void showUserAgreement(Activity activity) { log("showUserAgreement"); }
    public void requestAgeAppropriateUrl() { log("requestAgeAppropriateUrl"); }
    public void showAgeAppropriate(Activity activity) { log("showAgeAppropriate"); }

    public void onStart() { log("onStart"); }
    public void onRestart() { log("onRestart"); }
    public void onResume() { log("onResume"); }
    public void onPause() { log("onPause"); }
    public void onStop() { log("onStop"); }
    public void onDestroy() { log("onDestroy"); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { log("onActivityResult", requestCode, resultCode, data); }
    public void onNewIntent(Intent intent) { log("onNewIntent", intent); }
    public void onConfigurationChanged(Configuration newConfig) { log("onConfigurationChanged", newConfig); }
    public void onWindowFocusChanged(boolean hasFocus) { log("onWindowFocusChanged", hasFocus); }
    public void onStartActivity(Intent intent) { log("onStartActivity", intent); }
    public void onStartActivityForResult(Intent intent, int requestCode) { log("onStartActivityForResult", intent, requestCode); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }
}
