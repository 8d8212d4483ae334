/*
 * Lets the user read and change two voltage setpoints, an over-voltage value and an under-voltage
 * value, on a Gizwits Wi-Fi device. onCreate takes the device from the launching Intent, builds
 * the screen and sends a 0xb0 read command. The plus/minus buttons and the two seek bars edit the
 * setpoints within the current bounds, and the save button packs both setpoints into a 0xa2 frame.
 * Device replies come in through didReceiveData and are posted to mHandler as UPDATE_UI, where
 * updateUI checks the reply's sequence byte, picks the bounds and decodes both setpoints. A
 * network status other than controlled posts DISCONNECT, which closes the screen.
 */
package com.smart.pump.appkit.ControlModule;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;


public class UserOverVolActivity extends GosControlModuleBaseActivity
        implements View.OnClickListener{

    /**
     * Over-voltage setpoint in volts, shown in View_Cfg_P07 and sent as bytes 4 and 5 of the 0xa2
     * frame.
     */
    private int Over_Vol_Set ;
    /**
     * Under-voltage setpoint in volts, shown in View_Cfg_P08 and sent as bytes 2 and 3 of the 0xa2
     * frame.
     */
    private int Less_Ovl_Set;

    /**
     * These defaults are used until a 0xb0 reply replaces them with one of five sets chosen by
     * vol_Sel. Each seek bar's progress is an offset from its minimum, so the setpoint equals min
     * plus progress.
     */
    private int Over_Ovl_minValue = 264;
    private int Over_Ovl_maxValue = 456;
    private int Less_Ovl_minValue = 176;
    private int Less_Ovl_maxValue = 380;

    /**
     * High nibble of reply byte 12. Only the values 0 to 4 change the bounds.
     */
    private  int vol_Sel;


    /**
     * Set only by showProgressBar, so didUpdateNetStatus checks it for null before cancelling.
     */
    private ProgressDialog progressDialog;

    /**
     * Taken from the launching Intent in GizDevInit. Every send writes to this device.
     */
    private GizWifiDevice mDevice;

    private TextView View_Cfg_P07,View_Cfg_P08;
    private TextView Text_Cfg_P07_min_Val,Text_Cfg_P07_max_Val,Text_Cfg_P08_min_Val,Text_Cfg_P08_max_Val;
    private ImageButton Over_VOL_ADD,Over_VOL_DEC;
    private ImageButton LESS_VOL_ADD,LESS_VOL_DEC;
    private ImageButton Save_cfg_btn,Read_cfg_btn;

    private SeekBar P07_Cfg_Set_SeekBar,P08_Cfg_Set_SeekBar;

    /**
     * Each ordinal is sent as Message.what, and handleMessage turns it back with values()[what],
     * so reordering these constants changes which case a message reaches.
     */
    private enum handler_key {
        // 更新界面
        UPDATE_UI,
        // 设备断开连接
        DISCONNECT
    }

    /**
     * Starts both setpoints at their lower bounds, which matches the progress 0 that UI_Event_Init
     * gives both seek bars.
     */
    private void InitDat(){
            Over_Vol_Set =  Over_Ovl_minValue;
            Less_Ovl_Set = Less_Ovl_minValue;
    }
    /**
     * Must run before any send, because SendListCmd and SendVolMaxNin write to mDevice. onCreate
     * calls it ahead of the first 0xb0 read.
     */
    private void GizDevInit(){
        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra("GizWifiDevice");
        mDevice.setListener(gizWifiDeviceListener);
        Log.i("Apptest",mDevice.getDid());
        mDevice.getDeviceStatus();
        InitDat();
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so only code can close it.
     */
    private void showProgressBar(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("等待获取数据中");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    private void hideProgressBar(){
        progressDialog.dismiss();
    }
    /**
     * Needs setContentView to have run first, otherwise findViewById finds none of these views.
     */
    private void UI_Event_Init(){
        View_Cfg_P07 = (TextView)findViewById(R.id.P07_Val_View);
        View_Cfg_P08 = (TextView)findViewById(R.id.P08_Val_View);
        Text_Cfg_P07_min_Val = (TextView)findViewById(R.id.Cfg_P07_min_Val);
        Text_Cfg_P07_max_Val = (TextView)findViewById(R.id.Cfg_P07_max_Val);
        Text_Cfg_P08_min_Val = (TextView)findViewById(R.id.Cfg_P08_min_Val);
        Text_Cfg_P08_max_Val = (TextView)findViewById(R.id.Cfg_P08_max_Val);


        Over_VOL_ADD = (ImageButton)findViewById(R.id.Over_Vol_Add);
        Over_VOL_DEC = (ImageButton)findViewById(R.id.Over_Vol_Dec);
        LESS_VOL_ADD = (ImageButton)findViewById(R.id.LessVol_Add);
        LESS_VOL_DEC = (ImageButton)findViewById(R.id.LessVol_Dec);

        Save_cfg_btn = (ImageButton)findViewById(R.id.VolCfgSave) ;
        Read_cfg_btn = (ImageButton)findViewById(R.id.VolCfgRead);

        P07_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.P07_seekBar);
        P08_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.P08_seekBar);

        Over_VOL_ADD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the upper bound, then moves the bar to the new offset. With min 264, a
                // setpoint of 265 gives progress 1. The programmatic setProgress also fires
                // onProgressChanged, which derives the same value again.
                if(Over_Vol_Set< Over_Ovl_maxValue) {
                    Over_Vol_Set++;
                }
                P07_Cfg_Set_SeekBar.setProgress(Over_Vol_Set - Over_Ovl_minValue);
                View_Cfg_P07.setText(String.valueOf(Over_Vol_Set)+ "V");
            }
        });
        Over_VOL_DEC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the lower bound, so at 264 (default min) a press leaves both the value
                // and progress 0 unchanged.
                if(Over_Vol_Set>Over_Ovl_minValue) {
                    Over_Vol_Set--;
                }
                View_Cfg_P07.setText(String.valueOf(Over_Vol_Set)+ "V");
                P07_Cfg_Set_SeekBar.setProgress(Over_Vol_Set - Over_Ovl_minValue);
            }
        });
        LESS_VOL_ADD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same clamp and sync as the over-voltage button, applied to the under-voltage
                // range.
                if(Less_Ovl_Set<Less_Ovl_maxValue) {
                    Less_Ovl_Set++;
                }
                View_Cfg_P08.setText(String.valueOf(Less_Ovl_Set)+ "V");
                P08_Cfg_Set_SeekBar.setProgress(Less_Ovl_Set - Less_Ovl_minValue);
            }
        });
        LESS_VOL_DEC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press at the minimum leaves the value unchanged, but it still rewrites the
                // label and the bar.
                if(Less_Ovl_Set>Less_Ovl_minValue) {
                    Less_Ovl_Set--;
                }
                View_Cfg_P08.setText(String.valueOf(Less_Ovl_Set)+ "V");
                P08_Cfg_Set_SeekBar.setProgress(Less_Ovl_Set - Less_Ovl_minValue);
            }
        });
        // The bar counts steps from the minimum, so with the defaults it spans 456 - 264 = 192
        // steps.
        P07_Cfg_Set_SeekBar.setMax( Over_Ovl_maxValue - Over_Ovl_minValue);
        P07_Cfg_Set_SeekBar.setProgress(0);
        P07_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the offset back to volts. Progress 10 with min 264 gives 274V.
                Over_Vol_Set = progress + Over_Ovl_minValue;
                View_Cfg_P07.setText(String.valueOf(Over_Vol_Set)+ "V");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // With the defaults this bar spans 380 - 176 = 204 steps.
        P08_Cfg_Set_SeekBar.setMax( Less_Ovl_maxValue - Less_Ovl_minValue);
        P08_Cfg_Set_SeekBar.setProgress(0);
        P08_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 with min 176 gives 176V. After a reply sets min to 0, the progress
                // equals the voltage.
                Less_Ovl_Set =  progress+ Less_Ovl_minValue;
                View_Cfg_P08.setText(String.valueOf(Less_Ovl_Set)+ "V");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Sends the setpoints as they are now held, with no read-back. The read button repeats the
        // 0xb0 request that onCreate sends.
        Save_cfg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendVolMaxNin();
            }
        });
        Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendListCmd((byte)(0xb0));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_voltage_level);
        GizDevInit();
        UI_Event_Init();
        // The initial read is what replaces the default bounds and setpoints with the device's own
        // values.
        SendListCmd((byte)(0xb0));
        Log.d("Mlog","Oncreat");
    }



    /**
     * Has no effect, because every button gets its own listener in UI_Event_Init.
     */
    @Override
    public void onClick(View v) {




    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Mlog","resume");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called only from mRunnable when the device is not in the controlled state.
     */
    private void toastDeviceNoReadyAndExit() {
        Toast.makeText(this, "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    private void toastDeviceDisconnectAndExit() {
        Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
        this.finish();
    }


    /**
     * Builds an 8-byte frame: byte 0 is the command and byte 1 is the send count modulo 256, so a
     * count of 300 gives 44. SetSend_Cnt is called before GetSend_Cnt, so the frame carries the
     * count as it stands after that call. Zeroing byte 0 of Data_CmdListBack means updateUI finds
     * no matching case until new reply data arrives.
     */
    private void SendListCmd(byte Cmd ) {
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
        byte[] Cmd_List = { (byte)0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        Cmd_List[0] = Cmd;
        GosApplication app = (GosApplication)getApplication();
        app.SetSend_Cnt();
        Cmd_List[1] = (byte)(app.GetSend_Cnt()%256);

        Data_CmdListBack[0] = 0;
        Data_CmdListBack[1] = 0;

        hashMap.put("CmdList", Cmd_List);

        mDevice.write(hashMap,5);
    }

    /**
     * Frame 0xa2 carries each setpoint low byte first. An under-voltage value of 300 becomes bytes
     * 2 and 3 = 0x2C, 0x01, and an over-voltage value of 264 becomes bytes 4 and 5 = 0x08, 0x01.
     */
    private void SendVolMaxNin() {
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
        byte[] Cmd_List = { (byte)0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        GosApplication app = (GosApplication)getApplication();
        app.SetSend_Cnt();
        Cmd_List[1] =(byte)(app.GetSend_Cnt()%256);

        Data_CmdListBack[0] = 0;
        Data_CmdListBack[1] = 0;

        Cmd_List[0] = (byte)(0xa2);
        Cmd_List[2] = (byte)(Less_Ovl_Set &0xff);
        Cmd_List[3] = (byte)((Less_Ovl_Set>>8)&0xff);
        Cmd_List[4] = (byte)(Over_Vol_Set &0xff);
        Cmd_List[5] = (byte)((Over_Vol_Set >>8)&0xff);

        hashMap.put("CmdList", Cmd_List);

        mDevice.write(hashMap,5);
    }

    /**
     * Runs on the handler after didReceiveData. It logs the whole reply buffer, drops a reply
     * whose byte 1 is below the current send count, and otherwise acts on the command in byte 0.
     */
    private void updateUI() {
        Log.d("Mlog","listback"+Data_CmdListBack[0]+"---"+Data_CmdListBack[1]);

        StringBuilder sb = new StringBuilder();
        sb.append("Data_CmdListBack: ");
        for (int i = 0; i < Data_CmdListBack.length; i++) {
            sb.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
            if (i < Data_CmdListBack.length - 1) {
                sb.append(", "); // 在元素之间添加逗号分隔符
            }
        }
        Log.d("Mlog", sb.toString());
        GosApplication app = (GosApplication) getApplication();
        int Send_ID = app.GetSend_Cnt();

        // The raw byte in Data_CmdListBack[1] is compared with the full count from GosApplication.
        if (Data_CmdListBack[1] < Send_ID) {
            Log.d("Mlog", "Rcv ID  Is Last");
            return;
        }
        else {
            switch (Data_CmdListBack[0]) {
                case (byte)(0xb0)://list
                    // Clearing the command byte means a repeated UPDATE_UI message skips the
                    // decode until a new reply fills the buffer.
                    Data_CmdListBack[0] = 0;
                    Toast.makeText(this, "读取数据成功", Toast.LENGTH_SHORT).show();
                    // Byte 12 holds the selector in its high nibble and the top of the
                    // under-voltage value in its low nibble. A byte of 0x21 gives vol_Sel 2, which
                    // selects 380-500V for over-voltage and 0-380V for under-voltage. Values 5 to
                    // 15 keep the bounds from before.
                    vol_Sel = (Data_CmdListBack[12] & 0xf0)>>4;
                    if(vol_Sel==0){
                        Over_Ovl_minValue = 110;Over_Ovl_maxValue = 132;
                        Less_Ovl_minValue = 0;Less_Ovl_maxValue = 110;
                    }else if(vol_Sel==1){
                        Over_Ovl_minValue = 220;Over_Ovl_maxValue = 300;
                        Less_Ovl_minValue = 0;Less_Ovl_maxValue = 220;
                    }else if(vol_Sel==2){
                        Over_Ovl_minValue = 380;Over_Ovl_maxValue = 500;
                        Less_Ovl_minValue = 0;Less_Ovl_maxValue = 380;
                    }
                    else if(vol_Sel==3){
                        Over_Ovl_minValue = 450;Over_Ovl_maxValue = 600;
                        Less_Ovl_minValue = 0;Less_Ovl_maxValue = 450;
                    }else if(vol_Sel==4){
                        Over_Ovl_minValue = 525;Over_Ovl_maxValue = 800;
                        Less_Ovl_minValue = 0;Less_Ovl_maxValue = 525;
                    }
                    P07_Cfg_Set_SeekBar.setMax( Over_Ovl_maxValue - Over_Ovl_minValue);
                    P08_Cfg_Set_SeekBar.setMax( Less_Ovl_maxValue - Less_Ovl_minValue);
                    // Read after setMax: a changed max calls the bars' listeners, which rewrite both.
                    Less_Ovl_Set = (Data_CmdListBack[12] & 0x0f)*256 + (Data_CmdListBack[13] & 0xff);
                    // Uses only the low nibble of byte 14, so bytes 14 and 15 = 0x01, 0x2C give
                    // 256 + 44 = 300V, and the largest value is 4095.
                    Over_Vol_Set = (Data_CmdListBack[14] & 0x0f) * 256 + (Data_CmdListBack[15] & 0xff);

                    // The labels show the bounds chosen above, not the defaults.
                    Text_Cfg_P07_min_Val.setText(String.valueOf(Over_Ovl_minValue)+ "V");
                    Text_Cfg_P07_max_Val.setText(String.valueOf(Over_Ovl_maxValue)+ "V");
                    Text_Cfg_P08_min_Val.setText(String.valueOf(Less_Ovl_minValue)+ "V");
                    Text_Cfg_P08_max_Val.setText(String.valueOf(Less_Ovl_maxValue)+ "V");
                    View_Cfg_P08.setText(String.valueOf(Less_Ovl_Set)+ "V");
                    View_Cfg_P07.setText(String.valueOf(Over_Vol_Set)+ "V");
                    // Moves the bars to the decoded values as offsets from the new minimums. With
                    // min 0, a value of 300 gives progress 300.
                    P08_Cfg_Set_SeekBar.setProgress(Less_Ovl_Set - Less_Ovl_minValue);
                    P07_Cfg_Set_SeekBar.setProgress(Over_Vol_Set - Over_Ovl_minValue);
                    break;
            }
        }

    }

    /**
     * True only when the SDK reports the device as controlled.
     */
    private boolean isDeviceCanBeControlled() {
        return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
    }

    @Override
    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        super.didUpdateNetStatus(device, netStatus);
        // In the controlled state, any pending mRunnable is removed and the wait dialog is closed.
        // Any other status posts DISCONNECT, which ends the screen.
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
            mHandler.removeCallbacks(mRunnable);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } else {
            mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
        }
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        super.didReceiveData(result, device, dataMap, sn);
        Log.i("liang","接收到数据");
        // Only a successful result that carries a "data" entry is handled.
        // getDataFromReceiveDataMap runs before UPDATE_UI is posted, so updateUI reads the buffer
        // after that call.
        if ((result == GizWifiErrorCode.GIZ_SDK_SUCCESS) && (dataMap.get("data") != null)) {
            // 获取指定的数据点数据
            getDataFromReceiveDataMap(dataMap);
            // 刷新显示界面
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    // 处理子线程消息，更新界面或退出
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        // An unknown what value throws in values()[msg.what] before the switch is reached.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 接收消息
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    // 更新界面
                    updateUI();
                    Log.d("Mlog","UpDATE_UI");
                    break;
                case DISCONNECT:
                    toastDeviceDisconnectAndExit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * didUpdateNetStatus removes this callback once the device is controlled. When it runs, it
     * either closes the dialog or shows a toast and exits.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceCanBeControlled()) {
                // 隐藏等待对话框
                progressDialog.cancel();
            } else {
                // 退出此界面
                toastDeviceNoReadyAndExit();
            }
        }
    };
}
