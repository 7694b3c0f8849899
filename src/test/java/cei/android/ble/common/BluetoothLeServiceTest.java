package cei.android.ble.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cei.android.ble.smartenergymeter.MeterStandIn;
import cei.android.ble.smartenergymeter.SensorTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
	private final List<Intent> received = new ArrayList<>();

	@Test
	public void queryWrittenToTheMeterComesBackAsBroadcastWithUuidAndValue() {
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MeterStandIn meter = new MeterStandIn("00:1A:7D:DA:71:13", "Meter");
		meter.usageMinutes = 0x012345;
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		assertTrue(service.connect(meter.address));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothLeService.ACTION_GATT_CONNECTED, received.get(0).getAction());
		assertEquals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED, received.get(1).getAction());

		BluetoothGattCharacteristic ffe3 = BluetoothLeService.getBtGatt().getService(SensorTag.UUID_WIT_SERV)
				.getCharacteristic(SensorTag.UUID_WIT_FFE3);
		assertTrue(service.setCharacteristicNotification(ffe3, true));
		assertTrue(service.waitIdle(1000));
		ffe3.setValue(new byte[] {0x18});
		assertTrue(service.writeCharacteristic(ffe3));
		assertTrue(service.waitIdle(1000));
		shadowOf(Looper.getMainLooper()).idle();
		Intent answer = received.get(2);
		assertEquals(BluetoothLeService.ACTION_DATA_NOTIFY, answer.getAction());
		assertEquals(SensorTag.UUID_WIT_FFE3.toString(), answer.getStringExtra(BluetoothLeService.EXTRA_UUID));
		assertArrayEquals(new byte[] {0x18, 0x45, 0x23, 0x01}, answer.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));

		service.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothLeService.ACTION_GATT_DISCONNECTED, received.get(3).getAction());
	}
}
