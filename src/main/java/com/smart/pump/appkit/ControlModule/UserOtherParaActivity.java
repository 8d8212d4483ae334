/*
 * Lets the user view, adjust and save three numeric pump settings (P09, P16 and P06) on a Gizwits
 * device, and reset it to factory state. onCreate binds the device from the launching Intent,
 * wires the seek bars and buttons, then sends an 0xB2 read request. Replies arrive in
 * didReceiveData on an SDK thread and are forwarded through mHandler to updateUI on the main
 * thread. updateUI compares the reply id with the application's send counter before overwriting
 * the settings. Every outgoing command is an 8-byte "CmdList" array, and each send bumps that
 * shared counter first.
 */
package com.smart.pump.appkit.ControlModule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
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

public class UserOtherParaActivity extends GosControlModuleBaseActivity implements View.OnClickListener {
	private GizWifiDevice mDevice;
	private ProgressDialog progressDialog;
	private ImageButton Read_cfg_btn;
	private ImageButton Save_cfg_btn;
	private TextView View_Cfg_P06;
	private TextView View_Cfg_P09;
	private TextView View_Cfg_P16;
	private LinearLayout P06LinerLayout;
	private SeekBar seekBarP06;
	private SeekBar seekBarP09;
	private SeekBar seekBarP16;

	/**
	 * Allowed range of each setting. The seek bar maximum is set to Max - Min, so progress 0 maps
	 * to Min.
	 */
	private int P09_Max = 120, P09_Min = 0;
	private int P16_Max = 240, P16_Min = 0;
	private int P06_Max = 720, P06_Min = 0;

	/**
	 * Current values in display units. They are changed by the seek bars, the +/- buttons and 0xB2
	 * replies, and they are packed into bytes by SendOtherCfg.
	 */
	private int P09_Set;
	private int P16_Set;
	private int P06_Set;
	/**
	 * Read from the Intent extra "PumNum", defaulting to 1. A value of 1 hides the P06 row.
	 */
	private int Pum_Num;

	private enum handler_key {

		UPDATE_UI, DISCONNECT,
	}

	/**
	 * msg.what must be a handler_key ordinal, because values()[msg.what] would throw for any other
	 * number. Messages sent from the SDK callbacks are handled here, so UI work runs on the thread
	 * that created this Handler.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (handler_key.values()[msg.what]) {

			case UPDATE_UI:

				updateUI();
				Log.d("Mlog", "UpDATE_UI");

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
	 * If the device is controllable when this runs, it only closes the progress dialog. Otherwise
	 * it toasts and closes the activity. didUpdateNetStatus removes any pending post of it once
	 * control is gained.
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
	 * Must run before UI_Event_Init, which reads Pum_Num, and before any send, which needs
	 * mDevice. Registering the listener routes the device's callbacks into this activity.
	 */
	private void GizDevInit() {
		Intent intent = getIntent();

		mDevice = intent.getParcelableExtra("GizWifiDevice");
		Pum_Num = intent.getIntExtra("PumNum", 1);
		// 设置设备控制回调
		mDevice.setListener(gizWifiDeviceListener);
		Log.i("Apptest", mDevice.getDid());
		mDevice.getDeviceStatus();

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

	/**
	 * Creates a new dialog on each call, overwriting the field. The dialog cannot be dismissed by
	 * the user and stays up until hideProgressBar or didUpdateNetStatus closes it.
	 */
	private void showProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在恢复出厂设置，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_more, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void toastDeviceNoReadyAndExit() {
		Toast.makeText(UserOtherParaActivity.this, "设备无响应，请检查设备是否正常工作", Toast.LENGTH_SHORT).show();
		this.finish();
	}

	private void toastDeviceDisconnectAndExit() {
		Toast.makeText(UserOtherParaActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
		this.finish();
	}

	/**
	 * 下发指令
	 * 
	 */
	private void SendFactRestCmd()

	{

		ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
		byte Cmd_List_Write[] = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Byte 1 holds a fixed 0xF0 instead of the send count, even though the counter is still
		// incremented.
		Cmd_List_Write[0] = (byte) 0xF0;
		GosApplication myApp = (GosApplication) getApplication();
		myApp.SetSend_Cnt();
		Cmd_List_Write[1] = (byte) 0xF0;
		// Zeroing the first two reply slots means a stale 0xB2 reply cannot be handled again until
		// a new reply overwrites them.
		Data_CmdListBack[0] = 0; // 清空接收结果
		Data_CmdListBack[1] = 0; // 清空接收结果

		hashMap.put("CmdList", Cmd_List_Write);

		mDevice.write(hashMap, 5);

	}

	private void SendListCmd(byte Cmd)

	{

		ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
		byte Cmd_List_Write[] = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		Cmd_List_Write[0] = Cmd;
		GosApplication myApp = (GosApplication) getApplication();
		myApp.SetSend_Cnt();
		// Sequence id sent with the command, counter mod 256. For example, a count of 300 is sent
		// as 44.
		Cmd_List_Write[1] = (byte) (myApp.GetSend_Cnt() % 256); // send_cnt;
		Data_CmdListBack[0] = 0; // 清空接收结果
		Data_CmdListBack[1] = 0; // 清空接收结果

		hashMap.put("CmdList", Cmd_List_Write);

		mDevice.write(hashMap, 5);

	}

	// P06\P09\P16
	private void SendOtherCfg()

	{

		ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
		// Layout: [0]=0xA5, [1]=sequence id, [2]=P09, [3]=P16, [4]=P06 low byte, [5]=P06 high
		// byte, [6..7]=0.
		byte Cmd_List_Write[] = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		GosApplication myApp = (GosApplication) getApplication();
		myApp.SetSend_Cnt();
		Cmd_List_Write[1] = (byte) (myApp.GetSend_Cnt() % 256); // send_cnt;

		Data_CmdListBack[0] = 0; // 清空接收结果
		Data_CmdListBack[1] = 0; // 清空接收结果
		Cmd_List_Write[0] = (byte) (0xA5);
		Cmd_List_Write[2] = (byte) (P09_Set & 0xFF);
		Cmd_List_Write[3] = (byte) (P16_Set & 0xFF);
		// P06 can exceed 255, so it is split into two bytes, low byte first. For example, 300
		// gives [4]=0x2C and [5]=0x01.
		Cmd_List_Write[4] = (byte) (P06_Set & 0xFF);
		Cmd_List_Write[5] = (byte) (0xFF & (P06_Set >> 8));

		hashMap.put("CmdList", Cmd_List_Write);

		mDevice.write(hashMap, 5);

	}

	public void P09_ADD_Click(View view) {

		// Each +/- handler clamps to the Min..Max range and then syncs the seek bar and the label.
		// Setting the progress also fires onProgressChanged, which writes the same value back.
		if (P09_Set < P09_Max)
			P09_Set++;
		seekBarP09.setProgress(P09_Set);
		View_Cfg_P09.setText(String.valueOf(P09_Set) + "分");
	}

	public void P09_DEC_Click(View view) {

		if (P09_Set > P09_Min)
			P09_Set--;
		seekBarP09.setProgress(P09_Set - P09_Min);
		View_Cfg_P09.setText(String.valueOf(P09_Set) + "分");
	}

	public void P16_ADD_Click(View view) {
		if (P16_Set < P16_Max)
			P16_Set++;

		seekBarP16.setProgress(P16_Set - P16_Min);
		View_Cfg_P16.setText(String.valueOf(P16_Set) + "时");
	}

	public void P16_DEC_Click(View view) {
		if (P16_Set > P16_Min)
			P16_Set--;
		seekBarP16.setProgress(P16_Set - P16_Min);
		View_Cfg_P16.setText(String.valueOf(P16_Set) + "时");
	}

	public void P06_ADD_Click(View view) {
		if (P06_Set < P06_Max)
			P06_Set++;
		seekBarP06.setProgress(P06_Set);
		View_Cfg_P06.setText(String.valueOf(P06_Set) + "分");

	}

	public void P06_DEC_Click(View view) {
		if (P06_Set > P06_Min)
			P06_Set--;
		seekBarP06.setProgress(P06_Set - P06_Min);
		View_Cfg_P06.setText(String.valueOf(P06_Set) + "分");
	}

	public void FactorySetFun(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("恢复出厂设置");

		builder.setMessage("确定是否进行恢复出厂设置");

		builder.setCancelable(true);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				// The label is set to 91 locally, before any reply, and the seek bar is left
				// unchanged.
				View_Cfg_P06.setText(String.valueOf(91) + "分");
				
				// The 0xF0 command goes through SendListCmd, so byte 1 carries the current
				// sequence id.
				SendListCmd((byte) 0xf0);
				showProgressBar();
				Handler handler = new Handler();
				// After one second the dialog is dismissed and the activity finishes, whether or
				// not the device has replied.
				handler.postDelayed(new Runnable() {
					public void run() {
						hideProgressBar();
					}
				}, 1000);

			}

		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Closes the activity as well as the dialog, so it is the final step of a factory reset.
	 */
	private void hideProgressBar() {
		progressDialog.dismiss();
		finish();
	}

	private void UI_Event_Init() {

		View_Cfg_P06 = (TextView) findViewById(R.id.P06_Set_Val_text);
		View_Cfg_P16 = (TextView) findViewById(R.id.P16_Set_Val_text);
		View_Cfg_P09 = (TextView) findViewById(R.id.P09_Set_Val_text);
		Save_cfg_btn = (ImageButton) findViewById(R.id.save_cfg_btn);
		Read_cfg_btn = (ImageButton) findViewById(R.id.Read_Cfg_btn);

		seekBarP06 = (SeekBar) findViewById(R.id.ViewseekBarP06);
		seekBarP16 = (SeekBar) findViewById(R.id.ViewseekBarP16);
		seekBarP09 = (SeekBar) findViewById(R.id.ViewseekBarP09);

		// The minimum is 0, so the progress value equals P06_Set directly.
		seekBarP06.setMax(P06_Max - P06_Min);
		seekBarP06.setProgress(0);
		seekBarP06.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				
				P06_Set = progress;
				View_Cfg_P06.setText(String.valueOf(P06_Set) + "分");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		seekBarP09.setMax(P09_Max - P09_Min);
		seekBarP09.setProgress(0);
		seekBarP09.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				P09_Set = progress;

				View_Cfg_P09.setText(String.valueOf(P09_Set) + "分");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		seekBarP16.setMax(P16_Max - P16_Min);
		seekBarP16.setProgress(0);
		seekBarP16.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				// Only this listener adds Min. The other two store the progress as is, which gives
				// the same result while their Min stays 0.
				P16_Set = progress + P16_Min;

				View_Cfg_P16.setText(String.valueOf(P16_Set) + "时");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		Save_cfg_btn = (ImageButton) findViewById(R.id.save_cfg_btn);
		Read_cfg_btn = (ImageButton) findViewById(R.id.Read_Cfg_btn);

		Save_cfg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendOtherCfg();
			}
		});

		Read_cfg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendListCmd((byte) 0xb2);
			}
		});
		
		P06LinerLayout = (LinearLayout) findViewById(R.id.P06Lay);
		// With one pump, INVISIBLE hides the P06 row but keeps its space in the layout, and
		// P06_Set is still sent on save.
		if (Pum_Num == 1) {
			P06LinerLayout.setVisibility(View.INVISIBLE);
		} else {
			P06LinerLayout.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * 更新界面
	 */
	private void updateUI() {

		// 更新设备状态

		Log.d("Mlog", "listback" + Data_CmdListBack[0] + "---" + Data_CmdListBack[1]);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Data_CmdListBack: ");
		for (int i = 0; i < Data_CmdListBack.length; i++) {
			stringBuilder.append("[").append(i).append("] = ").append(Data_CmdListBack[i]);
			if (i < Data_CmdListBack.length - 1) {
				stringBuilder.append(", ");
			}
		}
		// 使用Log输出拼接后的字符串
		Log.d("Mlog", stringBuilder.toString());

		// 判断是否为最新回复
		GosApplication myApp = (GosApplication) getApplication();

		int send_cnt = myApp.GetSend_Cnt();

		// Drops replies whose id is below the current send count. For example, with a count of 5,
		// a reply with id 4 is ignored as outdated.
		if (Data_CmdListBack[1] < send_cnt) {
			Log.d("Mlog", "Rcv ID  Is Last");
			return;
		}
		// 读取配置的回复：刷新P09/P16/P06
		if (Data_CmdListBack[0] == (byte) 0xB2)
		{
			Data_CmdListBack[0] = 0;
			Toast.makeText(UserOtherParaActivity.this, "读取数据成功", Toast.LENGTH_SHORT).show();
			P09_Set = Data_CmdListBack[9] & 0xff;
			P16_Set = Data_CmdListBack[10] & 0xff;
			// Unlike the outgoing packet, the reply stores P06 high byte first. For example,
			// [11]=0x01 and [12]=0x2C give 256 + 44 = 300.
			P06_Set = (Data_CmdListBack[11] & 0xff) * 256 + (Data_CmdListBack[12] & 0xff);
			View_Cfg_P09.setText(String.valueOf(P09_Set) + "分");

			View_Cfg_P16.setText(String.valueOf(P16_Set) + "时");
			View_Cfg_P06.setText(String.valueOf(P06_Set) + "分");
			// Setting the progress fires each listener, which rewrites the same values and labels.
			seekBarP09.setProgress(P09_Set - P09_Min);
			seekBarP16.setProgress(P16_Set - P16_Min);
			seekBarP06.setProgress(P06_Set - P06_Min);

		}

	}

	private boolean isDeviceCanBeControlled() {
		// Only GizDeviceControlled counts as ready. Any other state means commands should not be
		// sent.
		return mDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
	}

	@Override
	protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
		super.didUpdateNetStatus(device, netStatus);

		// Any status other than controlled, including a brief drop, sends DISCONNECT, which toasts
		// and finishes the activity.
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
	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
		ConcurrentHashMap<String, Object> dataMap, int sn) {
		super.didReceiveData(result, device, dataMap, sn);

		Log.i("liang", "接收到数据");
		// Replies are only handled when the SDK reports success and the map has a "data" entry.
		// updateUI is queued after getDataFromReceiveDataMap has processed the map.
		if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS && dataMap.get("data") != null) {

			getDataFromReceiveDataMap(dataMap);
			mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_other_para_set);

		// Device binding must come before UI setup, because UI_Event_Init reads Pum_Num.
		GizDevInit();
		UI_Event_Init();

		// Requests the current settings at startup. The 0xB2 reply fills the controls through
		// updateUI.
		SendListCmd((byte) 0xb2);
		Log.d("Mlog", "Oncreat");
	}

}
