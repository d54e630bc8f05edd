package app.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alarm.SettingsStore;
import gmin.app.personalradar.free.R;

/**
 * WifiDirectPresence – while scanning runs, makes this device present over Wi-Fi Direct under its
 * radar id (the device name from the settings, "/", AesCipher.getFixedAddress) and discovers the
 * devices around it; each radar id found is sent as the local broadcast
 * "gmin.app.justarived.BROADCAST" with the extra "api". Requests the platform refuses (Wi-Fi off,
 * no permission) end in the failure path of their listener and stop nothing else.
 */
public class WifiDirectPresence {
    private final Context context;
    private final WifiP2pManager manager;
    private final WifiManager.MulticastLock multicastLock;
    private WifiP2pManager.Channel channel;

    private final WifiP2pManager.ActionListener requestListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reason) {
            Log.w("WifiDirectPresence", "Wi-Fi Direct request refused, reason " + reason);
        }
    };

    // The platform's peer list comes with each change of it; a peer's name is its radar id when
    // it is present through this class.
    private final BroadcastReceiver peersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (peers == null)
                return;
            for (WifiP2pDevice device : peers.getDeviceList()) {
                if (device.deviceName != null && device.deviceName.indexOf("/") > 0) {
                    Intent found = new Intent("gmin.app.justarived.BROADCAST");
                    found.putExtra("api", device.deviceName);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(found);
                }
            }
        }
    };

    public WifiDirectPresence(Context context) {
        this.context = context.getApplicationContext();
        manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        multicastLock = ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("prns:presence");
        multicastLock.setReferenceCounted(false);
    }

    /** Shows this device under its radar id and (again) discovers the devices around it. */
    public void start() {
        if (channel == null) {
            channel = manager.initialize(context, context.getMainLooper(), null);
            ContextCompat.registerReceiver(context, peersReceiver,
                    new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        }
        multicastLock.acquire();
        final String radarId = SettingsStore.getValue(context, context.getString(R.string.setting_name_alarm_http_username))
                + "/" + AesCipher.getFixedAddress(context);
        request(new Runnable() {
            public void run() {
                manager.setDeviceName(channel, radarId, requestListener);
            }
        });
        request(new Runnable() {
            public void run() {
                manager.discoverPeers(channel, requestListener);
            }
        });
    }

    /** Ends discovery, and with it this device's presence, and stops listening for peers. */
    public void stop() {
        if (channel == null)
            return;
        request(new Runnable() {
            public void run() {
                manager.stopPeerDiscovery(channel, requestListener);
            }
        });
        context.unregisterReceiver(peersReceiver);
        channel = null;
    }

    /** Frees the multicast lock, which discovery no longer needs once it runs. */
    public void release() {
        if (multicastLock.isHeld())
            multicastLock.release();
    }

    // A request the platform throws out instead of answering, or keeps from apps (the device name
    // is a system call), goes the failure path as well.
    private void request(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException | LinkageError e) {
            requestListener.onFailure(WifiP2pManager.ERROR);
        }
    }
}
