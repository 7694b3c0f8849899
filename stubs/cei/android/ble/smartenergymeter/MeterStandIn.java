// Stand-in for the meter socket device (see README: stubs/); not the meter's firmware.
package cei.android.ble.smartenergymeter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the smart energy meter socket, a device these machines lack; it is not the meter's
 * firmware. It plugs into Robolectric's Bluetooth shadows: it appears as a remote device, hands
 * its advertisement to the app's LE scan callbacks, accepts the app's GATT connection and answers
 * the commands written to FFE3 from its own state, by the meter's protocol. While
 * FFE1 notifications are on it sends a live reading each second on the main looper.
 */
public class MeterStandIn {
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final double VOLTS = 230.0;
	private static final double HERTZ = 50.0;
	private static final int VERSION = 0x102;

	public final String address;
	public boolean relayOn = true;
	public int loadWatts = 0;
	// A meter in pairing mode advertises no reading
	public boolean pairing = false;
	// A meter that takes the connection but never reports it
	public boolean answers = true;
	public long totalWh = 0;
	public int usageMinutes = 0;
	// Tenths of Wh; index k is the hour that ended k hours before the current hour began
	public final int[] hourly = new int[90 * 24];
	// W; index k is the minute k minutes back
	public final int[] minutes = new int[240];
	public int countdownSeconds = 0;
	public int countdownAction = 0;
	public final byte[][] schedules = new byte[6][];
	public int standbyAction, standbyLimit, overloadAction, overloadLimit;

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<UUID> notifying = new HashSet<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic ffe1, ffe3;

	public MeterStandIn(String address, String name) {
		this.address = address;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		for (int n = 0; n < 6; n++)
			schedules[n] = new byte[] {0x0e, (byte) n, 0, 0, 0, 0, 0, 0};
	}

	/** Hands the advertisement to every LE scan running on the adapter. */
	public void advertise() {
		byte[] record = advertisement();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, -60, record);
	}

	double watts() {
		return relayOn ? loadWatts : 0;
	}

	boolean overloaded() {
		return overloadLimit > 0 && watts() > overloadLimit;
	}

	byte[] advertisement() {
		byte[] record = new byte[62];
		if (pairing) {
			record[0] = 0x02;
			record[1] = 0x01;
			record[2] = 0x06;
			return record;
		}
		int status = (relayOn ? 0x01 : 0) | (overloaded() && (overloadAction & 0x40) != 0 ? 0x02 : 0)
				| (overloaded() ? 0x08 : 0) | (watts() > 0 ? 0x10 : 0);
		int[] current = decimalCode(watts() / VOLTS);
		int[] power = decimalCode(watts());
		record[0] = 0x09;
		record[1] = (byte) 0xff;
		record[2] = (byte) status;
		record[4] = (byte) ((current[0] << 6) | (power[0] << 4) | (VERSION >> 8));
		record[5] = (byte) VERSION;
		bcd(record, 6, current[1]);
		bcd(record, 8, power[1]);
		return record;
	}

	// {code, digits}: code 0 keeps three decimals, 1 two, 2 one and 3 none, in four digits
	private static int[] decimalCode(double value) {
		int code = value < 10 ? 0 : value < 100 ? 1 : value < 1000 ? 2 : 3;
		return new int[] {code, (int) Math.round(value * Math.pow(10, 3 - code))};
	}

	private static void bcd(byte[] out, int offset, int value) {
		out[offset] = (byte) ((value / 1000 % 10) << 4 | (value / 100 % 10));
		out[offset + 1] = (byte) ((value / 10 % 10) << 4 | (value % 10));
	}

	// A selector (1 = /1000, 2 = /100, 3 = /10, 4 = whole) and four BCD digits
	private static void field(byte[] out, int offset, double value) {
		int[] code = decimalCode(value);
		out[offset] = (byte) (code[0] + 1);
		bcd(out, offset + 1, code[1]);
	}

	byte[] reading() {
		byte[] value = new byte[16];
		value[0] = (byte) ((relayOn ? 0x01 : 0) | (countdownSeconds > 0 ? 0x02 : 0));
		field(value, 1, VOLTS);
		field(value, 4, watts() / VOLTS);
		field(value, 7, watts());
		field(value, 10, watts() > 0 ? 1.0 : 0);
		field(value, 13, HERTZ);
		return value;
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		if (!answers)
			return;
		gatt = newGatt;
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		app = shadowGatt.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SensorTag.UUID_WIT_SERV,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		ffe1 = addCharacteristic(shadowGatt, service, SensorTag.UUID_WIT_FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		addCharacteristic(shadowGatt, service, SensorTag.UUID_WIT_FFE2, write);
		ffe3 = addCharacteristic(shadowGatt, service, SensorTag.UUID_WIT_FFE3, write);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.setGattCallback(new MeterSide());
		handler.post(() -> {
			shadowGatt.notifyConnection(address);
			handler.postDelayed(tick, 1000);
		});
	}

	private static BluetoothGattCharacteristic addCharacteristic(ShadowBluetoothGatt shadowGatt,
			BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadowGatt.allowCharacteristicNotification(characteristic);
		return characteristic;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (countdownSeconds > 0 && --countdownSeconds == 0)
				relayOn = (countdownAction & 0x80) != 0;
			if (notifying.contains(SensorTag.UUID_WIT_FFE1))
				send(ffe1, reading());
			handler.postDelayed(this, 1000);
		}
	};

	private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!notifying.contains(characteristic.getUuid()))
			return;
		characteristic.setValue(value);
		app.onCharacteristicChanged(gatt, characteristic, value);
	}

	private void answer(byte... value) {
		send(ffe3, value);
	}

	/** Carries out one command written to FFE3. */
	void onCommand(byte[] cmd) {
		int limit = cmd.length == 4 ? (cmd[2] & 0xff) | (cmd[3] & 0xff) << 8 : 0;
		switch (cmd[0]) {
		case 0x04:
			relayOn = cmd[1] != 0;
			break;
		case 0x01:
			history(cmd, hourly);
			break;
		case 0x02:
			history(cmd, minutes);
			break;
		case 0x06:
			if (cmd.length == 4) {
				countdownAction = cmd[1] & 0x80;
				countdownSeconds = ((cmd[1] & 0x7f) * 60 + (cmd[2] & 0xff)) * 60 + (cmd[3] & 0xff);
			} else if (countdownSeconds > 0) {
				answer((byte) 0x06, (byte) (countdownSeconds / 3600 | countdownAction),
						(byte) (countdownSeconds / 60 % 60), (byte) (countdownSeconds % 60));
			}
			break;
		case 0x0e:
			if (cmd.length == 8)
				schedules[cmd[1]] = cmd.clone();
			else
				answer(schedules[cmd[1]].clone());
			break;
		case 0x14:
			if (cmd.length == 4) {
				standbyAction = cmd[1] & 0xff;
				standbyLimit = limit;
			} else {
				answer((byte) 0x14, (byte) standbyAction, (byte) standbyLimit, (byte) (standbyLimit >> 8));
			}
			break;
		case 0x16:
			if (cmd.length == 4) {
				overloadAction = cmd[1] & 0xff;
				overloadLimit = limit;
			} else {
				answer((byte) 0x16, (byte) overloadAction, (byte) overloadLimit, (byte) (overloadLimit >> 8));
			}
			break;
		case 0x17:
			byte[] total = new byte[17];
			total[0] = 0x17;
			for (int i = 0; i < 4; i++)
				total[13 + i] = (byte) (totalWh >> (8 * i));
			answer(total);
			break;
		case 0x18:
			answer((byte) 0x18, (byte) usageMinutes, (byte) (usageMinutes >> 8), (byte) (usageMinutes >> 16));
			break;
		case 0x19:
			Arrays.fill(hourly, 0);
			Arrays.fill(minutes, 0);
			totalWh = 0;
			usageMinutes = 0;
			break;
		}
	}

	// Answers len values, oldest first, the last one being the value pos back
	private void history(byte[] cmd, int[] values) {
		int pos = (cmd[1] & 0xff) | (cmd[2] & 0xff) << 8;
		int len = Math.max(0, Math.min(cmd[3] & 0xff, values.length - pos));
		byte[] out = new byte[4 + 2 * len];
		System.arraycopy(cmd, 0, out, 0, 3);
		out[3] = (byte) len;
		for (int i = 0; i < len; i++) {
			int value = values[pos + len - 1 - i];
			out[4 + 2 * i] = (byte) value;
			out[5 + 2 * i] = (byte) (value >> 8);
		}
		answer(out);
	}

	/** The meter's end of the connection: it sees the app's writes, then hands each callback on. */
	private class MeterSide extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				handler.removeCallbacks(tick);
				notifying.clear();
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicWrite(g, characteristic, status);
			if (characteristic.getUuid().equals(SensorTag.UUID_WIT_FFE3))
				onCommand(characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			UUID uuid = descriptor.getCharacteristic().getUuid();
			if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				notifying.add(uuid);
			else
				notifying.remove(uuid);
			app.onDescriptorWrite(g, descriptor, status);
		}
	}
}
