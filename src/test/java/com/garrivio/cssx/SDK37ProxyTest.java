/*
 * Robolectric tests of the SDK37Proxy paths that MainActivity reaches, with a LoginServer on a
 * free local port answering as phpUrl. A login counts as done when the Unity class logs an onLogin
 * message to GameManagerGO. SDK calls are checked by the SDK37 class's log lines, read through
 * MainActivityTest's helpers.
 */
package com.garrivio.cssx;

import static com.garrivio.cssx.MainActivityTest.launch;
import static com.garrivio.cssx.MainActivityTest.log;
import static com.garrivio.cssx.MainActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.garrivio.cssx.priority.MyPermissionsCallback;
import com.garrivio.cssx.priority.MyPermissionsManager;
import com.sun.net.httpserver.HttpServer;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDK37ProxyTest {
    private HttpServer server;
    private String url;

    @Before
    public void startLoginServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from the server
        // address.
        server = LoginServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login.php";
    }

    @After
    public void stopLoginServer() {
        // A delay of 0 stops the server at once, freeing the port before the next test.
        server.stop(0);
    }

    static List<String> onLogins() {
        List<String> messages = log("Unity");
        // log builds a new list each time, so filtering it in place leaves the log untouched.
        messages.removeIf(m -> !m.startsWith("UnitySendMessage GameManagerGO onLogin "));
        return messages;
    }

    @Test
    public void loginBeforeInitIsDeferredThenReachesUnity() throws Exception {
        // The activity is built but never created, so SDK init has not run, and the login still
        // has to reach Unity once init runs on the way.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.requestLogin(url);
        waitFor(() -> onLogins().size() == 1);
        // The reply must carry uid and token as JSON: \w+ fits the 12-character uid, and [-\w]+
        // fits a UUID token with its hyphens.
        assertTrue(onLogins().get(0).matches(".*\\{\"uid\":\"\\w+\",\"token\":\"[-\\w]+\"\\}"));
        assertNotNull(activity.mUnityPlayer);
    }

    @Test
    public void loginWithNoPhpUrlFailsWithAToast() throws Exception {
        MainActivity activity = launch().get();
        // An empty URL fails inside verifyLogin before any request is made, so only the failure
        // toast appears.
        activity.requestLogin("");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录验证失败"));
        assertTrue(onLogins().isEmpty());
    }

    @Test
    public void changeAccountLogsInFirstThenSwitchesUid() throws Exception {
        MainActivity activity = launch().get();
        // SDK37's changeAccount ends by calling login, so the last logged SDK call is login.
        activity.changeAccount();
        List<String> sdk = log("SDK37");
        assertEquals("login []", sdk.get(sdk.size() - 1));

        activity.requestLogin(url);
        waitFor(() -> onLogins().size() == 1);
        activity.changeAccount();
        waitFor(() -> onLogins().size() == 2);
        assertTrue(log("SDK37").contains("changeAccount []"));
        String uid = onLogins().get(0).replaceAll(".*\"uid\":\"(\\w+)\".*", "$1");
        // Each account change gives a new uid, so the second reply must not contain the first one.
        assertFalse(onLogins().get(1).contains(uid));
    }

    @Test
    public void chargeReachesPayAndShowsUnpaid() throws Exception {
        MainActivity activity = launch().get();
        // SDK37.paid is false unless set, so pay answers UNPAID and the toast reports an
        // unfinished payment.
        activity.charge("gem60", "60 gems", 600, "CNY", "desc", 60L, "s1", 1234, 0, 0f);
        // params keeps insertion order, which this exact string depends on.
        assertTrue(log("SDK37").contains("pay [{productId=gem60, productName=60 gems, realMoney=600, currency=CNY, "
                + "productDesc=desc, virCoinNum=60, serverId=s1, cpGameBizOrderId=1234, testNum1=0, testNum2=0.0}]"));
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roleDataAndEventsReachTheSdk() throws Exception {
        MainActivity activity = launch().get();
        // An empty testStr2 shows in the log as testStr2= with nothing after it.
        activity.submitRoleData(1, 7, "s7", 99L, "hero", 10, 5, "", 0, 0L, 0L);
        activity.submitRoleData2(2, 3, "team", 1L, "x", 10, 5, "hero", 0, 0L, 0L, 0L);
        activity.onNotifyGameOk();
        activity.shareWX();
        activity.notifySDKOfGameClickXHS();
        activity.showUAgreement();
        activity.requestAgeAppropriateUrl();
        activity.onClickAgeAppropriate();
        activity.commonCollect("e", "1", 1, "acc", "", 0L, "", 0, 0, 0f);
        List<String> sdk = log("SDK37");
        assertTrue(sdk.contains("submitRoleData [{dataType=1, serverId=7, serverName=s7, timestamp1=99, roleName=hero, "
                + "roleLevel=10, roleId=5, testStr2=, testNum1=0, testNum2=0, testNum3=0}]"));
        assertTrue(sdk.contains("submitRoleData [{dataType=2, teamId=3, teamName=team, num1=1, strData1=x, roleLevel=10, "
                + "roleId=5, roleName=hero, int1=0, testNum2=0, testNum3=0, testNum23=0}]"));
        assertTrue(sdk.containsAll(java.util.Arrays.asList("notifyGameOk []", "shareWX []", "notifyGameClickXHS []",
                "showUserAgreement []", "requestAgeAppropriateUrl []", "showAgeAppropriate []")));
    }

    @Test
    public void checkPermissionsRequestsLogin() throws Exception {
        MainActivity activity = launch().get();
        activity.requestLogin(url);
        waitFor(() -> onLogins().size() == 1);
        // checkPermissions must lead to a second login that reaches Unity.
        activity.checkPermissions();
        waitFor(() -> onLogins().size() == 2);
    }

    @Test
    public void permissionsManagerReportsTheSystemsAnswer() throws Exception {
        MainActivity activity = launch().get();
        final Boolean[] result = new Boolean[1];
        MyPermissionsCallback callback = allGranted -> result[0] = allGranted;
        // Granted beforehand, so execute calls back at once with true.
        shadowOf(activity).grantPermissions(Manifest.permission.INTERNET);
        MyPermissionsManager.getManager(activity).request(Manifest.permission.INTERNET).execute(callback);
        assertEquals(true, result[0]);

        result[0] = null;
        MyPermissionsManager.getManager(activity)
                .request(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE).execute(callback);
        assertNull(result[0]);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, asked);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The answer goes through the activity to the manager, and a single denial gives false.
        activity.onRequestPermissionsResult(requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(false, result[0]);
    }
}
