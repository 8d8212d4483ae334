/*
 * Keeps the one list of device objects the SDK hands out; being a CopyOnWriteArrayList, it lets
 * readers on other threads iterate a snapshot without ConcurrentModificationException.
 */
package com.gizwits.gizwifisdk.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK's devices; the engine's threads read the list while the main thread changes it.
 */
public class SDKEventManager {
    private static final SDKEventManager instance = new SDKEventManager();
    private final List<GizWifiBleDevice> bleDeviceList = new CopyOnWriteArrayList<>();

    public static SDKEventManager getInstance() {
        return instance;
    }

    /**
     * The live list, not a copy: MessageHandler adds to it directly.
     */
    public List<GizWifiBleDevice> getBleDeviceList() {
        return bleDeviceList;
    }
}
