package com.cybevex.mikucarlauncher.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cybevex.mikucarlauncher.AmapFloatingAppManager;
import com.cybevex.mikucarlauncher.MacroRemoteService;
import com.cybevex.mikucarlauncher.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * Host runner (the start command: mvn -Phost test, never part of the normal test run): runs the launcher under Robolectric as its
 * Android host. The Application boots, the text display node stand-in serves on a loopback address with
 * the app pointed at it, a map app package is installed and selected, the LAN remote is enabled on
 * 127.0.0.1:port, MainActivity resumes; then it idles the main looper in step with real time, runs the
 * services the app starts or stops and hands MainActivity the intents started for it (macro pages and
 * prompts, navigation returns), listing other started activities, until stopped or for the given seconds.
 * Settings: system properties host.seconds (0 = until stopped) and host.port, or main(seconds, port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public final class LauncherHost {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.seconds", args[0]);
        if (args.length > 1) System.setProperty("host.port", args[1]);
        Result result = new JUnitCore().run(LauncherHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private ActivityController<MainActivity> main;
    private int startId;

    @Test
    public void serve() throws Exception {
        long seconds = Long.parseLong(System.getProperty("host.seconds", "0").trim());
        int port = Integer.parseInt(System.getProperty("host.port", String.valueOf(MacroRemoteService.DEFAULT_PORT)).trim());
        app = RuntimeEnvironment.getApplication();
        try (TextDisplayNodeStandIn node = TextDisplayNodeStandIn.start()) {
            System.setProperty("miku.text.discovery_ip", node.ip());
            MacroRemoteService.prefs(app).edit()
                    .putString("miku_text_node_ip", node.ip()).putBoolean("miku_text_node_enabled", true)
                    .putBoolean(MacroRemoteService.PREF_ENABLED, true).putInt(MacroRemoteService.PREF_PORT, port).commit();
            installMapApp(AmapFloatingAppManager.PACKAGE_OFFICIAL, AmapFloatingAppManager.PACKAGE_OFFICIAL + ".MapActivity");
            AmapFloatingAppManager.selectPackage(app, AmapFloatingAppManager.PACKAGE_OFFICIAL, "高德地图");
            MacroRemoteService.startIfEnabled(app);
            dispatch();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            waitForListener(port);
            String token = MacroRemoteService.getOrCreateToken(app);
            System.out.println("MikuLauncher host: MainActivity resumed; text display stand-in at http://" + node.ip() + ":" + TextDisplayNodeStandIn.HTTP_PORT + "/status");
            System.out.println("LAN remote URL:   http://127.0.0.1:" + port + "/");
            System.out.println("LAN remote token: " + token);
            System.out.println("Try: curl -H 'X-Miku-Token: " + token + "' http://127.0.0.1:" + port + "/api/v1/ping");
            System.out.println(seconds > 0 ? "Serving for " + seconds + " s." : "Serving until stopped (Ctrl-C).");
            System.out.flush();
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                // The paused main looper's clock follows real time, so delayed posts run when due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                dispatch();
            }
            main.pause().stop().destroy();
            for (ServiceController<? extends Service> s : services.values()) s.destroy();
            System.out.println("MikuLauncher host stopped.");
        }
    }

    /** Runs the services the app stopped and started, and delivers the activities it started. */
    @SuppressWarnings("unchecked")
    private void dispatch() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent i; (i = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            ComponentName c = i.getComponent();
            if (c == null || !app.getPackageName().equals(c.getPackageName())) {
                System.out.println("[host] service not run: " + i);
                continue;
            }
            ServiceController<? extends Service> s = services.get(c.getClassName());
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), i).create();
                services.put(c.getClassName(), s);
            }
            s.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            ComponentName c = i.getComponent();
            if (main != null && c != null && MainActivity.class.getName().equals(c.getClassName())) {
                System.out.println("[host] MainActivity new intent " + i.getExtras());
                main.newIntent(i);
            } else {
                System.out.println("[host] activity started: " + i.toUri(0));
            }
        }
    }

    /** A map app that takes the launcher intent and androidauto:// VIEW deep links. */
    private void installMapApp(String pkg, String cls) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName c = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, launcher);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("androidauto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, view);
    }

    private void waitForListener(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("LAN remote not listening on port " + port, e);
                Thread.sleep(50);
                dispatch();
            }
        }
    }
}
