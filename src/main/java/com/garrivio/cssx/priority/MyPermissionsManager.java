/*
 * One shared manager keeps the activity, the permission list and the pending callback from one
 * call to the next, so getManager, request and execute are called in that order, and each call
 * replaces the earlier state. execute asks only for the permissions that are missing. The stored
 * callback fires once from onRequestPermissionsResult and is then cleared.
 */
package com.garrivio.cssx.priority;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for the permissions not granted yet. The answer reaches the activity's
 * onRequestPermissionsResult, which hands it on to onRequestPermissionsResult here.
 */
public class MyPermissionsManager {
    /**
     * Answers with any other request code are ignored, so the activity's other permission requests
     * never fire this callback.
     */
    private static final int REQUEST_CODE = 37;
    private static final MyPermissionsManager manager = new MyPermissionsManager();

    private Activity activity;
    /**
     * Empty by default, so an execute without a request call calls back true at once.
     */
    private String[] permissions = new String[0];
    private MyPermissionsCallback callback;

    public static MyPermissionsManager getManager(Activity activity) {
        manager.activity = activity;
        return manager;
    }

    public MyPermissionsManager request(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Calls back at once, with true, when all are granted already; else once the system answers.
     */
    public void execute(MyPermissionsCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true);
            return;
        }
        // Stored only when the system is asked; a second execute before the answer replaces this
        // callback, and the first one is never called.
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * An answer with no results (the request was cancelled) counts as not granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Starting from length > 0 makes an empty answer false; for example, {GRANTED, DENIED}
        // gives true & true & false = false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // Cleared before the call, so the callback fires at most once and can itself start a new
        // execute.
        MyPermissionsCallback pending = callback;
        callback = null;
        pending.onResult(allGranted);
    }
}
