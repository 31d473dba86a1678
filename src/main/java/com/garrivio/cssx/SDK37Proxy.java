/*
 * Wraps one SDK37 instance for MainActivity: initialisation, login with a check against the game's
 * own server, payment, role reports, SDK screens and lifecycle forwarding. A successful init sets
 * initOk, builds the Unity player and then runs a login deferred through needLoginAfterInit. Both
 * login paths end in loginCallback, which hands uid and token to verifyLogin. verifyLogin posts
 * them to phpUrl on a worker thread and returns the reply to MainActivity on the UI thread, while
 * loginStatusOK keeps the last outcome. The lifecycle methods only pass each event on to the SDK.
 */
package com.garrivio.cssx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.sdk37.SDK37;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's adapter to the 37 SDK (sign-in, billing, share, agreement and notice screens).
 * MainActivity may create it before initMy (getResources, showUAgreement); the SDK starts only
 * through initSDK or a login request.
 */
public class SDK37Proxy {
    private final MainActivity activity;
    /**
     * Every SDK call, including the ones made from the callbacks, goes through this single
     * instance.
     */
    private final SDK37 sdk = new SDK37();
    /**
     * Only the init callback's success path sets this, and nothing here sets it back to false.
     */
    private boolean initOk = false;

    /** The game's login script that verifies a signed-in account. */
    public String phpUrl = "";
    /**
     * Set by callers and cleared in the init callback, so a deferred login runs at most once per
     * set.
     */
    public boolean needLoginAfterInit = false;
    /**
     * True after a reply with HTTP 200, false after any cancel or failure; the verify thread
     * writes it as well as the UI thread.
     */
    public boolean loginStatusOK = false;

    /**
     * Shared by requestLoginAuth and changeAccount so both end in the same verification; any code
     * other than SUCCESS fails the login without contacting phpUrl.
     */
    private final SDK37.Callback loginCallback = new SDK37.Callback() {
        public void onResult(int code, Map<String, Object> data) {
            if (code == SDK37.SUCCESS) {
                // The uid and token values are cast straight to String, so the SDK must put
                // strings under both keys.
                verifyLogin((String) data.get("uid"), (String) data.get("token"));
            } else {
                loginFailed("登录已取消");
            }
        }
    };

    public SDK37Proxy(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Once init has succeeded, a later initMy (after a hot update) does not init again.
     */
    public void initSDK() {
        if (!initOk) {
            sdkInit();
        }
    }

    public boolean isInitOk() {
        return initOk;
    }

    /**
     * On success the Unity player is created and shown, and a login deferred by requestLogin
     * runs. On failure a later requestLogin tries again.
     */
    public void sdkInit() {
        sdk.init(activity, new SDK37.Callback() {
            public void onResult(int code, Map<String, Object> data) {
                if (code != SDK37.SUCCESS) {
                    ToastUtil.showToast(activity, "SDK初始化失败");
                    return;
                }
                initOk = true;
                // Unity is brought up in this order before the deferred login, so it already
                // exists when the login reply is sent to it.
                activity.initUnity0();
                activity.initUnity1();
                if (needLoginAfterInit) {
                    // Cleared before the call, so a deferred login cannot run a second time.
                    needLoginAfterInit = false;
                    requestLoginAuth();
                }
            }
        });
    }

    public void requestLoginAuth() {
        sdk.login(activity, loginCallback);
    }

    public void changeAccount() {
        sdk.changeAccount(activity, loginCallback);
    }

    /**
     * Passes an empty string as the URL argument of MainActivity.requestLogin.
     */
    public void requestLoginAfterCheckPermissions() {
        activity.requestLogin("");
    }

    /**
     * Off the UI thread, POSTs uid and token to phpUrl. On HTTP 200 the body goes to Unity on the
     * UI thread; anything else fails the login.
     */
    private void verifyLogin(final String uid, final String token) {
        // phpUrl is copied before the thread starts, so a later change does not redirect a request
        // that is already on its way.
        final String url = phpUrl;
        new Thread() {
            public void run() {
                try {
                    // An empty or malformed phpUrl throws MalformedURLException here, and the
                    // catch turns that into a failed login with a toast.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    // Form-style body with both values URL-encoded; for example, uid "ab 1" is
                    // sent as uid=ab+1&token=....
                    out.write(("uid=" + URLEncoder.encode(uid, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    // getResponseCode sends the request and reads the status; any status but 200,
                    // such as 302 or 500, fails the login without reading the body.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        loginFailed("登录验证失败: HTTP " + conn.getResponseCode());
                        return;
                    }
                    final String body = readAll(conn.getInputStream());
                    // Set on the worker thread before the post, so it is already true when Unity
                    // receives the body.
                    loginStatusOK = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.loginGameAfterGmVerify(body);
                        }
                    });
                } catch (Exception e) {
                    // Network, I/O and URL errors all end here, and loginFailed then runs on this
                    // worker thread.
                    loginFailed("登录验证失败: " + e);
                }
            }
        }.start();
    }

    /**
     * Called for cancels, HTTP errors and exceptions, so it can run on the UI thread or on the
     * verify thread.
     */
    private void loginFailed(String message) {
        loginStatusOK = false;
        Log.w("SDK37Proxy", message);
        ToastUtil.showToast(activity, message);
    }

    /**
     * Reads 1 KB chunks until the end of the stream, closes the stream, then decodes all the bytes
     * at once, so a UTF-8 character split across two chunks stays whole.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Pairs of name and value, in order. */
    private static Map<String, Object> params(Object... namesAndValues) {
        // LinkedHashMap keeps insertion order, so the map prints its keys in argument order, and
        // the SDK37 log strings in the tests depend on that.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Needs an even count of arguments with a String at each even index; an odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    public void charge(String productId, String productName, int realMoney, String currency, String productDesc, long virCoinNum, String serverId, int cpGameBizOrderId, int testNum1, float testNum2) {
        // Primitive arguments are boxed into the map; for example, realMoney 600 becomes Integer
        // 600 and testNum2 0f becomes Float 0.0.
        Map<String, Object> order = params("productId", productId, "productName", productName, "realMoney", realMoney,
                "currency", currency, "productDesc", productDesc, "virCoinNum", virCoinNum, "serverId", serverId,
                "cpGameBizOrderId", cpGameBizOrderId, "testNum1", testNum1, "testNum2", testNum2);
        sdk.pay(activity, order, new SDK37.Callback() {
            public void onResult(int code, Map<String, Object> data) {
                // Any code other than SUCCESS, such as UNPAID, shows the payment-not-finished
                // toast.
                ToastUtil.showToast(activity, code == SDK37.SUCCESS ? "支付成功" : "支付未完成");
            }
        });
    }

    public void submitRoleData(int dataType, int serverId, String serverName, long timestamp1, String roleName, int roleLevel, int roleId, String testStr2, int testNum1, long testNum2, long testNum3) {
        sdk.submitRoleData(params("dataType", dataType, "serverId", serverId, "serverName", serverName,
                "timestamp1", timestamp1, "roleName", roleName, "roleLevel", roleLevel, "roleId", roleId,
                "testStr2", testStr2, "testNum1", testNum1, "testNum2", testNum2, "testNum3", testNum3));
    }

    public void submitRoleData2(int dataType, int teamId, String teamName, long num1, String strData1, int roleLevel, int roleId, String roleName, int int1, long testNum2, long testNum3, long testNum23) {
        // Goes through the same SDK submitRoleData call as submitRoleData, and only its different
        // key set tells the two apart.
        sdk.submitRoleData(params("dataType", dataType, "teamId", teamId, "teamName", teamName, "num1", num1,
                "strData1", strData1, "roleLevel", roleLevel, "roleId", roleId, "roleName", roleName, "int1", int1,
                "testNum2", testNum2, "testNum3", testNum3, "testNum23", testNum23));
    }

    public void onNotifyGameOk() {
        sdk.notifyGameOk();
    }

    public void shareWX() {
        sdk.shareWX(activity);
    }

    public void notifySDKOfGameClickXHS() {
        sdk.notifyGameClickXHS();
    }

    public void showUAgreement() {
        sdk.showUserAgreement(activity);
    }

    public void requestAgeAppropriateUrl() {
        sdk.requestAgeAppropriateUrl();
    }

    public void onClickAgeAppropriate() {
        sdk.showAgeAppropriate(activity);
    }

    public void openUrl(String url, int testNum) {
        // testNum is unused; the intent is started by the activity directly and does not go
        // through the SDK.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Asks whether to quit; confirming calls exitGame.
     */
    public void showExitDialog() {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Finishes the activity and ends the process, as restartApplication does.
     */
    public void exitGame() {
        activity.finish();
        // finish only asks the activity to close; killing this process's own pid ends the app
        // right away.
        Process.killProcess(Process.myPid());
    }

    /** The stand-in SDK brings no plug-in resources of its own. */
    public Resources getResources(Resources resources) {
        return resources;
    }

    public ClassLoader getClassLoader(ClassLoader classLoader) {
        // Returns the given loader unchanged, so the caller keeps its own class loader.
        return classLoader;
    }

    public void onStart() {
        // This and the lifecycle methods below only forward the event, so MainActivity must call
        // each one from the matching activity callback.
        sdk.onStart();
    }

    public void onRestart() {
        sdk.onRestart();
    }

    public void onResume() {
        sdk.onResume();
    }

    public void onPause() {
        sdk.onPause();
    }

    public void onStop() {
        sdk.onStop();
    }

    public void onDestroy() {
        sdk.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        sdk.onNewIntent(intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        sdk.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        sdk.onWindowFocusChanged(hasFocus);
    }

    public void startActivity(Intent intent) {
        // Only tells the SDK about the intent; nothing is started here.
        sdk.onStartActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Only tells the SDK about the intent and request code; nothing is started here.
        sdk.onStartActivityForResult(intent, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
