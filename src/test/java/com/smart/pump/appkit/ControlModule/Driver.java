/*
 * Helpers that let the Robolectric tests act on the app through its own screens. openControl
 * starts PumpHost with a pump, taps the one list entry and builds the control activity the app
 * asked for. open and started do the same for each screen launched from there. clickHandler, click
 * and touch deliver input, and text and waitFor read labels. Every wait goes through
 * PumpHost.runUntil, which runs the main looper until the condition holds or WAIT milliseconds
 * pass, so these helpers belong on the test thread between PumpHost.start and PumpHost.stop.
 */
package com.smart.pump.appkit.ControlModule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.smart.pump.appkit.R;
import com.smart.pump.standin.PumpHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does: the launcher's list, taps, and the screens Android would start.
 */
class Driver {
    /**
     * Timeout in milliseconds for every wait here. It leaves room for the pump answering in
     * 20-byte pieces with a 5 ms pause before each, while the looper advances in 10 ms steps.
     */
    static final long WAIT = 20000;

    /**
     * Starts the app with a pump, taps it in the list and opens the control screen it starts.
     */
    static GosDeviceControlActivity openControl(int pumps) throws Exception {
        Activity launcher = PumpHost.start(pumps);
        ListView list = launcher.findViewById(R.id.device_list);
        // Waits for exactly one entry. A second device keeps the count off 1 until the timeout, so
        // the tap can never land on the wrong pump.
        PumpHost.runUntil(() -> list.getCount() == 1, WAIT);
        shadowOf(list).performItemClick(0);
        // The item click only records the intent, because Robolectric does not create the next
        // activity; started builds it from that intent.
        GosDeviceControlActivity control = started(GosDeviceControlActivity.class);
        // answers to the four requests the screen sends when it opens
        PumpHost.runUntil(() -> control.RefrshCont == 4, WAIT);
        // StandInPump reports 220 in the low bits of its Voltage word, so this text shows that its
        // status answers reached the screen.
        assertEquals("220 V", text(control, R.id.tv_data_Voltage));
        return control;
    }

    /**
     * The next activity the app started, created as Android would.
     */
    static <T extends Activity> T started(Class<T> type) {
        // A one-element array lets the lambda hand back the intent it polled, since a captured
        // local must be effectively final.
        Intent[] next = new Intent[1];
        // the permission request at start is an activity too, one of the system's
        PumpHost.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null, WAIT);
        // Fails at once if the app started a different screen, and the message names both classes.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, as a real launch would.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Touches a control screen button that opens another screen, and returns that screen.
     */
    static <T extends Activity> T open(Activity control, int button, Class<T> type) {
        // Clears earlier toasts so that the wait below can only be satisfied by the screen opened
        // here.
        ShadowToast.reset();
        touch(control, button);
        T screen = started(type);
        // The new screen counts as ready only when its success toast appears, so the caller starts
        // from values that were already read back.
        PumpHost.runUntil(() -> "读取数据成功".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        return screen;
    }

    /**
     * Clicks the view whose android:onClick names the handler.
     */
    static void clickHandler(Activity activity, String handler) throws ReflectiveOperationException {
        // A breadth-first walk. The list grows while it is scanned, so every descendant of the
        // decor view is visited exactly once.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
            View.OnClickListener listener = shadowOf(view).getOnClickListener();
            // A view wired through android:onClick in layout XML gets a private listener class
            // that keeps the handler name in mMethodName. Reflection reads that name because the
            // class has no public accessor.
            if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")) {
                Field method = listener.getClass().getDeclaredField("mMethodName");
                method.setAccessible(true);
                if (handler.equals(method.get(listener))) {
                    // The first match in walk order wins, so a handler shared by several views is
                    // only ever reached through the first of them.
                    view.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no view calls " + handler);
    }

    /**
     * The device tells the screen it is controllable, as it does when its link comes back.
     */
    static void reportControlled(Activity screen) {
        ((GosControlModuleBaseActivity) screen).gizWifiDeviceListener.didUpdateNetStatus(
                GizWifiSDK.sharedInstance().getDeviceList().get(0), GizWifiDeviceNetStatus.GizDeviceControlled);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Both events use the same timestamp and the point (1, 1) inside the view, giving touch
        // handlers a complete press-and-release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void waitFor(Activity activity, int id, String expected) {
        // The comparison is exact and whitespace-sensitive, so labels such as " ---  " must match
        // character for character.
        PumpHost.runUntil(() -> text(activity, id).equals(expected), WAIT);
    }
}
