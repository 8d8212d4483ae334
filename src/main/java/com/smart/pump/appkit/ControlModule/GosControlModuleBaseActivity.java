/*
 * Gives control screens a shared base: one device listener whose callbacks call overridable
 * methods, a progress dialog, toolbar, toast and keyboard helpers, and fields holding the last
 * data points. A subclass sets gizWifiDeviceListener on its device and overrides the did methods
 * it needs. In didReceiveData it calls getDataFromReceiveDataMap to refresh the fields before
 * showing them. onCreate must run before progressDialog is used, and setToolBar only after the
 * layout is set.
 */
package com.smart.pump.appkit.ControlModule;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the control screens: the device's listener, which hands each callback to the screen's
 * override, and the last reported data points.
 */
public class GosControlModuleBaseActivity extends AppCompatActivity {
    protected Toolbar mToolbar;
    protected ProgressDialog progressDialog;

    /**
     * Last values of the Integer data points, 0 until a report names them.
     */
    protected int data_Voltage;
    protected int data_current;
    protected int data_State;
    protected int data_Set;
    protected int Data_date;
    /**
     * Fixed at 16 bytes; a report overwrites only its own length, so a shorter one leaves older
     * tail bytes in place.
     */
    protected byte[] Data_CmdListBack = new byte[16];

    /**
     * Forwarding to protected methods lets a subclass override plain methods instead of replacing
     * this object; the device calls it on the main thread, so overrides may touch views.
     */
    protected GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            GosControlModuleBaseActivity.this.didUpdateNetStatus(device, netStatus);
        }

        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                   ConcurrentHashMap<String, Object> dataMap, int sn) {
            GosControlModuleBaseActivity.this.didReceiveData(result, device, dataMap, sn);
        }

        @Override
        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
                                       ConcurrentHashMap<String, String> hardwareInfo) {
            GosControlModuleBaseActivity.this.didGetHardwareInfo(result, device, hardwareInfo);
        }

        @Override
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            GosControlModuleBaseActivity.this.didSetCustomInfo(result, device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the screen must dismiss it itself.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.loadingtext));
        progressDialog.setCancelable(false);
    }

    /**
     * Uses the layout's toolbar with the title; with showBack a back arrow, which the screen
     * installs as its action bar: the arrow then arrives as home in onOptionsItemSelected.
     */
    protected void setToolBar(boolean showBack, String title) {
        // Needs a view with id toolbar in the layout already set by setContentView; without one
        // findViewById returns null and the next line throws.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(title);
        if (showBack) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }
    }

    /**
     * Once the toolbar is the action bar, its navigation arrives here as home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // true marks the item handled, so it goes no further.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void myToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void hideKeyBoard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard closes whichever view
        // had focus.
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Copies the reported data points ("data" in the map) into the fields.
     */
    @SuppressWarnings("unchecked")
    protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> dataMap) {
        // Call only with a successful result: an error map has no "data", and the loop would then
        // throw on null.
        Map<String, Object> data = (Map<String, Object>) dataMap.get("data");
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Keys match exactly, case included, and unknown points are skipped. The Integer casts
            // need type-0 points, so a binary point under one of these names throws
            // ClassCastException.
            switch (entry.getKey()) {
                case "Voltage":
                    data_Voltage = (Integer) value;
                    break;
                case "current":
                    data_current = (Integer) value;
                    break;
                case "State":
                    data_State = (Integer) value;
                    break;
                case "Set":
                    data_Set = (Integer) value;
                    break;
                case "DATE":
                    Data_date = (Integer) value;
                    break;
                case "CmdListBack":
                    byte[] back = (byte[]) value;
                    // Copies at most 16 bytes; a longer value is cut.
                    System.arraycopy(back, 0, Data_CmdListBack, 0, Math.min(back.length, Data_CmdListBack.length));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty defaults; a screen overrides only the ones it needs.
     */
    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
    }

    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
    }

    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
                                      ConcurrentHashMap<String, String> hardwareInfo) {
    }

    protected void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
    }
}
