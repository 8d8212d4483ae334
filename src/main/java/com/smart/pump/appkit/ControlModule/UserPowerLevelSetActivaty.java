/*
 * Lets the user read and edit a pump's current-limit settings on a Gizwits device: a current level
 * plus light-load, over-current and stuck-current percentages, for pump A or, when more than one
 * pump is present, pump B. Each setting is held in an int field mirrored by a SeekBar and a text
 * view, and the +/- click handlers, the SeekBar listeners and updateUI all write those same
 * fields. Requests go out as an 8-byte "CmdList" array whose second byte is the application's send
 * counter. SDK replies arrive in didReceiveData and are posted to mHandler, where updateUI decodes
 * Data_CmdListBack on the UI thread. onCreate sends a 0xB0 read at once, and the save button sends
 * 0xA0 or 0xA1 with the edited values.
 */
package com.smart.pump.appkit.ControlModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;

public class UserPowerLevelSetActivaty extends GosControlModuleBaseActivity implements View.OnClickListener {


    private GizWifiDevice            mDevice;
    private TextView                   View_Cfg_PP0,View_Cfg_P01,View_Cfg_P02,View_Cfg_P03,Text_PP0_max_Val,SetBPumpText;
    private Switch AB_Set_Switch;
    private SeekBar                  PP0_Cfg_Set_SeekBar,P01_Cfg_Set_SeekBar,P02_Cfg_Set_SeekBar,P03_Cfg_Set_SeekBar;
    private ImageButton              Save_cfg_btn,Read_cfg_btn;
    /**
     * Raw current level, sent as a 16-bit value; shown in tenths of an amp unless CurSel is 3, so
     * 125 displays as 12.5A.
     */
    private int    PoweLevel;
    /**
     * Upper bound of PoweLevel and, minus PowerLevelMin, the max of the PP0 SeekBar; updateUI
     * replaces it with 120, 350, 950 or 500 according to CurSel.
     */
    private int    PowerLevelMax = 350;
    private int  PowerLevelMin = 0;
    /**
     * Over-current and stuck-current ratios run from 100 to 200 percent while their SeekBars run
     * from 0 to 100, so progress is the ratio minus the minimum: 150% is progress 50.
     */
    private int    OverCurRatioMax = 200;
    private int    OverCurRatioMin = 100;
    private int    OverCurRatio = 100;
    /**
     * The light-current ratio (0 to 100 percent) maps onto its SeekBar one to one; it starts at 0,
     * and the PP0 handlers replace 0 with 70.
     */
    private int   LightCurRatioMax = 100;
    private int   LightCurRatioMin = 0;
    private int   LightCurRatio;
    private int   StuckCurRatio = 100;
    private int   StuckCurRatioMax = 200;
    private int   StuckCurRatioMin = 100;
    private int   minValue;
    /**
     * Range selector decoded from a read reply; 3 means PoweLevel counts whole amps, any other
     * value tenths of an amp.
     */
    private int   CurSel=0;
    /**
     * Pump count from the "PumNum" extra; with 1 the A/B switch is hidden, so every save targets
     * pump A.
     */
    private int   Pum_Num=0;

    private ProgressDialog progressDialog;


    /**
     * Message codes for mHandler; the ordinal travels as msg.what and is mapped back with
     * values().
     */
    private enum handler_key {


        UPDATE_UI,  // 更新界面
        DISCONNECT  // 设备断开连接
    }

    /**
     * 点击手柄响应函数. <br>
     *
     * 设置数值+1
     *
     * @param view
     */
    public void PP0_ADD_Click(View view) {
        // Steps one raw unit (0.1A unless CurSel is 3) and stops at PowerLevelMax. setProgress
        // fires the PP0 listener only when the value changes, so the text and the light-ratio
        // default are also set here for the clamped case.
        if (PoweLevel < PowerLevelMax) {
            PoweLevel = PoweLevel+1;
        }
        PP0_Cfg_Set_SeekBar.setProgress(PoweLevel);
        if(CurSel==3){
            View_Cfg_PP0.setText(String.valueOf((float) PoweLevel)+"A");
        }
        else{
            View_Cfg_PP0.setText(String.valueOf(PoweLevel / 10F)+"A");
        }
        // Touching the level replaces a zero light ratio with 70% and pushes that into its SeekBar
        // and label.
        if(LightCurRatio==0){
            LightCurRatio=70;
        }
        P02_Cfg_Set_SeekBar.setProgress(LightCurRatio);
        View_Cfg_P02.setText(String.valueOf(LightCurRatio )+"%");
    }
    public void PP0_DEC_Click(View view) {
        if (PoweLevel > PowerLevelMin) {
            PoweLevel = PoweLevel - 1;
        }
        PP0_Cfg_Set_SeekBar.setProgress(PoweLevel);
        if(CurSel==3){
            View_Cfg_PP0.setText(String.valueOf((float) PoweLevel)+"A");
        }
        else{
            View_Cfg_PP0.setText(String.valueOf(PoweLevel / 10F)+"A");
        }
        if(LightCurRatio==0){
            LightCurRatio=70;
        }
        P02_Cfg_Set_SeekBar.setProgress(LightCurRatio);
        View_Cfg_P02.setText(String.valueOf(LightCurRatio )+"%");
    }
    public void P01_ADD_Click(View view) {
        if (OverCurRatio < OverCurRatioMax) {
            OverCurRatio++;
        }
        // Progress is offset by the minimum, so OverCurRatio 101 gives progress 1.
        P01_Cfg_Set_SeekBar.setProgress(OverCurRatio-OverCurRatioMin);
        View_Cfg_P01.setText(String.valueOf(OverCurRatio )+"%");
    }
    public void P01_DEC_Click(View view) {
        if (OverCurRatio > OverCurRatioMin) {
            OverCurRatio--;
        }
        P01_Cfg_Set_SeekBar.setProgress(OverCurRatio-OverCurRatioMin);
        View_Cfg_P01.setText(String.valueOf(OverCurRatio )+"%");
    }
    public void P02_ADD_Click(View view) {
        if (LightCurRatio < LightCurRatioMax) {
            LightCurRatio++;
        }
        P02_Cfg_Set_SeekBar.setProgress(LightCurRatio);
        View_Cfg_P02.setText(String.valueOf(LightCurRatio )+"%");
    }
    public void P02_DEC_Click(View view) {
        if (LightCurRatio > LightCurRatioMin) {
            LightCurRatio--;
        }
        P02_Cfg_Set_SeekBar.setProgress(LightCurRatio);
        View_Cfg_P02.setText(String.valueOf(LightCurRatio )+"%");
    }
    public void P03_ADD_Click(View view) {
        if (StuckCurRatio < StuckCurRatioMax) {
            StuckCurRatio++;
        }
        // Same offset as the over-current bar: StuckCurRatio 120 gives progress 20.
        P03_Cfg_Set_SeekBar.setProgress(StuckCurRatio-StuckCurRatioMin);
        View_Cfg_P03.setText(String.valueOf(StuckCurRatio )+"%");
    }
    public void P03_DEC_Click(View view) {
        if (StuckCurRatio > StuckCurRatioMin) {
            StuckCurRatio--;
        }
        P03_Cfg_Set_SeekBar.setProgress(StuckCurRatio-StuckCurRatioMin);
        View_Cfg_P03.setText(String.valueOf(StuckCurRatio )+"%");
    }

    private void hideProgressBar(){
        // Relies on showProgressBar having run first, because progressDialog is only created
        // there.
        progressDialog.dismiss();
    }
    private void showProgressBar(){
        // Builds a new dialog that the user cannot cancel on each call; the caller must dismiss
        // it, as the A/B switch handler does after 100 ms.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("等待获取数据中");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void GizDevInit() {
        Intent intent = getIntent();
        // The device and the pump count come from the launching Intent; "PumNum" defaults to 1
        // when absent. The listener is attached before getDeviceStatus so the status result
        // reaches this activity's callbacks.
        mDevice = intent.getParcelableExtra("GizWifiDevice");
        Pum_Num = intent.getIntExtra("PumNum",1);
        mDevice.setListener(gizWifiDeviceListener);
        Log.i("Apptest", mDevice.getDid());
        mDevice.getDeviceStatus();
    }

    private void UI_Event_Init()
    {
        View_Cfg_PP0 = (TextView)findViewById(R.id.Cfg_PP0_SetVal);
        View_Cfg_P01 = (TextView)findViewById(R.id.Cfg_P01_SetVal);
        View_Cfg_P02 = (TextView)findViewById(R.id.Cfg_P02_SetVal);
        View_Cfg_P03 = (TextView)findViewById(R.id.Cfg_P03_SetVal);
        Text_PP0_max_Val = (TextView)findViewById(R.id.Cfg_PP0_max_Val);
        SetBPumpText = (TextView)findViewById(R.id.SetBTxt);
        AB_Set_Switch = (Switch)findViewById(R.id.A_B_SetSwitch);
        Save_cfg_btn = (ImageButton)findViewById(R.id.save_cfg_btn);
        Read_cfg_btn = (ImageButton)findViewById(R.id.Read_PowerLeve);


        PP0_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.seekBar_pp0);
        P01_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.seekBar_Over_Cur);
        P02_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.seekBar_p02);
        P03_Cfg_Set_SeekBar = (SeekBar)findViewById(R.id.seekBar_p03);
        // Reads Pum_Num, so GizDevInit must run first; with one pump the switch and its label stay
        // hidden and never get a listener.
        if(Pum_Num==1){
            AB_Set_Switch.setVisibility(View.GONE);
          SetBPumpText.setVisibility(View.GONE);
        }
        else{
            AB_Set_Switch.setVisibility(View.VISIBLE);
            SetBPumpText.setVisibility(View.VISIBLE);
            AB_Set_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Switching pumps re-reads all settings, and updateUI then shows the A or B
                    // fields according to the new switch state. The dialog covers only the first
                    // 100 ms.
                    SendListCmd((byte)0xB0);
                    showProgressBar();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            hideProgressBar();
                        }
                    }, 100);
                }
            });
        }


        // Max is the width of the range, so progress equals PoweLevel directly while PowerLevelMin
        // is 0.
        PP0_Cfg_Set_SeekBar.setMax(PowerLevelMax-PowerLevelMin);
        PP0_Cfg_Set_SeekBar.setProgress(0);
        PP0_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Also runs when the click handlers or updateUI call setProgress, so PoweLevel
                // follows programmatic changes as well as user drags.
                PoweLevel = progress;

                if(CurSel==3){
                    View_Cfg_PP0.setText(String.valueOf((float) PoweLevel)+"A");
                }
                else{
                    View_Cfg_PP0.setText(String.valueOf(PoweLevel / 10F)+"A");
                }
                if(LightCurRatio==0){
                    LightCurRatio=70;
                }
                P02_Cfg_Set_SeekBar.setProgress(LightCurRatio);
                View_Cfg_P02.setText(String.valueOf(LightCurRatio )+"%");
            }

        });
        P01_Cfg_Set_SeekBar.setMax(OverCurRatioMax-OverCurRatioMin);
        P01_Cfg_Set_SeekBar.setProgress(0);
        P01_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to percent: progress 30 gives 130%.
                OverCurRatio = progress+OverCurRatioMin;
                View_Cfg_P01.setText(String.valueOf(OverCurRatio) + "%");
            }

        });
        P02_Cfg_Set_SeekBar.setMax(LightCurRatioMax-LightCurRatioMin);
        P02_Cfg_Set_SeekBar.setProgress(0);
        P02_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LightCurRatio = progress;
                View_Cfg_P02.setText(String.valueOf(LightCurRatio)+"%");
            }

        });
        P03_Cfg_Set_SeekBar.setMax(StuckCurRatioMax-StuckCurRatioMin);
        P03_Cfg_Set_SeekBar.setProgress(0);
        P03_Cfg_Set_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                StuckCurRatio = progress+StuckCurRatioMin;
                View_Cfg_P03.setText(String.valueOf(StuckCurRatio)+"%");
            }

        });


        Save_cfg_btn.setOnClickListener(new View.OnClickListener() {
            // 根据按钮的点击事件触发App向硬件设备发送控制命令
            @Override
            public void onClick(View v) {
                boolean TempPumpSel;
                // An unchecked switch saves pump A and a checked one saves pump B.
                TempPumpSel = AB_Set_Switch.isChecked() ;
                SendPowerLevel(TempPumpSel);
            }
        });
        Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
            // 根据按钮的点击事件触发App向硬件设备发送控制命令
            @Override
            public void onClick(View v) {

                SendListCmd((byte)0xB0);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GizDevInit runs before UI_Event_Init because the latter needs Pum_Num. The read request
        // is sent last, once mDevice and the views exist for its reply.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_level);
        GizDevInit();
        UI_Event_Init();
        Log.d("Mlog", "Oncreat");
        SendListCmd((byte)0xB0);
    }
    @Override
    public void onClick(View v){

    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d("Mlog", "resume");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_more, menu);//菜单资源
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends a request carrying only a command byte; here it is always 0xB0, which asks for all
     * stored settings.
     */
    private void SendListCmd(byte Cmd){
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
        // Frame layout: byte 0 is the command and byte 1 the low 8 bits of the send counter; the
        // remaining bytes stay zero for a read.
        byte[] Temp_Byte ={(byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        Temp_Byte[0]=Cmd;
        GosApplication app = (GosApplication) this.getApplication();
        // The counter is advanced before it is read, so this request carries a fresh ID; updateUI
        // drops replies whose ID is below the current counter.
        app.SetSend_Cnt();
        Temp_Byte[1] = (byte) (app.GetSend_Cnt() % 256);
        // Clearing the command and ID bytes of the reply buffer keeps an earlier reply from
        // passing the 0xB0 check in updateUI again.
        Data_CmdListBack[0]=Data_CmdListBack[1]=0;

        hashMap.put("CmdList", Temp_Byte);
        // Written as the "CmdList" data point with serial number 5.
        mDevice.write(hashMap, 5);
    }


    /**
     * Packs the values held in the fields, not read from the SeekBars, for the pump chosen by
     * PumpSet.
     */
    private void SendPowerLevel(boolean PumpSet){
        int temp;
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
        byte[] Temp_Byte ={(byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        GosApplication app = (GosApplication) this.getApplication();
        app.SetSend_Cnt();
        Temp_Byte[1] = (byte) (app.GetSend_Cnt() % 256);
        Data_CmdListBack[0]=Data_CmdListBack[1]=0;
        // 0xA0 writes pump A's settings, 0xA1 pump B's.
        if(PumpSet==false){
            Temp_Byte[0] = (byte)0xa0;
        }
        else{
            Temp_Byte[0] = (byte)0xa1;
        }
        temp = PoweLevel;

        // The level is packed low byte first: 350 (0x015E) gives byte 2 = 0x5E and byte 3 = 0x01.
        // Each ratio fits in one byte, and byte 7 stays zero.
        Temp_Byte[2] = (byte)(temp&0xFF);
        Temp_Byte[3] = (byte)(((temp>>8)&0xFF));
        temp = LightCurRatio;
        Temp_Byte[4] = (byte)(temp&0xFF);
        temp = OverCurRatio;
        Temp_Byte[5] = (byte)(temp&0xFF);
        temp = StuckCurRatio;
        Temp_Byte[6] = (byte)(temp&0xFF);
        hashMap.put("CmdList", Temp_Byte);
        mDevice.write(hashMap, 5);
    }


    /**
     * 更新界面显示数据
     *
     * @return void
     */
    private void updateUI() {
        // Runs on the UI thread through mHandler after each received data packet, and logs the
        // whole reply buffer before it is checked.
        Log.d("Mlog", "listback"+Data_CmdListBack[0]+"---"+Data_CmdListBack[1]);
        StringBuilder builder = new StringBuilder();
        builder.append("Data_CmdListBack: ");
        for (int i = 0; i < Data_CmdListBack.length; i++) {
            builder.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
            if (i < Data_CmdListBack.length - 1) {
                builder.append(", ");
            }
        }
        Log.d("Mlog", builder.toString());
        int Send_ID;
        GosApplication app = (GosApplication) this.getApplication();
        Send_ID = app.GetSend_Cnt();
        // A reply tagged with an ID below the current send counter belongs to an older request and
        // is ignored.
        if (Data_CmdListBack[1] < Send_ID) {

            Log.d("Mlog", "Rcv ID  Is Last");
            return;
        }

        // Only a read reply (command 0xB0) updates the screen; zeroing byte 0 keeps the same reply
        // from being applied twice.
        if(Data_CmdListBack[0]== (byte)0xB0){
            Data_CmdListBack[0] = 0;
            Toast.makeText(this, "读取数据成功", Toast.LENGTH_SHORT).show();
            int Temp_AVal,Temp_AOverCur,Temp_ALightCur,Temp_AStuckCur,Temp_BVal,Temp_BOverCur,Temp_BLightCur,Temp_BStuckCur,Temp_AdcCfg,Temp_UsbCfg;
            // Reply layout: bytes 2-3 hold pump A's level with the high byte first, 4-6 its light,
            // over and stuck ratios, and 7-11 the same for pump B. Bytes 12-15 are two 12-bit
            // values with flag nibbles on top. Example: bytes 0x01, 0x5E give 350.
            Temp_AVal=(Data_CmdListBack[2]&0xff)*256+(Data_CmdListBack[3]&0xff);
            Temp_ALightCur=Data_CmdListBack[4]&0xff;
            Temp_AOverCur=Data_CmdListBack[5]&0xff;
            Temp_AStuckCur=Data_CmdListBack[6]&0xff;
            Temp_BVal=(Data_CmdListBack[7]&0xff)*256+(Data_CmdListBack[8]&0xff);
            Temp_BLightCur=Data_CmdListBack[9]&0xff;
            Temp_BOverCur=Data_CmdListBack[10]&0xff;
            Temp_BStuckCur=Data_CmdListBack[11]&0xff;
            Temp_AdcCfg=(Data_CmdListBack[12]&0x0f)*256+(Data_CmdListBack[13]&0xff);
            Temp_UsbCfg=(Data_CmdListBack[14]&0x0f)*256+(Data_CmdListBack[15]&0xff);
            CurSel = (Data_CmdListBack[12]&0xf0)>>4;
            // The selector used below is the high nibble of byte 14, so 0x3A gives CurSel 3.
            CurSel = (Data_CmdListBack[14]&0xf0)>>4;



            // CurSel sets the level ceiling: 0 gives 120 (12A), 1 gives 350 (35A), 2 gives 950
            // (95A), and 3 gives 500 shown as whole amps. Any other value keeps the previous
            // maximum.
            if(CurSel==0){
                PowerLevelMax = 120;
                Text_PP0_max_Val.setText(String.valueOf(PowerLevelMax/10)+"A");
            }
            else if(CurSel==1){
                PowerLevelMax = 350;
                Text_PP0_max_Val.setText(String.valueOf(PowerLevelMax/10)+"A");
            }
            else if(CurSel==2){
                PowerLevelMax = 950;
                Text_PP0_max_Val.setText(String.valueOf(PowerLevelMax/10)+"A");
            }
            else if(CurSel==3){
                PowerLevelMax = 500;
                Text_PP0_max_Val.setText(String.valueOf(PowerLevelMax)+"A");
            }

            // The max is raised before setProgress because a SeekBar clamps progress to its max; a
            // reading of 900 would otherwise stop at the old 350.
            PP0_Cfg_Set_SeekBar.setMax(PowerLevelMax-PowerLevelMin);
            // The switch decides whether the A or B half of the reply is shown, so toggling it and
            // re-reading swaps pumps.
            if(AB_Set_Switch.isChecked() == false)
            {
                if( CurSel == 3){
                    View_Cfg_PP0.setText(String.valueOf((float) Temp_AVal)+"A");
                }
                else
                {
                    View_Cfg_PP0.setText(String.valueOf(Temp_AVal / 10F)+"A");
                }
                View_Cfg_P01.setText(String.valueOf(Temp_AOverCur )+"%");
                View_Cfg_P02.setText(String.valueOf(Temp_ALightCur )+"%");
                View_Cfg_P03.setText(String.valueOf(Temp_AStuckCur )+"%");

                // PoweLevel and LightCurRatio are updated through these SeekBars' listeners when
                // progress changes. The P02 call comes after PP0, so the reply value overrides the
                // 70% default that the PP0 listener may set.
                PP0_Cfg_Set_SeekBar.setProgress(Temp_AVal);
                P01_Cfg_Set_SeekBar.setProgress(Temp_AOverCur-OverCurRatioMin);
                P02_Cfg_Set_SeekBar.setProgress(Temp_ALightCur);
                P03_Cfg_Set_SeekBar.setProgress(Temp_AStuckCur-StuckCurRatioMin);

                // These two are also assigned directly, to the same values their listeners derive
                // from the progress.
                OverCurRatio = Temp_AOverCur;
                StuckCurRatio = Temp_AStuckCur;
            }
            else
            {


                if(CurSel==3){
                    View_Cfg_PP0.setText(String.valueOf((float) Temp_BVal)+"A");
                }
                else{
                    View_Cfg_PP0.setText(String.valueOf(Temp_BVal / 10F)+"A");
                }

                View_Cfg_P01.setText(String.valueOf(Temp_BOverCur )+"%");
                View_Cfg_P02.setText(String.valueOf(Temp_BLightCur )+"%");
                View_Cfg_P03.setText(String.valueOf(Temp_BStuckCur )+"%");
                PP0_Cfg_Set_SeekBar.setProgress(Temp_BVal);
                P01_Cfg_Set_SeekBar.setProgress(Temp_BOverCur-OverCurRatioMin);
                P02_Cfg_Set_SeekBar.setProgress(Temp_BLightCur);
                P03_Cfg_Set_SeekBar.setProgress(Temp_BStuckCur-StuckCurRatioMin);



                OverCurRatio = Temp_BOverCur;
                StuckCurRatio = Temp_BStuckCur;

            }



        }



    }
    // 判断设备是否可被控制
    private boolean isDeviceCanBeControlled() {
        // Any status other than GizDeviceControlled yields false.
        return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
    }
    /**
     * 设备连接状态改变回调，如果设备断开，提示设备断开，并退出设备控制页面 <br/>
     *
     * @param device    当前设备
     * @param netStatus 当前网络状态
     * @return void
     */
    @Override
    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        super.didUpdateNetStatus(device, netStatus);
        // Once the device is controllable, the pending timeout check is cancelled and the wait
        // dialog, if the A/B switch showed one, closed. Any other status closes the page.
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
            mHandler.removeCallbacks(mRunnable);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } else {
            // 通知界面线程处理设备已断开的消息
            mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
        }
    }

    /**
     * 接收到设备上报数据的回调. <br>
     * 接收到设备上报数据，App可以调用父类的getDataFromReceiveDataMap获取解析后的数据。
     *
     * @param result        错误码
     * @param device        当前设备
     * @param dataMap       事件中的数据
     * @param sn            数据包序列号
     */
    @Override
    protected void didReceiveData(
            GizWifiErrorCode result,
            GizWifiDevice device,
            ConcurrentHashMap<String, Object> dataMap,
            int sn) {
        // UI work is not done here: it is posted to mHandler. Replies with an error code or
        // without a "data" entry change nothing.
        super.didReceiveData(result, device, dataMap, sn);
        Log.i("liang","接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            if (null != dataMap.get("data")) {
                getDataFromReceiveDataMap(dataMap);
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal()); // 通知处理界面更新
            }
        }
    }

    // 处理子线程发来的各种消息
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 获得Handler消息类型
            handler_key key = handler_key.values()[msg.what];
            // msg.what must be an ordinal of handler_key; any other value makes values()[msg.what]
            // throw before this switch.
            switch (key) {
                case UPDATE_UI: // 更新界面
                    updateUI();
                    Log.d("Mlog", "user power");
                    break;

                case DISCONNECT: // 提示连接已断开并退出页面
                    toastDeviceDisconnectAndExit();
                    break;

                default:
                    break;
            }
        }
    };








    // 检查设备是否可控：可控则取消等待，否则提示设备无响应
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceCanBeControlled()) {
                // 取消等待
                progressDialog.cancel();
            } else {
                // 设备无响应吐司提示，并退出设备控制页面
                toastDeviceNoReadyAndExit();
            }
        }
    };

    // 设备无响应吐司提示，并退出设备控制页面
    private void toastDeviceNoReadyAndExit() {
        Toast.makeText(UserPowerLevelSetActivaty.this,
                "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
        finish();
    }
    private void toastDeviceDisconnectAndExit() {
        Toast.makeText(UserPowerLevelSetActivaty.this, "连接已断开",
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
