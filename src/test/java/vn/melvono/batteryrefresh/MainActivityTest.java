/*
 * Robolectric tests drive MainActivity with ACTION_BATTERY_CHANGED intents from one builder, then
 * check the readout texts, the full-charge alert sound, the wipe dialogs and the missing-stats
 * warning. start makes the state sticky before setup, so the activity has a reading as soon as it
 * registers. broadcast and press idle the main looper, so receivers and click handlers have run
 * before each assertion. The stats file is shared state on the host file system: tests create it
 * when they need it, and it is removed after every test.
 */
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
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests that wipe at full charge check that this path no longer exists afterwards.
     */
    private static final File STATS = new File("/data/system/batterystats.bin");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /**
     * Runs after each test so a file left by one test cannot hide the missing-file warning in the
     * next.
     */
    @After
    public void removeStatsFile() {
        STATS.delete();
        // File.delete only removes empty directories and returns false otherwise, so a parent that
        // still holds other entries stays in place.
        STATS.getParentFile().delete();
        STATS.getParentFile().getParentFile().delete();
    }

    /**
     * Temperature is given in tenths of a degree, so 250 reads as "25°C", while 4100 reads as
     * "4100mV" unchanged; the level is out of a scale of 100.
     */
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
        // A sticky broadcast is still delivered to a receiver registered after it was sent, so the
        // first readout is filled in during setup.
        app.sendStickyBroadcast(state);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void broadcast(Intent state) {
        // A plain broadcast reaches only receivers that are already registered; the idle then runs
        // their delivery on the main thread.
        app.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void createStatsFile() throws Exception {
        STATS.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so a leftover file fails the
        // test here.
        assertTrue(STATS.createNewFile());
    }

    private static AlertDialog latest() {
        // Returns null when no dialog has been shown, which is how the full-charge wipe test
        // proves that no confirmation appeared.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the su commands queued off the main thread, then shows what they posted back. */
    private static void finishSu() throws Exception {
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the countdown runs only
        // after everything queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        return shadowOf(latest()).getMessage().toString();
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

        // The receiver is registered while the activity lives, and destroy must unregister it.
        assertFalse(shadowOf(app).getReceiversForIntent(battery(73)).isEmpty());
        controller.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(battery(73)).isEmpty());
    }

    @Test
    public void unreportedValuesShowUnknownAndNoBatteryShowsNotPresent() {
        // An empty technology, zero plugged, temperature and voltage, and 99 for health and status
        // (not a BatteryManager constant) each map to "Unknown", while the level is still shown.
        MainActivity activity = start(battery(50).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "")
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_HEALTH, 99)
                .putExtra(BatteryManager.EXTRA_STATUS, 99).putExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        assertEquals("Battery level: 50%\nVoltage: Unknown", text(activity, R.id.tvBatteryLevelVoltage));
        assertEquals("Technology: Unknown\nPlugged: Unknown\nHealth: Unknown\nStatus: Unknown\nTemperature: Unknown",
                text(activity, R.id.tvBatteryInfo));

        // EXTRA_PRESENT false replaces both texts, even though every other extra holds a valid
        // value.
        broadcast(battery(50).putExtra(BatteryManager.EXTRA_PRESENT, false));
        assertEquals("No battery present", text(activity, R.id.tvBatteryLevelVoltage));
        assertEquals("No battery present", text(activity, R.id.tvBatteryInfo));
    }

    @Test
    public void alertPlaysOnceEachTimeTheBatteryReachesFull() {
        // Every data source gets an empty MediaInfo, so the shadow player can prepare and start
        // without a real sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity activity = start(battery(100));
        MainActivity.PlaceholderFragment fragment = (MainActivity.PlaceholderFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // While the alert checkbox is unticked, being at 100% creates no player.
        assertNull(fragment.alertsound);

        activity.findViewById(R.id.cbAlert).performClick();
        broadcast(battery(100));
        MediaPlayer first = fragment.alertsound;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        // A second 100% broadcast keeps the same player, so the alert sounds once per arrival at
        // full.
        broadcast(battery(100));
        assertSame(first, fragment.alertsound);

        // Dropping to 89% re-arms the alert, and the next 100% starts a new player.
        broadcast(battery(89));
        broadcast(battery(100));
        assertNotSame(first, fragment.alertsound);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.alertsound).getState());

        // No click follows recreate, so the ticked checkbox must survive recreation for the new
        // fragment to play.
        controller.recreate();
        fragment = (MainActivity.PlaceholderFragment)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        broadcast(battery(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.alertsound).getState());
    }

    @Test
    public void wipeBelowFullAsksFirstAndReportsFailureWithoutTheFile() throws Exception {
        MainActivity activity = start(battery(50));
        activity.findViewById(R.id.btRefresh).performClick();
        AlertDialog confirm = latest();
        assertEquals(app.getString(R.string.sconfirmmsg), latestMessage());
        // The negative button opens no further dialog, so the latest dialog is still the
        // confirmation.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertSame(confirm, latest());

        activity.findViewById(R.id.btRefresh).performClick();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        // With no stats file present, the confirmed wipe reports failure once the queued su work
        // posts back.
        finishSu();
        assertEquals(app.getString(R.string.sWipeFail), latestMessage());
    }

    @Test
    public void wipeAtFullDeletesTheFileAtOnce() throws Exception {
        createStatsFile();
        MainActivity activity = start(battery(100));
        activity.findViewById(R.id.btRefresh).performClick();
        // At full charge the wipe starts without asking, and it deletes the file.
        assertNull(latest());
        finishSu();
        assertEquals(app.getString(R.string.sWipeSuccess), latestMessage());
        assertFalse(STATS.exists());
    }

    @Test
    public void startUpWarnsOnlyWhenTheStatsFileIsMissing() throws Exception {
        start(battery(50));
        AlertDialog warning = latest();
        // With no file at start-up, a dialog naming batterystats.bin is shown.
        assertTrue(latestMessage().contains("batterystats.bin"));

        createStatsFile();
        start(battery(50));
        // The queued work and its callbacks run first, so a warning posted late would still
        // replace the earlier dialog and fail this check.
        finishSu();
        assertSame(warning, latest());
    }
}
