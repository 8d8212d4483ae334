/*
 * Shows the live state of a Wi-Fi pump controller reached through the Gizwits SDK and sends it
 * control commands. onCreate takes the GizWifiDevice from the launching Intent and attaches the
 * inherited device listener. It then builds the toolbar and views, wires the touch listeners and
 * sends two initial writes. Data arriving in didReceiveData is posted as UPDATE_UI to mHandler,
 * whose updateUI unpacks the bit fields of data_Voltage, data_current and data_State into text,
 * colours, images and animations on the main thread. Network status changes either end the wait
 * started by getStatusOfDevice or post DISCONNECT, which closes the screen. The setting buttons
 * and the options menu open other screens or dialogs that reuse the same device.
 */
package com.smart.pump.appkit.ControlModule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.CommonModule.GosDeploy;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Most int and float fields below are overwritten from the packed device words on every updateUI.
 * Values read before the first update, such as Pum_Num or Prase_Mod passed to setting screens, are
 * their initial values. The editor and seek bar callbacks only hide the keyboard or fall through
 * an empty switch.
 */
public class GosDeviceControlActivity extends GosControlModuleBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener {



    /**
     * Two bits taken from bits 22-23 of data_current. Bit 0 set starts pump A's animation and bit
     * 1 set starts pump B's.
     */
    private int RunFlag=0;

    /**
     * Cycles through 0, 1, 2, 3 on each release of ImageBut2. It is added to the values that
     * ImageBut1, ImageBut2 and ImageBut3 send under the "Set" key.
     */
    private int AppStart=0;
    /**
     * Bit 20 of data_State; 0 shows the manual-mode label and 1 shows the auto-mode label.
     */
    private int Auto_mutual_mod=1;
    private int Cur_Mod;
    private int Vol_Mod;
    private int lightLoadSta=0;
    private int Prase_Mod;
    private int StudyFlagA=0;
    private int StudyFlagB=0;
    /**
     * Counts UPDATE_UI messages handled by mHandler.
     */
    public  int RefrshCont=0;
    private int TimeClockFlag;
    private int PauseStat;
    /**
     * Becomes 1 on the first updateUI and then stays 1.
     */
    private int getMessageFlag=0;
    private boolean SendMesgEn=false;
    /**
     * Incremented on clicks and button releases and sent under "DATE". updateUI replaces it with
     * the device's Data_date, so the next release sends Data_date + 1.
     */
    private int Touchcont=65535;
    /**
     * Pixel distance that a MOVE event's offset must exceed before a setting button returns to
     * full alpha.
     */
    private int threshold=50;
    private ImageButton ImageBut1;
    private ImageButton ImageBut2;
    private ImageButton ImageBut3;
    private int WateLevelH;
    private int WateLevelL;
    private int Cur_Vol;
    private float Cur_A;
    private float Cur_B;
    /**
     * Bits 25-26 of data_Voltage. updateUI shows one-pump widgets for 1 and two-pump widgets for
     * 2, and the value is passed as "PumNum" to several setting screens.
     */
    private int Pum_Num=0;
    /**
     * Bits 21-22 of data_State; each of the four values picks a two-pump arrangement label.
     */
    private int Pump_Mod=0;
    private int Pump_Stop_Sta;
    private int OverWateSta;
    private int PressFlag=0;
    private TextView DeveiceMod;
    private TextView PumpMod;
    private int Erro_Sta;

    private ImageButton ClockSetBtn;
    private ImageButton PoweLeveLSetBtn;
    private ImageButton OverVotageSetBtn;
    private ImageButton StartDelayBtn;
    private ImageButton ErroRetryBtn;
    private ImageButton OtherPraBtn;

    private Intent intent;
    private GizWifiDevice mDevice;

    private TextView tv_data_Voltage;
    private TextView tv_data_current;
    private TextView tv_data_currentB;
    private TextView tst1;
    private TextView tst2;
    private TextView tst3;
    private TextView tstpumpA;
    private TextView tstpumpB;
    private TextView B_Cur_txt;
    private TextView DevName_Text;
    private TextView Auto_Mutual_Text;
    private TextView ShowMesg1Text;
    private TextView TstPumpA_StudyOk;
    private TextView TstPumpB_StudyOk;
    private ImageView ClockFlag;
    private ImageView OverWaterImg;
    private TextView HighWaterView;
    private TextView LowWaterView;
    private TextView ShowMessgeView;
    private ImageView RunImage;
    private ImageView RunImageB;
    private ImageView WatreRunImageH;
    private ImageView WatreRunImageL;
    /**
     * Timeout check scheduled by getStatusOfDevice after 10 or 20 seconds. If the device became
     * controllable meanwhile, it only closes the progress dialog. Otherwise it toasts and finishes
     * the activity. didUpdateNetStatus and onDestroy remove it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceCanBeControlled()) {
                progressDialog.cancel();
            } else {
                toastDeviceNoReadyAndExit();
            }
        }
    };

    /**
     * The Handler is created during construction on the main thread, so handleMessage runs on that
     * thread. This lets SDK callbacks safely reach the views by posting messages instead of
     * touching them directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal. Any other value throws
            // ArrayIndexOutOfBoundsException here.
            handler_key key = handler_key.values()[msg.what];
            Log.d("Mlog", "Recv__MSg--");
            switch (key) {
                case UPDATE_UI:
                    RefrshCont++;

                    updateUI();
                    Log.d("Mlog", "UpDATE_UI");
                    break;

                case DISCONNECT:
                    toastDeviceDisconnectAndExit();
                    break;

            }
        }
    };

    private BottomNavigationView NavigationControl;
    /**
     * Each of the three known item ids returns true, so the item is shown as selected without any
     * other action. Any other id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_device:
                    return true;
                case R.id.navigation_message:
                    return true;

                case R.id.navigation_user:

                    return true;
            }
            return false;
        }
    };

    /**
     * Builds an 8-byte frame whose first byte is the command and whose second byte is the
     * application send counter after incrementing, reduced modulo 256. The remaining six bytes are
     * zero. For example, a counter of 257 puts 1 in byte 1. The first two bytes of
     * Data_CmdListBack are cleared before the write, and the frame is written under the key
     * "CmdList" with sn 5.
     */
    private void SendListCmd(byte Cmd) {

        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();

        // The 0xff in the first byte is always replaced on the next line by Cmd.
        byte[] cmdList=new byte[]{(byte) 0xff,0, 0, 0, 0, 0, 0, 0};

        cmdList[0]=Cmd;
        GosApplication application=(GosApplication)getApplication();
        application.SetSend_Cnt();
        // A counter of 200 gives 200 % 256 = 200, which the byte cast stores as -56 with the same
        // bit pattern.
        cmdList[1]=(byte)(application.GetSend_Cnt()%0X100);
        Data_CmdListBack[0]=0X00;
        Data_CmdListBack[1]=0X00;


        hashMap.put("CmdList", cmdList);
        mDevice.write(hashMap, 5);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // initDevice must come first because getDeviceName, sendCommand and SendListCmd all
        // dereference mDevice. initView must come before initEvent and before setText, since both
        // use the views it looks up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gos_device_control);

        // 初始化设备
        initDevice();

        // 初始化titleBar
        setToolBar(true, "");


        // Tints the overflow menu icon with the configured contrast colour. SRC_ATOP keeps the
        // icon's shape and replaces only its colour.
        Drawable upArrow = getResources().getDrawable(R.drawable.common_setting_more);
        int Color=GosDeploy.appConfig_Contrast();
        upArrow.setColorFilter(Color, PorterDuff.Mode.SRC_ATOP);
        mToolbar.setOverflowIcon(upArrow);
        mToolbar.setBackgroundColor(0Xffd5eae1);
        setSupportActionBar(mToolbar);

        mToolbar.setLogo(R.drawable.logo0);



        // 初始化控件
        initView();
        // 设置监听事件
        initEvent();

        DevName_Text.setText(getDeviceName());
        // 获取设备状态
        sendCommand("Set",0X4000010);

        SendListCmd((byte) 0XB6);

        Log.d("Mlog", "Oncreat");



    }

    /**
     * Counts the click in Touchcont and asks the device for its status; the reply arrives through
     * didReceiveData. The getId call's result is not used.
     */
    @Override
    public void onClick(View v) {
        Touchcont++;
        if(getMessageFlag==1)
        {
            v.getId();
        }

        mDevice.getDeviceStatus();
    }

    /**
     * Each field looked up here is used without a null check by initEvent and updateUI, so these
     * ids must exist in activity_gos_device_control.
     */
    private void initView() {
        // 初始化各控件
        tv_data_Voltage =(TextView)findViewById( R.id.tv_data_Voltage );
        tv_data_current =(TextView)findViewById( R.id.tv_data_current );
        tv_data_currentB =(TextView)findViewById( R.id.tv_data_currentb );
        B_Cur_txt =(TextView)findViewById( R.id.B_CurrentTest );

        DevName_Text=(TextView)findViewById(R.id.DevName);
        Auto_Mutual_Text=(TextView)findViewById(R.id.Auto_mutual);


        ShowMesg1Text=(TextView)findViewById(R.id.ShowMesg1);
        TstPumpA_StudyOk=(TextView)findViewById(R.id.PumpA_StudyOk);
        TstPumpB_StudyOk=(TextView)findViewById(R.id.PumpB_StudyOk);
        OverWaterImg=(ImageView)findViewById(R.id.imageViewOverWater);
        ClockFlag=(ImageView)findViewById(R.id.clockFlag);
        HighWaterView=(TextView)findViewById(R.id.HighWaterState);
        LowWaterView=(TextView)findViewById(R.id.LowWaterState);
        ShowMessgeView=(TextView)findViewById(R.id.ShowMesg);

        ImageBut1=(ImageButton)findViewById(R.id.imageButton1);
        ImageBut2=(ImageButton)findViewById(R.id.imageButton2);
        ImageBut3=(ImageButton)findViewById(R.id.imageButton3);
        tst1=(TextView)findViewById(R.id.Tst1);
        tst2=(TextView)findViewById(R.id.Tst2);
        tst3=(TextView)findViewById(R.id.Tst3);

        tstpumpA=(TextView)findViewById(R.id.Pump_A_txt);
        tstpumpB=(TextView)findViewById(R.id.Pump_B_txt);
        DeveiceMod=(TextView)findViewById(R.id.Ctr_Mod);
        PumpMod=(TextView)findViewById(R.id.Pump_Mod);
        RunImage=(ImageView)findViewById(R.id.Refrsh);
        RunImageB=(ImageView)findViewById(R.id.RefrshB);

        PoweLeveLSetBtn=(ImageButton)findViewById(R.id.Power_LevelSet);
        OverVotageSetBtn=(ImageButton)findViewById(R.id.VolProtectedSet);
        StartDelayBtn=(ImageButton)findViewById(R.id.TimDealySet);
        ClockSetBtn=(ImageButton)findViewById(R.id.TimeSet);
        OtherPraBtn=(ImageButton)findViewById(R.id.OtherOpt);
        ErroRetryBtn=(ImageButton)findViewById(R.id.Erro_ReStart_tim);

    }
    /**
     * All six setting buttons share one pattern. DOWN dims the button to 0.4 alpha, a MOVE beyond
     * threshold restores full alpha, and UP restores alpha and opens a settings screen carrying
     * the device under "GizWifiDevice". Returning false leaves the gesture to the ImageButton's
     * own touch handling. That handling consumes DOWN, which keeps MOVE and UP events arriving
     * here. UP opens the screen even after a move.
     */
    private void SettingMenuBtnInit()
    {
        PoweLeveLSetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        PoweLeveLSetBtn.setAlpha(0.4f);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // x and y are 0 here, so the offsets equal the raw screen coordinates. For
                        // example, a move at rawX 300 gives 300 > 50 and restores full alpha.
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        {
                            PoweLeveLSetBtn.setAlpha(1.0f);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        PoweLeveLSetBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserPowerLevelSetActivaty.class );
                        intent.putExtra( "GizWifiDevice", mDevice);
                        // Pum_Num holds the pump count from the last updateUI, or 0 if no data has
                        // arrived yet.
                        intent.putExtra("PumNum", Pum_Num);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        ClockSetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ClockSetBtn.setAlpha(0.4f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        {
                            ClockSetBtn.setAlpha(1.0f);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        ClockSetBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserTimerClockActivity.class );
                        intent.putExtra( "GizWifiDevice", mDevice );
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        OverVotageSetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        OverVotageSetBtn.setAlpha(0.4f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        {
                            OverVotageSetBtn.setAlpha(1.0f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        OverVotageSetBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserOverVolActivity.class );
                        intent.putExtra( "GizWifiDevice", mDevice );
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        ErroRetryBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ErroRetryBtn.setAlpha(0.4f);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        {
                            ErroRetryBtn.setAlpha(1.0f);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        ErroRetryBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserErroRtryTimActivity.class );
                        intent.putExtra( "GizWifiDevice", mDevice );
                        intent.putExtra("PumNum", Pum_Num);
                        // Prase_Mod is bit 24 of data_Voltage from the last updateUI.
                        intent.putExtra("PraseNum", Prase_Mod);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        StartDelayBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        StartDelayBtn.setAlpha(0.4f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        {
                            StartDelayBtn.setAlpha(1.0f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        StartDelayBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserStartDealyTimActivity.class );
                        intent.putExtra( "GizWifiDevice", mDevice );

                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        OtherPraBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        OtherPraBtn.setAlpha(0.4f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getRawX()-x;
                        float offsetY = event.getRawY()-y;
                        if(Math.abs(offsetX)>threshold||Math.abs(offsetY)>threshold)
                        { OtherPraBtn.setAlpha(1.0f);}
                        break;

                    case MotionEvent.ACTION_UP:
                        OtherPraBtn.setAlpha(1.0f);
                        Intent intent = new Intent( GosDeviceControlActivity.this, UserOtherParaActivity.class );
                        intent.putExtra( "GizWifiDevice", mDevice );
                        intent.putExtra("PumNum", Pum_Num);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
    }
    /**
     * Attaches the six setting-button listeners and then the three main buttons. Each main button
     * dims its icon and label on DOWN and acts on UP.
     */
    private void initEvent() {
        SettingMenuBtnInit();
        ImageBut1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x=0,y=0;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        x = event.getX();
                        y = event.getY();
                        ImageBut1.setAlpha(0.4f);

                        tst1.setAlpha(0.5f);
                        break;

                    // On release it writes "Set" as 0X4000000 + 4 + AppStart, then "DATE" with the
                    // incremented Touchcont. For example, AppStart 2 sends 0X4000006. Its toast
                    // says the pump manual/auto mode is switching.
                    case MotionEvent.ACTION_UP:
                        float offsetX = event.getX()-x;
                        float offsetY = event.getY()-y;
                        ImageBut1.setAlpha(1.0f);

                        tst1.setAlpha(1.0f);
                        sendCommand("Set",0X4000000+4+AppStart);
                        Touchcont++;
                        sendCommand("DATE",Touchcont);
                        Toast.makeText(GosDeviceControlActivity.this,"切换水泵手自动模式中...",Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });
        ImageBut2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageBut2.setAlpha(0.4f);

                        tst2.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        ImageBut2.setAlpha(1.0f);
                        tst2.setAlpha(1.0f);
                        // Advances AppStart modulo 4, so 3 wraps to 0. The new value is sent as
                        // 0X4000000 + AppStart, followed by the "DATE" write.
                        AppStart=(AppStart+1)%4;
                        sendCommand("Set",0X4000000+AppStart);

                        Touchcont++;
                        sendCommand("DATE",Touchcont);

                        Toast.makeText(GosDeviceControlActivity.this,"请稍后......",Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });
        ImageBut3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageBut3.setAlpha(0.4f);

                        tst3.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        ImageBut3.setAlpha(1.0f);

                        tst3.setAlpha(1.0f);

                        // The label for this button is set by updateUI to match: the data-reading
                        // text when Pum_Num is 1 and the mode-switch text when it is 2. With one
                        // pump it repeats onCreate's "Set" write. Otherwise it sends 0X4000000 + 8
                        // + AppStart.
                        if(Pum_Num==1)
                        {
                            sendCommand("Set",0X4000010);

                            Toast.makeText(GosDeviceControlActivity.this,"读取数据中......",Toast.LENGTH_SHORT).show();

                        }
                        else {
                            sendCommand("Set",0X4000000+8+AppStart);
                            Toast.makeText(GosDeviceControlActivity.this,"切换模式中......",Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Precondition: the launching Intent must carry a GizWifiDevice under "GizWifiDevice". Without
     * it, mDevice is null and setListener throws NullPointerException.
     */
    private void initDevice() {
        intent = getIntent();
        mDevice = intent.getParcelableExtra("GizWifiDevice");
        mDevice.setListener(gizWifiDeviceListener);

        Log.i("Apptest",mDevice.getDid());
    }

    /**
     * Both a null alias and an empty alias fall back to the product name, since TextUtils.isEmpty
     * accepts null.
     */
    private String getDeviceName() {
        if (TextUtils.isEmpty(mDevice.getAlias())) {
            return mDevice.getProductName();
        } else {
            return mDevice.getAlias();
        }
    }

    /**
     * The listener is attached again on every resume because onDestroy clears it. When the device
     * is already controllable, getStatusOfDevice has requested status once and the call below
     * requests it a second time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getStatusOfDevice();
        mDevice.setListener(gizWifiDeviceListener);
        // 手动获取设备当前状态
        mDevice.getDeviceStatus();
        Log.d("Mlog", "resume");
    }

    /**
     * Removing mRunnable keeps the delayed timeout from toasting or calling finish after
     * destruction. The device is then unsubscribed and its listener cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRunnable);
        mDevice.setSubscribe(false);
        mDevice.setListener(null);
    }


    /**
     * No view gets special handling. The keyboard is always hidden, and returning false lets the
     * default editor action proceed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            default:
                break;
        }
        // hide keyboard
        hideKeyBoard();

        return false;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            default:
                break;
        }
    }

    // ---------------------------------------------------------
    // Custom section,Developer added here
    // ---------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu: this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hardware info is requested only on the local network, and the reply arrives in
     * didGetHardwareInfo. The status item's reply comes back through didReceiveData. Every item
     * still goes on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_getHardwareInfo:
                if (mDevice.isLAN()) {
                    mDevice.getHardwareInfo();
                } else {
                    myToast("只允许在局域网下获取设备硬件信息！");
                }
                break;
            // 同步设备状态
            case R.id.action_getStatu:
                mDevice.getDeviceStatus();
                break;

            // 设置设备别名
            case R.id.action_setDeviceInfo:
                setDeviceInfo();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 开发者在这里更新UI
     */
    protected void updateUI() {

        // data_Voltage layout: bits 0-9 voltage, 10-13 upper level, 14-17 lower level, 18-20
        // Vol_Mod, 21-23 Cur_Mod, bit 24 Prase_Mod, 25-26 Pum_Num. For example, 0x2008CDC gives
        // 220 V, upper level 3, lower level 2 and Pum_Num 1.
        Cur_Vol=data_Voltage&0X3ff;
        WateLevelH=(data_Voltage>>10)&0Xf;
        WateLevelL=(data_Voltage>>14)&0Xf;
        Vol_Mod=(data_Voltage>>18)&0X7;
        Cur_Mod=(data_Voltage>>21)&0X7;
        Prase_Mod=(data_Voltage>>24)&0X1;
        Pum_Num=(data_Voltage>>25)&0X3;
        tv_data_Voltage.setText(Cur_Vol+" V");
        Log.d("Mlog", "还未收到确认数据"+"cont"+Touchcont+"refresh"+ Data_date);
        getMessageFlag=1;
        // Touchcont takes the device's Data_date, so local touch counting restarts from the
        // device's value on each update.
        Touchcont=Data_date;
        // data_current layout: bits 0-9 pump A raw current, bit 10 A decimal flag, 11-20 pump B
        // raw current, bit 21 B decimal flag, 22-23 RunFlag, 24 PressFlag, 25 pump A study flag,
        // 26 pump B study flag.
        int  Cur_ValA=data_current&0X3ff;
        int DotA=(data_current>>10)&0X1;
        int Cur_ValB=(data_current>>11)&0X3ff;
        int DotB=(data_current>>21)&0X1;
        StudyFlagA=(data_current>>25)&0X1;
        StudyFlagB=(data_current>>26)&0X1;

        // data_State layout: bits 0-15 error word, 16-19 stop reason, bit 20 auto/manual, 21-22
        // Pump_Mod, 23 over-water, 24 clock flag, 25 pause.
        Erro_Sta=data_State&0X0000ffff;
        Pump_Stop_Sta=(data_State>>16)&0X0000000f;
        OverWateSta=(data_State>>23)&0X00000001;
        TimeClockFlag=(data_State>>24)&0X00000001;
        PauseStat=(data_State>>25)&0X00000001;

        Log.d("Mlog", "OverWateSta----:"+OverWateSta+"WaterH"+WateLevelH+"waterL"+WateLevelL);
        if(TimeClockFlag==1){ClockFlag.setVisibility(View.VISIBLE);}
        else{ClockFlag.setVisibility(View.INVISIBLE);}

        if(OverWateSta==1) {OverWaterImg.setVisibility(View.VISIBLE);}
        else {
            OverWaterImg.setVisibility(View.INVISIBLE);
        }


        // A set decimal flag divides by ten. Raw 125 with the flag set shows "12.5A", and without
        // it shows "125.0A", because the float is printed with one decimal place.
        if(DotA==1) Cur_A=(float)Cur_ValA/10;
        else Cur_A=(float)Cur_ValA;
        if(DotB==1) Cur_B=(float)Cur_ValB/10;
        else Cur_B=(float)Cur_ValB;

        tv_data_current.setText(Cur_A+"A");
        tv_data_currentB.setText(Cur_B+"A");

        Auto_mutual_mod=(data_State>>20)&0X1;
        Pump_Mod=(data_State>>21)&3;
        RunFlag=(data_current>>22)&3;
        PressFlag=(data_current>>24)&1;
        Log.d("Mlog", "data_Set"+data_Set+"   APPSTAT："+AppStart+"--Auto_mutual_mod："+Auto_mutual_mod+"--RunFlag："+RunFlag+"--Pump_Mod："+Pump_Mod);
        if(StudyFlagA==1) {TstPumpA_StudyOk.setText("(学习完成)");TstPumpA_StudyOk.setTextColor(0Xff00ff00);}
        else { TstPumpA_StudyOk.setText("(学习未完成)");TstPumpA_StudyOk.setTextColor(0Xffff0000); }
        Log.d("Mlog", "PUMNUM"+Pum_Num);
        // Only 1 and 2 change the layout. A Pum_Num of 0 or 3 leaves the widgets as the previous
        // update or the layout left them.
        switch(Pum_Num)
        {
            case 1:
                DeveiceMod.setText("一控一");
                RunImageB.setVisibility(View.GONE);
                tstpumpB.setVisibility(View.GONE);
                PumpMod.setVisibility(View.INVISIBLE);
                TstPumpB_StudyOk.setVisibility(View.GONE);
                tst3.setText("获取数据");
                tv_data_currentB.setVisibility(View.GONE);
                B_Cur_txt.setVisibility(View.GONE);
                break;
            case 2:
                RunImageB.setVisibility(View.VISIBLE);
                tstpumpB.setVisibility(View.VISIBLE);
                PumpMod.setVisibility(View.VISIBLE);
                TstPumpB_StudyOk.setVisibility(View.VISIBLE);
                tv_data_currentB.setVisibility(View.VISIBLE);
                B_Cur_txt.setVisibility(View.VISIBLE);

                tst3.setText("模式切换");
                DeveiceMod.setText("一控二");
                // All four 2-bit values of Pump_Mod have a label, so no value is left unmatched.
                switch(Pump_Mod)
                {
                    case 0:  PumpMod.setText("A主B备"); break;
                    case 1:  PumpMod.setText("B主A备"); break;
                    case 2:  PumpMod.setText("双泵轮换"); break;
                    case 3:  PumpMod.setText("双泵同启"); break;
                }
                if(StudyFlagB==1){TstPumpB_StudyOk.setText("(学习完成)");TstPumpB_StudyOk.setTextColor(0Xff00ff00);}
                else {TstPumpB_StudyOk.setTextColor(0Xffff0000);TstPumpB_StudyOk.setText("(学习未完成)");}
                break;
        }

        if(Auto_mutual_mod==0)
        { Auto_Mutual_Text.setText("手动模式");}
        else Auto_Mutual_Text.setText("自动模式");

        // The two level images are looked up again on every update instead of once in initView.
        WatreRunImageH=(ImageView)findViewById(R.id.imageView);
        WatreRunImageL=(ImageView)findViewById(R.id.imageView2);

        // Levels 1 to 4 select an image. Any other 4-bit value, such as 0 or 5, keeps the image
        // already shown.
        if(WateLevelH==4){WatreRunImageH.setImageResource(R.drawable.supper_high);}
        if(WateLevelH==3) {WatreRunImageH.setImageResource(R.drawable.high); }
        else if(WateLevelH==2) {WatreRunImageH.setImageResource(R.drawable.mid);}
        else if(WateLevelH==1)  {WatreRunImageH.setImageResource(R.drawable.low);}
        if(WateLevelL==4){WatreRunImageL.setImageResource(R.drawable.supper_high);}
        else if(WateLevelL==3) {WatreRunImageL.setImageResource(R.drawable.high); }
        else if(WateLevelL==2) {WatreRunImageL.setImageResource(R.drawable.mid);}
        else if(WateLevelL==1)  {WatreRunImageL.setImageResource(R.drawable.low);}

        // In pressure mode the lower tank's image and label are hidden and the upper label is
        // replaced. Upper levels 3 and 2 switch to pressure images, while level 1 keeps the plain
        // low image. The else branch makes both visible again and restores the upper-tank label.
        if(PressFlag==1) {
            WatreRunImageL.setVisibility(View.INVISIBLE);
            Log.d("Mlog", "Press Mod 回读为 0");
            HighWaterView.setText("压力模式");
            if(WateLevelH==3) {
                Log.d("Mlog", "low 22221ttttttt");
                WatreRunImageH.setImageResource(R.drawable.high_press); }
            else if(WateLevelH==2) { Log.d("Mlog", "low 11111ttttttt");WatreRunImageH.setImageResource(R.drawable.mid_press);}
            else if(WateLevelH==1) {
                Log.d("Mlog", "low ttttttt");
                WatreRunImageH.setImageResource(R.drawable.low);
            }
            LowWaterView.setVisibility(View.INVISIBLE);
        }
        else{ WatreRunImageL.setVisibility(View.VISIBLE);LowWaterView.setVisibility(View.VISIBLE);HighWaterView.setText("上水池");}

        String Dev1State="";
        // A new rotation animation is loaded and started on every update while bit 0 is set. When
        // the bit clears, the animation is cleared and the label turns grey.
        if ((RunFlag&0x1)==0X01) {Animation animator = AnimationUtils.loadAnimation(this, R.anim.run_anim);  animator.setInterpolator(new LinearInterpolator());RunImage.startAnimation(animator); Dev1State="A泵运行";tstpumpA.setTextColor(0Xff00ff00);}
        else {RunImage.clearAnimation();Dev1State="A泵停止 ";tstpumpA.setTextColor(0Xfc808080);}
        tstpumpA.setText(Dev1State);

        String Dev2State="";
        if ((RunFlag&0x2)==0X02) {Animation animator = AnimationUtils.loadAnimation(this, R.anim.run_anim);  animator.setInterpolator(new LinearInterpolator());RunImageB.startAnimation(animator); Dev2State="B泵运行"; tstpumpB.setTextColor(0Xff00ff00);}
        else {RunImageB.clearAnimation();Dev2State="B泵停止"; tstpumpB.setTextColor(0Xfc808080);}
        // With Pum_Num 0 the pump B label is blanked regardless of its run bit.
        if(Pum_Num==0) Dev2State="";
        tstpumpB.setText(Dev2State);
        // Error word layout: bits 0-1 voltage error, 2-5 pump A code, 6-9 pump B code. For
        // example, 0xD0 gives voltage error 0, A code 4 (overload) and B code 3 (no-load).
        int Vol_Erro=Erro_Sta&0X3;
        int PumpA_Erro=(Erro_Sta>>2)&0Xf;
        int PumpB_Erro=(Erro_Sta>>6)&0Xf;
        Log.d("Mlog", "读取的erro值"+Erro_Sta);
        String A_erro="";
        String B_erro="";
        // A_erro is assigned by three switches in turn, so the last match wins. A pump A code
        // overrides a voltage error, which overrides the stop reason. Codes not listed leave the
        // earlier text in place.
        switch(Pump_Stop_Sta)
        {
            case 1: A_erro="上水池水满"; break;
            case 2: A_erro="下水池缺水"; break;
            case 3: A_erro="定时关机时间到"; break;
        }
        if(RunFlag==0){Log.d("Mlog", "RUN Flag 回读为 0");RunImage.clearAnimation();}


        // The colour is reset to white before each switch so that red disappears once the device
        // stops reporting the error.
        tv_data_Voltage.setTextColor(0Xffffffff);
        switch(Vol_Erro)
        {
            case 1: tv_data_Voltage.setTextColor(0Xffff0000);A_erro="欠压保护";  break;
            case 2: tv_data_Voltage.setTextColor(0Xffff0000);A_erro="过压保护";  break;
            case 3: A_erro="错项";   break;
        }
        tv_data_current.setTextColor(0Xffffffff);
        switch(PumpA_Erro)
        {
            case 3: A_erro="A泵空载保护";  tv_data_current.setTextColor(0Xffff0000); break;
            case 4: A_erro="A泵过载保护";  tv_data_current.setTextColor(0Xffff0000); break;
            case 5: A_erro="A泵A相缺相";  break;
            case 6: A_erro="A泵B相缺相";   break;
            case 7: A_erro="A泵C相缺相"; break;
            case 9: A_erro="A泵堵转保护"; tv_data_current.setTextColor(0Xffff0000); break;
            case 10: A_erro="A泵三相不平衡"; break;

        }
        tv_data_currentB.setTextColor(0Xffffffff);
        switch(PumpB_Erro)
        {
            case 3: B_erro="B泵空载保护";  tv_data_currentB.setTextColor(0Xffff0000); break;
            case 4: B_erro="B泵过载保护";  tv_data_currentB.setTextColor(0Xffff0000); break;
            case 5: B_erro="B泵A相缺相";  break;
            case 6: B_erro="B泵B相缺相";  break;
            case 7: B_erro="B泵C相缺相"; break;
            case 9: B_erro="B泵堵转保护"; tv_data_currentB.setTextColor(0Xffff0000); break;
            case 10: B_erro="B泵三相不平衡"; break;
        }
        String StuteMesg="";
        // PauseStat is bit 25 of data_State; its text is placed before the error texts in the
        // banner.
        if(PauseStat==1) {StuteMesg="暂停  ";}

        // The banner is hidden only when no stop reason, error or pause text was assigned in this
        // update.
        if(A_erro=="" && B_erro=="" && StuteMesg=="")
            ShowMessgeView.setVisibility(View.INVISIBLE);
        else ShowMessgeView.setVisibility(View.VISIBLE);
        ShowMessgeView.setText(StuteMesg+A_erro+"   "+B_erro);
        ShowMessgeView.setTextColor(0Xffffffff);
        Log.d("Mlog", "Erro:"+A_erro+B_erro);
    }

    /**
     * Puts the cursor after the last character and drops focus. value must be non-null, since
     * toString is called on it.
     */
    private void setEditText(EditText et, Object value) {
        et.setText(value.toString());
        et.setSelection(value.toString().length());
        et.clearFocus();
    }

    /**
     * 获取设备当前状态
     */
    private void getStatusOfDevice() {
        // When not yet controllable, it shows the progress dialog and schedules mRunnable after 10
        // seconds on the local network or 20 seconds otherwise. didUpdateNetStatus cancels that
        // timeout once control is reached.
        if (isDeviceCanBeControlled()) {
            mDevice.getDeviceStatus();
        } else {
            progressDialog.show();
            if (mDevice.isLAN())
            {
                mHandler.postDelayed(mRunnable, 10 * 1000);
            }
            else
            {
                mHandler.postDelayed(mRunnable, 20 * 1000);
            }
        }
    }


    /**
     * 发送命令给设备
     *
     * @param value
     */
    private void sendCommand(String key, Object value) {
        // A null value returns without writing. Otherwise the key and value are written as a
        // single-entry map, always with sn 5.
        if (value == null) {
            return;
        }

        int sn = 5;
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
        hashMap.put(key, value);
        mDevice.write(hashMap, sn);
        Log.i("Cmdlog", "下发命令：" + hashMap.toString());
    }

    /**
     * 判断设备是否可以被控制
     *
     * @return true:可以被控制
     */
    private boolean isDeviceCanBeControlled() {
        // Only the GizDeviceControlled status counts; every other net status returns false.
        return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
    }

    /**
     * 提示设备无响应并退出此界面
     */
    private void toastDeviceNoReadyAndExit() {
        // Finishing right after the toast leaves the toast visible over the previous screen.
        Toast.makeText(this,"设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 提示设备连接断开并退出此界面
     */
    private void toastDeviceDisconnectAndExit() {
        Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 显示Alert
     *
     * @param message
     */
    private void showHardwareInfo(String message) {
        String title = "设备硬件信息";

        // The OK button has no listener, so pressing it just closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.besure, null)
                .show();
    }

    /**
     * Messages carry these ordinals as what, UPDATE_UI as 0 and DISCONNECT as 1. Senders and
     * mHandler both use ordinal, so they stay in step if the order changes.
     */
    private enum handler_key {
        UPDATE_UI, DISCONNECT,
    }

    /**
     * 修改设备别名和备注的对话框
     */
    private void setDeviceInfo() {
        // Passing an EditText to setView makes the AlertDialog allow the soft keyboard for the
        // input fields loaded into the window below.
        final Dialog mDialog = new AlertDialog.Builder(this, R.style.edit_dialog_style).setView(new EditText(this)).create();
        mDialog.show();
        Window window = mDialog.getWindow();
        // The window content is replaced after show, so the widgets are looked up on the window
        // rather than on the dialog's original view.
        window.setContentView(R.layout.alert_gos_set_device_info);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        final EditText etAlias = (EditText) window.findViewById(R.id.etAlias);
        final EditText etRemark = (EditText) window.findViewById(R.id.etRemark);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        // Only non-empty current values are prefilled; otherwise the fields keep the layout's
        // defaults.
        if (!TextUtils.isEmpty(mDevice.getAlias())) {
            setEditText(etAlias, mDevice.getAlias());
        }
        if (!TextUtils.isEmpty(mDevice.getRemark())) {
            setEditText(etRemark, mDevice.getRemark());
        }

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss(); // 关闭dialog
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one field must be non-empty. Both texts are sent, so an empty field is
                // sent as an empty string. The progress dialog stays until didSetCustomInfo
                // cancels it.
                if (TextUtils.isEmpty(etRemark.getText().toString())
                        && TextUtils.isEmpty(etAlias.getText().toString())) {
                    myToast("请输入设备别名或备注！");
                    return;
                }
                // 调用SDK的接口修改别名和备注
                mDevice.setCustomInfo(etRemark.getText().toString(),
                        etAlias.getText().toString());
                // 关闭dialog
                mDialog.dismiss();
                String intentString = (String) getText(R.string.loadingtext);
                progressDialog.setMessage(intentString);
                progressDialog.show();
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 隐藏软件盘
                hideKeyBoard();
            }
        });
    }

    /**
     * 获取设备硬件信息的回调
     *
     * @param result       错误码
     * @param device       GizWifiDevice代表一个设备
     * @param hardwareInfo 硬件信息key为名称，value为值
     */
    @Override
    protected void didGetHardwareInfo(GizWifiErrorCode result,
                                      GizWifiDevice device,
                                      ConcurrentHashMap<String, String> hardwareInfo) {
        // On failure only a toast is shown and sb stays empty, so the dialog below still opens
        // with an empty message.
        super.didGetHardwareInfo(result, device, hardwareInfo);

        StringBuffer sb = new StringBuffer();
        if (GizWifiErrorCode.GIZ_SDK_SUCCESS != result) {
            myToast("获取设备硬件信息失败：" + result.name());
        } else {
            sb.append("Wifi Hardware Version:"
                    + hardwareInfo.get("wifiHardVersion")
                    + "\r\n");
            sb.append("Wifi Software Version:"
                    + hardwareInfo.get("wifiSoftVersion")
                    + "\r\n");
            sb.append("MCU Hardware Version:"
                    + hardwareInfo.get("mcuHardVersion")
                    + "\r\n");
            sb.append("MCU Software Version:"
                    + hardwareInfo.get("mcuSoftVersion")
                    + "\r\n");
            sb.append("Wifi Firmware Id:"
                    + hardwareInfo.get("wifiFirmwareId")
                    + "\r\n");
            sb.append("Wifi Firmware Version:"
                    + hardwareInfo.get("wifiFirmwareVer")
                    + "\r\n");
            // Product key and device ID are placed on their own lines after the label, unlike the
            // other entries.
            sb.append("Product Key:"+"\r\n"
                    + hardwareInfo.get("productKey") + "\r\n");
            sb.append("Device ID:"+"\r\n" + mDevice.getDid() + "\r\n");
            sb.append("Device IP:" + mDevice.getIPAddress() + "\r\n");
            sb.append("Device MAC:" + mDevice.getMacAddress() + "\r\n");
        }
        showHardwareInfo(sb.toString());
    }

    /**
     * 设置设备别名和备注的回调
     *
     * @param result 错误码
     * @param device GizWifiDevice代表一个设备
     */
    @Override
    protected void didSetCustomInfo(GizWifiErrorCode result,
                                    GizWifiDevice device) {
        super.didSetCustomInfo(result, device);

        // Success closes this activity after the toast, while failure only cancels the progress
        // dialog and keeps the screen open.
        if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
            myToast("设置成功");
            progressDialog.cancel();
            finish();
        } else {
            myToast("设置失败：" + result.name());
            progressDialog.cancel();
        }
    }

    /**
     * 设备状态改变的回调
     *
     * @param device       GizWifiDevice代表一个设备
     * @param netStatus    设备当前状态
     */
    @Override
    protected void didUpdateNetStatus(GizWifiDevice device,
                                      GizWifiDeviceNetStatus netStatus) {
        super.didUpdateNetStatus(device, netStatus);

        Log.i("Mlog", "设备状态改变");
        // Reaching control removes the pending timeout. Every other status posts DISCONNECT, so
        // the toast and finish run on the main thread.
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
            mHandler.removeCallbacks(mRunnable);
            progressDialog.cancel();
        } else {
            mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
        }
    }

    /**
     * 接收到设备数据的回调
     *
     * @param result  错误码
     * @param device  GizWifiDevice代表一个设备
     * @param dataMap 数据参数集合
     * @param sn      命令顺序号
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        super.didReceiveData(result, device, dataMap, sn);
        Log.i("Mlog", "接收到数据");
        // Results that are not successful, and maps with no "data" entry, are ignored without any
        // message. Otherwise the packed fields are refreshed first and UPDATE_UI is posted
        // afterwards, so updateUI reads the new values.
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            if (dataMap.get("data") != null) {
                getDataFromReceiveDataMap(dataMap);
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            }
        }
    }
}
