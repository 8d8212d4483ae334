/*
 * Manages a single Bluetooth LE link from an Android app. A background thread scans in 10-second
 * rounds and keeps a list of advertisers whose advertisement BleConfigParse accepts. connectDevice
 * starts a connection thread that goes through GATT connect, a passcode request and login, and a
 * send thread writes queued frames in mtuSize chunks. Outgoing frames are built by makeFlag0Cmd
 * and makeFlag1Cmd; incoming notifications are rejoined by mergeCmd and dispatched by reply code
 * as Messages to the connected device's handler or to the shared MessageHandler. The threads share
 * currentState and are woken with LockSupport.unpark from GATT callbacks, timeoutHandler messages
 * and disconnectDevice. initEngine must run first, since it supplies the context, adapter and scan
 * callbacks.
 */
package com.gizwits.gizwifisdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.gizwifisdk.protocol.BleConfigParse;
import com.gizwits.gizwifisdk.protocol.CanUpdateInfo;
import com.gizwits.gizwifisdk.protocol.HardWareInfo;
import com.gizwits.gizwifisdk.protocol.OTACompleteParse;
import com.gizwits.gizwifisdk.protocol.OTAContinueParse;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckParse;
import com.gizwits.gizwifisdk.protocol.OTAResetParse;
import com.gizwits.gizwifisdk.protocol.OTASendDataReplyParse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Holds all link state in instance fields shared by the scan, connect and send threads, the GATT
 * callback, the state receiver and timeoutHandler; only some methods are synchronized, and the
 * queues use synchronized list wrappers.
 */
class BluetoothChannelEngine {
    /**
     * Pause in ms between scan rounds; it is also the polling interval while scanning is not
     * allowed.
     */
    private static final int SCAN_SLEEP_TIME = 1000;
    /**
     * Overall limit in ms for the GATT connect phase; when MSG_CONNECTTIMEOUT fires after it, the
     * connection thread gives up with a timeout error.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * timeoutHandler message codes: retry the GATT connect, end the connect phase, and stop
     * waiting for a command reply.
     */
    private static final int MSG_RECONNECT = 1;
    private static final int MSG_CONNECTTIMEOUT = 2;
    private static final int MSG_SENDCOMMAND_TIMEOUT = 3;
    /**
     * Link states in the order a successful connection passes through them: CONNECTING until both
     * characteristics are found, GETPASSCODE until a passcode reply arrives, LOGING until a login
     * reply with first content byte 0 arrives, then CONNECTED. CONNECT_TIMEOUT is set only by the
     * connect timeout message.
     */
    private static final int STATE_DISCONNECT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECT_TIMEOUT = 2;
    private static final int STATE_GETPASSCODE = 3;
    private static final int STATE_LOGING = 4;
    private static final int STATE_CONNECTED = 5;
    /**
     * UUID fragments matched with contains against lowercase characteristic UUID strings in
     * onServicesDiscovered and onCharacteristicChanged.
     */
    private static final String serviceUUID = "";
    private static final String commandUUID = "";
    private static final String notifyUUID = "";
    /**
     * Written from GATT callbacks, the handler, the receiver and the worker threads without a
     * lock; each parked thread reads it again after every wake-up to choose its next step.
     */
    private int currentState;

    /**
     * Loop flag of SearchDeviceThread; startScanDevice clears it together with an interrupt to
     * stop the running scan thread.
     */
    private boolean isSearchDevice;

    public BluetoothChannelEngine() {
    }

    /**
     * Returns the model picked by the last successful connectDevice lookup. It stays set after a
     * disconnect until Bluetooth is turned off or another device is picked.
     */
    public BleDeviceModel getConnectDevice() {
        return connectBleModel;
    }

    /**
     * Only the fully logged-in state counts; the passcode and login phases return false.
     */
    public boolean isConnected() {
        return currentState == STATE_CONNECTED;
    }

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Context mContext;

    BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Receives results from the LE scanner started in searchDevice and passes each device and its
     * raw advertisement to scanDeviceFilter.
     */
    ScanCallback scanCallback;
    /**
     * Target picked by connectDevice: startConnect opens GATT to connectDevice, and
     * getDeviceHandler looks up the listener by the model's mac.
     */
    BleDeviceModel connectBleModel;
    BluetoothDevice connectDevice;

    /**
     * tempDeviceList collects the devices seen in the current scan round and is replaced at the
     * start of each round. scanDeviceList is the published list; checkDevice removes an entry
     * after two rounds in which it was not seen.
     */
    List<BleDeviceModel> tempDeviceList = new ArrayList<>();
    List<BleDeviceModel> scanDeviceList = new ArrayList<>();
    /**
     * Macs of devices last reported offline; setFilterMacList keeps them free of duplicates.
     */
    List<String> filterMacList = new ArrayList<>();
    /**
     * Product keys passed to BleConfigParse with every advertisement; initEngine replaces this
     * list with the caller's list object itself.
     */
    List<String> filterPkList = new ArrayList<>();

    public List<String> getFilterMacList() {
        return filterMacList;
    }

    /**
     * Returns a snapshot of scanDeviceList as string maps: the mac without colons and in upper
     * case (e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"), the work status as its ordinal
     * number, the product key and the advertised name. With true it restarts scanning first, but
     * the scan runs on its own thread, so the returned list holds only devices already known.
     */
    public List<ConcurrentHashMap<String, String>> getBindSearchDeviceList(boolean isSearchDevice) {
        if (isSearchDevice) {
            startScanDevice();
        }
        List<ConcurrentHashMap<String, String>> deviceList = new ArrayList<>();
        for (int i = 0; i < scanDeviceList.size(); i++) {
            ConcurrentHashMap<String, String> device = new ConcurrentHashMap<>();
            String mac = scanDeviceList.get(i).getMac().replace(":", "").toUpperCase();
            device.put("mac", mac);
            device.put("bleWorkStatus", "" + scanDeviceList.get(i).getWorkStatus().ordinal());
            device.put("productKey", scanDeviceList.get(i).getPk());
            device.put("bleAlias", scanDeviceList.get(i).getBluetoothDevice().getName());
            deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * Time in ms to wait for a complete notification after a frame is written before
     * MSG_SENDCOMMAND_TIMEOUT fires.
     */
    public static final int SENDCOMMAND_TIMEOUT = 5000;
    /**
     * Serial number that the send thread popped from snList when it last wrote a frame;
     * request-timeout messages report it.
     */
    int currentSn;

    // OTA_Command
    private static final int PRE_OTA_CHECK_CALLBACK_CODE = 68;
    /**
     * Reply codes are compared with the unsigned low byte that onCharacteristicChanged takes from
     * the two code bytes of a merged frame.
     */
    private static final int SEND_OTA_DATA_CALLBACK_CODE = 72;
    private static final int OTA_COMPLETE_CALLBACK_CODE = 80;
    private static final int OTA_CONTINUE_CALLBACK_CODE = 82;

    private static final int GET_HARD_WARE_INFO_CALLBACK_CODE = 20;
    private static final int CHECK_CAN_UPDATE_CALLBACK_CODE = 66;
    /**
     * 145, 147 and 148 are the unsigned values of the code bytes 0x91, 0x93 and 0x94, which is
     * what the 0xFF mask in onCharacteristicChanged yields for those signed bytes.
     */
    private static final int BUSSINESS_91_CALLBACK_CODE = 145;
    private static final int BUSSINESS_94_CALLBACK_CODE = 148;
    private static final int BUSSINESS_93_CALLBACK_CODE = 147;

    private static final int OTA_RESET_OFFSET_CALL_BACK = 70;


    /**
     * Bytes per characteristic write; SendCommandThread splits a longer frame, e.g. 45 bytes go
     * out as writes carrying 20, 20 and 5 bytes.
     */
    private int mtuSize = 20;

    /**
     * Frame layout used to build and parse frames: HEAD_CODE, a variable-length length field, one
     * flag byte (0 or 1), two code bytes, then content. The length field counts the flag, code and
     * content bytes.
     */
    private static final byte[] HEAD_CODE = new byte[]{0x00, 0x00, 0x00, 0x03};
    /**
     * Flag byte values. A flag-1 control frame carries a did block after the serial number, as
     * controlDeviceWithDid builds it and the 0x93/0x94 reply parsing skips it.
     */
    private static final byte[] FLAG_0_CODE = new byte[]{0};
    private static final byte[] FLAG_1_CODE = new byte[]{1};

    /**
     * Reply codes for the login and passcode steps that LoginDeviceThread waits on.
     */
    private static final int LOGIN_DEVICE_CALLBACK_CODE = 9;
    private static final int GET_PASSCODE_CALLBACK_CODE = 7;

    /**
     * Returns the live list rather than a copy, so callers see scan changes as they happen.
     */
    public List<BleDeviceModel> getScanDeviceList() {
        return scanDeviceList;
    }

    /**
     * Snapshot of one advertiser. scanDeviceFilter creates a new model for each accepted
     * advertisement instead of updating the old one, so dismissCount restarts at 0 whenever an
     * entry is replaced.
     */
    class BleDeviceModel {
        BluetoothDevice bluetoothDevice;
        String mac;
        String pk;
        /**
         * Number of consecutive scan rounds in which the device was absent, as counted by
         * checkDevice.
         */
        int dismissCount;
        /**
         * Raw scan record bytes exactly as the scanner delivered them.
         */
        byte[] broadcast;
        GizBleWorkStatusType workStatus;

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        public byte[] getBroadcast() {
            return broadcast;
        }

        public void setBroadcast(byte[] broadcast) {
            this.broadcast = broadcast;
        }

        public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public int getDismissCount() {
            return dismissCount;
        }

        public void setDismissCount(int dismissCount) {
            this.dismissCount = dismissCount;
        }

        public GizBleWorkStatusType getWorkStatus() {
            return workStatus;
        }

        public void setWorkStatus(GizBleWorkStatusType state) {
            this.workStatus = state;
        }
    }

    /**
     * Keeps filterMacList in step with a device's network status. An offline device's mac is added
     * once. For any other status a listed mac is removed, and the link is dropped first if that
     * mac is the current target and it is logged in; unlisted macs are left alone.
     */
    public void setFilterMacList(GizWifiDevice deBleDevice) {
        SDKLog.e("netStatus:" + deBleDevice.getMacAddress() + " " + deBleDevice.getNetStatus());

        if (deBleDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOffline) {
            if (!filterMacList.contains(deBleDevice.getMacAddress())) {
                filterMacList.add(deBleDevice.getMacAddress());
            }
        } else {
            if (filterMacList.contains(deBleDevice.getMacAddress())) {
                if (connectBleModel != null && Utils.isMacEqual(connectBleModel.getMac(), deBleDevice.getMacAddress())) {
                    if (currentState == STATE_CONNECTED) {
                        disconnectDevice();
                    }
                }
                filterMacList.remove(deBleDevice.getMacAddress());
            }
        }
    }

    /**
     * Appends without a duplicate check; the list may be the object handed to initEngine.
     */
    public void setFilterPkList(String productKey) {
        filterPkList.add(productKey);
    }

    /**
     * Reacts to adapter power changes. On power-off it drops the target, the GATT client and both
     * device lists, then posts a net status change. On power-on it restarts the scan thread. The
     * turning-on and turning-off states are ignored.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives 1000, which matches none of the cases and falls through to
                // the default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Once the lists are cleared, connectDevice reports the device as not
                        // found until a new scan sees it again.
                        currentState = STATE_DISCONNECT;
                        connectDevice = null;
                        connectBleModel = null;
                        cleanGatt();
                        scanDeviceList.clear();
                        tempDeviceList.clear();
                        updateDeviceNetStatus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                    case BluetoothAdapter.STATE_ON:
                        startScanDevice();
                        break;
                    default:
                        Log.e("BlueToothError", "");
                }
            }
        }
    };

    private static BluetoothChannelEngine mInstance;

    /**
     * Creates the instance on the first call; synchronized so that concurrent first calls get the
     * same instance.
     */
    public synchronized static BluetoothChannelEngine getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothChannelEngine();
        }
        return mInstance;
    }

    /**
     * Sets up scanning and must run before scanning or connecting does anything, because
     * startScanDevice returns at once while mContext is null. The receiver is registered on the
     * application context, so it is not tied to the component that was passed in.
     */
    public void initEngine(final Context context, final List<String> filterPkList) {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                scanDeviceFilter(device, result.getScanRecord().getBytes());
                super.onScanResult(callbackType, result);
            }
        };
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                scanDeviceFilter(device, scanRecord);
            }
        };

        // Keeps an adapter set by an earlier call.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);

        // mContext must be assigned before startScanDevice below, which otherwise returns without
        // starting the scan thread.
        mContext = context;
        this.filterPkList = filterPkList;
        startScanDevice();
    }

    /**
     * Two models count as the same when mac, product key, work status and advertised name all
     * match, with a null or empty name treated as "". The raw advertisement bytes are not
     * compared, so a change only in those does not trigger an update.
     */
    private boolean isSameBleDevice(BleDeviceModel deviceA, BleDeviceModel deviceB) {
        String aName = deviceA.getBluetoothDevice().getName();
        String bName = deviceB.getBluetoothDevice().getName();
        if (TextUtils.isEmpty(aName)) {
            aName = "";
        }
        if (TextUtils.isEmpty(bName)) {
            bName = "";
        }
        return Utils.isMacEqual(deviceA.getMac(), deviceB.getMac()) && Utils.isMacEqual(deviceA.getPk(), deviceB.getPk())
                && deviceA.getWorkStatus() == deviceB.getWorkStatus() && bName.equals(aName);
    }

    /**
     * Linear search by mac using Utils.isMacEqual; returns the first matching index or -1.
     */
    private int getDevicesIndex(List<BleDeviceModel> devices, String mac) {
        int index = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (Utils.isMacEqual(devices.get(i).getMac(), mac)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Handles one advertisement: BleConfigParse decides, against filterPkList, whether it belongs
     * to a wanted device and supplies its mac, product key and work status. Synchronized with
     * checkDevice so that scan callbacks and the end-of-round cleanup never edit the lists at the
     * same time.
     */
    public synchronized void scanDeviceFilter(BluetoothDevice device, byte[] scanRecord) {
        BleConfigParse bleConfigParse = new BleConfigParse(scanRecord, filterPkList);
        // Devices without a name are skipped, as well as those without an address.
        if (device != null && device.getAddress() != null && device.getName() != null) {
            if (bleConfigParse.getSuccess()) {
                String mac = bleConfigParse.getMac();
                String pk = bleConfigParse.getProductKey();
                SDKLog.e("find Device :" + mac + "," + pk);
                int tmpIndex = getDevicesIndex(tempDeviceList, mac);
                int scanIndex = getDevicesIndex(scanDeviceList, mac);
                BleDeviceModel bleDeviceModel = new BleDeviceModel();
                bleDeviceModel.setBluetoothDevice(device);
                bleDeviceModel.setMac(mac);
                bleDeviceModel.setPk(pk);
                bleDeviceModel.setWorkStatus(bleConfigParse.getWorkStatus());
                bleDeviceModel.setBroadcast(scanRecord);
                // Recording the mac in the temp list marks it as seen this round; checkDevice uses
                // that mark to reset dismissCount.
                if (tmpIndex == -1) {
                    tempDeviceList.add(bleDeviceModel);
                } else {
                    tempDeviceList.set(tmpIndex, bleDeviceModel);
                }
                // A net status message goes out only for a new mac or when mac, product key,
                // status or name changed, not for every repeated advertisement.
                if (scanIndex == -1) {
                    scanDeviceList.add(bleDeviceModel);
                    updateDeviceNetStatus();
                } else {
                    BleDeviceModel oldDevice = scanDeviceList.get(scanIndex);
                    if (!isSameBleDevice(oldDevice, bleDeviceModel)) {
                        scanDeviceList.set(scanIndex, bleDeviceModel);
                        updateDeviceNetStatus();
                    }
                }
            }

        }
    }

    /**
     * Restarts scanning: a running SearchDeviceThread is stopped by clearing isSearchDevice and
     * interrupting it, then a new thread starts with the flag set. The interrupt makes the old
     * thread's current or next sleep throw, which ends its loop even though the flag is set back
     * to true right away.
     */
    public void startScanDevice() {
        if (mContext == null) {
            return;
        }
        if (isSearchDevice) {
            if (searchMeshDeviceThread != null) {
                isSearchDevice = false;
                searchMeshDeviceThread.interrupt();
            }
        }
        if (!isSearchDevice) {
            isSearchDevice = true;
            searchMeshDeviceThread = new SearchDeviceThread();
            searchMeshDeviceThread.start();
        }
    }

    /**
     * Queues the passcode request: code 00 06, flag 0 and no content, giving the 8-byte frame 00
     * 00 00 03 03 00 00 06.
     */
    private void getPasscode() {
        byte[] getPasscode = makeFlag0Cmd(new byte[]{0x00, 0x06}, null);
        sendCommand(getPasscode);
    }

    /**
     * LoginDeviceThread calls this only after the passcode reply has moved the state to LOGING,
     * which happens only when passcode is non-null.
     */
    private void loginDevice() {
        byte[] login = makeFlag0Cmd(new byte[]{0x00, 0x08}, passcode);
        sendCommand(login);
    }

    /**
     * Builds a flag-1 control frame with code 00 93 and queues it. Its content is the sn bytes, a
     * two-byte did length, the did and then the business payload. The sn joins snList, from which
     * the send thread pops one value per written frame. The did length keeps only the low 8 bits
     * of did.length, in the second byte.
     */
    public void controlDeviceWithDid(byte[] bussiness, byte[] did, int sn) {
        snList.add(sn);
        byte[] snByte = Utils.toHH(sn);
        byte[] didLength = new byte[]{0x00, (byte) did.length};
        byte[] contentBytes = new byte[snByte.length + didLength.length + did.length + bussiness.length];
        int position = 0;
        System.arraycopy(snByte, 0, contentBytes, position, snByte.length);
        position += snByte.length;

        System.arraycopy(didLength, 0, contentBytes, position, didLength.length);
        position += didLength.length;
        System.arraycopy(did, 0, contentBytes, position, did.length);
        position += did.length;

        System.arraycopy(bussiness, 0, contentBytes, position, bussiness.length);
        byte[] controlCmd = makeFlag1Cmd(new byte[]{0x00, (byte) 0x93}, contentBytes);
        sendCommand(controlCmd);
    }

    /**
     * Like controlDeviceWithDid but with flag 0 and no did block: the content is the sn bytes
     * followed by the business payload.
     */
    public void controlDeviceWithOutDid(byte[] bussiness, int sn) {
        snList.add(sn);
        byte[] snByte = Utils.toHH(sn);
        byte[] contentBytes = new byte[snByte.length + bussiness.length];
        int position = 0;
        System.arraycopy(snByte, 0, contentBytes, position, snByte.length);
        position += snByte.length;

        System.arraycopy(bussiness, 0, contentBytes, position, bussiness.length);
        byte[] controlCmd = makeFlag0Cmd(new byte[]{0x00, (byte) 0x93}, contentBytes);
        sendCommand(controlCmd);
    }

    /**
     * Queues a flag-0 frame with code 00 13 and no content; a reply under
     * GET_HARD_WARE_INFO_CALLBACK_CODE is parsed into HardWareInfo.
     */
    public void getDeviceHardware() {
        byte[] gethardware = makeFlag0Cmd(new byte[]{0x00, 0x13}, null);
        sendCommand(gethardware);
    }

    /**
     * Picks the content byte from the firmware type: 2 for MCU, and 1 for module and any other
     * type. For MCU the frame is 00 00 00 03 04 00 00 41 02, where the length 4 covers the flag,
     * two code bytes and one content byte.
     */
    public void checkDeviceCanUpdate(GizOTAFirmwareType type) {
        byte[] typeContent = new byte[]{1};
        switch (type) {

            case GizOTAFirmareMcu:
                typeContent = new byte[]{2};
                break;
            case GizOTAFirmareModule:
                typeContent = new byte[]{1};
                break;
            default:
                break;
        }
        byte[] checkCanUpdate = makeFlag0Cmd(new byte[]{0x00, 0x41}, typeContent);
        sendCommand(checkCanUpdate);
    }

    /**
     * Outgoing frame queue and the matching serial numbers. The send thread removes each frame
     * right after writing it, so a non-empty queue holds frames still waiting to be written.
     */
    List<byte[]> sendCommandList = Collections.synchronizedList(new ArrayList<byte[]>());
    List<Integer> snList = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Appends a frame and wakes the send thread only when the queue was empty; a frame queued
     * behind others goes out when a complete notification or the reply timeout wakes the thread.
     * For example, three frames queued together cause one wake-up: the first goes out at once, the
     * second after the first reply or 5 s, and the third after the next.
     */
    public void sendCommand(byte[] command) {
        sendCommandList.add(command);
        if (sendCommandList.size() == 1) {
            notifySendcommandThread();
        }
    }

    /**
     * Writes queued frames one per wake-up while the link is in the passcode, login or connected
     * state. It parks between frames and is woken by sendCommand, by any complete notification, by
     * the reply timeout, or on disconnect. After each wake-up it checks the state again and leaves
     * the loop once the link is gone.
     */
    private class SendCommandThread extends Thread {
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();
            // Evaluated before the first park, so a thread started after the link has already
            // dropped ends at once.
            boolean isConnected = currentState == STATE_LOGING || currentState == STATE_GETPASSCODE || currentState == STATE_CONNECTED;
            while (isConnected) {
                try {
                    // An unpark that arrives before park leaves a permit, so a wake-up sent while
                    // a frame was being written is not lost; several wake-ups collapse into one.
                    LockSupport.park();
                    isConnected = currentState == STATE_LOGING || currentState == STATE_GETPASSCODE || currentState == STATE_CONNECTED;
                    if (!isConnected || sendCommandList.size() == 0) {
                        continue;
                    }
                    Thread.sleep(100);
                    byte[] sendcommand;
                    // The head is read under the list's own lock, because disconnect handling may
                    // clear the list from another thread in between.
                    synchronized (sendCommandList) {
                        if (sendCommandList.size() == 0) {
                            continue;
                        }
                        sendcommand = sendCommandList.get(0);
                    }
                    // Armed for each frame and cancelled by notifySendcommandThread; if no
                    // complete notification arrives within SENDCOMMAND_TIMEOUT ms, timeoutHandler
                    // handles the missing reply and wakes this thread again.
                    timeoutHandler.sendEmptyMessageDelayed(MSG_SENDCOMMAND_TIMEOUT, SENDCOMMAND_TIMEOUT);
                    SDKLog.e("send ble command:" + Utils.bytesToHexString(sendcommand, " "));
                    // the command is written in chunks of mtuSize bytes
                    int lastChunk = (sendcommand.length - 1) / mtuSize;
                    for (int i = 0; i <= lastChunk; i++) {
                        int length;
                        if (i == lastChunk) {
                            length = sendcommand.length - (mtuSize * lastChunk);
                        } else {
                            length = mtuSize;
                        }
                        // Each write is a full mtuSize array, so the final chunk is followed by
                        // zero bytes up to mtuSize.
                        byte[] command = new byte[mtuSize];
                        System.arraycopy(sendcommand, (mtuSize * i), command, 0, length);
                        // A failed write, such as one hitting a null characteristic or GATT client
                        // after a disconnect, is logged, and the remaining chunks are still
                        // attempted.
                        try {
                            commandGattCharacteristic.setValue(command);
                            mBluetoothGatt.writeCharacteristic(commandGattCharacteristic);
                        } catch (Exception e) {
                            SDKLog.e("BLE Send Cmd Error:" + e.toString());
                        }
                        // Writes are not paced by onCharacteristicWrite, which only logs; this
                        // fixed 30 ms gap is the only spacing between chunks.
                        Thread.sleep(30);
                    }

                    // The oldest serial number becomes currentSn, which a later reply timeout
                    // reports.
                    if (snList.size() != 0) {
                        currentSn = snList.get(0);
                        snList.remove(0);
                    }
                    // The frame is removed right after writing, not when its reply arrives.
                    // Because removal is by array identity, removing a frame that a disconnect
                    // already cleared does nothing.
                    sendCommandList.remove(sendcommand);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Called when a frame completes, on the reply timeout and when a frame lands in an empty
     * queue. It cancels any pending reply timeout and wakes the send thread, which then writes the
     * next queued frame if there is one.
     */
    public void notifySendcommandThread() {
        timeoutHandler.removeMessages(MSG_SENDCOMMAND_TIMEOUT);
        if (sendCommandThread != null) {
            sendCommandThread.unLock();
        }
    }

    /**
     * Runs the connect sequence once for each connectDevice call: GATT connect with retries, the
     * passcode request, then login. It parks after each step until a callback, a timer or
     * disconnectDevice unparks it, then reads currentState to choose the next step. Every exit
     * reports through updateDeviceConnectStatus, except when the state has become DISCONNECT,
     * which returns silently.
     */
    private class LoginDeviceThread extends Thread {
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();
            // The retry message fires every 4 s while still connecting, and the overall timer ends
            // the attempt after CONNECT_TIMEOUT; both are scheduled before the first connect so
            // that they cover it.
            timeoutHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
            timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECTTIMEOUT, CONNECT_TIMEOUT);
            // startConnect closes any previous GATT client first, so each retry opens a fresh
            // connection. The loop ends once onServicesDiscovered, the timeout or a disconnect
            // changes the state.
            while (currentState == STATE_CONNECTING) {
                startConnect();
                LockSupport.park();
            }
            if (currentState == STATE_DISCONNECT) {
                return;
            } else if (currentState == STATE_CONNECT_TIMEOUT) {
                if (mBluetoothGatt != null) {
                    cleanGatt();
                }
                currentState = STATE_DISCONNECT;
                timeoutHandler.removeMessages(MSG_RECONNECT);
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
                return;
            } else {
                // Services found: stop both connect timers, send the passcode request, then wait
                // for its reply, a reply timeout or a disconnect.
                timeoutHandler.removeMessages(MSG_RECONNECT);
                timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
                getPasscode();
                LockSupport.park();
            }

            // getPasscode_complete
            if (currentState == STATE_DISCONNECT) {
                return;
            }

            // Still in GETPASSCODE after waking means no passcode reply with content arrived, e.g.
            // because the reply timeout fired, so the attempt is reported as refused.
            if (currentState == STATE_GETPASSCODE) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
                return;
            } else if (isJustGetPasscode) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                return;
            } else {
                loginDevice();
                LockSupport.park();
            }

            // loginDevice_complete
            if (currentState == STATE_DISCONNECT) {
                return;
            }
            // Still in LOGING means the login reply was missing or its first content byte was not
            // 0.
            if (currentState == STATE_LOGING) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
            } else {
                // On success, listeners receive both a net status update and the connect result.
                updateDeviceNetStatus();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
            }
        }
    }


    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the engine, which must have one. It drives connect retries, the connect timeout and the
     * per-frame reply timeout.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECT:
                    // A retry happens only while still connecting, and each retry re-arms itself,
                    // so retries repeat every 4 s until the state changes.
                    if (currentState == STATE_CONNECTING) {
                        notifyLoginDeviceThread();
                        sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
                    }
                    break;
                case MSG_CONNECTTIMEOUT:
                    // The state is marked before the unpark so that the connection thread sees
                    // CONNECT_TIMEOUT when it wakes.
                    removeMessages(MSG_RECONNECT);
                    currentState = STATE_CONNECT_TIMEOUT;
                    notifyLoginDeviceThread();
                    break;
                case MSG_SENDCOMMAND_TIMEOUT:
                    SDKLog.e("");
                    // During the passcode and login steps a missing reply wakes the connection
                    // thread with the state unchanged, which it reports as refused. Otherwise the
                    // timeout goes to the device handler with currentSn and
                    // GIZ_SDK_REQUEST_TIMEOUT.
                    if (currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                        notifyLoginDeviceThread();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("", currentSn);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT.name());
                        updateDeviceReceiveData(bundle);
                    }

                    // Frames still queued are written next, so one lost reply delays the queue by
                    // SENDCOMMAND_TIMEOUT instead of stalling it.
                    if (sendCommandList.size() != 0) {
                        notifySendcommandThread();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Worker threads: one scan thread, replaced by startScanDevice; one connection thread per
     * connectDevice call; one send thread, started on each service discovery that completes the
     * connect phase.
     */
    SearchDeviceThread searchMeshDeviceThread;
    LoginDeviceThread loginDeviceThread;
    SendCommandThread sendCommandThread;

    /**
     * Length of one scan in ms; the scan thread alternates 10 s scans with 1 s pauses.
     */
    private static final int SCAN_PERIOD = 10000;

    /**
     * Loops while isSearchDevice is set. When the app is in the foreground, the adapter is on and
     * Utils.isScreenLock returns true, it scans for SCAN_PERIOD, stops, and lets checkDevice drop
     * devices that were not seen; otherwise it only waits SCAN_SLEEP_TIME and checks again. An
     * interrupt ends the thread through the catch outside the loop.
     */
    private class SearchDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (isSearchDevice) {
                    // mBluetoothAdapter comes from initEngine and is read here without a null
                    // check.
                    if (!Utils.isApkBackground(mContext) && mBluetoothAdapter.isEnabled() && Utils.isScreenLock(mContext)) {
                        searchDevice();
                        Thread.sleep(SCAN_PERIOD);
                        stopSearch();
                        checkDevice();
                    }
                    Thread.sleep(SCAN_SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs at the end of each scan round, under the same lock as scanDeviceFilter. Each listed
     * device gains one dismissCount per round and is reset to 0 if its mac is in tempDeviceList;
     * devices that reach 2 are removed and a net status message goes out. Example: seen in round 1
     * (0), absent in round 2 (1, kept), absent in round 3 (2, removed). It returns without
     * counting under the same conditions that suspend scanning.
     */
    public synchronized void checkDevice() {
        if (Utils.isApkBackground(mContext) || !mBluetoothAdapter.isEnabled() || !Utils.isScreenLock(mContext)) {
            return;
        }
        boolean isChanged = false;
        // The current target is added as seen, so it stays listed while linked even if it stops
        // advertising.
        if (currentState != STATE_DISCONNECT && !tempDeviceList.contains(connectBleModel)) {
            tempDeviceList.add(connectBleModel);
        }
        List<BleDeviceModel> exitDeviceModels = new ArrayList<>();
        exitDeviceModels.addAll(scanDeviceList);
        for (int j = 0; j < scanDeviceList.size(); j++) {
            BleDeviceModel bleDeviceModel = scanDeviceList.get(j);
            bleDeviceModel.setDismissCount(bleDeviceModel.getDismissCount() + 1);
            for (int i = 0; i < tempDeviceList.size(); i++) {
                SDKLog.e("scanbledevice:" + bleDeviceModel.getMac() + " " + bleDeviceModel.getDismissCount());
                // Macs are compared here with String.equals, so only identical strings count as
                // the same device.
                if (bleDeviceModel.getMac().equals(tempDeviceList.get(i).getMac())) {
                    bleDeviceModel.setDismissCount(0);
                    exitDeviceModels.remove(bleDeviceModel);
                }
            }
            if (bleDeviceModel.getDismissCount() < 2) {
                exitDeviceModels.remove(bleDeviceModel);
            }
        }
        if (exitDeviceModels.size() != 0) {
            isChanged = true;
        }
        scanDeviceList.removeAll(exitDeviceModels);
        if (isChanged) {
            updateDeviceNetStatus();
        }
    }

    /**
     * Passcode bytes as a hex string without separators, or null while no passcode is stored.
     */
    public String getPasscodeStr() {
        if (passcode != null) {
            return Utils.bytesToHexString(passcode, "");
        }
        return null;
    }

    // decodes the variable-length field (7 bits per byte, high bit marks continuation)
    private int getCmdLength(byte[] src) {
        // Reads from index 4, right after HEAD_CODE, and returns 0 for null input. Example: bytes
        // AC 02 give 0xAC & 0x7F = 44; the high bit is set so reading continues, then 2 * 128 =
        // 256, for a total of 300.
        int length = 0;
        if (src != null) {
            int lengthCount = HEAD_CODE.length;
            int multiplier = 1;
            while (lengthCount < src.length) {
                int value = src[lengthCount] & 0xFF;
                length += (value & 0x7f) * multiplier;
                multiplier = multiplier * 128;
                lengthCount++;
                if ((value & 0x80) <= 0) {
                    break;
                }
            }
        }
        return length;
    }

    /**
     * Returns (first code byte << 8) + second code byte, using signed bytes, read after HEAD_CODE,
     * the length field and the flag byte. For 00 93 the sum is -109, and the caller's & 0xFF turns
     * it into 147; because the first byte only adds multiples of 256, the mask leaves just the
     * second byte.
     */
    private int getCmdCode(byte[] src) {
        int lengthCount = HEAD_CODE.length;
        lengthCount += getCmdLengthCount(src);
        return (src[lengthCount + FLAG_0_CODE.length] << 8) + src[lengthCount + FLAG_0_CODE.length + 1];
    }

    /**
     * Returns the flag byte, which sits right after the length field; it is 0 or 1 for frames
     * accepted by isCmdHead.
     */
    private int getFlagCode(byte[] src) {
        int lengthCount = HEAD_CODE.length;
        lengthCount += getCmdLengthCount(src);
        return src[lengthCount];
    }

    /**
     * Content is everything after the flag and the two code bytes. It is null when the decoded
     * length is 0 or the frame is too short to hold the header, length field, flag and code. A
     * frame that ends right after its code, like the 8-byte passcode request, yields an empty
     * array rather than null.
     */
    private byte[] getCmdContent(byte[] src) {
        if (getCmdLength(src) == 0) {
            return null;
        }
        int lengthCount = HEAD_CODE.length;
        lengthCount += getCmdLengthCount(src);
        if (src.length < lengthCount + 2 + 1) {
            return null;
        }

        byte[] returnBytes = new byte[src.length - lengthCount - 2 - 1];
        System.arraycopy(src, lengthCount + 2 + 1, returnBytes, 0, returnBytes.length);
        return returnBytes;
    }

    /**
     * Counts the bytes of the length field from the high bit of bytes 4, 5 and 6, so the result is
     * 1 to 4; e.g. AC 02 gives 2.
     */
    private int getCmdLengthCount(byte[] src) {
        int lengthCount = 1;
        if (src.length > 4 && (src[4] & 0xff) >= 0X80) {
            lengthCount++;
            if (src.length > 5 && (src[5] & 0xff) >= 0X80) {
                lengthCount++;
                if (src.length > 6 && (src[6] & 0xff) >= 0X80) {
                    lengthCount++;
                }
            }
        }
        return lengthCount;
    }

    /**
     * Reassembly state for mergeCmd, carried across notifications.
     */
    boolean isStartMerge;
    byte[] finalCmd;
    int cmdLength;

    // joins notification fragments until a whole command has arrived
    private byte[] mergeCmd(byte[] cmd) {
        // A fragment that looks like a frame head restarts the buffer and sets the expected total
        // to HEAD_CODE plus the length field plus the decoded length. Fragments are then appended
        // until that total is reached exactly; for the passcode request layout the total is 4 + 1
        // + 3 = 8. Fragments arriving with no frame open are dropped, and if appending overshoots
        // the total, nothing is returned until the next head fragment.
        if (cmd == null) {
            return null;
        }
        byte[] lastCmd = finalCmd;
        if (isCmdHead(cmd)) {
            isStartMerge = true;
            cmdLength = getCmdLength(cmd) + getCmdLengthCount(cmd) + HEAD_CODE.length;
            finalCmd = new byte[0];
            lastCmd = new byte[0];
        }

        if (isStartMerge) {
            finalCmd = new byte[lastCmd.length + cmd.length];
            System.arraycopy(lastCmd, 0, finalCmd, 0, lastCmd.length);
            System.arraycopy(cmd, 0, finalCmd, lastCmd.length, cmd.length);
            if (finalCmd.length == cmdLength) {
                isStartMerge = false;
                return finalCmd;
            }
        }
        return null;
    }

    /**
     * Accepts a fragment as the start of a frame when it begins with 00 00 00 03, is long enough
     * for the length field, flag and two code bytes, has a flag of 0 or 1, and has a first code
     * byte of 0.
     */
    private boolean isCmdHead(byte[] cmd) {
        if (cmd.length < 7) {
            return false;
        }
        if (cmd[0] != 0) {
            return false;
        }
        if (cmd[1] != 0) {
            return false;
        }
        if (cmd[2] != 0) {
            return false;
        }
        if (cmd[3] != 0x03) {
            return false;
        }
        if (cmd.length < 7 + getCmdLengthCount(cmd)) {
            return false;
        }
        if ((cmd[4 + getCmdLengthCount(cmd)] & 0xFF) > 1) {
            return false;
        }
        if (cmd[5 + getCmdLengthCount(cmd)] != 0x00) {
            return false;
        }
        return true;
    }

    /**
     * Content of the last passcode reply; it is sent back as the login content and exposed in hex
     * by getPasscodeStr.
     */
    byte[] passcode;
    /**
     * Found in onServicesDiscovered and cleared by the disconnect callback; SendCommandThread
     * writes to commandGattCharacteristic.
     */
    private BluetoothGattCharacteristic commandGattCharacteristic, notifyGattCharacteristic;

    /**
     * Current GATT client; startConnect replaces it, and cleanGatt closes it and sets it to null.
     */
    private BluetoothGatt mBluetoothGatt;


    /**
     * Moves the link forward from GATT events: connection changes, the service discovery that
     * opens the passcode step, and notifications that complete replies.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            System.out.println("Connected Status:" + newState);
            // On connect, service discovery is requested; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                System.out.println("Connected to GATT server.");
                // Attempts to discover services after successful connection.
                System.out.println("Attempting to start service discovery");
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // During the connect phase a disconnect is left to LoginDeviceThread's retry and
                // timeout timers. Otherwise the link is torn down, the send queue is emptied and
                // the send thread is woken, so it sees DISCONNECT and ends.
                if (currentState != STATE_CONNECTING) {
                    currentState = STATE_DISCONNECT;
                    cleanGatt();
                    sendCommandList.clear();
                    if (sendCommandThread != null) {
                        sendCommandThread.unLock();
                    }
                    commandGattCharacteristic = null;
                    notifyGattCharacteristic = null;
                    updateDeviceNetStatus();
                }
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e("" + Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e("ble write:" + Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Only notifications from a characteristic whose UUID contains commandUUID are
            // processed.
            if (!characteristic.getUuid().toString().contains(commandUUID.toLowerCase())) {
                return;
            }
            // mergeCmd returns null until a whole frame has arrived, so a partial notification
            // ends here without waking the send thread.
            byte[] data = mergeCmd(characteristic.getValue());
            if (data == null) {
                return;
            }
            int cmd = getCmdCode(data) & 0xFF;
            SDKLog.e("cmd:" + cmd + " finaldata:" + Utils.bytesToHexString(data, " "));
            byte[] content = getCmdContent(data);
            Bundle bundle = new Bundle();
            switch (cmd) {
                case GET_HARD_WARE_INFO_CALLBACK_CODE:
                    // Each parsed reply below gets a fresh Utils.getSn value rather than the
                    // request's sn. If parsing throws, the exception is swallowed and no message
                    // is sent.
                    int sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        HardWareInfo hardWareInfo = new HardWareInfo(data);
                        bundle.putParcelable("hardwareinfo", hardWareInfo);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateHardwareInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case CHECK_CAN_UPDATE_CALLBACK_CODE:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        CanUpdateInfo canUpdateInfo = new CanUpdateInfo(data);
                        bundle.putParcelable("canUpdateInfo", canUpdateInfo);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateCanUpdateInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case OTA_CONTINUE_CALLBACK_CODE:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        OTAContinueParse continueParse = new OTAContinueParse(data);
                        bundle.putParcelable("continueParse", continueParse);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateContinueInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case OTA_RESET_OFFSET_CALL_BACK:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        OTAResetParse resetData = new OTAResetParse(data);
                        bundle.putParcelable("resetData", resetData);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateResetInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case PRE_OTA_CHECK_CALLBACK_CODE:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        OTAPreCheckParse otaPreCheckInfo = new OTAPreCheckParse(data);
                        bundle.putParcelable("otaPreCheckInfo", otaPreCheckInfo);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updatePreCheckInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case SEND_OTA_DATA_CALLBACK_CODE:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        OTASendDataReplyParse sendDataReply = new OTASendDataReplyParse(data);
                        bundle.putParcelable("sendDataReply", sendDataReply);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateDataReplyInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case OTA_COMPLETE_CALLBACK_CODE:
                    sn = Utils.getSn();
                    bundle.putInt("", sn);
                    try {
                        OTACompleteParse completeData = new OTACompleteParse(data);
                        bundle.putParcelable("completeData", completeData);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                        updateCompleteInfo(bundle);
                    } catch (Exception e) {

                    }
                    break;
                case BUSSINESS_91_CALLBACK_CODE:
                    // This reply carries sn 0 and the whole content as its payload.
                    bundle.putInt("", 0);
                    bundle.putByteArray("bussiness", content);
                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                    updateDeviceReceiveData(bundle);
                    break;
                case BUSSINESS_93_CALLBACK_CODE:
                case BUSSINESS_94_CALLBACK_CODE:
                    // Content starts with a 4-byte sn. In frames with flag 1 a 2-byte did length
                    // and the did follow, and both are skipped so only the business payload is
                    // delivered. Example: 4 sn bytes, 00 06, 6 did bytes and 3 payload bytes give
                    // startPosition 4 + 2 + 6 = 12 and a 3-byte payload.
                    if (content == null || content.length < 4) {
                        break;
                    }
                    byte[] snbyte = new byte[4];
                    System.arraycopy(content, 0, snbyte, 0, 4);
                    sn = Utils.toInt(snbyte);
                    bundle.putInt("", sn);

                    int startPosition = 4;
                    if (getFlagCode(data) == 1) {
                        if (content.length <= startPosition + 1) {
                            break;
                        }
                        // Only the low length byte is read, as a signed byte; a value above 127
                        // makes startPosition negative, and the range check below then drops the
                        // reply.
                        startPosition += 2 + content[startPosition + 1];
                    }
                    if (startPosition < 0 || startPosition > content.length) {
                        break;
                    }
                    byte[] bussiness = new byte[content.length - startPosition];
                    System.arraycopy(content, startPosition, bussiness, 0, bussiness.length);
                    bundle.putByteArray("bussiness", bussiness);
                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                    updateDeviceReceiveData(bundle);
                    break;
                case LOGIN_DEVICE_CALLBACK_CODE:
                    // Login succeeds only when the first content byte is 0; any other reply leaves
                    // the state at LOGING, which LoginDeviceThread reports as refused.
                    if (content != null && content.length > 0 && content[0] == 0) {
                        currentState = STATE_CONNECTED;
                    }
                    notifyLoginDeviceThread();
                    break;
                case GET_PASSCODE_CALLBACK_CODE:
                    // The passcode is taken from the characteristic's current value; any non-null
                    // content, even an empty array, moves the state to LOGING.
                    passcode = getCmdContent(characteristic.getValue());
                    if (passcode != null) {
                        currentState = STATE_LOGING;
                    }
                    notifyLoginDeviceThread();
                    break;
            }
            // Every complete frame, whatever its code, cancels the reply timeout and lets the next
            // queued frame go out.
            notifySendcommandThread();
        }

        // Searches all services for the command and notify characteristics and enables
        // notifications on the notify one. The first time both are known while still connecting,
        // the state moves to GETPASSCODE, a new send thread starts, and the connection thread is
        // woken to request the passcode.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices == null)
                return;
            for (BluetoothGattService gattService : gattServices) {
                SDKLog.e("find BluetoothGattService uuid:" + gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().contains(commandUUID.toLowerCase())) {
                        commandGattCharacteristic = gattCharacteristic;
                        SDKLog.e("find commandUUID:" + gattCharacteristic.getUuid().toString());
                    }
                    if (gattCharacteristic.getUuid().toString().contains(notifyUUID.toLowerCase())) {
                        notifyGattCharacteristic = gattCharacteristic;
                        SDKLog.e("find notifyUUID:" + gattCharacteristic.getUuid().toString());
                        mBluetoothGatt.setCharacteristicNotification(notifyGattCharacteristic, true);
                    }
                    if (commandGattCharacteristic != null && notifyGattCharacteristic != null) {
                        if (currentState == STATE_CONNECTING) {
                            currentState = STATE_GETPASSCODE;
                            sendCommandThread = new SendCommandThread();
                            sendCommandThread.start();
                            notifyLoginDeviceThread();
                        }
                    }
                }
            }

        }
    };

    /**
     * Connects to the scanned device with this mac; isGetPasscode selects passcode-only mode,
     * which closes the link once the passcode is read. A repeat call for the current target
     * returns silently while connecting and reports success at once while connected. A mac that is
     * not in scanDeviceList reports GIZ_OPENAPI_DEVICE_NOT_FOUND. The caller's thread must have a
     * Looper, because a Handler is created here.
     */
    public void connectDevice(String mac, boolean isGetPasscode) {
        isJustGetPasscode = isGetPasscode;
        if (connectBleModel != null && Utils.isMacEqual(connectBleModel.getMac(), mac)) {
            if (currentState == STATE_CONNECTING || currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                return;
            } else if (currentState == STATE_CONNECTED) {
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                return;
            }
        }
        connectDevice = null;
        // If the list holds the same mac twice, the last match wins.
        for (int i = 0; i < scanDeviceList.size(); i++) {
            if (Utils.isMacEqual(scanDeviceList.get(i).getMac(), mac)) {
                connectBleModel = scanDeviceList.get(i);
                connectDevice = connectBleModel.getBluetoothDevice();
            }
        }
        if (connectDevice == null) {
            updateDeviceConnectStatus(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND);
            return;
        }
        int delayTime = 0;
        // connectDevice is non-null at this point, so any previous link is always dropped and the
        // connection thread starts 300 ms later on the caller's looper.
        if (connectDevice != null) {
            disconnectDevice();
            delayTime = 300;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The state is set before the thread starts, because its connect loop runs only
                // while the state is CONNECTING.
                currentState = STATE_CONNECTING;
                SDKLog.e("start connect bt device");
                loginDeviceThread = new LoginDeviceThread();
                loginDeviceThread.start();
            }
        }, delayTime);
    }

    /**
     * Closes any previous GATT client and opens a new one without auto-connect, requesting LE
     * transport where the API level offers it; events arrive in mGattCallback. connectDevice must
     * already be set.
     */
    public void startConnect() {
        cleanGatt();
        if (Build.VERSION.SDK_INT >= 26) {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback);
        }


    }

    /**
     * Wakes the connection thread if one has been started; the permit makes an early wake-up count
     * for its next park.
     */
    public void notifyLoginDeviceThread() {
        if (loginDeviceThread != null) {
            loginDeviceThread.unLock();
        }
    }

    /**
     * Wakes the connection thread and cancels its connect timers. Then, if a GATT client exists,
     * it closes it, sets DISCONNECT and wakes the send thread so that it leaves its loop; with no
     * client the state is left unchanged.
     */
    public synchronized void disconnectDevice() {
        notifyLoginDeviceThread();
        timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
        timeoutHandler.removeMessages(MSG_RECONNECT);
        if (mBluetoothGatt != null) {
            cleanGatt();
            currentState = STATE_DISCONNECT;
            if (sendCommandThread != null) {
                sendCommandThread.unLock();
            }
        }
    }

    /**
     * Disconnects and closes the client together; setting it to null makes repeated calls do
     * nothing.
     */
    private void cleanGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Posts message code 8 with no data to the shared MessageHandler; it is called whenever the
     * scanned list or the link state changes.
     */
    private void updateDeviceNetStatus() {
        Message message = new Message();
        message.what = 8;
        MessageHandler.getSingleInstance().getHandler().sendMessage(message);
    }

    /**
     * Each update method posts its own message code with the given bundle to the connected
     * device's handler: 3 data, 4 hardware, 5 update check, 6 pre-check, 7 data reply, 8 complete,
     * 9 reset, 10 continue. The message is dropped when getDeviceHandler finds no handler.
     */
    private void updateDeviceReceiveData(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 3;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateHardwareInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 4;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateCanUpdateInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 5;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateResetInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 9;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updatePreCheckInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 6;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateDataReplyInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 7;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateCompleteInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 8;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void updateContinueInfo(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        message.what = 10;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Set by every connectDevice call and read when reporting the result, where it chooses between
     * the shared handler and the device handler.
     */
    boolean isJustGetPasscode;

    /**
     * In passcode-only mode it sends code 9 to the shared MessageHandler, with the error code as
     * obj and a bundle holding the passcode (only on success), the mac and the product key.
     * Otherwise it sends code 1 with the error code to the connected device's handler, if there is
     * one.
     */
    private void updateDeviceConnectStatus(GizWifiErrorCode errorCode) {
        if (isJustGetPasscode) {
            Message message = new Message();
            message.obj = errorCode;
            message.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("passcode", errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS ? getPasscodeStr() : null);
            if (connectBleModel != null) {
                String mac = connectBleModel.getMac();
                String productKey = connectBleModel.getPk();
                bundle.putString("mac", mac);
                bundle.putString("productKey", productKey);
            }
            message.setData(bundle);
            MessageHandler.getSingleInstance().getHandler().sendMessage(message);
        } else {
            Message message = new Message();
            message.obj = errorCode;
            message.what = 1;
            Handler handler = getDeviceHandler();
            if (handler != null) {
                handler.sendMessage(message);
            }
        }

    }

    /**
     * Finds the GizWifiBleDevice in SDKEventManager whose mac matches the connected model; returns
     * null when no model is set or nothing matches.
     */
    public Handler getDeviceHandler() {
        Handler handler = null;
        if (connectBleModel != null) {
            List<GizWifiBleDevice> deviceList = SDKEventManager.getInstance().getBleDeviceList();
            for (GizWifiBleDevice gizWifiDevice : deviceList) {
                if (Utils.isMacEqual(gizWifiDevice.getMacAddress(), connectBleModel.getMac())) {
                    handler = gizWifiDevice.getBleHandler();
                    break;
                }
            }
        }
        return handler;
    }


    /**
     * Builds a flag-0 frame from HEAD_CODE, the length field from getLength, the flag, the code
     * bytes and the content; null content counts as empty. The length covers flag, code and
     * content, e.g. code 00 41 with 1 content byte gives 4.
     */
    private byte[] makeFlag0Cmd(byte[] cmdBytes, byte[] contentBytes) {
        if (contentBytes == null) {
            contentBytes = new byte[]{};
        }
        int position = 0;
        byte[] length = Utils.hexStringToBytes(getLength(cmdBytes.length + contentBytes.length + FLAG_0_CODE.length));
        byte[] srcBytes = new byte[HEAD_CODE.length + length.length + FLAG_0_CODE.length + cmdBytes.length + contentBytes.length];
        System.arraycopy(HEAD_CODE, 0, srcBytes, position, HEAD_CODE.length);
        position += HEAD_CODE.length;

        System.arraycopy(length, 0, srcBytes, position, length.length);
        position += length.length;

        System.arraycopy(FLAG_0_CODE, 0, srcBytes, position, FLAG_0_CODE.length);
        position += FLAG_0_CODE.length;

        System.arraycopy(cmdBytes, 0, srcBytes, position, cmdBytes.length);
        position += cmdBytes.length;

        System.arraycopy(contentBytes, 0, srcBytes, position, contentBytes.length);
        position += contentBytes.length;
        return srcBytes;
    }

    /**
     * Same layout as makeFlag0Cmd but with flag byte 1; both flag arrays are one byte long, so
     * sizing the array with FLAG_0_CODE gives the same length.
     */
    private byte[] makeFlag1Cmd(byte[] cmdBytes, byte[] contentBytes) {
        if (contentBytes == null) {
            contentBytes = new byte[]{};
        }
        int position = 0;
        byte[] length = Utils.hexStringToBytes(getLength(cmdBytes.length + contentBytes.length + FLAG_1_CODE.length));
        byte[] srcBytes = new byte[HEAD_CODE.length + length.length + FLAG_0_CODE.length + cmdBytes.length + contentBytes.length];
        System.arraycopy(HEAD_CODE, 0, srcBytes, position, HEAD_CODE.length);
        position += HEAD_CODE.length;

        System.arraycopy(length, 0, srcBytes, position, length.length);
        position += length.length;

        System.arraycopy(FLAG_1_CODE, 0, srcBytes, position, FLAG_1_CODE.length);
        position += FLAG_1_CODE.length;

        System.arraycopy(cmdBytes, 0, srcBytes, position, cmdBytes.length);
        position += cmdBytes.length;

        System.arraycopy(contentBytes, 0, srcBytes, position, contentBytes.length);
        position += contentBytes.length;
        return srcBytes;
    }

    // encodes a length as variable-length bytes (7 bits each, low part first) in hex
    private String getLength(int x) {
        // Each byte holds 7 bits, plus 128 when more bytes follow. Example: for 300, 300 % 128 =
        // 44, so the first byte is 44 + 128 = 0xac, followed by getLength(2) = "02", giving
        // "AC02". Values under 128 take a single byte.
        if (x < 128) {
            return getHexStr(x).toUpperCase();
        } else {
            return (getHexStr(x % 128 + 128) + getLength((x - x % 128) / 128)).toUpperCase();
        }
    }

    /**
     * Pads to two hex digits, which is correct for 0 to 255; getLength only passes values in that
     * range.
     */
    private String getHexStr(int x) {
        String str = Integer.toHexString(x);
        return str.length() == 2 ? str : "0" + str;
    }


    /**
     * Starts a new round by replacing tempDeviceList, so checkDevice sees only the devices found
     * in this scan.
     */
    private void searchDevice() {
        tempDeviceList = new ArrayList<>();
        SDKLog.e("startSearchMeshDevice");
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    /**
     * Returns quietly when the adapter or scanner is missing, since the adapter may have been
     * turned off during the 10 s scan.
     */
    private void stopSearch() {
        if (mBluetoothAdapter == null) {
            return;
        }

        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (scanner == null) {
            return;
        }

        scanner.stopScan(scanCallback);
    }

}
