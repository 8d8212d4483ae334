/*
 * Opens the control screen through Driver against the pump that PumpHost serves and checks what
 * the screen shows and does. Tests press buttons or menu items and then wait, through
 * Driver.waitFor or PumpHost.runUntil, for the pump's answer to reach a label, a toast, a dialog
 * or the report counter RefrshCont. The @After hook stops the pump host after every test, so each
 * test starts from a new link.
 */
package com.smart.pump.appkit.ControlModule;

import static com.smart.pump.appkit.ControlModule.Driver.text;
import static com.smart.pump.appkit.ControlModule.Driver.touch;
import static com.smart.pump.appkit.ControlModule.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.smart.pump.appkit.R;
import com.smart.pump.standin.PumpHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The list, opening a pump, the control buttons, the menu and a lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    @After
    public void stop() throws Exception {
        PumpHost.stop();
    }

    @Test
    public void opensTwoPumpControllerFromList() throws Exception {
        // The argument picks a two-pump controller, as the labels below confirm.
        GosDeviceControlActivity control = Driver.openControl(2);
        assertEquals("SmartPump", text(control, R.id.DevName));
        assertEquals("一控二", text(control, R.id.Ctr_Mod));
        assertEquals("A主B备", text(control, R.id.Pump_Mod));
        assertEquals("自动模式", text(control, R.id.Auto_mutual));
        // The trailing space is part of the expected label text.
        assertEquals("A泵停止 ", text(control, R.id.Pump_A_txt));
        assertEquals("(学习完成)", text(control, R.id.PumpA_StudyOk));
        // With two pumps, pump B's row is shown.
        assertEquals(View.VISIBLE, control.findViewById(R.id.Pump_B_txt).getVisibility());
        // The home item closes the screen.
        shadowOf(control).clickMenuItem(android.R.id.home);
        assertTrue(control.isFinishing());
    }

    @Test
    public void buttonsSwitchModeRunPumpsAndStepPumpMode() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        // The first button switches the mode to manual.
        touch(control, R.id.imageButton1);
        waitFor(control, R.id.Auto_mutual, "手动模式");
        // With manual mode set, the second button starts pump A, and the current label then shows
        // the pump's reading.
        touch(control, R.id.imageButton2);
        waitFor(control, R.id.Pump_A_txt, "A泵运行");
        assertEquals("5.2A", text(control, R.id.tv_data_current));
        // Pressing again switches the run to pump B and stops A.
        touch(control, R.id.imageButton2);
        waitFor(control, R.id.Pump_B_txt, "B泵运行");
        assertEquals("A泵停止 ", text(control, R.id.Pump_A_txt));
        // The third button steps the pump mode to B as main and A as backup.
        touch(control, R.id.imageButton3);
        waitFor(control, R.id.Pump_Mod, "B主A备");
    }

    @Test
    public void onePumpThirdButtonReadsData() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(1);
        assertEquals("一控一", text(control, R.id.Ctr_Mod));
        // With one pump, pump B's row is removed from the layout, not just hidden.
        assertEquals(View.GONE, control.findViewById(R.id.Pump_B_txt).getVisibility());
        // Taken before the press, so any later increase means a new report arrived.
        int reports = control.RefrshCont;
        touch(control, R.id.imageButton3);
        PumpHost.runUntil(() -> control.RefrshCont > reports, Driver.WAIT);
        // The third button on a one-pump screen shows a reading toast and brings a new report.
        assertEquals("读取数据中......", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsHardwareInfoAndSyncsStatus() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        shadowOf(control).clickMenuItem(R.id.action_getHardwareInfo);
        PumpHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Driver.WAIT);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("MCU Software Version:2.1.0"));
        // The key follows its label after a CR LF.
        assertTrue(info, info.contains("Product Key:\r\n3c51a20e77194bd8056f902be4137ac6"));
        int reports = control.RefrshCont;
        // The status menu item also brings a new report.
        shadowOf(control).clickMenuItem(R.id.action_getStatu);
        PumpHost.runUntil(() -> control.RefrshCont > reports, Driver.WAIT);
    }

    @Test
    public void aliasIsStoredAndShownWhenReopened() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        shadowOf(control).clickMenuItem(R.id.action_setDeviceInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty alias only shows the prompt toast and keeps the dialog open.
        dialog.findViewById(R.id.llSure).performClick();
        assertEquals("请输入设备别名或备注！", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etAlias)).setText("Garden well");
        // A non-empty alias shows the success toast and then closes the screen.
        dialog.findViewById(R.id.llSure).performClick();
        PumpHost.runUntil(control::isFinishing, Driver.WAIT);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // A new screen built from the same intent shows the alias, so it outlives the closed
        // activity.
        GosDeviceControlActivity reopened = Robolectric
                .buildActivity(GosDeviceControlActivity.class, control.getIntent()).setup().get();
        assertEquals("Garden well", text(reopened, R.id.DevName));
    }

    @Test
    public void lostLinkAndSilentDeviceCloseTheScreen() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        // Losing the link closes the screen with a disconnected toast.
        PumpHost.pump().dropLink();
        PumpHost.runUntil(control::isFinishing, Driver.WAIT);
        assertEquals("连接已断开", ShadowToast.getTextOfLatestToast());
        // Reopened while the pump is unreachable.
        GosDeviceControlActivity unreachable = Robolectric
                .buildActivity(GosDeviceControlActivity.class, control.getIntent()).setup().get();
        // Eleven seconds of looper time lets the screen's wait for the device run out, and it then
        // closes with a not-responding toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(unreachable.isFinishing());
        assertEquals("设备无响应，请检查设备是否正常工作", ShadowToast.getTextOfLatestToast());
    }
}
