package cei.android.ble.smartenergymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cei.android.ble.common.BluetoothLeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceActivityTest extends MeterAppTestBase {

	@Test
	public void liveReadingShowsMeasuresAndCostsProjectedFromThePower() {
		DeviceActivity device = connect();
		idle(1);
		assertEquals("230.0 VAC", text(device, R.id.meter_voltage));
		assertEquals("4.348 A", text(device, R.id.meter_current));
		assertEquals("1000.0 W", text(device, R.id.meter_wattage));
		assertEquals("1.000", text(device, R.id.meter_powerfactor));
		assertEquals("50.00 Hz", text(device, R.id.meter_frequency));
		// under a day of usage time: 1000 W for 24 hours at the tariff of 1
		assertEquals("$ 24.00", text(device, R.id.meter_dailycost));
		assertEquals("$168.00", text(device, R.id.meter_weeklycost));
		assertEquals("$720.00", text(device, R.id.meter_monthlycost));
		assertEquals("$8760.00", text(device, R.id.meter_yearlycost));
	}

	@Test
	public void costsOverADayOfUsageComeFromTheTotals() {
		meter.usageMinutes = 2880;
		meter.totalWh = 12000;
		DeviceActivity device = connect();
		idle(1);
		assertEquals("$  6.00", text(device, R.id.meter_dailycost));
		assertEquals("$ 42.00", text(device, R.id.meter_weeklycost));
	}

	@Test
	public void relayButtonSwitchesTheMeterAndTheIconFollows() {
		DeviceActivity device = connect();
		idle(1);
		assertEquals(R.drawable.button_on, image(device, R.id.buttons));
		device.findViewById(R.id.buttons).performClick();
		assertFalse(meter.relayOn);
		idle(1);
		assertEquals(R.drawable.button_off, image(device, R.id.buttons));
		assertEquals("0.000 W", text(device, R.id.meter_wattage));
		device.findViewById(R.id.buttons).performClick();
		assertTrue(meter.relayOn);
	}

	@Test
	public void totalsShowEnergyCostAndCo2UntilHistoryIsCleared() {
		Activity gas = Robolectric.setupActivity(GreenHouseGasActivity.class);
		((TextView) gas.findViewById(R.id.co2emission_factor)).setText("0.5");
		gas.findViewById(R.id.btn_save).performClick();
		meter.totalWh = 123456;
		DeviceActivity device = connect();
		assertEquals(" 123.456 kWh", text(device, R.id.meter_totalenergy));
		assertEquals("$123.46", text(device, R.id.meter_energycost));
		assertEquals("  61.728 kg", text(device, R.id.meter_co2emission));

		device.findViewById(R.id.btn_clearhistorydata).performClick();
		idle(0);
		assertEquals(0, meter.totalWh);
		assertEquals("   0.000 kWh", text(device, R.id.meter_totalenergy));
		assertEquals("$  0.00", text(device, R.id.meter_energycost));
		assertEquals("Clear History Data Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyGraphTotalsTodayAndADayBack() {
		DeviceActivity device = connect();
		// 100 Wh in each hour of today, 200 Wh in each hour of yesterday
		int hour = DeviceView.mInstance.enquiryHour;
		for (int k = 0; k < meter.hourly.length; k++)
			meter.hourly[k] = k < hour ? 1000 : 2000;
		device.findViewById(R.id.daily_button).performClick();
		idle(0);
		assertTrue(text(device, R.id.graph_data).startsWith(String.format("Energy used: %6.3f kWh", hour * 0.1)));

		device.findViewById(R.id.left_button).performClick();
		idle(0);
		assertTrue(text(device, R.id.graph_data).startsWith("Energy used:  4.800 kWh"));
		device.findViewById(R.id.right_button).performClick();
		idle(0);
		assertTrue(text(device, R.id.graph_data).startsWith(String.format("Energy used: %6.3f kWh", hour * 0.1)));
	}

	@Test
	public void minuteGraphTotalsTheLastFourHours() {
		for (int k = 0; k < meter.minutes.length; k++)
			meter.minutes[k] = 600;
		DeviceActivity device = connect();
		device.findViewById(R.id.hourly_button).performClick();
		idle(0);
		assertEquals("Energy used in the last 4 hours:  2.400 kWh     \nCost of the last 4 hours: $  2.40",
				text(device, R.id.graph_data));
		assertEquals(View.VISIBLE, device.findViewById(R.id.minutegraph).getVisibility());
	}

	@Test
	public void newDeviceNameShowsOnDashboardAndInTheList() {
		DeviceActivity device = connect();
		shadowOf(device).clickMenuItem(R.id.opt_setup);
		DeviceSettingActivity setting = opened(device, DeviceSettingActivity.class);
		assertEquals(ADDRESS, text(setting, R.id.device_mac));
		((TextView) setting.findViewById(R.id.device_name)).setText("Kitchen");
		setting.findViewById(R.id.btn_save).performClick();
		answer(device, setting);
		assertEquals("Kitchen\nMeter Socket", text(device, R.id.tv_sel_device_label));

		main.pause().resume();
		ListView list = (ListView) main.get().findViewById(R.id.device_list);
		idle(0);
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.descr)).getText().toString().startsWith("Kitchen\n"));
	}

	@Test
	public void photoFromTheCameraShowsOnTheDeviceScreen() {
		DeviceActivity device = connect();
		shadowOf(device).clickMenuItem(R.id.opt_setup);
		DeviceSettingActivity setting = opened(device, DeviceSettingActivity.class);
		setting.findViewById(R.id.device_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(setting).getNextStartedActivityForResult().intent;
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(setting).receiveResult(camera, Activity.RESULT_OK, photo);
		Bitmap shown = ((BitmapDrawable) ((ImageView) setting.findViewById(R.id.device_photo)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		assertEquals(120, shown.getHeight());
	}

	@Test
	public void disconnectionClosesTheDashboardAndLeavingItDisconnects() {
		DeviceActivity device = connect();
		shadowOf(BluetoothLeService.getBtGatt()).notifyDisconnection(ADDRESS);
		idle(0);
		assertEquals(device.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(device.isFinishing());

		connect();
		dashboard.pause().stop().destroy();
		assertNull(BluetoothLeService.getBtGatt());
	}
}
