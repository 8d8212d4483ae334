/*
 * Shows the pumps that a Bluetooth scan turns up and hands a chosen one to the control screen once
 * it is controllable. The discovery callback refills the device list and the adapter rows
 * together, so a row's position always picks the matching device. A tap attaches the shared device
 * listener and then subscribes. When that device reports the controlled status, the listener
 * detaches itself and starts the control screen with the device in the intent.
 */
package com.smart.pump.appkit.DeviceModule;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.api.GizWifiSDKListener;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.ControlModule.GosDeviceControlActivity;
import com.smart.pump.appkit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: starts the SDK's BLE scan and lists the pumps found; a tap connects to one and
 * opens its control screen once it can be controlled.
 */
public class GosDeviceListActivity extends AppCompatActivity {
    /**
     * Kept in the same order as the adapter rows, which the click handler relies on when it
     * indexes by position.
     */
    private final List<GizWifiDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final GizWifiSDKListener sdkListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            // Each discovery replaces the whole list rather than merging, so a device that drops
            // out of a report also loses its row.
            devices.clear();
            devices.addAll(deviceList);
            adapter.clear();
            for (GizWifiDevice device : deviceList) {
                // A row reads, for example, product name, newline, then the MAC, two spaces and
                // the net status.
                adapter.add(device.getProductName() + "\n" + device.getMacAddress() + "  " + device.getNetStatus());
            }
        }
    };

    /**
     * One listener shared by every tapped device, so any device that becomes controlled opens the
     * control screen.
     */
    private final GizWifiDeviceListener deviceListener = new GizWifiDeviceListener() {
        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
                // Cleared before the hand-off so this screen's listener no longer receives that
                // device's later status updates.
                device.setListener(null);
                Intent intent = new Intent(GosDeviceListActivity.this, GosDeviceControlActivity.class);
                // EngineTest shows that unparcelling a device gives back the SDK's own instance,
                // so the control screen works on the same object.
                intent.putExtra("GizWifiDevice", device);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Must exist before the scan starts at the end of onCreate, because the discovery callback
        // writes into it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            GizWifiDevice device = devices.get(position);
            // The listener goes on before subscribing so the status change that subscribing causes
            // is not missed.
            device.setListener(deviceListener);
            device.setSubscribe(true);
        });
        // From API 23 location access is granted at runtime; the request returns at once, and the
        // scan below starts without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // Registered before the scan so the first discovery report already reaches the list.
        GizWifiSDK.sharedInstance().setListener(sdkListener);
        GizWifiSDK.sharedInstance().startBleScan(this, new ArrayList<String>());
    }
}
