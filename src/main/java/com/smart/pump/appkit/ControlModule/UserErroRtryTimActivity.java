/*
 * Reads and writes four numeric settings (P05, P21, P20, P19) on a Gizwits WiFi device. onCreate
 * takes the device from the intent, builds the views, then sends a 0xB1 read command. Replies come
 * in through didReceiveData and are passed to mHandler, so updateUI runs on the main thread.
 * updateUI drops replies whose sequence byte is older than the app-wide send counter, and decodes
 * 0xB1 replies into the _Set fields, labels and seek bars. The plus/minus buttons and the seek
 * bars edit the same _Set fields, which the save button packs into an 0xA3 command.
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
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;

public class UserErroRtryTimActivity extends GosControlModuleBaseActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;
    private int Pum_Num = 0;
	/**
	 * 0 hides the P19 row in UI_Event_Init. Any other value, including the intent default of 1,
	 * shows it.
	 */
	private int PraseNum = 0;
	/**
	 * Each seek bar's max is Max minus Min. Because every Min is 0, a bar's progress equals the
	 * setting's value.
	 */
	private int P05_Max = 720;
	private int P05_Min = 0;
	private int P21_Max = 10;
	private int P21_Min = 0;
	private int P20_Max = 999;
	private int P20_Min = 0;
	private int P19_Max = 99;
	private int P19_Min = 0;
	
	/**
	 * Shared by the buttons, the seek bar listeners, updateUI and SendErroRtyCfg. The last writer
	 * wins.
	 */
	private  int P05_Set;
	private  int P21_Set;
	private  int P20_Set;
	private  int P19_Set;
	
	private TextView View_Cfg_P05;
	private TextView View_Cfg_P19;
	private TextView View_Cfg_P20;
	private TextView View_Cfg_P21;	
	private SeekBar seekBarP19;
	private SeekBar seekBarP20;
	private SeekBar seekBarP21;
	private SeekBar seekBarP05;
	private LinearLayout P19LinerLayout;
	private ImageButton Save_cfg_btn;
	private ImageButton Read_cfg_btn;

    private GizWifiDevice mDevice;

    /**
     * Must run before UI_Event_Init, which reads PraseNum, and before any SendListCmd, which
     * writes through mDevice.
     */
    private void GizDevInit(){
		Intent intent = this.getIntent();
		mDevice = intent.getParcelableExtra("GizWifiDevice");
		Pum_Num = intent.getIntExtra("PumNum", 1);
		PraseNum =  intent.getIntExtra("PraseNum",1);
		mDevice.setListener(gizWifiDeviceListener);
		Log.i("Apptest", mDevice.getDid());
		mDevice.getDeviceStatus();
    }
	
    /**
     * The dialog cannot be dismissed by the user, so only hideProgressBar, mRunnable or
     * didUpdateNetStatus can close it.
     */
    private void showProgressBar() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("等待获取数据中");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    
    /**
     * Steps up by one, capped at P05_Max. For example, 719 becomes 720, and a further click leaves
     * 720 while still refreshing the bar and label. setProgress also fires the bar's
     * onProgressChanged, which writes the same value back into P05_Set.
     */
    public void P05_ADD_Click(View v){
    	int Currt_Val;
		Currt_Val = P05_Set;
		if (Currt_Val < P05_Max) {
			Currt_Val++;
			P05_Set = Currt_Val;
		}
		seekBarP05.setProgress(Currt_Val);
		View_Cfg_P05.setText(String.valueOf(Currt_Val) + "分");
    }
    
    /**
     * Steps down by one, floored at P05_Min. At 0 it stays 0, and the label and bar are rewritten
     * unchanged.
     */
    public void P05_DEC_Click(View v){
    	int Currt_Val;
		Currt_Val = P05_Set;
		if (Currt_Val > P05_Min) {
			Currt_Val--;
			P05_Set = Currt_Val;
		}
		seekBarP05.setProgress(P05_Set-P05_Min);
		View_Cfg_P05.setText(String.valueOf(Currt_Val) + "分");
    }
    
    
    /**
     * Same clamped step as P05, bounded to 0..10.
     */
    public void P21_ADD_Click(View v){
    	int Currt_Val;
		Currt_Val = P21_Set;
		if (Currt_Val < P21_Max) {
			Currt_Val++;
			P21_Set = Currt_Val;
		}
		seekBarP21.setProgress(Currt_Val);
		View_Cfg_P21.setText(String.valueOf(Currt_Val) + "分");
    }
    /**
     * Same clamped decrement, floored at P21_Min.
     */
    public void P21_DEC_Click(View v){
    	int Currt_Val;
		Currt_Val = P21_Set;
		if (Currt_Val > P21_Min) {
			Currt_Val--;
			P21_Set = Currt_Val;
		}
		seekBarP21.setProgress(P21_Set- P21_Min);
		View_Cfg_P21.setText(String.valueOf(Currt_Val) + "分");
    }
    
    /**
     * Same clamped step, bounded to 0..999 and labelled in seconds.
     */
    public void P20_ADD_Click(View v){
    	int Currt_Val;
		Currt_Val = P20_Set;
		if (Currt_Val < P20_Max) {
			Currt_Val++;
			P20_Set = Currt_Val;
		}
			seekBarP20.setProgress(Currt_Val);
			View_Cfg_P20.setText(String.valueOf(Currt_Val) + "s");
    }
    
    /**
     * Same clamped decrement, floored at P20_Min.
     */
    public void P20_DEC_Click(View v){
    	int Currt_Val;
		Currt_Val = P20_Set;
		if (Currt_Val > P20_Min) {
			Currt_Val--;
			P20_Set = Currt_Val;
		}
			seekBarP20.setProgress(P20_Set - P20_Min);
			View_Cfg_P20.setText(String.valueOf(Currt_Val) + "s");
    }
    
    
    /**
     * Same clamped step, bounded to 0..99.
     */
    public void P19_ADD_Click(View v){
    	int Currt_Val;
		Currt_Val = P19_Set;
		if (Currt_Val < P19_Max) {
			Currt_Val++;
			P19_Set = Currt_Val;
		}
		seekBarP19.setProgress(Currt_Val);
		View_Cfg_P19.setText(String.valueOf(Currt_Val) + "分");
    }
    
    /**
     * Same clamped decrement, floored at P19_Min.
     */
    public void P19_DEC_Click(View v){
    	int Currt_Val;
		Currt_Val = P19_Set;
		if (Currt_Val > P19_Min) {
			Currt_Val--;
			P19_Set = Currt_Val;
		}
		seekBarP19.setProgress(P19_Set - P19_Min);
		View_Cfg_P19.setText(String.valueOf(Currt_Val) + "分");
    }
    
    private void hideProgressBar() {
        progressDialog.dismiss();
    }
    
    /**
     * Binds the views, sets the P19 row's visibility from PraseNum, sizes each seek bar and wires
     * its listener. Each bar is set to 0 before its listener is attached, so that reset does not
     * touch the _Set fields.
     */
    private void UI_Event_Init(){
    	View_Cfg_P05 = (TextView) findViewById(R.id.P05_Set_Val_text);
		View_Cfg_P21 = (TextView) findViewById(R.id.P21_Set_Val_text);
		View_Cfg_P20 = (TextView) findViewById(R.id.P20_Set_Val_text);
		View_Cfg_P19 = (TextView) findViewById(R.id.P19_Set_Val_text);
		Save_cfg_btn = (ImageButton) findViewById(R.id.save_cfg_btn);
		Read_cfg_btn = (ImageButton) findViewById(R.id.Read_Cfg_btn);
    	
		seekBarP21 = (SeekBar) findViewById(R.id.ViewseekBarP21);
		seekBarP20 = (SeekBar) findViewById(R.id.ViewseekBarP20);
		seekBarP19 = (SeekBar) findViewById(R.id.ViewseekBarP19);
		seekBarP05 = (SeekBar) findViewById(R.id.ViewseekBarP05);
		
		P19LinerLayout = (LinearLayout) findViewById(R.id.P19_Layout);
		if(PraseNum == 0){
			P19LinerLayout.setVisibility(View.INVISIBLE);
		}else{
			P19LinerLayout.setVisibility(View.VISIBLE);
		}
		
		seekBarP05.setMax(P05_Max - P05_Min);
		seekBarP05.setProgress(0);
		seekBarP05.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {// 停止拖动时回调
			}

			public void onStartTrackingTouch(SeekBar seekBar) {// 开始拖动时回调
			}

			// Uses progress directly as the value, which holds only while P05_Min is 0. It also
			// fires for programmatic setProgress calls from the buttons and updateUI.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 拖动过程中回调
				
				P05_Set = progress;
				View_Cfg_P05.setText(String.valueOf(P05_Set) + "分");
			}
		});
		
		seekBarP21.setMax(P21_Max - P21_Min);
		seekBarP21.setProgress(0);
		seekBarP21.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {// 停止拖动时回调
			}

			public void onStartTrackingTouch(SeekBar seekBar) {// 开始拖动时回调
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 拖动过程中回调
				
				P21_Set = progress;
				View_Cfg_P21.setText(String.valueOf(P21_Set) + "分");
			}
		});
		
		seekBarP20.setMax(P20_Max - P20_Min);
		seekBarP20.setProgress(0);
		seekBarP20.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {// 停止拖动时回调
			}

			public void onStartTrackingTouch(SeekBar seekBar) {// 开始拖动时回调
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 拖动过程中回调
				
				P20_Set = progress;
				View_Cfg_P20.setText(String.valueOf(P20_Set) + "s");
			}
		});
		
		seekBarP19.setMax(P19_Max - P19_Min);
		seekBarP19.setProgress(0);
		seekBarP19.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {// 停止拖动时回调
			}
			public void onStartTrackingTouch(SeekBar seekBar) {// 开始拖动时回调
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 拖动过程中回调
				
				P19_Set = progress;
				View_Cfg_P19.setText(String.valueOf(P19_Set) + "分");
			}
		});
		
		// Sends whatever the four _Set fields hold at the moment of the click.
		this.Save_cfg_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendErroRtyCfg();	
			}
		});
		
		
		this.Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 0xB1 is the read command. updateUI matches the reply against the same code.
				SendListCmd((byte)0xB1);	
			}
		});
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_erro_retry_tim);
     
		GizDevInit();
		UI_Event_Init();
		SendListCmd((byte)0xB1);
		Log.d("Mlog", "Oncreat");
			
	}

    @Override
    public void onClick(View v) {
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
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.device_more, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    /**
     * Shown by mRunnable when the device is not controllable. It closes the screen.
     */
    private void toastDeviceNoReadyAndExit() {
        Toast.makeText(UserErroRtryTimActivity.this, "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Runs on the main thread through the DISCONNECT message.
     */
    private void toastDeviceDisconnectAndExit() {
        Toast.makeText(UserErroRtryTimActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Messages carry ordinal() as msg.what, and handleMessage maps it back with values().
     * Reordering the constants therefore changes which action a sent message triggers.
     */
    private enum handler_key {

        // 更新界面
        UPDATE_UI,

        // 设备断开连接
        DISCONNECT
    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage can touch
     * views even though didReceiveData and didUpdateNetStatus post to it.
     */
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                	updateUI();
                	Log.d("Mlog", "UpDATE_UI");
                    break;
                case DISCONNECT:
                    toastDeviceDisconnectAndExit();
                    break;
            }
        }

    };
   
   
    /**
     * Acts as a timeout check. It closes the dialog if the device reached GizDeviceControlled,
     * otherwise it warns and exits. didUpdateNetStatus removes it once control is reached.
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
	 * Builds an 8-byte frame: byte 0 is the command, byte 1 is the low 8 bits of the freshly
	 * incremented app counter, and the rest are zero. For example, a counter of 257 gives byte 1 =
	 * 1. The first two reply bytes are cleared, so a reply that arrived earlier is not taken as
	 * the answer to this command.
	 */
	private void SendListCmd(byte Cmd) {
		ConcurrentHashMap<String, Object> cmap = new ConcurrentHashMap<String, Object>();
		byte[] Cmd_dat = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
		Cmd_dat[0] = Cmd;
		GosApplication MyApp = (GosApplication) getApplication();
		MyApp.SetSend_Cnt();
		Cmd_dat[1] = (byte) (MyApp.GetSend_Cnt()%0x100);
		Data_CmdListBack[0]=0;
		Data_CmdListBack[1]=0;
		cmap.put("CmdList", Cmd_dat);
		mDevice.write(cmap, 5);
	}
	
	/**
	 * Packs the settings as four 12-bit fields. For example, with P05=720, P21=10, P20=999 and
	 * P19=99, the bytes 2..7 become 0x2D, 0x00, 0x0A, 0x3E, 0x70, 0x63.
	 */
	private void SendErroRtyCfg() {
		ConcurrentHashMap<String, Object> cmap = new ConcurrentHashMap<String, Object>();
		byte[] Cmd_dat = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte)0x00};
		GosApplication MyApp = (GosApplication) getApplication();
		MyApp.SetSend_Cnt();
		Cmd_dat[1] = (byte) (MyApp.GetSend_Cnt()%0x100);
		Data_CmdListBack[0]=0;
		Data_CmdListBack[1]=0;
		Cmd_dat[0] = (byte) 0xA3;
		// Bytes 2-4 hold P05 (high 8 bits, then low nibble) followed by P21 (high nibble, then low
		// 8 bits). Values above 0xFFF lose their upper bits.
		Cmd_dat[2] = (byte) (((P05_Set))>>4&0xff);
		Cmd_dat[3] = (byte) (((P05_Set&0x0f)<<4) + ((P21_Set)>>8&0x0f));
		Cmd_dat[4] = (byte) ((P21_Set)&0xff);
		// Bytes 5-7 use the same 12+12 layout for P20 and P19.
		Cmd_dat[5] = (byte) ((P20_Set)>>4);
		Cmd_dat[6] = (byte) (((P20_Set&0x0f)<<4) + ((P19_Set)>>8&0x0f));
		Cmd_dat[7] = (byte) ((P19_Set)&0xff);
		cmap.put("CmdList", Cmd_dat);
		mDevice.write(cmap, 5);
	}
	
	
	
	/**
	 * Reads the inherited Data_CmdListBack buffer, which holds the latest reply. Byte 0 is the
	 * command code, byte 1 is the sequence, and bytes 2..9 are the payload.
	 */
	private void updateUI() {
		Log.d("Mlog", "listback"+Data_CmdListBack[0]+"---"+Data_CmdListBack[1]);
		StringBuilder sb = new StringBuilder();
	    sb.append("Data_CmdListBack: ");
	    for (int i = 0; i < Data_CmdListBack.length; i++) {
	        sb.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
	        if (i < Data_CmdListBack.length - 1) {
	            sb.append(", ");
	        }
	    }
	    Log.d("Mlog", sb.toString());
	    GosApplication MyApp = (GosApplication) getApplication();
	    int Send_ID = MyApp.GetSend_Cnt();
	    
		// A reply whose sequence is below the current send counter belongs to an earlier command
		// and is ignored.
		if(Data_CmdListBack[1] < Send_ID){
	    	Log.d("Mlog", "Rcv ID  Is Last");
	    	return;
	    }
		if(Data_CmdListBack[0] == (byte)0xB1){	
			// Clearing the command byte stops a repeated UPDATE_UI from applying the same reply
			// twice.
			Data_CmdListBack[0] = 0;
			Toast.makeText(UserErroRtryTimActivity.this, "读取数据成功", Toast.LENGTH_SHORT).show();
			// The read reply uses four 16-bit big-endian values, not the 12-bit packing used for
			// writing. The &0xff mask stops signed bytes from going negative. For example, bytes
			// 0x02, 0xD0 give 2*256+208 = 720.
			P05_Set = (Data_CmdListBack[2]&0xff) *256 + (Data_CmdListBack[3]&0xff);
			P21_Set = (Data_CmdListBack[4]&0xff) *256 + (Data_CmdListBack[5]&0xff);
			P20_Set = (Data_CmdListBack[6]&0xff) *256 + (Data_CmdListBack[7]&0xff);
			P19_Set = (Data_CmdListBack[8]&0xff) *256 + (Data_CmdListBack[9]&0xff);
			View_Cfg_P05.setText(String.valueOf(P05_Set) + "分");
			View_Cfg_P21.setText(String.valueOf(P21_Set) + "分");
			View_Cfg_P20.setText(String.valueOf(P20_Set) + "s");
			View_Cfg_P19.setText(String.valueOf(P19_Set) + "分");
			// Moving the bars fires their listeners, which write the same values back into the
			// _Set fields.
			seekBarP05.setProgress(P05_Set - P05_Min);
			seekBarP21.setProgress(P21_Set -P21_Min);
			seekBarP20.setProgress(P20_Set - P20_Min);
			seekBarP19.setProgress(P19_Set - P19_Min);
		}
	}
    /**
     * 判断智能设备是否可被控制
     *
     * @return true表示可被控制，反之，则不可控制。
     */
    private boolean isDeviceCanBeControlled() {
        return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
    }

    @Override
    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        super.didUpdateNetStatus(device, netStatus);
        /** 当设备断开时，提示设备断开，并退出此界面。 */
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
            mHandler.removeCallbacks(mRunnable);
            // the progress dialog is only created by showProgressBar()
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } else {
        	mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
        }

    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        super.didReceiveData(result, device, dataMap, sn);
        Log.i("liang", "接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            if (dataMap.get("data") != null) {
                getDataFromReceiveDataMap(dataMap);
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
                
            }
        }

    }
}
