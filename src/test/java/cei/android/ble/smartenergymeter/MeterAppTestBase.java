package cei.android.ble.smartenergymeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cei.android.ble.common.BluetoothLeService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The host's part that every test shares: service, Bluetooth on, one meter in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterAppTestBase {
	/**
	 * The default meter's address; the tests check that DeviceActivity receives it.
	 */
	static final String ADDRESS = "00:1A:7D:DA:71:13";
	MeterStandIn meter;
	ActivityController<MainActivity> main;
	ActivityController<DeviceActivity> dashboard;

	@Before
	public void setUpHost() {
		// The service is created first, so it exists before any activity in a test starts.
		Robolectric.buildService(BluetoothLeService.class).create();
		// Bluetooth is on and LE is present unless a test turns either off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		meter = new MeterStandIn(ADDRESS, "Meter");
		// 1000 W is the load behind the $24.00 and 4.348 A the tests expect.
		meter.loadWatts = 1000;
	}

	static void idle(int seconds) {
		// Runs main-looper tasks that fall due within the given time, delayed ones included.
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Launches MainActivity, presses Monitor and lets the meters advertise. */
	MainActivity scan(MeterStandIn... meters) {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.btn_scan).performClick();
		for (MeterStandIn m : meters)
			m.advertise();
		idle(0);
		return main.get();
	}

	/** Scans, taps the first meter and opens the DeviceActivity that MainActivity starts. */
	DeviceActivity connect() {
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(0);
		// The started intent carries the meter's address, so the dashboard connects to that meter.
		dashboard = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// Runs what the dashboard's setup posted, such as the meter's connection report.
		idle(0);
		return dashboard.get();
	}

	/** Opens the screen that the activity started for a result. */
	static <T extends Activity> T opened(Activity parent, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so each opened screen needs a fresh start.
		return Robolectric.buildActivity(screen, shadowOf(parent).getNextStartedActivity()).setup().get();
	}

	/** Hands the finished screen's result back to the activity that opened it. */
	static void answer(Activity parent, Activity screen) {
		Intent request = screen.getIntent();
		// idle(0) lets the commands sent in response to the result reach the meter.
		shadowOf(parent).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle(0);
	}
}
