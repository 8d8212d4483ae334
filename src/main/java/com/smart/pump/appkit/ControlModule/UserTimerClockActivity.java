/*
 * Lets the user view and edit six on/off timer pairs for a Gizwits device and exchange them with
 * the device as 8-byte "CmdList" frames. Each time is held as minutes after midnight, and 1440
 * means the slot has no time set. A slot's text view opens UserPickerTimer, and the result comes
 * back through onActivityResult into the matching field and label. Each BtnTimeNSave method sends
 * one slot pair with its own command code. Read requests use code 0xB3. Replies arrive in
 * didReceiveData, are posted through mHandler, and are decoded by updateUI into the same fields.
 * Every outgoing frame carries the application's send counter, so updateUI can drop replies tagged
 * with an older ID.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;

public class UserTimerClockActivity extends GosControlModuleBaseActivity implements View.OnClickListener{
	/**
	 * Device taken from the launching intent. Every write and status check goes through it, so
	 * GizDevInit must run before any frame is sent.
	 */
	private  GizWifiDevice						mDevice;
	private ProgressDialog						progressDialog;
	private TimePicker 							timePickerOn_0 ;
	private ImageButton Save_cfg_btn;
	private ImageButton Read_cfg_btn;
	/*
	*  time min val
	*/
	private int 								TimeOnSetVal1 = 1440;
	private int 								TimeOnSetVal2 = 1440;
	private int 								TimeOnSetVal3 = 1440;
	private int 								TimeOnSetVal4 = 1440;
	private int 								TimeOnSetVal5 = 1440;
	private int 								TimeOnSetVal6 = 1440;
	/**
	 * Off times share the on times' encoding. 1440 is one past the last minute of a day (0 to
	 * 1439), so SetTimerText shows it as unset.
	 */
	private int 								TimeOffSetVal1 = 1440;
	private int 								TimeOffSetVal2 = 1440;
	private int 								TimeOffSetVal3 = 1440;
	private int 								TimeOffSetVal4 = 1440;
	private int 								TimeOffSetVal5 = 1440;
	private int 								TimeOffSetVal6 = 1440;
	
	/**
	 * Labels for the six slots. UI_Event_Init binds them after setContentView, and SetTimerText
	 * and onActivityResult write to them.
	 */
	private TextView 							TimeOnSet1;
	private TextView 							TimeOnSet2;
	private TextView 							TimeOnSet3;
	private TextView 							TimeOnSet4;
	private TextView 							TimeOnSet5;
	private TextView 							TimeOnSet6;
	private TextView 							TimeOffSet1;
	private TextView 							TimeOffSet2;
	private TextView 							TimeOffSet3;
	private TextView 							TimeOffSet4;
	private TextView 							TimeOffSet5;
	private TextView 							TimeOffSet6;

	/**
	 * Reads the device from the intent and registers this activity's listener, so the status and
	 * data callbacks below reach this class. It then asks the device for its status.
	 */
	private void GizDevInit()
    {	
    	// 获取上一个界面传递过来的 WifiDevice 对象，并设置监听
    	mDevice 		= getIntent().getParcelableExtra("GizWifiDevice");
    	mDevice.setListener(gizWifiDeviceListener);
		Log.i("Apptest", mDevice.getDid());
       	// 主动查询一下设备状态
       mDevice.getDeviceStatus();
    }
    /**
     * Builds a modal dialog that neither the back key nor an outside touch can close. mRunnable
     * and didUpdateNetStatus cancel it.
     */
    private 
    void showProgressBar()
    {
	    progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("等待获取数据中");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();   	
    }
    /**
     * Assumes showProgressBar has already set progressDialog.
     */
    private 
    void hideProgressBar()
    {
		progressDialog.dismiss();     	
    }
    /**
     * Wires the read button and the twelve time labels. Each label opens the picker with its
     * current value and its own request code, so onActivityResult can tell which slot the result
     * belongs to.
     */
    private void UI_Event_Init()
    {
		Save_cfg_btn = (ImageButton)findViewById(R.id.save_cfg_btn);

		Read_cfg_btn = (ImageButton)findViewById(R.id.Read_Cfg_btn);
		Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Code 0xB3 asks the device for its stored timers. The reply is handled in
				// updateUI.
				SendListCmd((byte) 0xB3);
			}
		});  
		
		TimeOnSet1 = (TextView)findViewById(R.id.TimeOn_Set1);
		TimeOnSet2 = (TextView)findViewById(R.id.TimeOn_Set2);
		TimeOnSet3 = (TextView)findViewById(R.id.TimeOn_Set3);
		TimeOnSet4 = (TextView)findViewById(R.id.TimeOn_Set4);
		TimeOnSet5 = (TextView)findViewById(R.id.TimeOn_Set5);
		TimeOnSet6 = (TextView)findViewById(R.id.TimeOn_Set6);
		TimeOffSet1 = (TextView)findViewById(R.id.TimeOff_Set1);
		TimeOffSet2 = (TextView)findViewById(R.id.TimeOff_Set2);
		TimeOffSet3 = (TextView)findViewById(R.id.TimeOff_Set3);
		TimeOffSet4 = (TextView)findViewById(R.id.TimeOff_Set4);
		TimeOffSet5 = (TextView)findViewById(R.id.TimeOff_Set5);
		TimeOffSet6 = (TextView)findViewById(R.id.TimeOff_Set6);
//timeron
		TimeOnSet1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Passes the stored minutes, 1440 included, as "CurTime" so the picker can start
				// from the current setting.
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal1);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn1);
				}
		});
		TimeOnSet2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal2);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn2);
				}
		});
		TimeOnSet3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal3);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn3);
				}
		});	
		TimeOnSet4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal4);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn4);
				}
		});
		TimeOnSet5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal5);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn5);
				}
		});
		TimeOnSet6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
				intent.putExtra("CurTime",TimeOnSetVal6);
				startActivityForResult(intent, PICKER_ACTIVITY_TimeOn6);
				}
		});
//timeroff
		TimeOffSet1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						// Off slots use request codes 0xb1 to 0xb6, which keep them apart from the
						// on slots' 0xa1 to 0xa6.
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal1);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff1);
						}
				});
		TimeOffSet2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal2);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff2);
						}
				});
		TimeOffSet3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal3);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff3);
						}
				});	
		TimeOffSet4.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal4);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff4);
						}
				});
		TimeOffSet5.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal5);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff5);
						}
				});
		TimeOffSet6.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(UserTimerClockActivity.this,UserPickerTimer.class);
						intent.putExtra("CurTime",TimeOffSetVal6);
						startActivityForResult(intent, PICKER_ACTIVITY_TimeOff6);
						}
				});	
				
    }
    /**
     * Request codes for startActivityForResult. They must be unique across the twelve slots
     * because onActivityResult matches on them alone.
     */
    private static final int  PICKER_ACTIVITY_TimeOn1 = 0xa1;
    private static final int  PICKER_ACTIVITY_TimeOn2 = 0xa2;
    private static final int  PICKER_ACTIVITY_TimeOn3 = 0xa3;
    private static final int  PICKER_ACTIVITY_TimeOn4 = 0xa4;
    private static final int  PICKER_ACTIVITY_TimeOn5 = 0xa5;
    private static final int  PICKER_ACTIVITY_TimeOn6 = 0xa6;

    private static final int  PICKER_ACTIVITY_TimeOff1 = 0xb1;
    private static final int  PICKER_ACTIVITY_TimeOff2 = 0xb2;
    private static final int  PICKER_ACTIVITY_TimeOff3 = 0xb3;
    private static final int  PICKER_ACTIVITY_TimeOff4 = 0xb4;
    private static final int  PICKER_ACTIVITY_TimeOff5 = 0xb5;
    private static final int  PICKER_ACTIVITY_TimeOff6 = 0xb6;

	/**
	 * Shows a value below 1440 as zero-padded HH:MM plus the on or off suffix, in one colour.
	 * Anything else shows dashes in a second colour. Example: 485 gives 485/60 = 8 and 485%60 = 5,
	 * so the label reads "08:05 启动".
	 */
	private void SetTimerText(int TimeOnSetVal,TextView TimeOnSet,String StrOnOff){
		int min;
		int hour;
		String min_string = "";
		String hour_string = "";
		
		if(TimeOnSetVal < 1440)
		{
			hour = TimeOnSetVal/60;
			min = TimeOnSetVal%60;		
			hour_string = String.format("%02d",hour);
			min_string = String.format("%02d",min);
			hour_string = hour_string+":"+min_string+StrOnOff;
			TimeOnSet.setText(hour_string);
			TimeOnSet.setTextColor(0xFF0000BD);
		}else
		{
			TimeOnSet.setText(" ---  ");
			TimeOnSet.setTextColor(0xFC808080);
		}
	}
	/**
	 * Each request code updates exactly one slot. RESULT_OK with data parses the "timerVal"
	 * string, and a non-numeric string makes Integer.parseInt throw NumberFormatException.
	 * RESULT_CANCELED resets the slot to 1440 and sets the label text directly, without
	 * SetTimerText, so the label keeps its previous colour. Other result codes leave the slot
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICKER_ACTIVITY_TimeOn1){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal1 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal1,TimeOnSet1," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				// Canceling the picker clears the slot, and 1440 is what a later save sends.
				TimeOnSetVal1 = 1440;
				TimeOnSet1.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOn2){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal2 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal2,TimeOnSet2," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOnSetVal2 = 1440;
				TimeOnSet2.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOn3){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal3 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal3,TimeOnSet3," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOnSetVal3 = 1440;
				TimeOnSet3.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOn4){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal4 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal4,TimeOnSet4," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOnSetVal4 = 1440;
				TimeOnSet4.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOn5){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal5 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal5,TimeOnSet5," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOnSetVal5 = 1440;
				TimeOnSet5.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOn6){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOnSetVal6 = Integer.parseInt(timerVal);
					SetTimerText(TimeOnSetVal6,TimeOnSet6," 启动");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOnSetVal6 = 1440;
				TimeOnSet6.setText("定时已关闭");
			}
		}


		// Off slots go through the same steps, using the " 关闭" suffix.
		if (requestCode == PICKER_ACTIVITY_TimeOff1){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal1 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal1,TimeOffSet1," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal1 = 1440;
				TimeOffSet1.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOff2){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal2 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal2,TimeOffSet2," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal2 = 1440;
				TimeOffSet2.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOff3){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal3 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal3,TimeOffSet3," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal3 = 1440;
				TimeOffSet3.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOff4){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal4 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal4,TimeOffSet4," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal4 = 1440;
				TimeOffSet4.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOff5){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal5 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal5,TimeOffSet5," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal5 = 1440;
				TimeOffSet5.setText("定时已关闭");
			}
		}
		if (requestCode == PICKER_ACTIVITY_TimeOff6){
			if(resultCode == RESULT_OK)
			{
				if (null != data) {	
					String timerVal = data.getStringExtra("timerVal");
					TimeOffSetVal6 = Integer.parseInt(timerVal);
					SetTimerText(TimeOffSetVal6,TimeOffSet6," 关闭");
				}
			}
			else if (resultCode == RESULT_CANCELED){
				TimeOffSetVal6 = 1440;
				TimeOffSet6.setText("定时已关闭");
			}
		}


	}
	/**
	 * Redraws all twelve labels from the fields. At onCreate every field is still 1440, so each
	 * label shows dashes until a reply or picker result arrives.
	 */
	private void UpdataShowTim(){
		SetTimerText(TimeOnSetVal1,TimeOnSet1," 启动");
		SetTimerText(TimeOnSetVal2,TimeOnSet2," 启动");
		SetTimerText(TimeOnSetVal3,TimeOnSet3," 启动");
		
		SetTimerText(TimeOffSetVal1,TimeOffSet1," 关闭");
		SetTimerText(TimeOffSetVal2,TimeOffSet2," 关闭");
		SetTimerText(TimeOffSetVal3,TimeOffSet3," 关闭");
		
		SetTimerText(TimeOnSetVal4,TimeOnSet4," 启动");
		SetTimerText(TimeOnSetVal5,TimeOnSet5," 启动");
		SetTimerText(TimeOnSetVal6,TimeOnSet6," 启动");
		
		SetTimerText(TimeOffSetVal4,TimeOffSet4," 关闭");
		SetTimerText(TimeOffSetVal5,TimeOffSet5," 关闭");
		SetTimerText(TimeOffSetVal6,TimeOffSet6," 关闭");
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_on_off);
        GizDevInit();
		UI_Event_Init();
		UpdataShowTim();
		SendListCmd((byte) 0xB3); 
		Log.d("Mlog","Oncreat"); 
    }

	/**
	 * Required by View.OnClickListener. The labels and the read button use their own anonymous
	 * listeners instead.
	 */
	public void onClick(View btn)
	{
		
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the device_more menu.
		getMenuInflater().inflate(R.menu.device_more, menu);
		return super.onCreateOptionsMenu(menu);
	}
       
	//--------------------------------------------------------------------------
	/************************   handler message   ************************/
	private enum handler_key
	{
		/**
		 * Constant order is part of the message format: senders pass ordinal() as msg.what, and
		 * handleMessage maps it back with values()[msg.what]. Reordering these constants would
		 * swap the two actions.
		 */
		UPDATE_UI,
		DISCONNECT,
	}
	
	/**
	 * Created on the thread that builds the activity, so updateUI and the exit toasts run there
	 * even though the SDK callbacks post from elsewhere.
	 */
	Handler mHandler = new Handler()
	{	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			handler_key key=handler_key.values()[msg.what];		

			switch (key) {
				case UPDATE_UI:
					updateUI();
					Log.d("Mlog",   "UpDATE_UI");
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
	 * If the device is controllable it dismisses the progress dialog. Otherwise it warns and
	 * closes the screen. didUpdateNetStatus removes it from mHandler once the device reports
	 * controlled.
	 */
	private Runnable mRunnable = new Runnable() 
	{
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
	 * Calls finish(), so the user returns to the previous screen.
	 */
	private void toastDeviceNoReadyAndExit()
	{
		Toast.makeText(this, "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void toastDeviceDisconnectAndExit()
	{
		Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
		finish();
	}
	/**
	 * Frame layout: byte 0 is the command, byte 1 is the low 8 bits of the send counter, and bytes
	 * 2 to 7 are zero. Clearing Data_CmdListBack[0] and [1] before writing keeps updateUI from
	 * acting on the previous reply while this request is pending.
	 */
	private void SendListCmd(byte Cmd){
	 		ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
			
	        byte [] SendList = new byte[8];
			SendList[0] = Cmd;
	        SendList[2] = (byte) 0;
			SendList[3] = (byte) 0;
			SendList[4] = (byte) 0;
			SendList[5] = (byte) 0;
			SendList[6] = (byte) 0;
			SendList[7] = (byte) 0;
			
			GosApplication gosApp;
			gosApp = (GosApplication) this.getApplication();
			// The counter is advanced first, so the frame carries the ID that updateUI will
			// compare the reply against.
			gosApp.SetSend_Cnt();
	        SendList[1] = (byte)(gosApp.GetSend_Cnt()&0xff);
			Data_CmdListBack[0]=0;
			Data_CmdListBack[1]=0;
			
			hashMap.put("CmdList", SendList);				
			// Sends the map under key "CmdList", with 5 as the write's sn value.
			mDevice.write(hashMap, 5);		
		}
	/**
	 * Same header as SendListCmd. Bytes 2 and 3 hold OpenCfg and bytes 4 and 5 hold CloseCfg, each
	 * low byte first. Example: OpenCfg 480 (0x01E0) gives byte 2 = 0xE0 and byte 3 = 0x01, and
	 * CloseCfg 1440 (0x05A0) gives byte 4 = 0xA0 and byte 5 = 0x05.
	 */
	private void SendTimSaveCfg(byte Cmd,int OpenCfg,int CloseCfg){
		ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
		
		byte [] SendList = new byte[8];
		GosApplication gosApp;
		gosApp = (GosApplication) this.getApplication();
		gosApp.SetSend_Cnt();
		SendList[1] = (byte)(gosApp.GetSend_Cnt()&0xff);
		Data_CmdListBack[0]=0;
		Data_CmdListBack[1]=0;

		SendList[0] = Cmd;
		SendList[2] = (byte)(OpenCfg&0xff);
		SendList[3] = (byte)((OpenCfg>>8)&0xff);
		SendList[4] = (byte)(CloseCfg&0xff);
		SendList[5] = (byte)((CloseCfg>>8)&0xff);
		SendList[6] = (byte) 0;
		SendList[7] = (byte) 0;
		
		
		hashMap.put("CmdList", SendList);				
		mDevice.write(hashMap, 5);		
	}
	/**
	 * Sends slot 1's current on and off minutes, whatever was last picked, read or reset. The View
	 * parameter lets this method act as a click handler.
	 */
	public void BtnTime1Save(View btn)
	{
		// Only 16 bits fit in the two frame bytes, and 1440 passes through unchanged. Each slot
		// uses its own save code, 0xA8 through 0xAD.
		int OpenSt=TimeOnSetVal1&0xffff;
		int CloseSt=TimeOffSetVal1&0xffff;
		SendTimSaveCfg((byte) 0xA8,OpenSt,CloseSt);
	}

	public void BtnTime2Save(View btn)
	{
		int OpenSt=TimeOnSetVal2&0xffff;
		int CloseSt=TimeOffSetVal2&0xffff;
		SendTimSaveCfg((byte) 0xA9,OpenSt,CloseSt);
	}
	public void BtnTime3Save(View btn)
	{
		int OpenSt=TimeOnSetVal3&0xffff;
		int CloseSt=TimeOffSetVal3&0xffff;
		SendTimSaveCfg((byte) 0xAA,OpenSt,CloseSt);
	}
	public void BtnTime4Save(View btn)
	{
		int OpenSt=TimeOnSetVal4&0xffff;
		int CloseSt=TimeOffSetVal4&0xffff;
		SendTimSaveCfg((byte) 0xAB,OpenSt,CloseSt);
	}
	public void BtnTime5Save(View btn)
	{
		int OpenSt=TimeOnSetVal5&0xffff;
		int CloseSt=TimeOffSetVal5&0xffff;
		SendTimSaveCfg((byte) 0xAC,OpenSt,CloseSt);
	}
	public void BtnTime6Save(View btn)
	{
		int OpenSt=TimeOnSetVal6&0xffff;
		int CloseSt=TimeOffSetVal6&0xffff;
		SendTimSaveCfg((byte) 0xAD,OpenSt,CloseSt);
	}



	/**
	 * Decodes a reply already placed in Data_CmdListBack. Byte 0 selects the reply kind, byte 1 is
	 * the echoed ID, and bytes 2 to 13 are six two-byte values in slot order: on1, off1, on2,
	 * off2, on3, off3.
	 */
	private void updateUI()
	{
		Log.d("Mlog",   "listback"+Data_CmdListBack[0]+"---"+Data_CmdListBack[1]);

		StringBuilder arrVal = new StringBuilder();
		arrVal.append("Data_CmdListBack: ");
		for (int i = 0; i < Data_CmdListBack.length; i++) {
			arrVal.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
			if (i < Data_CmdListBack.length - 1) {
				arrVal.append(", ");
			}
		}

		Log.d("Mlog",   arrVal.toString());  
		GosApplication gosApp;
		gosApp = (GosApplication) this.getApplication();
		int Send_ID = gosApp.GetSend_Cnt();
		// ignore replies to an older request
		if(Data_CmdListBack[1]<Send_ID) {
			Log.d("Mlog",   "Rcv ID  Is Last" );
			return ;
			}
		if( Data_CmdListBack[0]== ((byte) 0xB3)){
			// Zeroing the code means a repeated UPDATE_UI on the same buffer is not decoded twice.
			Data_CmdListBack[0] = 0;
			Toast.makeText(this, "读取数据成功", Toast.LENGTH_SHORT).show();
			
			// Each value takes its first byte as the high part, and &0xff undoes Java's sign
			// extension of bytes. Example: bytes 0x05 and 0xA0 give 5*256 + 160 = 1440, which
			// SetTimerText shows as dashes.
			TimeOnSetVal1 = (Data_CmdListBack[2]&0xff)*256+(Data_CmdListBack[3]&0xff);
			TimeOffSetVal1 = (Data_CmdListBack[4]&0xff)*256+(Data_CmdListBack[5]&0xff);
			TimeOnSetVal2 = (Data_CmdListBack[6]&0xff)*256+(Data_CmdListBack[7]&0xff);
			TimeOffSetVal2 = (Data_CmdListBack[8]&0xff)*256+(Data_CmdListBack[9]&0xff);
			TimeOnSetVal3 = (Data_CmdListBack[10]&0xff)*256+(Data_CmdListBack[11]&0xff);
			TimeOffSetVal3 = (Data_CmdListBack[12]&0xff)*256+(Data_CmdListBack[13]&0xff);
			SetTimerText(TimeOnSetVal1,TimeOnSet1," 启动");
			SetTimerText(TimeOnSetVal2,TimeOnSet2," 启动");
			SetTimerText(TimeOnSetVal3,TimeOnSet3," 启动");
				
			SetTimerText(TimeOffSetVal1,TimeOffSet1," 关闭");
			SetTimerText(TimeOffSetVal2,TimeOffSet2," 关闭");
			SetTimerText(TimeOffSetVal3,TimeOffSet3," 关闭");
			
			}

		if( Data_CmdListBack[0]== ((byte) 0xB4)){
			// Zeroing the code here also keeps this reply from being handled twice.
			Data_CmdListBack[0] = 0;
			Toast.makeText(this, "读取数据成功", Toast.LENGTH_SHORT).show();
			
			// Reply code 0xB4 carries slots 4 to 6 in the same byte layout that code 0xB3 uses for
			// slots 1 to 3.
			TimeOnSetVal4 = (Data_CmdListBack[2]&0xff)*256+(Data_CmdListBack[3]&0xff);
			TimeOffSetVal4 = (Data_CmdListBack[4]&0xff)*256+(Data_CmdListBack[5]&0xff);
			TimeOnSetVal5 = (Data_CmdListBack[6]&0xff)*256+(Data_CmdListBack[7]&0xff);
			TimeOffSetVal5 = (Data_CmdListBack[8]&0xff)*256+(Data_CmdListBack[9]&0xff);
			TimeOnSetVal6 = (Data_CmdListBack[10]&0xff)*256+(Data_CmdListBack[11]&0xff);
			TimeOffSetVal6 = (Data_CmdListBack[12]&0xff)*256+(Data_CmdListBack[13]&0xff);
			SetTimerText(TimeOnSetVal4,TimeOnSet4," 启动");
			SetTimerText(TimeOnSetVal5,TimeOnSet5," 启动");
			SetTimerText(TimeOnSetVal6,TimeOnSet6," 启动");
				
			SetTimerText(TimeOffSetVal4,TimeOffSet4," 关闭");
			SetTimerText(TimeOffSetVal5,TimeOffSet5," 关闭");
			SetTimerText(TimeOffSetVal6,TimeOffSet6," 关闭");
			
		}

	}
	
	private boolean isDeviceCanBeControlled() 
	{
		// Only GizDeviceControlled counts. Any other net status, such as merely online, returns
		// false.
		return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
	}

    /**
     * 更新设备状态回调
     */
    @Override
    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        // A controlled status cancels the pending readiness check and any open dialog. Any other
        // status posts DISCONNECT, which closes the screen.
        super.didUpdateNetStatus(device, netStatus);
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
            mHandler.removeCallbacks(mRunnable);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } else {
            mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
        }
    }
    
    /**
     * 接收数据回调
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Only a successful result with a non-null "data" entry triggers decoding and UPDATE_UI.
        // Failures are silently dropped, so the labels keep their old values.
        super.didReceiveData(result, device, dataMap, sn);
		Log.i("liang", "接收到数据");
		if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS && dataMap.get("data") != null) {
			getDataFromReceiveDataMap(dataMap);
			mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
		}
    }

}
