/*
 * Runs the app's main VPN screen. A tap on the connect button sets a node on the VPN manager
 * singleton and starts a connection. The manager's callbacks, received through ConnectionListener,
 * then move the screen through its connecting, connected, disconnected and error states. Most
 * delayed and repeated UI work goes through one Handler, whose message codes also carry drawer
 * menu choices, ad retries and a once-per-second elapsed-time ticker. A progress animation doubles
 * as a connect timeout: when it ends, onAnimationEnd either gives up or shows the connected state.
 * The flags connecting, paused and pendingReconnect are shared by the click handler, the lifecycle
 * methods, the listener and the handler, and preferences keep the counters that gate the rate card
 * and interstitial ads.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.allconnected.lib.VpnListener;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.model.ServerInfo;
import co.allconnected.lib.openvpn.OpenVpnService;

import com.c.a.a.d;

import free.vpn.unblock.proxy.turbovpn.R;
import free.vpn.unblock.proxy.turbovpn.ads.callback.NativeAdListener;
import free.vpn.unblock.proxy.turbovpn.ads.core.AdInstance;
import free.vpn.unblock.proxy.turbovpn.ads.core.AdManager;
import free.vpn.unblock.proxy.turbovpn.application.AppContext;
import free.vpn.unblock.proxy.turbovpn.fragment.NativeAdFragment;
import free.vpn.unblock.proxy.turbovpn.fragment.RateFragment;
import free.vpn.unblock.proxy.turbovpn.service.AppService;
import free.vpn.unblock.proxy.turbovpn.task.CheckStatusThread;
import free.vpn.unblock.proxy.turbovpn.util.ConnectStateManager;
import free.vpn.unblock.proxy.turbovpn.util.ToastUtils;
import free.vpn.unblock.proxy.turbovpn.util.VpnUtils;
import free.vpn.unblock.proxy.turbovpn.views.HareImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for progress animator events, button clicks and drawer item
 * selections, so onAnimationEnd, onClick and onNavigationItemSelected below are reached from those
 * sources.
 */
public class VpnMainActivity extends AppCompatActivity implements Animator.AnimatorListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    private Context context;
    private co.allconnected.lib.VpnManager vpnManager;
    /**
     * A single instance is registered in onCreate and removed in onDestroy, so removal matches the
     * same object that was added.
     */
    private ConnectionListener connectionListener = new ConnectionListener();

    /**
     * Set when the user taps connect before the server list is ready. onServerListUpdated consumes
     * it once, clears it and connects. Dismissing the scanning dialog on timeout does not clear
     * it.
     */
    private boolean pendingReconnect = false;
    /**
     * True between onPause and onResume. While it is true, MSG_SHOW_AD keeps re-posting itself
     * instead of showing an ad.
     */
    private boolean paused = false;
    /**
     * Set by startConnecting and cleared by onConnected, onDisconnected and onError. It makes
     * startConnecting idempotent, blocks server switching and turns back presses into
     * moveTaskToBack.
     */
    private boolean connecting = false;
    /**
     * Loaded from preferences in onCreate. The first connect success or failure is reported once,
     * then the flag is cleared for the rest of this activity's life.
     */
    private boolean firstTimeConnect = true;

    /**
     * The node the user picked in ServersActivity. While it is null, connecting uses currentNode
     * instead.
     */
    private VpnNode selectedNode;
    /**
     * The recommended or fallback node. It is refreshed in onStart, onServerListUpdated,
     * onConnecting and onNodeChanged, and it advances round-robin through the server list after a
     * failed attempt in onDisconnected.
     */
    private VpnNode currentNode;
    /**
     * Zero means the start time is unknown. The ticker then reloads it from preferences, so a
     * recreated activity keeps counting from the original connect.
     */
    private long connectStartTime = 0;

    private ImageView connectImageView;
    private ImageView hareStatusImage;
    private HareImageView hareImageView;
    private TextView statusTextView;
    private TextView connectTimeTextView;
    private ProgressBar connectProgressBar;
    private TextView tipMessageTextView;

    /**
     * Non-null only while a scan is in progress. Creating it is what schedules the staged progress
     * and give-up messages.
     */
    private ProgressDialog scanDialog;
    private ProgressDialog exitDialog;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Besides driving the bar, null works as a marker that the user ended the session on purpose.
     * With null, onDisconnected shows tap-to-connect. With an animator, it treats the disconnect
     * as a failure, advances the node and shows retry.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Stays null until the binding completes. Every handler case that uses it checks for null
     * first.
     */
    private AppService appService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes AppService returns an AppServiceBinder from onBind; otherwise the cast
            // throws. Ad initialisation is then deferred by 1200 ms through the handler.
            appService = ((AppService.AppServiceBinder) service).getService();
            handler.sendEmptyMessageDelayed(MSG_INIT_ADS, 1200);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Both request codes are matched in onActivityResult: the system VPN consent screen, and the
     * server picker.
     */
    private static final int REQUEST_VPN_PREPARE = 1;
    private static final int REQUEST_SELECT_SERVER = 2;
    /**
     * Codes 0 to 5 also act as drawer actions. onNavigationItemSelected stores one as the drawer
     * tag, and onDrawerClosed sends it here once the drawer has finished closing.
     */
    private static final int MSG_FEEDBACK = 0;
    private static final int MSG_FAQ = 1;
    private static final int MSG_LIKE = 2;
    private static final int MSG_RATE = 3;
    private static final int MSG_SETTING = 4;
    private static final int MSG_SHARE = 5;
    private static final int MSG_VPN_STATUS_CONNECTED = 6;
    private static final int MSG_SHOW_AD = 7;
    private static final int MSG_AUTO_CONNECT = 8;
    private static final int MSG_NETWORK_CHECKING = 9;
    private static final int MSG_NETWORK_UNAVAILABLE = 10;
    private static final int MSG_LOAD_AD = 11;
    private static final int MSG_INIT_ADS = 12;
    private static final int MSG_SHOW_CONNECT_TIME = 13;
    private static final int MSG_FINISH_ACTIVITY = 14;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so every
     * message below runs on that thread's looper and can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FEEDBACK:
                    startActivity(new Intent(context, ConversationDetailActivity.class));
                    break;
                case MSG_FAQ:
                    startActivity(new Intent(context, FaqActivity.class));
                    break;
                // Opens the page built from the facebook_page_id string and records that it was
                // opened under the like_facebook key.
                case MSG_LIKE: {
                    startActivity(VpnUtils.getFacebookIntent(context, getString(R.string.facebook_page_id)));
                    AppContext.getPreferences().edit().putBoolean("like_facebook", true).apply();
                    break;
                }
                // Opens the store page for this package and sets rating_client. That flag then
                // suppresses the rate card and stops onConnected from resetting the connection
                // counter.
                case MSG_RATE: {
                    VpnUtils.openRatingPage(context, context.getPackageName());
                    AppContext.getPreferences().edit().putBoolean("rating_client", true).apply();
                    co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_user_rating");
                    break;
                }
                case MSG_SETTING:
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case MSG_SHARE:
                    startActivity(new Intent(context, ShareActivity.class));
                    break;
                // Switches the screen to connected. It records the start time, starts the ticker,
                // swaps the progress bar back to the button, then chooses between the tip text and
                // the rate card.
                case MSG_VPN_STATUS_CONNECTED:
                    connectStartTime = System.currentTimeMillis();
                    // The start time is persisted so that MSG_SHOW_CONNECT_TIME can recover it
                    // after the activity is recreated.
                    AppContext.getPreferences().edit().putLong("vpn_start_connect_time", connectStartTime).apply();
                    connectTimeTextView.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessage(MSG_SHOW_CONNECT_TIME);

                    connectImageView.setSelected(true);
                    statusTextView.setText(getString(R.string.check_status_connected));
                    statusTextView.setTextColor(getResources().getColor(R.color.connected_text_green));

                    connectProgressBar.setVisibility(View.INVISIBLE);
                    connectImageView.setVisibility(View.VISIBLE);
                    hareImageView.stopRunning(hareStatusImage);

                    // This reads the count that onConnected has already incremented when the
                    // connection came through that callback.
                    long connectedCount = AppContext.getPreferences().getLong("connected_count", 0);

                    // The rate card appears only while the user has neither rated nor dismissed
                    // it. Otherwise the tip text fades in.
                    if (AppContext.getPreferences().getBoolean("rating_client", false)) {
                        showTipMessage();
                    } else {
                        if (AppContext.getPreferences().getBoolean("cancel_rate_card", false)) {
                            showTipMessage();
                        } else {
                            co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_6_rate_card_show");

                            if (!isFinishing()) {
                                // commitAllowingStateLoss avoids the state-saved exception. Any
                                // other failure in adding or showing the fragment is only reported
                                // as an event, and the card is skipped.
                                try {
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
                                    // The fragment is looked up by tag, so repeated connections
                                    // reuse one rate card instead of stacking new ones.
                                    if (fragment == null) {
                                        getSupportFragmentManager().beginTransaction().add(R.id.containerLayout, new RateFragment(), "rate").commitAllowingStateLoss();
                                    } else {
                                        getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                                    }
                                } catch (Exception e) {
                                    co.allconnected.lib.stat.StatAgent.onEvent(context, "rate_fragment_illegal_state_exception");
                                }
                            }
                        }
                    }

                    // Interstitials start only from the fifth connection. For example, a stored
                    // count of 3 shows no ad, and a count of 4 posts MSG_SHOW_AD after 300 ms.
                    if (connectedCount > 3) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_AD, 300);
                    }

                    // Asks the service to load the next ad one second after connecting, whether or
                    // not an ad was shown.
                    handler.sendEmptyMessageDelayed(MSG_LOAD_AD, 1000);
                    break;
                case MSG_SHOW_AD: {
                    // Polls every 500 ms until an ad is available and the activity is neither
                    // paused nor connecting. onStop removes the pending retry.
                    AdInstance adInstance = AdManager.getAd(true);
                    if (adInstance != null && !paused && !connecting) {
                        adInstance.show();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_AD, 500);
                    }

                    break;
                }
                case MSG_AUTO_CONNECT: {
                    // Auto-connect reuses the button's click path, so it follows exactly the same
                    // checks as a manual tap.
                    boolean connectVpn = AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false);
                    if (connectVpn) {
                        onClick(connectImageView);
                    }
                    break;
                }
                case MSG_NETWORK_CHECKING:
                    // A progress text is applied only while the dialog is showing and the message
                    // carries a string.
                    if (scanDialog != null && scanDialog.isShowing() && msg.obj != null) {
                        scanDialog.setMessage((String) msg.obj);
                    }
                    break;
                // The 28-second give-up path. It shows a toast and drops the dialog, but
                // pendingReconnect stays set, so a later server list still starts the connection.
                case MSG_NETWORK_UNAVAILABLE:
                    ToastUtils.show(context, getString(R.string.no_available_network));
                    dismissScanningDialog();
                    break;
                case MSG_INIT_ADS:
                    if (appService != null) {
                        appService.initAds(VpnMainActivity.this);
                    }
                    break;
                case MSG_LOAD_AD:
                    if (appService != null) {
                        appService.loadAd(context);
                    }
                    break;
                case MSG_SHOW_CONNECT_TIME:
                    // The ticker re-posts itself every second while connected. Once the manager
                    // reports disconnected, it hides the text and stops.
                    if (vpnManager.isConnected()) {
                        if (connectStartTime == 0) {
                            // The current time is the default when nothing is stored, which makes
                            // the first display 00:00:00.
                            connectStartTime = AppContext.getPreferences().getLong("vpn_start_connect_time", System.currentTimeMillis());
                        }
                        long delta = System.currentTimeMillis() - connectStartTime;

                        // Each field is taken modulo the larger unit. For delta 3,725,000 ms:
                        // hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving 01:02:05.
                        // The US locale keeps the digits ASCII, and hours past 99 print more
                        // digits.
                        String timeStr = String.format(Locale.US, "%02d:%02d:%02d"
                                , TimeUnit.MILLISECONDS.toHours(delta)
                                , TimeUnit.MILLISECONDS.toMinutes(delta) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(delta))
                                , TimeUnit.MILLISECONDS.toSeconds(delta) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(delta))
                        );
                        connectTimeTextView.setText(timeStr);
                        handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECT_TIME, 1000);
                    } else {
                        connectTimeTextView.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Posted by the back-press ad flow, delayed 1500 ms when the exit dialog is up so
                // that the dialog is visible before the activity closes.
                case MSG_FINISH_ACTIVITY:
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the activity itself as the context used for intents, toasts, dialogs and stat
        // events throughout the class.
        context = this;
        vpnManager = co.allconnected.lib.VpnManager.getInstance();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        // Drawer actions run only after the drawer has fully closed. The chosen code waits in the
        // drawer's tag until then.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerLayout.getTag() == null) {
                    return;
                }

                // The tag holds the Integer boxed by setTag. Clearing it afterwards means a later
                // close without a selection does nothing.
                handler.sendEmptyMessage((Integer) drawerLayout.getTag());
                drawerLayout.setTag(null);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The listener is registered before any connect is triggered, including the auto-connect
        // posted just below, so no callback is missed.
        vpnManager.addListener(connectionListener);

        // Binding delivers the AppService reference. The startService call below keeps the service
        // running after onDestroy unbinds it.
        bindService(new Intent(context, AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // With a ready server list, auto-connect runs at once. Otherwise it waits one second; if
        // the list is still missing then, the click path sets pendingReconnect and shows the
        // scanning dialog.
        if (vpnManager.isServerListReady()) {
            handler.sendEmptyMessage(MSG_AUTO_CONNECT);
        } else {
            handler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT, 1000);
        }

        startService(new Intent(context, AppService.class));

        if (!vpnManager.isConnected()) {
            ConnectStateManager.getInstance(getApplicationContext()).setState(0);
        }

        // Reads the first-launch flag and immediately persists false, so only this launch can
        // report a first-connect result.
        firstTimeConnect = AppContext.getPreferences().getBoolean("first_time_connect", true);
        if (firstTimeConnect) {
            AppContext.getPreferences().edit().putBoolean("first_time_connect", false).apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Makes the timer visible when returning connected. The MSG_SHOW_CONNECT_TIME sent next
        // either updates it or hides it when not connected.
        if (vpnManager.isConnected()) {
            connectTimeTextView.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(MSG_SHOW_CONNECT_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the ticker here stops per-second work while the screen is hidden. onResume
        // restarts it.
        paused = true;
        handler.removeMessages(MSG_SHOW_CONNECT_TIME);
    }

    /**
     * Exposes the paused flag outside the class; inside it, the same flag gates ad display.
     */
    public boolean isPaused() {
        return paused;
    }

    private void initViews() {
        connectImageView = (ImageView) findViewById(R.id.connectImageView);
        hareImageView = (HareImageView) findViewById(R.id.hareImageView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        connectImageView.setOnClickListener(this);
        statusTextView = (TextView) findViewById(R.id.statusTextView);

        connectProgressBar = (ProgressBar) findViewById(R.id.connectProgressBar);
        hareStatusImage = (ImageView) findViewById(R.id.hareStatusImg);

        tipMessageTextView = (TextView) findViewById(R.id.tipMsgTextView);

        connectTimeTextView = (TextView) findViewById(R.id.connectTimeTextView);
    }

    /**
     * Lazily creates a non-cancelable dialog. It returns true only when the dialog was shown by
     * this call. It returns false when finishing, when the dialog is already showing or when show
     * threw, and the caller then finishes at once.
     */
    private boolean showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new ProgressDialog(context);
            exitDialog.setMessage("You are leaving our app.");
            exitDialog.setCanceledOnTouchOutside(false);
            exitDialog.setCancelable(false);
        }

        try {
            if (!isFinishing() && !exitDialog.isShowing()) {
                exitDialog.show();
                return true;
            }
        } catch (Exception e) {
            co.allconnected.lib.stat.StatAgent.onEvent(context, "exit_dialog_exception_" + e.getMessage());
        }

        return false;
    }

    private void showTipMessage() {
        // Fades in over 300 ms only when the view was hidden, so repeated calls do not restart the
        // animation.
        if (tipMessageTextView.getVisibility() != View.VISIBLE) {
            tipMessageTextView.setVisibility(View.VISIBLE);
            tipMessageTextView.setAlpha(0.0f);
            tipMessageTextView.animate().alpha(1.0f).setDuration(300);
        }

        tipMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows staged progress texts at 4, 8 and 11 seconds and gives up at 28 seconds with a
     * no-network toast. These messages are scheduled when the dialog is created. A dismissal drops
     * the dialog, so each later show gets its own timeout.
     */
    private void showScanningDialog() {
        if (scanDialog == null) {
            scanDialog = new ProgressDialog(context);
            scanDialog.setMessage(getString(R.string.scanning));
            scanDialog.setCanceledOnTouchOutside(false);
            scanDialog.setCancelable(false);

            // These messages are queued only on creation, so calling again while a dialog exists
            // just shows it without stacking timers.
            Message checkingNetwork = new Message();
            checkingNetwork.what = MSG_NETWORK_CHECKING;
            checkingNetwork.obj = getString(R.string.checking_network);
            handler.sendMessageDelayed(checkingNetwork, 4000);

            Message checkingSecurity = new Message();
            checkingSecurity.what = MSG_NETWORK_CHECKING;
            checkingSecurity.obj = getString(R.string.checking_security);
            handler.sendMessageDelayed(checkingSecurity, 8000);

            Message findingServer = new Message();
            findingServer.what = MSG_NETWORK_CHECKING;
            findingServer.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(findingServer, 11000);

            Message giveUp = new Message();
            giveUp.what = MSG_NETWORK_UNAVAILABLE;
            giveUp.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(giveUp, 28000);
        }

        scanDialog.show();
    }

    /**
     * Safe to call when no dialog exists. Only the give-up message is cancelled; the queued
     * progress texts stay, and they apply only while some scan dialog is showing.
     */
    private void dismissScanningDialog() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        // Clearing the field makes the next showScanningDialog build a new dialog and queue its
        // own messages.
        scanDialog = null;

        if (handler.hasMessages(MSG_NETWORK_UNAVAILABLE)) {
            handler.removeMessages(MSG_NETWORK_UNAVAILABLE);
        }
    }

    @Override
    protected void onDestroy() {
        d.a().b(this);
        vpnManager.removeListener(connectionListener);

        // Drops every pending message and runnable, including the delayed node switch from
        // onActivityResult, so nothing touches views after destruction.
        handler.removeCallbacksAndMessages(null);

        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        co.allconnected.lib.stat.StatAgent.onStart();
        // A new CheckStatusThread is started every time the activity becomes visible.
        new CheckStatusThread(this).start();

        // Refreshes the recommended node, because the server list may have changed while the
        // screen was stopped.
        currentNode = vpnManager.getRecommendedNode();

        // Restores the connected look when a connection was made or kept while the activity was
        // not visible.
        connectImageView.setSelected(vpnManager.isConnected());
        if (vpnManager.isConnected()) {
            statusTextView.setText(getString(R.string.check_status_connected));
            hareStatusImage.setImageResource(R.drawable.ic_hare_connected);
            statusTextView.setTextColor(getResources().getColor(R.color.connected_text_green));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ad retry loop so that no interstitial is shown while the screen is stopped.
        if (handler.hasMessages(MSG_SHOW_AD)) {
            handler.removeMessages(MSG_SHOW_AD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_VPN_PREPARE) {
            // Consent granted: the manager connects with the node already set before the consent
            // screen appeared.
            if (resultCode == RESULT_OK) {
                vpnManager.connect();
            } else {
                ToastUtils.show(context, getString(R.string.authority_fail));
            }
        } else if (requestCode == REQUEST_SELECT_SERVER) {
            if (resultCode == RESULT_OK) {
                // Nulling the animator makes the disconnect below report tap-to-connect and skip
                // advancing currentNode.
                progressAnimator = null;

                long delay = 0;
                if (vpnManager.isConnected()) {
                    // When connected, the node switch waits 500 ms after disconnect. When not
                    // connected, the delay is zero and the switch runs on the next loop.
                    delay = 500;
                    vpnManager.disconnect();
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedNode = data.getParcelableExtra("vpn_node");

                        invalidateOptionsMenu();
                        vpnManager.setVpnNode(selectedNode);

                        // A null intent means VPN consent is already granted, so a simulated tap
                        // connects to the new node. The tap connects only if the button is
                        // unselected and the manager reports disconnected by then.
                        Intent intent = OpenVpnService.prepare(context);
                        if (intent == null) {
                            onClick(connectImageView);
                        }
                    }
                }, delay);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When connected and an ad is ready, back shows the ad first. The exit dialog and finish
        // follow in onAdClosed.
        AdInstance adInstance = AdManager.getAd(false);
        if (adInstance != null && vpnManager.isConnected()) {
            adInstance.setListener(new AdManager.AdListener() {
                @Override
                public void onAdClosed(AdInstance adInstance) {
                    // If the dialog appears, finishing waits 1.5 s so it stays visible. Otherwise
                    // the activity finishes right away.
                    if (showExitDialog()) {
                        handler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 1500);
                    } else {
                        handler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
                    }
                }

                @Override
                public void onAdLoaded(AdInstance adInstance) {

                }

                @Override
                public void onAdOpened(AdInstance adInstance) {

                }

                @Override
                public void onAdClicked(AdInstance adInstance) {

                }

                @Override
                public void onAdFailed(AdInstance adInstance) {

                }
            });
            adInstance.show();
        } else if (exitDialog != null && exitDialog.isShowing()) {
            return;
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (connecting) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after restoration lets the toggle icon match a drawer that was restored
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The flag icon follows the connected server's country when connected, else the user's
        // selected node, else a default. It is recomputed after each invalidateOptionsMenu.
        if (vpnManager.isConnected()) {
            ServerInfo node = vpnManager.getConnectedServer();
            if (node != null) {
                menu.findItem(R.id.menuFlag).setIcon(VpnUtils.getFlagDrawable(this, node.country));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(getResources().getDrawable(R.drawable.ic_default_flag));
            }
        } else {
            if (selectedNode != null) {
                menu.findItem(R.id.menuFlag).setIcon(VpnUtils.getFlagDrawable(this, selectedNode.getCountry()));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(getResources().getDrawable(R.drawable.ic_default_flag));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        if (id == R.id.menuFlag) {
            // Switching servers is refused while an attempt is running, because onActivityResult
            // would change the node mid-connect.
            if (connecting) {
                ToastUtils.show(context, getString(R.string.refresh_server_tip));
            } else {
                co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_1_6_change_server");
                startActivityForResult(new Intent(context, ServersActivity.class), REQUEST_SELECT_SERVER);
            }

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only records the action code. It runs in onDrawerClosed after closeDrawer below
        // finishes, and an unmatched id leaves the tag unchanged.
        if (id == R.id.textViewFeedback) {
            drawerLayout.setTag(MSG_FEEDBACK);
        } else if (id == R.id.textViewRating) {
            drawerLayout.setTag(MSG_RATE);
        } else if (id == R.id.textViewLike) {
            drawerLayout.setTag(MSG_LIKE);
        } else if (id == R.id.textViewShare) {
            drawerLayout.setTag(MSG_SHARE);
        } else if (id == R.id.textViewSetting) {
            drawerLayout.setTag(MSG_SETTING);
        } else if (id == R.id.textViewFaq) {
            drawerLayout.setTag(MSG_FAQ);
        }

        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.connectImageView) {
            // The selected state marks the connected look. When unselected but the manager reports
            // connected, the tap does nothing.
            if (!v.isSelected()) {
                if (!vpnManager.isConnected()) {
                    if (!VpnUtils.isNetworkAvailable(context)) {
                        co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_home_page_network_unavailable");
                        ToastUtils.show(context, getString(R.string.no_available_network));
                    } else {
                        // This pending intent reopens this activity and is handed to the manager
                        // as its configure intent, together with the session name.
                        Intent intent = new Intent(context, VpnMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        vpnManager.setSessionName("Turbo VPN");
                        vpnManager.setConfigureIntent(PendingIntent.getActivity(context, 0, intent, 0));

                        // use selected or recommended vpn node to connect
                        if (selectedNode != null) {
                            vpnManager.setVpnNode(selectedNode);
                        } else {
                            vpnManager.setVpnNode(currentNode);
                        }

                        // Without a server list, the scanning dialog is shown and the connect
                        // starts when the list arrives. With a list, the library is asked to
                        // connect, and without consent it asks for it first.
                        if (!vpnManager.isServerListReady()) {
                            pendingReconnect = true;
                            showScanningDialog();
                        } else {
                            Intent vpnIntent = OpenVpnService.prepare(context);
                            if (vpnIntent == null) {
                                // The UI enters connecting right away only when consent is already
                                // held. onConnecting later calls startConnecting again, and the
                                // connecting flag makes that second call a no-op.
                                startConnecting();
                            }
                            vpnManager.connect();
                        }

                        co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_touch_to_connect_vpn");
                    }
                }
            } else {
                // While connected, a tap opens a native ad fragment instead of disconnecting.
                // Nulling the animator marks any later disconnect as user-initiated.
                progressAnimator = null;
                // attach fragment first
                NativeAdFragment fragment = new NativeAdFragment();
                fragment.setAppService(appService);
                // The fragment is added without a container, under the native_ad tag.
                getSupportFragmentManager().beginTransaction().add(fragment, "native_ad").commitAllowingStateLoss();

                fragment.setListener(new NativeAdListener() {
                    @Override
                    public void onAdClosed(String type) {
                        // After the ad closes, another ad of the same type ("facebook" or "du") is
                        // loaded. Any other type falls back to loadAd.
                        if (appService != null) {
                            if (TextUtils.equals(type, "facebook")) {
                                appService.loadFacebookAd(context);
                            } else if (TextUtils.equals(type, "du")) {
                                appService.loadDuAd(context);
                            } else {
                                appService.loadAd(context);
                            }
                        }
                    }
                });
            }
        }
    }

    private void startConnecting() {
        // The connecting flag makes this idempotent, so both the tap path and onConnecting can
        // call it.
        if (!connecting) {
            co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_conn_vpn");

            dismissScanningDialog();
            statusTextView.setText(getString(R.string.check_status_connecting));

            connectProgressBar.setProgress(0);
            // The bar fills from 0 to 100 linearly and works as a timeout. On a fast network it
            // takes 20 s, so after 10 s the bar reads 50. If it ends before a connection,
            // onAnimationEnd gives up.
            progressAnimator = ObjectAnimator.ofInt(connectProgressBar, "progress", 100);
            progressAnimator.setInterpolator(new LinearInterpolator());
            connectProgressBar.setVisibility(View.VISIBLE);
            connectImageView.setVisibility(View.INVISIBLE);

            if (VpnUtils.isFastNetwork(context)) {
                progressAnimator.setDuration(20000);
            } else {
                progressAnimator.setDuration(25000);
            }

            // Registering the activity as listener routes the end of the fill to onAnimationEnd.
            progressAnimator.addListener(this);
            progressAnimator.start();
            hareImageView.startRunning(hareStatusImage);
            invalidateOptionsMenu();
            connecting = true;

            tipMessageTextView.setVisibility(View.INVISIBLE);

            // The rate card and tip text are hidden during an attempt. MSG_VPN_STATUS_CONNECTED
            // brings them back.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Receives the manager's callbacks and keeps currentNode, the flags and the views in step with
     * its state.
     */
    private class ConnectionListener implements VpnListener {
        @Override
        public void onServerListUpdated() {
            currentNode = vpnManager.getRecommendedNode();
            // Completes a tap made before the list was ready: the menu flag is refreshed, the
            // scanning dialog is dropped and the connect starts once.
            if (pendingReconnect) {
                pendingReconnect = false;
                invalidateOptionsMenu();
                dismissScanningDialog();
                vpnManager.connect();
            }
        }

        @Override
        public void onPrepareRequired(Intent intent) {
            // The consent screen reports back to onActivityResult with REQUEST_VPN_PREPARE. The
            // scanning dialog is dropped so it does not cover the consent screen.
            startActivityForResult(intent, REQUEST_VPN_PREPARE);
            dismissScanningDialog();
        }

        @Override
        public void onConnecting(VpnNode node) {
            currentNode = node;
            startConnecting();
        }

        @Override
        public void onConnected(VpnNode node) {
            if (firstTimeConnect) {
                firstTimeConnect = false;
                co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_6_first_time_vpn_connect_success");
            }
            co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_conn_vpn_success");

            // The counter cycles. A stored 18 becomes 19. A stored 19 reaches 20, which, unless
            // the user has rated, resets it to 1 and clears cancel_rate_card so the rate card can
            // appear again.
            long connectedCount = AppContext.getPreferences().getLong("connected_count", 0);
            AppContext.getPreferences().edit().putLong("connected_count", connectedCount + 1).apply();
            if (connectedCount + 1 >= 20 && !AppContext.getPreferences().getBoolean("rating_client", false)) {
                AppContext.getPreferences().edit().putLong("connected_count", 1).apply();
                AppContext.getPreferences().edit().putBoolean("cancel_rate_card", false).apply();
            }

            // An early success shortens the fill. At progress 40, a new one-second animator runs
            // 40 to 100. From 90 upward, the running fill just finishes. Either way,
            // onAnimationEnd then posts the connected state.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                int currentProgress = connectProgressBar.getProgress();
                if (currentProgress < 90) {
                    // Listeners are removed before cancel because cancel still invokes
                    // onAnimationEnd. Without removal, the replaced animator would post the
                    // connected state too.
                    progressAnimator.removeAllListeners();
                    progressAnimator.cancel();

                    progressAnimator = ObjectAnimator.ofInt(connectProgressBar, "progress", currentProgress, 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.setDuration(1000);
                    progressAnimator.addListener(VpnMainActivity.this);
                    progressAnimator.start();
                }
            } else {
                handler.sendEmptyMessage(MSG_VPN_STATUS_CONNECTED);
            }
            invalidateOptionsMenu();
            connecting = false;
        }

        @Override
        public boolean onNodeChanged(VpnNode node) {
            // An explicit selection follows the node the manager switched to, so the menu flag and
            // later reconnects use it.
            if (selectedNode != null) {
                selectedNode = node;
            }

            currentNode = node;

            return true;
        }

        @Override
        public void onTrafficUpdated(long txBytes, long rxBytes) {

        }

        @Override
        public void onDisconnected(VpnNode node) {
            handler.removeMessages(MSG_SHOW_CONNECT_TIME);
            connectTimeTextView.setVisibility(View.INVISIBLE);

            if (firstTimeConnect) {
                firstTimeConnect = false;
                co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }

            connectImageView.setSelected(false);
            // A null animator means the user ended the session. Otherwise this disconnect ends an
            // attempt, and the next server becomes currentNode.
            if (progressAnimator == null) {
                statusTextView.setText(getString(R.string.tap_to_connect));
            } else {
                List<VpnNode> nodeList = vpnManager.getServers();
                if (nodeList != null && nodeList.size() > 0 && currentNode != null) {
                    int index = nodeList.indexOf(currentNode);
                    if (index != -1) {
                        // Round-robin order: with three servers and currentNode at index 2, index
                        // 3 equals the size, so it wraps to index 0 and asks the manager to
                        // refresh its list. A node that is not in the list leaves currentNode
                        // unchanged.
                        index++;

                        if (index < nodeList.size()) {
                            currentNode = nodeList.get(index);
                        } else {
                            currentNode = nodeList.get(0);
                            vpnManager.setNeedRefresh(true);
                        }
                    }
                }
                statusTextView.setText(getString(R.string.check_status_retry));
                ToastUtils.show(context, R.string.vpn_connect_error);
            }

            if (progressAnimator != null && progressAnimator.isRunning()) {
                // Cancelling still triggers onAnimationEnd while this activity is the listener.
                // When not connected, that calls disconnect, sets the retry text and shows the
                // button again.
                progressAnimator.cancel();
            }

            tipMessageTextView.setVisibility(View.INVISIBLE);

            connectProgressBar.setVisibility(View.INVISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setTextColor(getResources().getColor(android.R.color.white));
            hareImageView.stopRunning(hareStatusImage);
            invalidateOptionsMenu();
            connecting = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onError(int error, String message) {
            // The error path resets the same UI as onDisconnected but never advances currentNode,
            // and it always shows retry.
            handler.removeMessages(MSG_SHOW_CONNECT_TIME);
            connectTimeTextView.setVisibility(View.INVISIBLE);

            if (firstTimeConnect) {
                firstTimeConnect = false;
                co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }

            co.allconnected.lib.stat.StatAgent.onEvent(context, "stat_1_0_0_conn_vpn_error");
            statusTextView.setText(getString(R.string.check_status_retry));
            // As in onDisconnected, cancelling runs onAnimationEnd, which restores the connect
            // button.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }

            ToastUtils.show(context, R.string.vpn_connect_error);

            connectProgressBar.setVisibility(View.INVISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setTextColor(getResources().getColor(android.R.color.white));
            hareImageView.stopRunning(hareStatusImage);

            tipMessageTextView.setVisibility(View.INVISIBLE);
            invalidateOptionsMenu();
            connecting = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public boolean shouldRetry(int error, String message) {
            return true;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Listeners are removed first, so this animator cannot call back again.
        animation.removeAllListeners();

        // A fill that ends while not connected counts as a timeout: the attempt is abandoned and
        // retry is offered.
        if (!vpnManager.isConnected()) {
            vpnManager.disconnect();
            statusTextView.setText(getString(R.string.check_status_retry));

            connectProgressBar.setVisibility(View.INVISIBLE);
            connectImageView.setVisibility(View.VISIBLE);
            hareImageView.stopRunning(hareStatusImage);
        } else {
            // A connection was made during the fill, so the connected state is posted 200 ms
            // later, after the bar has shown 100.
            handler.sendEmptyMessageDelayed(MSG_VPN_STATUS_CONNECTED, 200);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
