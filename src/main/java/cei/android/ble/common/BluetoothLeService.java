package cei.android.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * The app's GATT connection to one meter. Connection changes, service discovery and each
 * characteristic notification are broadcast locally, so receivers act on the main thread.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "cei.android.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "cei.android.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "cei.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_NOTIFY = "cei.android.ble.common.ACTION_DATA_NOTIFY";
	public final static String EXTRA_UUID = "cei.android.ble.common.EXTRA_UUID";
	public final static String EXTRA_DATA = "cei.android.ble.common.EXTRA_DATA";

	// Client characteristic configuration descriptor, which turns notifications on
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static BluetoothLeService mThis = null;
	private static BluetoothGatt mBtGatt = null;
	private volatile boolean mBusy = false;

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange: " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mBusy = false;
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_NOTIFY);
			intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
			intent.putExtra(EXTRA_DATA, characteristic.getValue().clone());
			broadcastUpdate(intent);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mBusy = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}
	};

	private void broadcastUpdate(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
	}

	@Override
	public void onDestroy() {
		close();
		mThis = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static BluetoothLeService getInstance() {
		return mThis;
	}

	public static BluetoothGatt getBtGatt() {
		return mBtGatt;
	}

	/**
	 * Connects to the meter at the address; the result comes as ACTION_GATT_CONNECTED and then
	 * ACTION_GATT_SERVICES_DISCOVERED.
	 */
	public boolean connect(String address) {
		close();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null)
			return false;
		mBtGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallbacks);
		return mBtGatt != null;
	}

	public void disconnect() {
		if (mBtGatt != null)
			mBtGatt.disconnect();
	}

	public void close() {
		if (mBtGatt != null) {
			mBtGatt.close();
			mBtGatt = null;
		}
	}

	/**
	 * Starts a write; the service stays busy until the write callback arrives.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtGatt == null)
			return false;
		mBusy = true;
		if (!mBtGatt.writeCharacteristic(characteristic)) {
			mBusy = false;
			return false;
		}
		return true;
	}

	/**
	 * Turns notifications of the characteristic on or off, on the phone and on the meter.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		if (mBtGatt == null || !mBtGatt.setCharacteristicNotification(characteristic, enable))
			return false;
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null)
			return false;
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBusy = true;
		if (!mBtGatt.writeDescriptor(descriptor)) {
			mBusy = false;
			return false;
		}
		return true;
	}

	/**
	 * Waits until the last write is acknowledged or timeout milliseconds have passed.
	 */
	public boolean waitIdle(int timeout) {
		timeout /= 10;
		while (mBusy && --timeout > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return !mBusy;
	}
}
