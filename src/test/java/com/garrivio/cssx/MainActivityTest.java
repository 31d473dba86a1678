/*
 * Robolectric tests of MainActivity, HotFixPlugin and ToastUtil. The Unity and SDK37 classes used
 * here write each call to android.util.Log, so most checks read those lines back through log(tag)
 * instead of inspecting objects. waitFor keeps running the main looper while work on other threads
 * finishes. SDK37ProxyTest reuses launch, log and waitFor.
 */
package com.garrivio.cssx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches as Android does, with libil2cpp_.so already in the files dir as a hot update leaves it. */
    static ActivityController<MainActivity> launch() throws Exception {
        File so = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libil2cpp_.so");
        // Created empty before the activity is built, so the file already exists during onCreate.
        new FileOutputStream(so).close();
        // setup drives create, start, resume and visible, so SDK init and the Unity resume have
        // already run when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the UI thread until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms make the ten seconds; idling the main looper each round runs work
        // that other threads posted, such as runOnUiThread.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(condition.call());
    }

    @Test
    public void launchInitsTheSdkAndShowsTheUnityPlayer() throws Exception {
        MainActivity activity = launch().get();
        // Calls are logged as the name plus a bracketed argument list, so an init with no logged
        // arguments reads init [].
        assertTrue(log("SDK37").contains("init []"));
        assertTrue(activity.mUnityPlayer instanceof UnityPlayer);
        // The player must be the first child of the content view.
        assertSame(activity.mUnityPlayer, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(log("Unity").contains("resume"));
    }

    @Test
    public void hotUpdateInitsAgainAndCopiesFiles() throws Exception {
        MainActivity activity = launch().get();
        final int[] finished = {0};
        HotFixPlugin plugin = new HotFixPlugin(new HotFixOnFinish() {
            public void OnFinish() {
                finished[0]++;
            }
        });
        plugin.onCreate(activity);
        plugin.onDownLoadFile();
        // onCreate and onDownLoadFile each fire OnFinish once, which gives two.
        assertEquals(2, finished[0]);

        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256, so for example 300 becomes 44, and a misplaced or dropped
            // chunk would change the copy.
            data[i] = (byte) i;
        }
        File src = new File(activity.getFilesDir(), "update.so");
        Files.write(src.toPath(), data);
        // The folders new/dir do not exist yet, so fileCopy has to create them.
        File dst = new File(activity.getFilesDir(), "new/dir/libil2cpp_.so");
        assertTrue(HotFixPlugin.fileCopy(src.getPath(), dst.getPath()));
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        // Copying 3 bytes over the 5000-byte file must leave a 3-byte file, so the target is
        // replaced and not overwritten in place.
        HotFixPlugin.fileCopyFromStream(new java.io.ByteArrayInputStream(new byte[3]), dst.getPath());
        assertEquals(3, dst.length());
    }

    @Test
    public void notifyAndroidToCopyCopiesTheAssetOrReportsTheError() throws Exception {
        MainActivity activity = launch().get();
        File dst = new File(activity.getFilesDir(), "copy.txt");
        // The path is relative to the app's assets, and the file's text begins with placeholder.
        activity.notifyAndroidToCopy("Android/firstPackage/placeholder.txt", dst.getPath());
        assertTrue(new String(Files.readAllBytes(dst.toPath()), "UTF-8").startsWith("placeholder"));
        String done = log("Unity").get(log("Unity").size() - 1);
        // On success, Unity's message argument is a yyyy-MM-dd HH:mm:ss time stamp.
        assertTrue(done, done.matches("UnitySendMessage GameManagerGO onAndroidCopyEnd \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        activity.notifyAndroidToCopy("Android/firstPackage/missing.txt", dst.getPath());
        String failed = log("Unity").get(log("Unity").size() - 1);
        // On failure, the same message carries error text that names the missing asset instead.
        assertTrue(failed, failed.startsWith("UnitySendMessage GameManagerGO onAndroidCopyEnd ") && failed.contains("missing.txt"));
    }

    @Test
    public void copyTextToClipboard() throws Exception {
        MainActivity activity = launch().get();
        activity.CopyTextToClipboard("player-42");
        // Idled in case the clipboard write was posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("player-42", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void inputAndLifecycleReachUnityAndTheSdk() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The key-up counts as one injected event for Unity, and the touch below counts as the
        // second.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0)));
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onWindowFocusChanged(true);
        // After pause, stop and destroy, quit must be the last Unity call, and the SDK must have
        // seen each step.
        controller.pause().stop().destroy();
        List<String> unity = log("Unity");
        assertTrue(unity.get(unity.size() - 1).equals("quit"));
        assertTrue(unity.contains("lowMemory") && unity.contains("pause") && unity.contains("windowFocusChanged true"));
        assertEquals(2, countStarting(unity, "injectEvent"));
        assertTrue(log("SDK37").containsAll(java.util.Arrays.asList("onPause []", "onStop []", "onDestroy []", "onWindowFocusChanged [true]")));
    }

    private static int countStarting(List<String> messages, String prefix) {
        int n = 0;
        for (String message : messages) {
            if (message.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void backAsksThenExitsAndRestartRelaunches() throws Exception {
        MainActivity activity = launch().get();
        // Back must be consumed and open the dialog without finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the click's handler has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Cleared so the wait below sees only the kill made by the restart.
        ShadowProcess.clearKilledProcesses();
        MainActivity second = launch().get();
        second.restartApplication();
        assertTrue(second.isFinishing());
        // The restart's kill does not happen during the call itself, so the test waits for it.
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent relaunch = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void openUrlStartsAViewIntent() throws Exception {
        MainActivity activity = launch().get();
        activity.openUrl("https://example.com/notice", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/notice", view.getDataString());
    }

    @Test
    public void toastsShowFromAnyThread() throws Exception {
        final MainActivity activity = launch().get();
        // Called on the main thread, so the toast is there with no idling.
        ToastUtil.showToast(activity, "short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        Thread other = new Thread(() -> ToastUtil.showToast2(activity, "long"));
        other.start();
        other.join();
        // showToast2 was called from a plain thread, so the test waits while the looper runs until
        // the toast text appears.
        waitFor(() -> "long".equals(ShadowToast.getTextOfLatestToast()));
    }
}
