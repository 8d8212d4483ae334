/*
 * Tests that push hand-built status reports straight into the control screen's device listener,
 * bypassing the pump. They check the text, colours, icons and visibility the screen derives from
 * the packed Voltage, current and State words, and that a failed report changes nothing. The last
 * test drives the application's send counter to the top of its range and checks that answers are
 * still matched to requests after it wraps.
 */
package com.smart.pump.appkit.ControlModule;

import static com.smart.pump.appkit.ControlModule.Driver.click;
import static com.smart.pump.appkit.ControlModule.Driver.clickHandler;
import static com.smart.pump.appkit.ControlModule.Driver.open;
import static com.smart.pump.appkit.ControlModule.Driver.text;
import static com.smart.pump.appkit.ControlModule.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.smart.pump.appkit.GosApplication;
import com.smart.pump.appkit.R;
import com.smart.pump.standin.PumpHost;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The control screen's status decoding, and the send counter that matches answers to requests.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {
    @After
    public void stop() throws Exception {
        PumpHost.stop();
    }

    private static void report(GosDeviceControlActivity control, GizWifiErrorCode result, int voltage, int current, int state) {
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        data.put("Voltage", voltage);
        data.put("current", current);
        data.put("State", state);
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        // A failed report carries no data map at all, so the tests show that the screen ignores it
        // rather than reading zeros.
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            map.put("data", data);
        }
        control.gizWifiDeviceListener.didReceiveData(result, null, map, 0);
        // Runs any UI work the listener posted, so the caller's assertions see the updated views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int image(Activity activity, int id) {
        // Compares drawable resource ids rather than pixels. getCreatedFromResId is Robolectric's
        // record of the id a drawable was loaded from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void twoPumpFaultsWinOverStopReasonAndShowInRed() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        // The low bits 230 must show as "230 V". 2 << 25 gives a pump count of 2, where
        // StandInPump also puts its pumpCount.
        int voltage = 230 | 4 << 10 | 1 << 14 | 2 << 25;
        // 123 in pump A's field must show as 12.3A, and 45 in pump B's field, from bit 11, as
        // 45.0A. 3 << 22 sets both running bits, like StandInPump's running << 22.
        int current = 123 | 1 << 10 | 45 << 11 | 3 << 22;
        // 3 << 21 and 1 << 24 are where StandInPump puts its pump mode and timer flag. They match
        // the "双泵同启" text and the visible clockFlag checked below.
        int state = 1 | 4 << 2 | 9 << 6 | 1 << 16 | 3 << 21 | 1 << 23 | 1 << 24 | 1 << 25;
        report(control, GizWifiErrorCode.GIZ_SDK_SUCCESS, voltage, current, state);
        assertEquals("230 V", text(control, R.id.tv_data_Voltage));
        assertEquals("12.3A", text(control, R.id.tv_data_current));
        assertEquals("45.0A", text(control, R.id.tv_data_currentb));
        // The two fault texts take the place of a stop reason. The voltage and pump B current turn
        // opaque red (0xffff0000).
        assertEquals("暂停  A泵过载保护   B泵堵转保护", text(control, R.id.ShowMesg));
        assertEquals(0xffff0000, ((TextView) control.findViewById(R.id.tv_data_Voltage)).getCurrentTextColor());
        assertEquals(0xffff0000, ((TextView) control.findViewById(R.id.tv_data_currentb)).getCurrentTextColor());
        assertEquals("双泵同启", text(control, R.id.Pump_Mod));
        assertEquals("B泵运行", text(control, R.id.Pump_B_txt));
        assertEquals(View.VISIBLE, control.findViewById(R.id.clockFlag).getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.imageViewOverWater).getVisibility());
        assertEquals(R.drawable.supper_high, image(control, R.id.imageView));
        assertEquals(R.drawable.low, image(control, R.id.imageView2));
        // A timeout must neither count as an answer in RefrshCont nor touch the readings shown.
        int reports = control.RefrshCont;
        report(control, GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT, 0, 0, 0);
        assertEquals(reports, control.RefrshCont);
        assertEquals("230 V", text(control, R.id.tv_data_Voltage));
    }

    @Test
    public void onePumpPressureModeShowsTheStopReason() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(1);
        // With one pump, 1 << 24 in current and 2 << 16 in State are the only extra bits. The test
        // expects the one-pump layout and "下水池缺水" as the message.
        report(control, GizWifiErrorCode.GIZ_SDK_SUCCESS, 220 | 3 << 10 | 1 << 25, 1 << 24, 2 << 16);
        assertEquals("一控一", text(control, R.id.Ctr_Mod));
        assertEquals(View.GONE, control.findViewById(R.id.tv_data_currentb).getVisibility());
        assertEquals("压力模式", text(control, R.id.HighWaterState));
        assertEquals(View.INVISIBLE, control.findViewById(R.id.imageView2).getVisibility());
        assertEquals(R.drawable.high_press, image(control, R.id.imageView));
        assertEquals("下水池缺水   ", text(control, R.id.ShowMesg));
        // The second report sets no stop reason, so the message must hide. The different bits at
        // 10 and 14 must change the main tank image to mid.
        report(control, GizWifiErrorCode.GIZ_SDK_SUCCESS, 220 | 2 << 10 | 1 << 14 | 1 << 25, 0, 0);
        assertEquals(View.INVISIBLE, control.findViewById(R.id.ShowMesg).getVisibility());
        assertEquals(R.drawable.mid, image(control, R.id.imageView));
    }

    @Test
    public void answersAreStillTakenAfterTheSendCounterWraps() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        GosApplication application = (GosApplication) control.getApplication();
        // Steps the counter until it reads 126, so opening the screen moves it to 127 and the save
        // and read below must wrap it.
        while (application.GetSend_Cnt() != 126) {
            application.SetSend_Cnt();
        }
        Activity screen = open(control, R.id.Power_LevelSet, UserPowerLevelSetActivaty.class);
        assertEquals(127, application.GetSend_Cnt());
        clickHandler(screen, "PP0_ADD_Click");
        click(screen, R.id.save_cfg_btn);
        clickHandler(screen, "PP0_ADD_Click");
        click(screen, R.id.Read_PowerLeve);
        // 15.1A must come from the answer to the read sent after the wrap; the unsaved second step
        // would show 15.2A.
        waitFor(screen, R.id.Cfg_PP0_SetVal, "15.1A");
        // Two sends after 127 must leave the counter at 2, pinning where it lands after wrapping
        // instead of growing past 127.
        assertEquals(2, application.GetSend_Cnt());
    }
}
