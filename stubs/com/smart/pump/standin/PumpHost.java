package com.smart.pump.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gizwits.gizwifisdk.api.SDKEventManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Android plays on a phone and Robolectric plays here: a fresh SDK as in a
 * new process, Bluetooth on, the stand-in pump advertising, the launcher started from the
 * manifest's launch intent, and the main looper run in step with real time.
 */
public class PumpHost {
    private static StandInPump pump;

    public static StandInPump pump() {
        return pump;
    }

    /**
     * Starts the app with a new pump; returns the launcher activity.
     */
    public static Activity start(int pumpCount) throws ReflectiveOperationException {
        stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        pump = new StandInPump("SmartPump", "C8:2E:18:4A:90:3" + pumpCount, pumpCount);
        pump.advertise(adapter);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(
                context.getPackageManager().resolveActivity(launch, 0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Ends the last run: the pump's radio and the engine's scan, and the SDK's singletons, which a
     * new process would not have.
     */
    public static void stop() throws ReflectiveOperationException {
        Class<?> engineClass = Class.forName("com.gizwits.gizwifisdk.api.BluetoothChannelEngine");
        Field instance = engineClass.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object engine = instance.get(null);
        if (engine != null) {
            Field searching = engineClass.getDeclaredField("isSearchDevice");
            searching.setAccessible(true);
            searching.set(engine, false);
            Field scan = engineClass.getDeclaredField("searchMeshDeviceThread");
            scan.setAccessible(true);
            ((Thread) scan.get(engine)).interrupt();
            Method disconnect = engineClass.getMethod("disconnectDevice");
            disconnect.setAccessible(true);
            disconnect.invoke(engine);
            instance.set(null, null);
        }
        SDKEventManager.getInstance().getBleDeviceList().clear();
        if (pump != null) {
            pump.shutdown();
        }
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long start = System.nanoTime();
        long last = start;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() - start > timeoutMillis * 1_000_000L) {
                throw new AssertionError("not reached in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.nanoTime();
            // On a phone the main looper runs by itself. Here it and its clock advance only inside
            // this loop, by the real time since the last step, so posted work and delays run only
            // while a caller waits here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
