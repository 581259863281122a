package free.vpn.unblock.proxy.turbovpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;

import free.vpn.unblock.proxy.turbovpn.activity.VpnMainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app as it joins itself (AppContext, manifest, bound AppService) with the stand-in
 * server list: us, de, jp on 127.0.0.1 ports 18801 to 18803. A server is up while the test
 * listens on its port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final VpnManager vpn = VpnManager.getInstance();
    protected final List<ServerSocket> listeners = new ArrayList<>();
    protected ActivityController<VpnMainActivity> controller;
    protected VpnMainActivity activity;

    @Before
    public void consentGivenAndListRead() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        awaitBackground();
    }

    @After
    public void closeListeners() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        System.clearProperty("vpn.servers");
    }

    protected ServerSocket listen(int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        // A tunnel that never comes fails the test instead of hanging it.
        listener.setSoTimeout(5000);
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        listeners.add(listener);
        return listener;
    }

    protected VpnMainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        awaitBackground();
        return activity = controller.get();
    }

    /**
     * Waits for the app's and the stand-in's threads, then runs what they posted.
     */
    protected static void awaitBackground() throws InterruptedException {
        for (boolean busy = true; busy; Thread.sleep(5)) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.getName().startsWith("vpn-");
            }
        }
        idle(0);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps the connect button and lets the attempt end.
     */
    protected void tap() throws InterruptedException {
        activity.findViewById(R.id.connectImageView).performClick();
        awaitAttempt();
    }

    /**
     * Lets a started connect attempt end: the tunnel's thread, then the progress bar.
     */
    protected static void awaitAttempt() throws InterruptedException {
        awaitBackground();
        idle(1500);
    }

    protected void listenAll() throws IOException {
        listen(18801);
        listen(18802);
        listen(18803);
    }

    /**
     * Drops the session: the screen takes it as a failure and moves on to the next server.
     */
    protected void reconnect() throws InterruptedException {
        vpn.disconnect();
        tap();
    }

    /**
     * Lets the drawer slide shut; Robolectric draws no frames, which would do it.
     */
    protected void settleDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            idle(20);
        }
    }

    protected int flag() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.menuFlag).getIcon()).getCreatedFromResId();
    }

    protected void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
