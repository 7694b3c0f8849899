package cei.android.ble.smartenergymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cei.android.ble.common.BluetoothLeService;
import cei.android.ble.common.DeviceSetting;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
		((TextView) gas.findViewById(R.id.co2emission_factor)).setText("");
		gas.findViewById(R.id.btn_save).performClick();
		assertFalse(gas.isFinishing());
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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void minuteGraphDrawsNoBarForMinutesWithoutData() {
		DeviceActivity device = connect();
		device.findViewById(R.id.hourly_button).performClick();
		idle(0);
		// two samples for minutes 0 and 1; minutes 2 to 7 have no data
		DeviceView.mInstance.onCharacteristicChanged(SensorTag.UUID_WIT_FFE3.toString(), new byte[] {2, 0, 0, 2, 5, 0, 5, 0});
		ImageView graph = (ImageView) device.findViewById(R.id.minutegraph);
		Bitmap drawn = ((BitmapDrawable) graph.getDrawable()).getBitmap();
		double scale = graph.getWidth() / 640.0;
		int background = drawn.getPixel(1, 1);
		assertEquals(background, drawn.getPixel((int) ((558 - 2 * 7) * scale), (int) (300 * scale)));
		assertNotEquals(background, drawn.getPixel((int) (558 * scale), (int) (440 * scale)));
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

	private static Bitmap green() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		return bitmap;
	}

	private static Bitmap shownPhoto(Activity setting) {
		return ((BitmapDrawable) ((ImageView) setting.findViewById(R.id.device_photo)).getDrawable()).getBitmap();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoFromTheCameraIsShownAndSavedInTheProfile() {
		DeviceActivity device = connect();
		shadowOf(device).clickMenuItem(R.id.opt_setup);
		DeviceSettingActivity setting = opened(device, DeviceSettingActivity.class);
		setting.findViewById(R.id.device_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(setting).getNextStartedActivityForResult().intent;
		shadowOf(setting).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", green()));
		assertEquals(120, shownPhoto(setting).getWidth());
		assertEquals(120, shownPhoto(setting).getHeight());

		setting.findViewById(R.id.btn_save).performClick();
		String json = setting.getSharedPreferences("Settings", 0).getString(ADDRESS + "-Profile", null);
		DeviceSetting profile = new Gson().fromJson(json, DeviceSetting.class);
		assertEquals(Color.GREEN, profile.getPhoto().getPixel(60, 60));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPhotoWithoutAFilePathIsReadFromItsUri() {
		DeviceSettingActivity setting = Robolectric.setupActivity(DeviceSettingActivity.class);
		setting.findViewById(R.id.device_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(setting).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://photos/image/7");
		// the media store gives no file path for the picked image, only its content
		shadowOf(setting.getContentResolver()).setCursor(new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return 0; }
			@Override public String getString(int column) { return null; }
			@Override public void close() { }
		});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		green().compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(setting.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(setting).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(Color.GREEN, shownPhoto(setting).getPixel(60, 60));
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
