/*
 * Hosts the Unity player and a login/payment SDK proxy in one activity, forwarding lifecycle,
 * input, memory and configuration callbacks to both. Startup is staged: onCreate only starts
 * HotFixPlugin, whose finish callback runs initMy to set up crash reporting, the collect proxy and
 * SDK init, while initUnity0 and initUnity1 separately create and attach the Unity view. The SDK
 * proxy is created lazily by initSDKProxy, so getResources, getClassLoader or showUAgreement can
 * create it before initMy runs. Results go back to the game through UnitySendMessage on the
 * "GameManagerGO" object, as with asset copies from "Android/firstPackage".
 */
package com.garrivio.cssx;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.garrivio.cssx.priority.MyPermissionsCallback;
import com.garrivio.cssx.priority.MyPermissionsManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class MainActivity extends Activity
{
    /**
     * Stays null until initUnity0; every forwarder checks it, so events before then reach only the
     * framework and the SDK proxy.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Created lazily by initSDKProxy and shared by all SDK calls; it can exist without initSDK
     * having run when created through getResources, getClassLoader or showUAgreement.
     */
    private SDK37Proxy sdkProxy;
    /**
     * Created only in initMy, so commonCollect does nothing until the hot fix step has finished.
     */
    private BFCollectProxy bfCollectProxy;
	private HotFixPlugin m_hotFix;
    /**
     * Replaces the content view with the Unity player and gives it focus so key events reach it;
     * does nothing before initUnity0. Both initUnity1 and loginGameAfterGmVerify use it.
     */
    private void setUnityPlayerView() {
        if (null != mUnityPlayer) {
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
        }
    }

    /**
     * 读取APP信息。
     */
    private String getAppInfo() {
        // Queries the package info twice; any failure, such as a missing package, yields null. The
        // result joins name, version name and version code with three and then two spaces.
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
            return pkName + "   " + versionName + "  " + versionCode;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Passing false only guarantees the object exists; passing true also calls initSDK, and does
     * so again on every such call.
     */
    void initSDKProxy(boolean init) {
        if (sdkProxy == null) {
            sdkProxy = new SDK37Proxy(this);
        }
        if (init) {
            sdkProxy.initSDK();
        }
    }

    void initMy() {
        // Crash reporting starts only if READ_PHONE_STATE is already granted; nothing here asks
        // for it.
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
        this.startService();
        if (bfCollectProxy == null) {
            bfCollectProxy = new BFCollectProxy();
        }
        // Runs on every initMy call, even when an existing collect proxy is reused.
        bfCollectProxy.init(this, "");
        // Sets the window pixel format before initSDKProxy and before the Unity view is attached.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        initSDKProxy(true);
    }

    /**
     * First of two steps: constructs the player without showing it; initUnity1 attaches it.
     */
    public void initUnity0() {
    	if (mUnityPlayer == null) {
            this.mUnityPlayer = new UnityPlayer(this);
        }
    }

    /**
     * Does nothing if called before initUnity0.
     */
    public void initUnity1() {
        if (mUnityPlayer != null) {
            setUnityPlayerView();
        }
    }

    public void requestLogin(String url) {
        if (sdkProxy != null) {
            // An empty url keeps the endpoint already set on the proxy, which is why changeAccount
            // passes ""; url must not be null.
            if (!url.isEmpty()) {
                sdkProxy.phpUrl = url;
            }
            // If the SDK is not ready, a flag asks the proxy to log in once init completes;
            // otherwise authentication is requested at once.
            if (!sdkProxy.isInitOk()) {
                sdkProxy.needLoginAfterInit = true;
                sdkProxy.sdkInit();
            } else {
                sdkProxy.requestLoginAuth();
            }
        }
    }

    public void CopyTextToClipboard(final String content) {
        // Runs on the UI thread; any exception is swallowed, so a failure just leaves the
        // clipboard unchanged. The clip is labelled "playerId".
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ClipboardManager clip = (ClipboardManager) MainActivity.this.getSystemService(
                            CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("playerId", content);
                    clip.setPrimaryClip(clipData);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onStart() {
    	super.onStart();
        try {
            if (sdkProxy != null) {
                sdkProxy.onStart();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
        try {
            if (sdkProxy != null) {
                sdkProxy.onRestart();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Framework first, then Unity, then the SDK; onPause below uses the same order.
        super.onResume();
        try {
            if (null != mUnityPlayer) {
                mUnityPlayer.resume();
            }
            if (sdkProxy != null) {
                sdkProxy.onResume();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (null != mUnityPlayer) {
                mUnityPlayer.pause();
            }
            if (sdkProxy != null) {
                sdkProxy.onPause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();
        try {
            if (sdkProxy != null) {
                sdkProxy.onStop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unity quit and SDK teardown sit in separate try blocks so a failure in one still
            // lets the other run.
            if (null != mUnityPlayer) {
                mUnityPlayer.quit();
            }
        } catch (Exception e) {
        }
        try {
            if (sdkProxy != null) {
                sdkProxy.onDestroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (sdkProxy != null) {
                sdkProxy.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes later getIntent calls return this newest intent before the SDK sees it.
        setIntent(intent);
        try {
            if (sdkProxy != null) {
                sdkProxy.onNewIntent(intent);
            }
        } catch (Exception e) {
        }
    }

    public void restartApplication() {
        // A background thread gets this package's launch intent, starts it with CLEAR_TOP through
        // the overridden startActivity, and then kills this process; finish runs right away on the
        // calling thread.
        new Thread() {
            public void run() {
                Intent intent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        }.start();
        finish();
    }

    public void changeAccount() {
        // Not logged in: starts a login with the current endpoint; logged in: the proxy switches
        // account.
        if (!this.sdkProxy.loginStatusOK) {
            requestLogin("");
        } else {
            if (sdkProxy != null) {
                sdkProxy.changeAccount();
            }
        }
    }

    public void onNotifyGameOk() {
        if (sdkProxy != null) {
            sdkProxy.onNotifyGameOk();
        }
    }

    /**
     * Passes every argument through unchanged; does nothing when no SDK proxy exists.
     */
    public void charge(String productId, String productName, int realMoney, String currency, String productDesc, long virCoinNum, String serverId, int cpGameBizOrderId, int testNum1, float testNum2) {
        if (sdkProxy != null) {
            sdkProxy.charge(productId, productName, realMoney, currency, productDesc, virCoinNum, serverId, cpGameBizOrderId, testNum1, testNum2);
        }
    }

    public void commonCollect(String eventName, String eventId, int eventValue, String eventAccount, String customData, long customData1, String correlationId, int num1, int testNum0, float testNum5) {
        if (bfCollectProxy != null) {
            // Adds two empty strings as the last two arguments expected by the collect proxy.
            bfCollectProxy.commonCollect(eventName, eventId, eventValue, eventAccount, customData, customData1, correlationId, num1, testNum0, testNum5, "", "");
        }
    }

    public void exitGame() {
        if (sdkProxy != null) {
            sdkProxy.exitGame();
        }
    }

    /**
     * Posted to the UI thread so the proxy opens the URL from there whatever thread calls this.
     */
    public void openUrl(final String url, final int testNum) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (sdkProxy != null) {
                    sdkProxy.openUrl(url, testNum);
                }
            }
        });
    }

    public void submitRoleData(int dataType, int serverId, String serverName, long timestamp1, String roleName, int roleLevel, int roleId, String testStr2, int testNum1, long testNum2, long testNum3) {
        if (sdkProxy != null) {
            sdkProxy.submitRoleData(dataType, serverId, serverName, timestamp1, roleName, roleLevel, roleId, testStr2, testNum1, testNum2, testNum3);
        }
    }

    public void submitRoleData2(int dataType, int teamId, String teamName, long num1, String strData1, int roleLevel, int roleId, String roleName, int int1, long testNum2, long testNum3, long testNum23) {
        if (sdkProxy != null) {
            sdkProxy.submitRoleData2(dataType, teamId, teamName, num1, strData1, roleLevel, roleId, roleName, int1, testNum2, testNum3, testNum23);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (null != mUnityPlayer) {
            // Every key press goes to Unity first; Back is then consumed and shows the SDK exit
            // dialog instead of the default finish.
            mUnityPlayer.injectEvent(event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sdkProxy != null) {
                sdkProxy.showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
        try {
            if (null != mUnityPlayer) {
                mUnityPlayer.lowMemory();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
    	super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL reaches Unity; other levels go only to the framework.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            try {
                if (null != mUnityPlayer) {
                    mUnityPlayer.lowMemory();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
        try {
            if (null != mUnityPlayer) {
                mUnityPlayer.configurationChanged(newConfig);
            }
            if (sdkProxy != null) {
                sdkProxy.onConfigurationChanged(newConfig);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
        try {
            if (null != mUnityPlayer) {
                mUnityPlayer.windowFocusChanged(hasFocus);
            }
            if (sdkProxy != null) {
                sdkProxy.onWindowFocusChanged(hasFocus);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        try {
            // Only ACTION_MULTIPLE events skip normal dispatch; other key events reach onKeyDown
            // and onKeyUp, which inject them there.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE && null != mUnityPlayer) {
                return mUnityPlayer.injectEvent(event);
            }
        } catch (Exception e) {
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        try {
            if (null != mUnityPlayer) {
                // When a player exists, its result is returned and the framework handler is
                // skipped.
                return mUnityPlayer.injectEvent(event);
            }
        } catch (Exception e) {
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try {
            if (null != mUnityPlayer) {
                return mUnityPlayer.injectEvent(event);
            }
        } catch (Exception e) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        try {
            if (null != mUnityPlayer) {
                return mUnityPlayer.injectEvent(event);
            }
        } catch (Exception e) {
        }
        return super.onGenericMotionEvent(event);
    }

    boolean testInAndroidStudio = false;
    boolean isGmLogin = false;
    private boolean permissionChecked = false;
    /**
     * Gates debug toasts in checkPermissions.
     */
    boolean showToast = false;

    public void checkPermissions() {
        if (showToast) Toast.makeText(this, "checkPermissions", Toast.LENGTH_LONG).show();
        // Marks the permission step done and hands control back to the SDK proxy so its login flow
        // continues.
        permissionChecked = true;
        if (permissionChecked) {
            if (sdkProxy != null) {
                sdkProxy.requestLoginAfterCheckPermissions();
            }
            return;
        }
        // ============ 请求权限
        runOnUiThread(new Runnable() {
            public void run() {
                MyPermissionsManager
                        .getManager(MainActivity.this)
                        .request(Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.GET_TASKS,
                                Manifest.permission.INTERNET,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .execute(new MyPermissionsCallback() {
                            @Override
                            public void onResult(boolean allGranted) {
                                if (allGranted) {
                                    if (showToast) Toast.makeText(MainActivity.this, "已授权", Toast.LENGTH_SHORT).show();
                                    permissionChecked = true;
                                    if (sdkProxy != null) {
                                        sdkProxy.requestLoginAfterCheckPermissions();
                                    }
                                } else {
                                    permissionChecked = true;
                                    if (sdkProxy != null) {
                                        sdkProxy.requestLoginAfterCheckPermissions();
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Built once from the top-level entries of "Android/firstPackage", stored with that prefix so
     * lookups use full asset paths.
     */
    private HashSet<String> allfilesInFirstPackage;

    private void initFileList() {
        // The set is created before listing, so if listing throws it stays empty and is never
        // rebuilt, and every lookup returns false.
        if (null != allfilesInFirstPackage) return;

        allfilesInFirstPackage = new HashSet<String>();
        try {
            String[] fileList = this.getApplicationContext().getAssets().list("Android/firstPackage");
            for(int i = 0; i < fileList.length; i++)
            {
                Log.d("AllAssets:", fileList[i]);
                // Only direct children are listed; a path such as "Android/firstPackage/a/b" is
                // never present.
                allfilesInFirstPackage.add("Android/firstPackage/" + fileList[i]);
            }
        } catch (Exception e) {
        }
    }

    private Boolean isFileExist(String path) {
        initFileList();
        return allfilesInFirstPackage.contains(path);
    }

    public void notifyAndroidToCopy(String rawUri, String dataUri) {

        try {
            // The existence check only logs; the copy is tried anyway, and a missing asset ends in
            // the exception branch.
            if (!isFileExist(rawUri)) {
                Log.d("MyAssets", rawUri + "文件不存在");
            } else {
                Log.d("MyAssets", rawUri + "文件存在");
            }

            // Try-with-resources closes both streams even on failure; an existing file at dataUri
            // is overwritten.
            try (InputStream myInput = this.getApplicationContext().getAssets().open(rawUri);
                 FileOutputStream myOutput = new FileOutputStream(new File(dataUri))) {
                // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written
                // as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int length;
                while((length = myInput.read(buffer)) != -1)
                {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            }

            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            // Success sends the current time in GMT+08 as "yyyy-MM-dd HH:mm:ss"; failure sends the
            // exception message to the same method, so the receiver tells them apart by content.
            UnityPlayer.UnitySendMessage("GameManagerGO", "onAndroidCopyEnd", sdf.format(new Date(System.currentTimeMillis())));
        } catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("GameManagerGO", "onAndroidCopyEnd", e.getMessage());
        }
    }

    public void showUAgreement() {
        try {
            // Creates the proxy without init so the agreement can be shown before initMy.
            initSDKProxy(false);
            if (sdkProxy != null) {
                sdkProxy.showUAgreement();
            }
        } catch (Exception e) {
        }
    }

    public static String getDeviceId(Context context) {
        return "";
    }


	private void StartInitMy()
	{
		initMy();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before any content view is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The activity's own setup is deferred until the hot fix step reports finished through
		// this callback.
		m_hotFix = new HotFixPlugin(new HotFixOnFinish() {
			public void OnFinish() {
				//启动主体程序
				StartInitMy();
			}
		});

		//等待 热更新 完成
		m_hotFix.onCreate(this);
	}
	
	private void startService() {
    }

	public void loginGameAfterGmVerify(String result) {
        // Attaches the Unity view before notifying the game, so the view is in place when onLogin
        // runs.
        setUnityPlayerView();
        UnityPlayer.UnitySendMessage("GameManagerGO", "onLogin", result);
    }

    // 微信分享
    public void shareWX() {
        try {
            if (sdkProxy != null) {
                sdkProxy.shareWX();
            }
        } catch (Exception e) {
        }
    }


    public void notifySDKOfGameClickXHS() {
        try {
            if (sdkProxy != null) {
                sdkProxy.notifySDKOfGameClickXHS();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Resources getResources() {
        // Creates the proxy if needed, without init, so it can wrap the framework resources even
        // early in the activity's life; its result serves all resource lookups.
        try {
            initSDKProxy(false);
            if (sdkProxy != null) {
                return sdkProxy.getResources(super.getResources());
            }
        } catch (Exception e) {
        }
        return null;
    }
    @Override
    public ClassLoader getClassLoader() {
        // Same lazy creation as getResources; the proxy's loader replaces the framework one for
        // this activity.
        try {
            initSDKProxy(false);
            if (sdkProxy != null) {
                return sdkProxy.getClassLoader(super.getClassLoader());
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void requestAgeAppropriateUrl() {
        try {
            if (sdkProxy != null) {
                sdkProxy.requestAgeAppropriateUrl();
            }
        } catch (Exception e) {
        }
    }
    public void onClickAgeAppropriate() {
        try {
            if (sdkProxy != null) {
                sdkProxy.onClickAgeAppropriate();
            }
        } catch (Exception e) {
        }
    }
    @Override
    public void startActivity(Intent intent) {
        // The proxy is told first, then the activity starts; an exception from either is
        // swallowed, so a failed launch is silent.
        try {
            if (sdkProxy != null) {
                sdkProxy.startActivity(intent);
            }
            super.startActivity(intent);
        } catch (Exception e) {
        }
    }

	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (sdkProxy != null) {
                sdkProxy.startActivityForResult(intent, requestCode);
            }
        } catch (Exception ex) {
        }
        // Outside the try, so exceptions from the framework launch propagate, unlike in
        // startActivity.
        super.startActivityForResult(intent, requestCode);
    }


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results go to the framework, then to MyPermissionsManager for requests made through it,
        // then to the SDK proxy.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyPermissionsManager.getManager(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (sdkProxy != null) {
                sdkProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception ex) {
        }
    }

}
