package cei.android.ble.smartenergymeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cei.android.ble.common.BleDeviceInfo;
import cei.android.ble.common.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: scans for meters, lists them in ScanView and connects to the one tapped, then opens
 * DeviceActivity for it.
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";

	// Number of meters whose names are stored in the "Settings" preferences
	int mNumRegister = 0;

	private final List<BleDeviceInfo> mDeviceInfoList = new ArrayList<BleDeviceInfo>();
	private ScanView mScanView;
	private BluetoothAdapter mBtAdapter;
	private boolean mScanning = false;
	private String mConnectingAddress = null;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device, rssi, scanRecord);
				}
			});
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())
					&& mConnectingAddress != null) {
				mScanView.updateGui(false);
				Intent deviceIntent = new Intent(MainActivity.this, DeviceActivity.class);
				deviceIntent.putExtra(DeviceActivity.EXTRA_DEVICE, mConnectingAddress);
				mConnectingAddress = null;
				startActivity(deviceIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, BluetoothLeService.class));
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mScanView = new ScanView();
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, mScanView).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver,
				new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.opt_setup:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case R.id.opt_tarrif:
			startActivity(new Intent(this, TarrifActivity.class));
			return true;
		case R.id.opt_greenhousegas:
			startActivity(new Intent(this, GreenHouseGasActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	List<BleDeviceInfo> getDeviceInfoList() {
		return mDeviceInfoList;
	}

	void onScanViewReady(View view) {
		mScanView.notifyDataSetChanged();
		mScanView.updateGui(false);
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mScanView.setError(getString(R.string.ble_not_supported));
		} else if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			mScanView.setError(getString(R.string.bt_not_on));
		}
	}

	// The Monitor button
	public void onBtnScan(View view) {
		if (mScanning) {
			stopScan();
		} else {
			mDeviceInfoList.clear();
			mScanView.notifyDataSetChanged();
			mScanning = mBtAdapter != null && mBtAdapter.startLeScan(mLeScanCallback);
			if (mScanning) {
				mScanView.updateGui(true);
			} else {
				mScanView.setError(getString(R.string.bt_not_on));
			}
		}
	}

	private void stopScan() {
		mScanning = false;
		mBtAdapter.stopLeScan(mLeScanCallback);
		mScanView.updateGui(false);
	}

	private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (!mScanning)
			return;
		for (BleDeviceInfo info : mDeviceInfoList) {
			if (info.getAddress().equals(device.getAddress())) {
				info.updateRssi(rssi);
				info.updateScanRecord(scanRecord);
				mScanView.notifyDataSetChanged();
				return;
			}
		}
		mDeviceInfoList.add(new BleDeviceInfo(device, mDeviceInfoList.size(), rssi, scanRecord,
				storedName(device.getAddress())));
		mScanView.notifyDataSetChanged();
		updateGuiState();
	}

	private String storedName(String address) {
		return getSharedPreferences("Settings", Context.MODE_PRIVATE)
				.getString(address, getString(R.string.smart_energy_meter));
	}

	// Reads the stored names again, e.g. after one was changed in DeviceSettingActivity
	void updateDeviceInfo() {
		mNumRegister = 0;
		for (String key : getSharedPreferences("Settings", Context.MODE_PRIVATE).getAll().keySet()) {
			if (BluetoothAdapter.checkBluetoothAddress(key))
				mNumRegister++;
		}
		for (BleDeviceInfo info : mDeviceInfoList)
			info.setName(storedName(info.getAddress()));
		mScanView.notifyDataSetChanged();
	}

	void updateGuiState() {
		if (mScanning)
			mScanView.setStatus(mDeviceInfoList.size() + " meter(s) found");
	}

	void onScanTimeout() {
		if (mScanning)
			stopScan();
	}

	void onDeviceClick(int pos) {
		if (mScanning) {
			mScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		mScanView.setBusy(true);
		mScanView.setStatus(getString(R.string.connecting));
		mConnectingAddress = mDeviceInfoList.get(pos).getAddress();
		Log.i(TAG, "connecting to " + mConnectingAddress);
		BluetoothLeService.getInstance().connect(mConnectingAddress);
	}

	void onConnectTimeout() {
		mConnectingAddress = null;
		BluetoothLeService.getInstance().close();
		mScanView.setError("Connection failed");
	}
}
