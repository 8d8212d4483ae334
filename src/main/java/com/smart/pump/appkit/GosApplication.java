/*
 * Holds one app-wide send counter that callers step and read.
 */
package com.smart.pump.appkit;

import android.app.Application;

/**
 * Keeps the send counter that every screen puts in CmdList[1] and compares with the echoed
 * CmdListBack[1]. That byte is signed, so the counter runs 1..127 and then starts at 1 again.
 */
public class GosApplication extends Application {
    private int sendCnt;

    public void SetSend_Cnt() {
        // Reads 0 until the first call; 126 % 127 + 1 = 127, then 127 % 127 + 1 = 1.
        sendCnt = sendCnt % 127 + 1;
    }

    public int GetSend_Cnt() {
        return sendCnt;
    }
}
