/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry). Its tunnel is a TCP connection to the node's host and port, opened off the main
 * thread: reachable -> onConnected, refused -> onError, disconnect() -> onDisconnected. The
 * server list, a line a server ("country host port"), is read off the main thread from the
 * file that the system property vpn.servers names, else from the asset servers.txt, and
 * published on the main thread. Every callback runs on the main thread.
 */
package co.allconnected.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.allconnected.lib.model.ServerInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnManager {
    private static final String TAG = "VpnManager";
    private static final VpnManager instance = new VpnManager();

    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private Handler handler;
    private List<VpnNode> servers;
    private VpnNode vpnNode;
    private VpnNode sessionNode;
    private volatile Socket socket;
    private volatile boolean connected;
    private String sessionName;
    private PendingIntent configureIntent;

    public static VpnManager getInstance() {
        return instance;
    }

    /**
     * The app hands its context on start: a fresh state, and the server list is read.
     */
    public void init(Context context) {
        listeners.clear();
        disconnect();
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        servers = null;
        vpnNode = null;
        setNeedRefresh(true);
    }

    public void addListener(VpnListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    public boolean isServerListReady() {
        return servers != null;
    }

    public List<VpnNode> getServers() {
        return servers;
    }

    public VpnNode getRecommendedNode() {
        return servers == null || servers.isEmpty() ? null : servers.get(0);
    }

    public void setVpnNode(VpnNode node) {
        vpnNode = node;
    }

    public void setSessionName(String name) {
        sessionName = name;
    }

    public void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    public boolean isConnected() {
        return connected;
    }

    public ServerInfo getConnectedServer() {
        return connected ? new ServerInfo(sessionNode.getCountry()) : null;
    }

    /**
     * Reads the server list again, off the main thread.
     */
    public void setNeedRefresh(boolean refresh) {
        if (!refresh) {
            return;
        }
        final Context context = this.context;
        new Thread("vpn-servers") {
            @Override
            public void run() {
                final List<VpnNode> list = new ArrayList<>();
                String file = System.getProperty("vpn.servers");
                try (InputStream in = file != null ? new FileInputStream(file) : context.getAssets().open("servers.txt")) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        String[] fields = line.trim().split("\\s+");
                        if (fields.length == 3) {
                            list.add(new VpnNode(fields[0], fields[1], Integer.parseInt(fields[2])));
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "no server list", e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        servers = list;
                        for (VpnListener listener : listeners) {
                            listener.onServerListUpdated();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks Android for VPN consent first; with it, opens the tunnel to the picked node, else to
     * the recommended one. A running session or attempt is dropped without a callback.
     */
    public void connect() {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            for (VpnListener listener : listeners) {
                listener.onPrepareRequired(consent);
            }
            return;
        }
        final VpnNode node = vpnNode != null ? vpnNode : getRecommendedNode();
        if (node == null) {
            return;
        }
        final Socket attempt = new Socket();
        synchronized (this) {
            close(socket);
            socket = attempt;
            connected = false;
        }
        sessionNode = node;
        Log.i(TAG, sessionName + " connecting to " + node + ", configure intent " + configureIntent);
        for (VpnListener listener : listeners) {
            listener.onConnecting(node);
        }
        new Thread("vpn-tunnel") {
            @Override
            public void run() {
                IOException error = null;
                try {
                    attempt.connect(new InetSocketAddress(node.host, node.port), 10000);
                } catch (IOException e) {
                    error = e;
                }
                synchronized (VpnManager.this) {
                    connected = error == null && socket == attempt;
                }
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (socket != attempt) {
                            return;
                        }
                        for (VpnListener listener : listeners) {
                            if (failure == null) {
                                listener.onConnected(node);
                            } else {
                                listener.onError(1, failure.getMessage());
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Closes the tunnel or the attempt; onDisconnected tells of it. A failed attempt stays until
     * this is called.
     */
    public void disconnect() {
        Socket old;
        synchronized (this) {
            old = socket;
            socket = null;
            connected = false;
        }
        if (old != null) {
            close(old);
            for (VpnListener listener : listeners) {
                listener.onDisconnected(sessionNode);
            }
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }
}
