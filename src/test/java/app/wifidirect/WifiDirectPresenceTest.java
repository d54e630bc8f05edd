/*
 * Checks WifiDirectPresence without working Wi-Fi Direct. A made-up peers-changed broadcast is
 * sent to the application, and the radar ids it re-sends as local broadcasts are collected. While
 * presence is started, only the name holding a slash is expected; after stop, the same broadcast
 * adds nothing.
 */
package app.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectPresenceTest {

    /** The platform's peers-changed broadcast, listing devices under these names. */
    public static Intent peersChanged(String... names) {
        // Each device gets an address ending in its index, 02:11:22:33:44:50 for the first, so up
        // to ten names get distinct addresses.
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceName = names[i];
            device.deviceAddress = "02:11:22:33:44:5" + i;
            devices.add(device);
        }
        return new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(devices));
    }

    /** The ids that reach the app as found ("api" of its local broadcast), collected as they come. */
    public static List<String> foundIds(Context context) {
        final List<String> found = new ArrayList<>();
        // The receiver appends each api extra in arrival order. The returned list is live, so the
        // test reads it only after the looper has run.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent.getStringExtra("api"));
            }
        }, new IntentFilter("gmin.app.justarived.BROADCAST"));
        return found;
    }

    @Test
    public void peersFoundWhileStartedAreBroadcastWithTheirRadarId() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> found = foundIds(app);
        Intent peersChanged = peersChanged("anna/a2:c4:53:7f:56", "DIRECT-printer");   // the printer is not present through the app

        // the host's Wi-Fi Direct answers no request: each goes the failure path, start goes on
        WifiDirectPresence presence = new WifiDirectPresence(app);
        presence.start();
        // release only frees the multicast lock; the peer receiver stays registered, so peers are
        // still reported.
        presence.release();
        app.sendBroadcast(peersChanged);
        // Both the sent broadcast and the local re-send are delivered on the main looper, so idle
        // must run before found is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("anna/a2:c4:53:7f:56"), found);

        // stop unregisters the peer receiver, so the same broadcast sent again yields nothing and
        // found keeps its one id.
        presence.stop();
        app.sendBroadcast(peersChanged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
    }
}
