/*
 * Shows toasts from any thread by moving to the UI thread when the current thread is not named
 * "main". A zero duration shows one short toast; otherwise one short toast is shown again every
 * three seconds until a second timer cancels the toast and both timers.
 */
package com.garrivio.cssx;

import android.app.Activity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Toast工具类
 */
public class ToastUtil {
    /**
     * 显示正常的Toast
     */
    public static void showToast(final Activity activity, final String toastText) {
        if ("main".equals(Thread.currentThread().getName())) {
            showToastInternal(activity, toastText, 0);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastInternal(activity, toastText, 0);
                }
            });
        }
    }

    /**
     * 显示长时间(30秒)显示的Toast
     */
    public static void showToast2(final Activity activity, final String toastText) {
        // Toast 30秒
        if ("main".equals(Thread.currentThread().getName())) {
            // 1000 * 30 = 30000 ms of repeated display.
            showToastInternal(activity, toastText, 1000 * 30);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastInternal(activity, toastText, 1000 * 30);
                }
            });
        }
    }

    private static void showToastInternal(Activity activity, String toastText, int ms) {
        // A nonzero ms selects timed repetition; zero shows a single LENGTH_SHORT toast.
        if (ms != 0) {
            showMyToast(Toast.makeText(activity, toastText, Toast.LENGTH_SHORT), ms);
        } else {
            Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows at 0 ms and every 3000 ms after; with cnt = 30000 that is ten shows from 0 to 27000,
     * and maybe one at 30000 depending on which timer fires first.
     */
    private static void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling both timers ends their threads and stops further shows.
                toast.cancel();
                timer.cancel();
                timer2.cancel();
            }
        }, cnt);
    }
}
