/*
 * A child screen that lets the user pick a 24-hour time and returns it to its parent as a count of
 * minutes. The starting value comes from the int extra "CurTime" and is shown in the TimePicker.
 * Each change to the picker updates TimerSetVal. Save returns that value as a String under
 * "timerVal", and Close returns 1440 instead. Both buttons set RESULT_OK and finish.
 */
package com.smart.pump.appkit.ControlModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.smart.pump.appkit.R;

public class UserPickerTimer extends GosControlModuleBaseActivity
        implements View.OnClickListener{

    /**
     * Minutes since midnight, e.g. 90 is 01:30. The picker yields 0 to 1439, which leaves 1440 for
     * the close button.
     */
    private int TimerSetVal = 0;
    private ProgressDialog progressDialog;

    private GizWifiDevice mDevice;

    private ImageButton Timer_Close_Btn;
    private ImageButton Timer_Save_Btn;
    private String CurTime;


    private enum handler_key {
        // 更新界面
        UPDATE_UI,
        // 设备断开连接
        DISCONNECT
    }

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
    private TimePicker timePickerOn_0;
    /**
     * Must run after setContentView. The stored minutes are split into hour and minute, so 90
     * shows as 1 and 30.
     */
    private void UI_Event_Init(){
        Timer_Close_Btn = (ImageButton)findViewById(R.id.Tim_Close_btn);
        Timer_Save_Btn = (ImageButton)findViewById(R.id.Tim_save_btn);
        timePickerOn_0 = (TimePicker)findViewById(R.id.PickTimeSet);
        timePickerOn_0.setCurrentHour(TimerSetVal / 60);
        timePickerOn_0.setCurrentMinute(TimerSetVal % 60);
        timePickerOn_0.setIs24HourView(true);

        timePickerOn_0.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // 13:05 gives 13*60 + 5 = 785.
                TimerSetVal= hourOfDay*60 + minute;
            }
        });

        Timer_Save_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // 将要返回的数据放入Intent中
                resultIntent.putExtra("timerVal", String.valueOf(TimerSetVal));//提交保存按键，即将新设置时间返回给父 activity
                setResult(RESULT_OK, resultIntent);

                // 结束ChildActivity
                finish();
            }
        });
        Timer_Close_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // 将要返回的数据放入Intent中
                resultIntent.putExtra("timerVal",String.valueOf(24*60));//24*60 为关闭定时，手动关闭则为24*60分
                setResult(RESULT_OK, resultIntent);

                // 结束ChildActivity
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0, shown as 00:00, when the parent passes no "CurTime".
        TimerSetVal = intent.getIntExtra("CurTime",0);//父activity传入当前设置时间，显示初始时间。
        setContentView(R.layout.time_set);
        UI_Event_Init();
        Log.d("Mlog","Oncreat");
    }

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

}
