package com.cytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device job against the server's stand-in, stubs/DeviceServer.java, started on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private Process stub;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DeviceServer.java", "0", "account")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String listening = out.readLine();
        new Thread(() -> out.lines().forEach(printed::add)).start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.type(a, "Server address", listening.substring(listening.indexOf("http")));
        Screen.type(a, "Account token", "account");
    }

    @After
    public void stop() {
        stub.destroy();
    }

    @Test
    public void deviceIsVerifiedWithThePrintedCode() throws Exception {
        click("Check");
        assertEquals("This device is not trusted.", Screen.status(a));
        click("Send code");
        assertEquals("Code sent: check your e-mail.", Screen.status(a));
        Screen.type(a, "Code", printedCode());
        click("Verify");
        assertEquals("Device verified.", Screen.status(a));
        assertFalse(Prefs.deviceToken(app, id).isEmpty());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notifications.ID_SECURITY));
        click("Check");
        assertEquals("This device is trusted.", Screen.status(a));
    }

    @Test
    public void wrongCodeRateLimitAndBadRepliesAreRefused() throws Exception {
        click("Send code");
        Screen.type(a, "Code", String.format("%06d", (Integer.parseInt(printedCode()) + 1) % 1_000_000));
        click("Verify");
        assertEquals("Code not verified: Wrong code.", Screen.status(a));

        click("Send code");
        click("Send code");
        click("Send code");
        assertEquals("Code not sent: Too many codes: wait a minute.", Screen.status(a));
        assertTrue(Prefs.cooldownUntil(app, id) > System.currentTimeMillis() + 55_000);
        click("Send code");
        assertTrue(Screen.status(a), Screen.status(a).matches("Wait (59|60) s before asking for another code\\."));

        // A non-2xx reply that is not JSON: the stand-in knows no such path.
        Screen.type(a, "Server address", Screen.find(a, "Server address").getText() + "/missing");
        Prefs.setCooldownUntil(app, id, 0);
        Prefs.setDeviceToken(app, id, "some-token");
        click("Send code");
        assertEquals("Code not sent.", Screen.status(a));
        click("Check");
        assertEquals("This device is not trusted.", Screen.status(a));
    }

    private void click(String label) throws Exception {
        Screen.click(a, label);
        Screen.settle(a);
    }

    private String printedCode() throws Exception {
        String line = printed.poll(10, TimeUnit.SECONDS);
        return line.substring(line.lastIndexOf(' ') + 1);
    }
}
