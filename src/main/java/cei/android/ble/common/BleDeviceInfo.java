package cei.android.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * Ble device information wrapper. It handles two situations: 1. used by Scan
 * class, with a Bluetooth device object, 2. used only for alert list
 */
public class BleDeviceInfo {

	/**
	 * Null when built from an address only, so callers must check before use.
	 */
	private BluetoothDevice mBtDevice;
	private int mRssi;
	private int mIndex;
	private byte[] mScanRecord;
	private String mAddress;
	private String mName;

	/*
	 * Creates a new ble device info instance. Save the specified Bluetooth
	 * device, address and RSSI.
	 */
	public BleDeviceInfo(BluetoothDevice device, int index, int rssi,
			byte[] scanRecord, String name) {
		mBtDevice = device;
		mRssi = rssi;
		mIndex = index;
		// Throws if device is null; the address-only constructor serves devices with no Bluetooth
		// object.
		mAddress = device.getAddress();
		// Copy so later changes to the caller's array do not alter the stored record; a null
		// record throws here.
		mScanRecord = scanRecord.clone();
		mName = name;
	}

	// Used mainly for alert devices
	public BleDeviceInfo(String address, int index) {
		mBtDevice = null;
		mAddress = address;
		mRssi = 0;
		mIndex = index;
	}

	/*
	 * Getter of the BluetoothDevice object
	 */
	public BluetoothDevice getBluetoothDevice() {
		return mBtDevice;
	}

	/*
	 * Getter of the index value
	 */
	public int getIndex() {
		return mIndex;
	}

	/*
	 * Getter of the RSSI value
	 */
	public int getRssi() {
		return mRssi;
	}

	/*
	 * Getter of the scan record
	 */
	public final byte[] getScanRecord() {
		// Returns the stored array itself, so callers writing into it change this object's record.
		return mScanRecord;
	}

	/*
	 * Getter of the address value
	 */
	public final String getAddress() {
		return mAddress;
	}

	/*
	 * Updates the BluetoothDevice object of the device
	 * 
	 * @param device BluetoothDevice object of the device
	 */

	public void updateBtDevice(BluetoothDevice device) {
		mBtDevice = device;
	}

	/*
	 * Updates the RSSI value of the device
	 * 
	 * @param rssiValue RSSI value of the device
	 */
	public void updateRssi(int rssiValue) {
		mRssi = rssiValue;
	}

	/*
	 * Updates the record value of the device
	 * 
	 * @param scanRecord record value of the device
	 */
	public void updateScanRecord(byte[] scanRecord) {
		// Stores a copy, as the constructor does; null input throws.
		mScanRecord = scanRecord.clone();
	}

	/*
	 * Getter of Name
	 */
	public String getName() {
		return mName;
	}

	/*
	 * Setter of Name
	 */
	public void setName(String name) {
		mName = name;
	}

}// end of "BleDeviceInfo" class
