/*
 * Lets the user view and edit five device parameters (P12, P13, P14, P15, P22) and send them to a
 * device through the Gizwits SDK. onCreate takes the device from the launching intent and wires
 * the seek bars and buttons. It then sends command 0xB2 to read the current settings, and the save
 * button sends command 0xA4 with the values packed into an 8-byte CmdList frame. Replies arrive in
 * didReceiveData, go through getDataFromReceiveDataMap, and are handed via mHandler to updateUI.
 * updateUI reads Data_CmdListBack and applies it only when its sequence byte is not older than the
 * application's send counter. Each parameter lives in an int field that the seek bar listener, the
 * +/- handlers and updateUI all write together with its label.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;

import java.util.concurrent.ConcurrentHashMap;

public class UserStartDealyTimActivity  extends  GosControlModuleBaseActivity
						implements View.OnClickListener{
	
	
	/**
	 * Device from the launching intent; every send and the controllability check go through it, so
	 * it must be set before any button handler or the initial read runs.
	 */
	private GizWifiDevice mDevice;

	/**
	 * Current parameter values, shown with an "s" suffix; on save they are packed into the CmdList
	 * frame, and a 0xB2 reply overwrites them.
	 */
	private int     P14_Set;
	private int     P15_Set;
	private int     P22_Set;
	private int     P12_Set;
	private int     P13_Set;
	
	/**
	 * Inclusive limits: each seek bar's max is Max-Min and the +/- handlers stop at them, e.g. P12
	 * spans 0 to 600, so its bar has 600 steps.
	 */
	private int P14_Max	= 60;
	private int P14_Min	= 0;
	private int P15_Max	= 60;
	private int P15_Min	= 0;
	private int P22_Max	= 100;
	private int P22_Min	= 0;
	
	private int P12_Max	= 600;
	private int P12_Min	= 0;
	private int P13_Max	= 600;
	private int P13_Min	= 0;
	
	private TextView View_Cfg_P14;
	private TextView View_Cfg_P15;
	private TextView View_Cfg_P22;
	private TextView View_Cfg_P12;
	private TextView View_Cfg_P13;
	private SeekBar seekBarP14;
	private SeekBar seekBarP15;
	private SeekBar seekBarP22;
	private SeekBar seekBarP12;
	private SeekBar seekBarP13;
	private ImageButton Save_cfg_btn;
	private ImageButton Read_cfg_btn;

	private ProgressDialog progressDialog;
	
	private void GizDevInit()
	{
		Intent intent = getIntent();
		
		// Precondition: the activity is launched with a "GizWifiDevice" parcelable extra; the next
		// line dereferences it.
		mDevice = intent.getParcelableExtra("GizWifiDevice");
        //设置设备状态改变的监听器
		mDevice.setListener(gizWifiDeviceListener);
		Log.i("Apptest",mDevice.getDid());
		//向设备发消息（下行数据）
		mDevice.getDeviceStatus();
	}
	private void showProgressBar()
	{
		// A new dialog is built on each call, and hideProgressBar dismisses the one built last.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("等待获取数据中");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}


	private void hideProgressBar()
	{
		progressDialog.dismiss();
	}

	private void UI_Event_Init()
	{
		/*初始化所有view_cfg和seekbar控件*/
		View_Cfg_P14 = (TextView) 	this.findViewById(R.id.P14_Set_Val_text);
		View_Cfg_P15 = (TextView) 	this.findViewById(R.id.P15_Set_Val_text);
		View_Cfg_P22 = (TextView) 	this.findViewById(R.id.P22_Set_Val_text);
		View_Cfg_P12 = (TextView) 	this.findViewById(R.id.P12_Set_Val_text);
		View_Cfg_P13 = (TextView) 	this.findViewById(R.id.P13_Set_Val_text);
		Save_cfg_btn =(ImageButton)this.findViewById(R.id.save_cfg_btn);
		Read_cfg_btn =(ImageButton)this.findViewById(R.id.Read_Cfg_btn);
		seekBarP14 = (SeekBar)this.findViewById(R.id.ViewseekBarP14);
		seekBarP15 = (SeekBar)this.findViewById(R.id.ViewseekBarP15);
		seekBarP22 = (SeekBar)this.findViewById(R.id.ViewseekBarP22);
		seekBarP12 = (SeekBar)this.findViewById(R.id.ViewseekBarP12);
		seekBarP13 = (SeekBar)this.findViewById(R.id.ViewseekBarP13);
		// Bar progress is the value minus Min; with Min 0 the progress equals the value.
		seekBarP14.setMax(P14_Max-P14_Min);
		seekBarP14.setProgress(0);
		seekBarP14.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// This runs for user drags and for programmatic setProgress alike, so the +/-
				// handlers and updateUI also pass their values through here; fromUser is not
				// checked.
				P14_Set	=	progress;
				View_Cfg_P14.setText(String.valueOf(P14_Set)+"s");
			}
		});
		
		seekBarP15.setMax(P15_Max-P15_Min);
		seekBarP15.setProgress(0);
		seekBarP15.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				P15_Set	=	progress;
				View_Cfg_P15.setText(String.valueOf(P15_Set)+"s");
			}
		});
		
		seekBarP22.setMax(P22_Max-P22_Min);
		seekBarP22.setProgress(0);
		seekBarP22.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				P22_Set	=	progress;
				View_Cfg_P22.setText(String.valueOf(P22_Set)+"s");
			}
		});
		
		seekBarP12.setMax(P12_Max-P12_Min);
		seekBarP12.setProgress(0);
		seekBarP12.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				P12_Set	=	progress;
				View_Cfg_P12.setText(String.valueOf(P12_Set)+"s");
			}
		});
		
		seekBarP13.setMax(P13_Max-P13_Min);
		seekBarP13.setProgress(0);
		seekBarP13.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				P13_Set	=	progress;
				View_Cfg_P13.setText(String.valueOf(P13_Set)+"s");
			}
		});
		
		/*保存配置按钮*/
		Save_cfg_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the send happens here; updateUI acts on 0xB2 replies alone, so the screen
				// changes only after a later read.
				SendStartDelayCfg();
			}
		});
		/*读取配置按钮*/
		Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same read request that onCreate issues; its reply refreshes every field, label
				// and bar.
				SendListCmd((byte)0xB2);
			}
		});
	}

	public void P14_ADD_Click(View view){
		// Stops at P14_Max, so a click at 60 leaves 60; the bar and label are rewritten either
		// way.
		if(P14_Set < P14_Max) {
			P14_Set++;
		}

		seekBarP14.setProgress(P14_Set);
		View_Cfg_P14.setText(String.valueOf(P14_Set) + "s");
	}

	public void P14_DEC_Click(View view){
		// Stops at P14_Min, so a click at 0 leaves 0.
		if(P14_Set > P14_Min) {
			P14_Set--;
		}

		seekBarP14.setProgress(P14_Set-P14_Min);
		View_Cfg_P14.setText(String.valueOf(P14_Set) + "s");

	}

	public void P15_ADD_Click(View view){
		if(P15_Set < P15_Max) {
			P15_Set++;
		}
		seekBarP15.setProgress(P15_Set);
		View_Cfg_P15.setText(String.valueOf(P15_Set)+"s");
	}

	public void P15_DEC_Click(View view){
		if(P15_Set > P15_Min) {
			P15_Set--;
		}
		seekBarP15.setProgress(P15_Set-P15_Min);
		View_Cfg_P15.setText(String.valueOf(P15_Set)+"s");
	}

	public void P22_ADD_Click(View view){
		if(P22_Set < P22_Max) {
			P22_Set++;
		}
		seekBarP22.setProgress(P22_Set);
		View_Cfg_P22.setText(String.valueOf(P22_Set)+"s");
	}

	public void P22_DEC_Click(View view){
		if(P22_Set > P22_Min) {
			P22_Set--;
		}
		seekBarP22.setProgress(P22_Set-P22_Min);
		View_Cfg_P22.setText(String.valueOf(P22_Set)+"s");
	}

	public void P12_ADD_Click(View view){
		// Same pattern as P14 but with a 600 limit, one step per click.
		if(P12_Set < P12_Max) {
			P12_Set++;
		}
		seekBarP12.setProgress(P12_Set);
		View_Cfg_P12.setText(String.valueOf(P12_Set)+"s");
	}

	public void P12_DEC_Click(View view){
		if(P12_Set > P12_Min) {
			P12_Set--;
		}
		seekBarP12.setProgress(P12_Set-P12_Min);
		View_Cfg_P12.setText(String.valueOf(P12_Set)+"s");
	}

	public void P13_ADD_Click(View view){
		if(P13_Set < P13_Max) {
			P13_Set++;
		}
		seekBarP13.setProgress(P13_Set);
		View_Cfg_P13.setText(String.valueOf(P13_Set)+"s");
	}

	public void P13_DEC_Click(View view){
		if(P13_Set > P13_Min) {
			P13_Set--;
		}
		seekBarP13.setProgress(P13_Set-P13_Min);
		View_Cfg_P13.setText(String.valueOf(P13_Set)+"s");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_start_delay);
		GizDevInit();
		UI_Event_Init();
		// GizDevInit must run first because this needs mDevice. UI_Event_Init must also
		// come first because the reply updates the views.
		SendListCmd((byte)0xB2);
		Log.d("Mlog", "Oncreat");

	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Mlog", "resume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_more, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void toastDeviceNoReadyAndExit() {
		Toast.makeText(this, "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
		// Closes this screen after the warning, returning to the previous activity.
		finish();
	}

	private void toastDeviceDisconnectAndExit() {
		Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
		finish();
	}


	private void SendListCmd(byte Cmd)
	{

		ConcurrentHashMap<String, Object> sendDataMap = new ConcurrentHashMap<String, Object>();

		byte Buf[]=new byte[8];
		// Overwritten by Cmd below; bytes 2 to 7 stay zero, so a read request carries only the
		// command and sequence bytes.
		Buf[0] = (byte) 0xff;

		for(int i=1;i<8;i++){
			Buf[i]=(byte)0;
		}

		Buf[0]=Cmd;
		GosApplication mApplication = (GosApplication)this.getApplication();

		// Advances the shared send counter and stamps its low byte into byte 1, e.g. a count of
		// 300 gives 44; updateUI compares replies against this counter.
		mApplication.SetSend_Cnt();
		Buf[1] = (byte) (mApplication.GetSend_Cnt()%256);
		// Clearing the reply's command and sequence bytes means an earlier reply still in the
		// buffer no longer shows 0xB2 to updateUI.
		Data_CmdListBack[0]=0x0;
		Data_CmdListBack[1]=0x0;

		sendDataMap.put("CmdList", Buf);

		// 向设备发送命令
		mDevice.write(sendDataMap, 5);
	}


	private void SendStartDelayCfg()
	{

		ConcurrentHashMap<String, Object> sendDataMap = new  ConcurrentHashMap<String, Object>();

		byte Buf[]=new byte[8];

		for(int i=0;i<8;i++){
			// All eight bytes are assigned below, so this fill is fully overwritten.
			Buf[i]=(byte)0xff;
		}
		GosApplication  mApplication = (GosApplication)this.getApplication();

		// Same counter and reply reset as SendListCmd, so a save also makes older read replies
		// stale.
		mApplication.SetSend_Cnt();
		Buf[1] = (byte) (mApplication.GetSend_Cnt()%256);
		Data_CmdListBack[0] = 0x0;
		Data_CmdListBack[1] = 0x0;

		Buf[0]=(byte) 0xA4;//启动延时写入命令编号
		//P12 的高八位
		// P12 and P13 are packed as 12-bit values, so anything above 4095 would lose bits; the 600
		// limits keep them in range. This byte holds P12 bits 4 to 11, e.g. P12 = 600 (0x258)
		// gives 0x25.
		Buf[2] = (byte)(P12_Set>>4);
		//P12 的低四位与 P13 的高四位合为一个字节
		// The high nibble is the low four bits of P12 and the low nibble is bits 8 to 11 of P13.
		// E.g. P12 = 600, P13 = 600 gives 0x82, and byte 4 then gets 0x58.
		Buf[3]=(byte)(((P12_Set&0x0000000F)<<4) + ((P13_Set>>8) & 0x0F));
		//把13的低八位给赋值到数组中作为字节
		Buf[4]=(byte)(P13_Set&0x000000FF);
		//******把14的低八位给赋值到数组中作为字节
		Buf[5]=(byte)(P14_Set&0x000000FF);
		//******把15的低八位给赋值到数组中作为字节
		Buf[6]=(byte)(P15_Set&0x000000FF);
		//******把22的低八位给赋值到数组中作为字节
		Buf[7]=(byte)(P22_Set&0x000000FF);

		// The "CmdList" key carries the frame for both commands; write is given sn 5 for both
		// reads and saves.
		sendDataMap.put("CmdList", Buf);

		// 向设备发送命令
		mDevice.write(sendDataMap, 5);
	}


	private void updateUI() {
		Log.d("Mlog", "listback" + Data_CmdListBack[0] +"---"+ Data_CmdListBack[1]);
		StringBuilder sb = new StringBuilder();
		sb.append("Data_CmdListBack: ");
		for (int i = 0; i < Data_CmdListBack.length; i++) {
			sb.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
			if (i < Data_CmdListBack.length - 1) {
				sb.append(", ");
			}
		}

		// 输出字符串
		Log.d("Mlog", sb.toString());

		GosApplication  mApplication = (GosApplication)this.getApplication();
		int Temp_Cnt;
		Temp_Cnt=mApplication.GetSend_Cnt();
		// Drops replies whose sequence byte is below the current send count, treating them as
		// answers to earlier requests.
		if(Data_CmdListBack[1]<Temp_Cnt)//没轮到
		{
			Log.d("Mlog", "Rcv ID  Is Last");
			return ;
		}
		else if(Data_CmdListBack[0] == (byte) 0xB2)
		{
			// Cleared so a second UPDATE_UI for the same buffer does not apply it again.
			Data_CmdListBack[0] = 0;

			Toast.makeText(this, "读取数据成功", Toast.LENGTH_SHORT).show();

			//*******先把14 15 22读取
			P14_Set = Data_CmdListBack[2] & 0xFF;
			// & 0xFF reads each byte as unsigned, so 0xC8 gives 200, not -56.
			P15_Set = Data_CmdListBack[3] & 0xFF;
			P22_Set = Data_CmdListBack[4] & 0xFF;

			// P12 and P13 arrive as big-endian 16-bit pairs in bytes 5-6 and 7-8, e.g. 0x02, 0x58
			// gives 600.
			P12_Set = ((Data_CmdListBack[5] & 0xFF)*256) + (Data_CmdListBack[6]& 0xFF);
			P13_Set = ((Data_CmdListBack[7] & 0xFF) *256)+(Data_CmdListBack[8] & 0xFF);

			Log.d("Mlog", "P12 SET"+P12_Set);


			// Only P12 and P13 are range-checked here; 0x03, 0x00 gives 768, which is above 600
			// and is shown as 0.
			if((P13_Set > P13_Max)||(P13_Set < P13_Min)) {
				P13_Set = 0;
			}

			if((P12_Set > P12_Max)||(P12_Set < P12_Min)) {
				P12_Set = 0;
			}

			View_Cfg_P14.setText(String.valueOf(P14_Set)+"s");
			View_Cfg_P15.setText(String.valueOf(P15_Set)+"s");
			View_Cfg_P22.setText(String.valueOf(P22_Set)+"s");
			View_Cfg_P12.setText(String.valueOf(P12_Set)+"s");
			View_Cfg_P13.setText(String.valueOf(P13_Set)+"s");

			// Each setProgress that changes a bar also fires its onProgressChanged, which writes
			// the progress back into the field and label.
			seekBarP14.setProgress(P14_Set-P14_Min);
			seekBarP15.setProgress(P15_Set-P15_Min);
			seekBarP22.setProgress(P22_Set-P22_Min);
			seekBarP12.setProgress(P12_Set-P12_Min);
			seekBarP13.setProgress(P13_Set-P13_Min);
		}
	}


	private boolean isDeviceCanBeControlled() {
		// Only the GizDeviceControlled status counts; any other status, including plain connected,
		// returns false.
		return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
	}

	@Override
	protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
		super.didUpdateNetStatus(device, netStatus);

		if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
			// Once the device is controllable, the pending timeout check is dropped and any open
			// dialog is cancelled.
			mHandler.removeCallbacks(mRunnable);
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		} else {
			// Any other status ends the screen through the DISCONNECT message.
			mHandler.sendEmptyMessage(handler_key.DISCONNECT.ordinal());
		}
	}

	@Override
	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
			ConcurrentHashMap<String, Object> dataMap, int sn) {
		super.didReceiveData(result, device, dataMap, sn);
		Log.i("liang", "接收到数据");

		// Only successful callbacks with a "data" entry update the screen; others are logged and
		// ignored.
		if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS && dataMap.get("data") != null) {
			// 解析数据
			getDataFromReceiveDataMap(dataMap);

			// The update is posted to mHandler so that it runs on the main thread where mHandler
			// was created, not inside the SDK callback.
			mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is an enum ordinal, so the order of handler_key must match what senders
			// pass.
			handler_key key = handler_key.values()[msg.what];
			switch (key) {
			case UPDATE_UI:
				updateUI();
				Log.d("Mlog", "UpDATE_UI");
				break;
			case DISCONNECT:
				// Falls through to default, which only breaks.
				toastDeviceDisconnectAndExit();
			default:
				break;
			}
		}
	};

	private enum handler_key {
		UPDATE_UI, DISCONNECT,
	}

	/**
	 * Timeout check: cancels the dialog if the device is controllable by now, otherwise warns and
	 * finishes; didUpdateNetStatus removes it from mHandler once control is reached.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (isDeviceCanBeControlled()) {
				progressDialog.cancel();
			} else {
				toastDeviceNoReadyAndExit();
			}
		}
	};

}
