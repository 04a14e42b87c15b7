package vn.melvono.batteryrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final File STATS = new File("/data/system/batterystats.bin");

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void removeStatsFile() {
        STATS.delete();
        STATS.getParentFile().delete();
        STATS.getParentFile().getParentFile().delete();
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
    }

    /** Starts the app as a user would, with the given battery state already broadcast. */
    private MainActivity start(Intent state) {
        app.sendStickyBroadcast(state);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void broadcast(Intent state) {
        app.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void createStatsFile() throws Exception {
        STATS.getParentFile().mkdirs();
        assertTrue(STATS.createNewFile());
    }

    @Test
    public void startShowsBatteryReadoutAndFollowsBroadcasts() {
        MainActivity activity = start(battery(50));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof MainActivity.PlaceholderFragment);
        assertEquals("Battery level: 50%\nVoltage: 4100mV", text(activity, R.id.tvBatteryLevelVoltage));
        assertEquals("Technology: Li-ion\nPlugged: AC\nHealth: Good\nStatus: Charging\nTemperature: 25\u00b0C",
                text(activity, R.id.tvBatteryInfo));

        broadcast(battery(73));
        assertEquals("Battery level: 73%\nVoltage: 4100mV", text(activity, R.id.tvBatteryLevelVoltage));

        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery(73)).isEmpty());
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery(73)).isEmpty());
    }
}
