/*
 * Robolectric tests that open each settings screen from the control screen, change values through
 * the screen's own onClick handlers and save. Each test then makes one more unsaved edit and
 * presses read, so an assertion passes only if the value came back from StandInPump. Each test
 * starts a fresh app and pump through Driver and ends in stop, so the next test's scan begins
 * clean. The timer test also covers the round trip through the picker activity, handing the result
 * back by hand.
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import com.smart.pump.appkit.R;
import com.smart.pump.standin.PumpHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each settings screen reads on open, saves, and its read button shows what the pump
 * stored (not an unsaved edit); the timer slots and their picker.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @After
    public void stop() throws Exception {
        PumpHost.stop();
    }

    @Test
    public void powerLevelSavesPumpAApartFromPumpB() throws Exception {
        Activity screen = open(Driver.openControl(2), R.id.Power_LevelSet, UserPowerLevelSetActivaty.class);
        Driver.reportControlled(screen);
        // These are StandInPump's factory powerTable values: 150 shows as 15.0A, 120 as 120%, and
        // pump A's third value of 150 later reads back as 149%.
        assertEquals("15.0A", text(screen, R.id.Cfg_PP0_SetVal));
        assertEquals("120%", text(screen, R.id.Cfg_P01_SetVal));
        assertEquals("35A", text(screen, R.id.Cfg_PP0_max_Val));
        // Each handler steps one field by one unit. The reads below show PP0 moving by 0.1A and
        // P01 and P03 by one percent.
        clickHandler(screen, "PP0_ADD_Click");
        clickHandler(screen, "P01_ADD_Click");
        clickHandler(screen, "P03_DEC_Click");
        click(screen, R.id.save_cfg_btn);
        // The switch shows pump B, which must still show 15.0A and 120%, proving the save changed
        // only pump A's half of the table.
        click(screen, R.id.A_B_SetSwitch);
        waitFor(screen, R.id.Cfg_PP0_SetVal, "15.0A");
        assertEquals("120%", text(screen, R.id.Cfg_P01_SetVal));
        // Switching back must show pump A's saved values. waitFor is used because they arrive with
        // the pump's answer rather than at once.
        click(screen, R.id.A_B_SetSwitch);
        waitFor(screen, R.id.Cfg_PP0_SetVal, "15.1A");
        assertEquals("121%", text(screen, R.id.Cfg_P01_SetVal));
        assertEquals("149%", text(screen, R.id.Cfg_P03_SetVal));
    }

    @Test
    public void voltageLimitsSaveAndRead() throws Exception {
        Activity screen = open(Driver.openControl(2), R.id.VolProtectedSet, UserOverVolActivity.class);
        Driver.reportControlled(screen);
        // 260V and 180V are the 260 and 180 in StandInPump's factory powerTable.
        assertEquals("260V", text(screen, R.id.P07_Val_View));
        assertEquals("180V", text(screen, R.id.P08_Val_View));
        assertEquals("300V", text(screen, R.id.Cfg_P07_max_Val));
        click(screen, R.id.Over_Vol_Add);
        click(screen, R.id.LessVol_Dec);
        click(screen, R.id.VolCfgSave);
        // This second raise is never saved, so the read must undo it: 262V would mean read showed
        // the edit, while 261V means the value came from the pump.
        click(screen, R.id.Over_Vol_Add);
        click(screen, R.id.VolCfgRead);
        waitFor(screen, R.id.P07_Val_View, "261V");
        assertEquals("179V", text(screen, R.id.P08_Val_View));
    }

    @Test
    public void onePumpRetryTimesSaveAndReadWithoutP19Row() throws Exception {
        Activity screen = open(Driver.openControl(1), R.id.Erro_ReStart_tim, UserErroRtryTimActivity.class);
        // With one pump the P19 row is hidden, yet its handler is still reached and its value is
        // saved and read back, going from the factory 10 to 11.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.P19_Layout).getVisibility());
        assertEquals("30分", text(screen, R.id.P05_Set_Val_text));
        // The factory retry values are 30, 3, 60 and 10, so the edits below should read back as
        // 31分, 4分, 59s and 11分.
        clickHandler(screen, "P05_ADD_Click");
        clickHandler(screen, "P21_ADD_Click");
        clickHandler(screen, "P20_DEC_Click");
        clickHandler(screen, "P19_ADD_Click");
        click(screen, R.id.save_cfg_btn);
        // This edit would make 32, but it is never saved, so the read must bring back 31.
        clickHandler(screen, "P05_ADD_Click");
        click(screen, R.id.Read_Cfg_btn);
        waitFor(screen, R.id.P05_Set_Val_text, "31分");
        assertEquals("4分", text(screen, R.id.P21_Set_Val_text));
        assertEquals("59s", text(screen, R.id.P20_Set_Val_text));
        assertEquals("11分", text(screen, R.id.P19_Set_Val_text));
    }

    @Test
    public void startDelaysSaveAndRead() throws Exception {
        Activity screen = open(Driver.openControl(2), R.id.TimDealySet, UserStartDealyTimActivity.class);
        Driver.reportControlled(screen);
        assertEquals("60s", text(screen, R.id.P12_Set_Val_text));
        // From the factory delays 60, 60, 5, 5 and 10, these steps should read back as 61, 59, 6,
        // 4 and 11 seconds.
        for (String handler : new String[]{"P12_ADD_Click", "P13_DEC_Click", "P14_ADD_Click", "P15_DEC_Click", "P22_ADD_Click"}) {
            clickHandler(screen, handler);
        }
        click(screen, R.id.save_cfg_btn);
        // This edit is unsaved, so the read must replace its 62s with the stored 61s.
        clickHandler(screen, "P12_ADD_Click");
        click(screen, R.id.Read_Cfg_btn);
        waitFor(screen, R.id.P12_Set_Val_text, "61s");
        assertEquals("59s", text(screen, R.id.P13_Set_Val_text));
        assertEquals("6s", text(screen, R.id.P14_Set_Val_text));
        assertEquals("4s", text(screen, R.id.P15_Set_Val_text));
        assertEquals("11s", text(screen, R.id.P22_Set_Val_text));
    }

    @Test
    public void otherParametersSaveReadAndFactoryReset() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        Activity screen = open(control, R.id.OtherOpt, UserOtherParaActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.P06Lay).getVisibility());
        // 120 is the factory value at delayTable[11]. P09 starts from 30 and P16 from 24, so the
        // edits below read back as 31分 and 23时.
        assertEquals("120分", text(screen, R.id.P06_Set_Val_text));
        clickHandler(screen, "P09_ADD_Click");
        clickHandler(screen, "P16_DEC_Click");
        clickHandler(screen, "P06_ADD_Click");
        click(screen, R.id.save_cfg_btn);
        clickHandler(screen, "P06_ADD_Click");
        click(screen, R.id.Read_Cfg_btn);
        waitFor(screen, R.id.P06_Set_Val_text, "121分");
        assertEquals("31分", text(screen, R.id.P09_Set_Val_text));
        assertEquals("23时", text(screen, R.id.P16_Set_Val_text));
        // FactorySetFun opens a confirmation dialog, and the positive button goes ahead with the
        // reset.
        clickHandler(screen, "FactorySetFun");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is expected to close by itself after the reset. Reopening it must then show
        // the defaults 120 and 30, not the saved 121 and 31.
        PumpHost.runUntil(screen::isFinishing, Driver.WAIT);
        Activity reopened = open(control, R.id.OtherOpt, UserOtherParaActivity.class);
        assertEquals("120分", text(reopened, R.id.P06_Set_Val_text));
        assertEquals("30分", text(reopened, R.id.P09_Set_Val_text));
    }

    @Test
    public void timerSlotsArePickedSavedAndReadBack() throws Exception {
        GosDeviceControlActivity control = Driver.openControl(2);
        Activity screen = open(control, R.id.TimeSet, UserTimerClockActivity.class);
        // Slot 6 comes from the pump's second timer report, so waiting on it means both halves of
        // the read have arrived. StandInPump's OFF value shows as " ---  ".
        waitFor(screen, R.id.TimeOff_Set6, " ---  ");
        pick(screen, R.id.TimeOn_Set1, 6, 30, R.id.Tim_save_btn);
        assertEquals("06:30 启动", text(screen, R.id.TimeOn_Set1));
        pick(screen, R.id.TimeOff_Set4, 18, 45, R.id.Tim_save_btn);
        // Closing the picker with Tim_Close_btn must leave the slot unset, whatever time was
        // chosen.
        pick(screen, R.id.TimeOff_Set1, 7, 0, R.id.Tim_Close_btn);
        assertEquals(" ---  ", text(screen, R.id.TimeOff_Set1));
        // backing out of an off-time's picker turns that off-time off, not the on-time
        click(screen, R.id.TimeOff_Set1);
        // Android would return RESULT_CANCELED after the back key. Here it is handed back
        // directly, and the screen must apply it to the off-time it asked about.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("定时已关闭", text(screen, R.id.TimeOff_Set1));
        assertEquals("06:30 启动", text(screen, R.id.TimeOn_Set1));
        // Only rows 1 and 4 are saved. After reopening, off-time 1 is expected to show " ---  "
        // again rather than "定时已关闭".
        clickHandler(screen, "BtnTime1Save");
        clickHandler(screen, "BtnTime4Save");
        Activity reopened = open(control, R.id.TimeSet, UserTimerClockActivity.class);
        // Waits for row 4's off-time because it arrives in the second report, after row 1.
        waitFor(reopened, R.id.TimeOff_Set4, "18:45 关闭");
        assertEquals("06:30 启动", text(reopened, R.id.TimeOn_Set1));
        assertEquals(" ---  ", text(reopened, R.id.TimeOff_Set1));
    }

    // taps a slot, sets the picker that opens and returns its result with the given button
    private static void pick(Activity screen, int slot, int hour, int minute, int button) {
        click(screen, slot);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is built from the very intent the screen asked Android to start, so it sees
        // the same extras.
        Activity picker = Robolectric.buildActivity(UserPickerTimer.class, request.intent).setup().get();
        TimePicker time = picker.findViewById(R.id.PickTimeSet);
        time.setHour(hour);
        time.setMinute(minute);
        click(picker, button);
        // receiveResult calls the screen's onActivityResult with the picker's result code and
        // data, completing a round trip that Robolectric leaves to the test.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
