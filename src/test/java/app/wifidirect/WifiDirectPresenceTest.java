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

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    @Test
    public void peersFoundWhileStartedAreBroadcastWithTheirRadarId() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent.getStringExtra("api"));
            }
        }, new IntentFilter("gmin.app.justarived.BROADCAST"));
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        devices.add(device("anna/a2:c4:53:7f:56", "02:11:22:33:44:55"));
        devices.add(device("DIRECT-printer", "02:11:22:33:44:66"));   // not present through the app
        Intent peersChanged = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        peersChanged.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(devices));

        // the host's Wi-Fi Direct answers no request: each goes the failure path, start goes on
        WifiDirectPresence presence = new WifiDirectPresence(app);
        presence.start();
        presence.release();
        app.sendBroadcast(peersChanged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("anna/a2:c4:53:7f:56"), found);

        presence.stop();
        app.sendBroadcast(peersChanged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
    }
}
