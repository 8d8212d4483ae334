/*
 * Holds what every device shares: mac and product name fixed at construction, alias and remark,
 * the net status and one listener. Subclasses supply the transport through the abstract calls and
 * report through getListener and setNetStatus, which notifies only on a real change. Parcelling
 * carries just the mac. createFromParcel looks the mac up in SDKEventManager's list, so a device
 * passed between screens comes back as the same object with its listener and status, and the list
 * must already hold it.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A device of the SDK. Parcelled, it keeps its mac: read back, it is the SDK's own instance for
 * that mac (null when the SDK has none), so that every screen talks to the device the engine
 * reports to.
 */
public abstract class GizWifiDevice implements Parcelable {
    private final String macAddress;
    private final String productName;
    private String alias = "";
    private String remark = "";
    /**
     * Every device starts Offline until MessageHandler or a result message sets it.
     */
    private GizWifiDeviceNetStatus netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
    /**
     * One listener at a time; setting another replaces it, and null silences the device.
     */
    private GizWifiDeviceListener listener;

    GizWifiDevice(String macAddress, String productName) {
        this.macAddress = macAddress;
        this.productName = productName;
    }

    public abstract void write(ConcurrentHashMap<String, Object> data, int sn);

    public abstract void getDeviceStatus();

    public abstract void setSubscribe(boolean subscribed);

    public abstract void getHardwareInfo();

    public abstract boolean isLAN();

    /**
     * Empty until the device is bound to a cloud account.
     */
    public String getDid() {
        return "";
    }

    /**
     * Empty for a device that has no IP link.
     */
    public String getIPAddress() {
        return "";
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProductName() {
        return productName;
    }

    public String getAlias() {
        return alias;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Keeps both and answers didSetCustomInfo once the caller's turn of the main thread is over.
     */
    public void setCustomInfo(String remark, String alias) {
        this.remark = remark;
        this.alias = alias;
        // The listener is read when the post runs, so whichever one is set at that moment gets the
        // answer; alias and remark are kept only in these fields.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.didSetCustomInfo(GizWifiErrorCode.GIZ_SDK_SUCCESS, this);
            }
        });
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    /**
     * Tells the listener when the status changes.
     */
    void setNetStatus(GizWifiDeviceNetStatus status) {
        // Repeated calls with the same status stay silent, which lets MessageHandler set every
        // device on each update while only real changes reach the listener.
        if (status != netStatus) {
            netStatus = status;
            if (listener != null) {
                listener.didUpdateNetStatus(this, status);
            }
        }
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    GizWifiDeviceListener getListener() {
        return listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the mac; createFromParcel reads exactly this one string back, so the two
        // must change together.
        dest.writeString(macAddress);
    }

    public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
        @Override
        public GizWifiDevice createFromParcel(Parcel source) {
            String mac = source.readString();
            // The match ignores case and ':', so a mac written in either form finds the device.
            for (GizWifiDevice device : SDKEventManager.getInstance().getBleDeviceList()) {
                if (Utils.isMacEqual(device.getMacAddress(), mac)) {
                    return device;
                }
            }
            // null when the list has no such mac; callers must check for it.
            return null;
        }

        @Override
        public GizWifiDevice[] newArray(int size) {
            return new GizWifiDevice[size];
        }
    };
}
