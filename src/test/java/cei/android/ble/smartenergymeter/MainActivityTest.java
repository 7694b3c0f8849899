/*
 * Drives MainActivity under Robolectric against MeterStandIn objects. scan() presses Monitor and
 * hands each meter's advertisement to the registered LE scan callbacks, and the tests then read
 * back the rows of the device list. Timed behaviour, meaning the scan timeout and the connect
 * timeout, is checked by advancing the main looper with idle(), because MeterStandIn posts its
 * connection notification and its per-second ticks on that looper. Tapping a row connects through
 * BluetoothLeService and, once the meter answers, starts DeviceActivity with the meter's address.
 */
package cei.android.ble.smartenergymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cei.android.ble.common.BluetoothLeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class MainActivityTest extends MeterAppTestBase {

	/**
	 * Reads the text of the TextView with this id inside the list child at that position;
	 * getChildAt counts laid-out rows, so the position must be a row on screen.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static int icon(ListView list) {
		// Returns the drawable resource the first row's on/off image was created from, so the
		// result can be compared with R.drawable constants.
		return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.onoffStatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scanListsMetersWithTheirDecodedReadingsAndStatusIcons() {
		// The base setup draws 1000 W, which is above this 800 W limit, and action 0xc0 has bit
		// 0x40 set. The meter therefore advertises both the overload bit 0x08 and the alarm bit
		// 0x02, and these two bits drive the two alarm views.
		meter.overloadLimit = 800;
		meter.overloadAction = 0xc0;
		MeterStandIn pairing = new MeterStandIn("00:1A:7D:DA:71:14", "Meter");
		// A pairing meter advertises only a flags record with no reading, so its row shows PAIRING
		// instead of values.
		pairing.pairing = true;
		ListView list = (ListView) scan(meter, pairing).findViewById(R.id.device_list);

		// The current comes from 1000 / 230 = 4.3478 A, which the meter sends with three decimals
		// as 4348 and the row shows as 4.348A.
		assertEquals(2, list.getChildCount());
		// 1000 W at 230 V with the default tariff of 1: 24 kWh a day
		assertEquals("Smart Energy Meter\nMeter Socket\n$24.00, 1000.0W, 4.348A", row(list, 0, R.id.descr));
		assertEquals("IN USE", row(list, 0, R.id.inuseStatus));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.alarmOverload).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.alarmStatus).getVisibility());
		assertEquals(R.drawable.img_on, icon(list));
		assertEquals("PAIRING", row(list, 1, R.id.inuseStatus));
		assertEquals("2 meter(s) found", text(main.get(), R.id.status));
	}

	@Test
	public void switchedOffMeterShowsOffIconAndNoAlarms() {
		meter.relayOn = false;
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		// With the relay off the meter reports 0 W and a status byte of 0, so cost, power and
		// current are zero and the in-use and overload views are hidden.
		assertEquals("Smart Energy Meter\nMeter Socket\n$0.00,  0.0W,  0.0A", row(list, 0, R.id.descr));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.inuseStatus).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.alarmOverload).getVisibility());
		assertEquals(R.drawable.img_off, icon(list));
	}

	@Test
	public void meterAdvertisingAgainUpdatesItsRowInsteadOfAddingOne() {
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		meter.loadWatts = 500;
		// The scan from scan() is still running, so this second advertisement from the same
		// address reaches the callback again. 500 W gives half the earlier cost, $12.00, and 500 /
		// 230 gives 2.174 A.
		meter.advertise();
		idle(0);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0, R.id.descr).endsWith("$12.00, 500.0W, 2.174A"));
	}

	@Test
	public void scanEndsByItselfAfterTheScanTimeout() {
		MainActivity activity = scan(meter);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		assertEquals("Stop", text(activity, R.id.btn_scan));
		// After 9 s the scan callback is still registered and by 10 s it is gone, so the timeout
		// falls within that last second.
		idle(9);
		assertEquals(1, adapter.getLeScanCallbacks().size());
		idle(1);
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		assertEquals("Monitor", text(activity, R.id.btn_scan));
	}

	@Test
	public void monitorPressedAgainStopsTheScan() {
		MainActivity activity = scan(meter);
		// scan() left the scan running, so this second press of the button stops it.
		activity.findViewById(R.id.btn_scan).performClick();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals("Monitor", text(activity, R.id.btn_scan));
	}

	@Test
	public void tappingAMeterOpensDeviceActivityWithItsAddress() {
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(main.get().getString(R.string.connecting), text(main.get(), R.id.status));
		// MeterStandIn posts the connection notification to the main looper, so DeviceActivity
		// starts only once idle(0) runs it.
		idle(0);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ADDRESS, started.getStringExtra(DeviceActivity.EXTRA_DEVICE));
		assertTrue(main.get().findViewById(R.id.btn_scan).isEnabled());
	}

	@Test
	public void meterTappedTwiceStaysConnectedPastTheConnectTimeout() {
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(0);
		assertEquals(DeviceActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// Ten seconds covers the connect timeout that the failing test below waits out. A
		// connection that did answer keeps its GATT and shows no failure, even after two taps.
		idle(10);
		assertNotNull(BluetoothLeService.getBtGatt());
		assertNotEquals("Connection failed", text(main.get(), R.id.status));
	}

	@Test
	public void meterThatNeverAnswersLeavesTheErrorAndMonitorEnabled() {
		// This meter's connection interceptor returns without reporting the connection, so only
		// the connect timeout ends the attempt, and Monitor stays disabled until then.
		meter.answers = false;
		ListView list = (ListView) scan(meter).findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(main.get().findViewById(R.id.btn_scan).isEnabled());
		idle(10);
		assertEquals("Connection failed", text(main.get(), R.id.status));
		assertTrue(main.get().findViewById(R.id.btn_scan).isEnabled());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void statusLineSaysWhenBluetoothIsOffOrLeIsMissing() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(activity.getString(R.string.bt_not_on), text(activity, R.id.status));

		// Bluetooth is still off here, yet the status names the missing LE feature, so that check
		// wins when both conditions hold.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(activity.getString(R.string.ble_not_supported), text(activity, R.id.status));
	}

	@Test
	public void tariffAndCurrencySavedShowInTheNextScansCost() {
		MainActivity activity = scan(meter);
		shadowOf(activity).clickMenuItem(R.id.opt_tarrif);
		TarrifActivity tariff = opened(activity, TarrifActivity.class);
		((TextView) tariff.findViewById(R.id.tarrifrate)).setText("");
		tariff.findViewById(R.id.btn_save).performClick();
		assertFalse(tariff.isFinishing());
		((TextView) tariff.findViewById(R.id.tarrifrate)).setText("0.25");
		((Spinner) tariff.findViewById(R.id.spinnerCurrency)).setSelection(2);
		idle(0);
		tariff.findViewById(R.id.btn_save).performClick();
		assertTrue(tariff.isFinishing());

		// The tariff is saved outside MainActivity, which is paused and resumed before the new
		// scan whose cost must reflect it.
		main.pause().resume();
		// The first press stops the scan still running from scan(), and the second starts a new
		// one that receives the next advertisement.
		activity.findViewById(R.id.btn_scan).performClick();
		activity.findViewById(R.id.btn_scan).performClick();
		meter.advertise();
		idle(0);
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		// 24 kWh a day at 0.25 gives 6.00, and currency position 2 shows as £.
		assertTrue(row(list, 0, R.id.descr).endsWith("£6.00, 1000.0W, 4.348A"));
	}

	@Test
	public void preferencesCheckboxHidesTheRelayRowOfTheDashboard() {
		MainActivity activity = scan(meter);
		shadowOf(activity).clickMenuItem(R.id.opt_setup);
		PreferencesActivity preferences = opened(activity, PreferencesActivity.class);
		ListView list = preferences.getListView();
		// Toggles the first preference item. No result is handed back to MainActivity, yet the
		// DeviceActivity opened afterwards hides its relay row.
		list.performItemClick(list.getChildAt(0), 0, 0);

		ListView devices = (ListView) activity.findViewById(R.id.device_list);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		idle(0);
		DeviceActivity device = opened(activity, DeviceActivity.class);
		assertEquals(View.GONE, ((View) device.findViewById(R.id.buttons).getParent()).getVisibility());
	}

	@Test
	public void preferencesOpenUnderAThemeWithoutActionBar() {
		ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class);
		// The theme is set before setup() so that onCreate runs without an action bar; the list
		// must still hold its single preference.
		preferences.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
		assertEquals(1, preferences.setup().get().getListView().getCount());
	}
}
