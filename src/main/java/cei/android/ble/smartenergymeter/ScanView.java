/*
 * Fragment that lists the devices held by MainActivity and turns each meter's scan record into a
 * text line (daily cost, watts, amps) plus status icons. MainActivity drives it: onCreateView
 * calls onScanViewReady, and the activity then calls notifyDataSetChanged, updateGui, setStatus
 * and setError. Scan and connect phases each run a CustomTimer whose timeout calls back into
 * MainActivity. setBusy(false) stops both timers and re-enables the scan button. onResume reloads
 * the tariff and currency used for the cost text.
 */
package cei.android.ble.smartenergymeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cei.android.ble.common.BleDeviceInfo;
import cei.android.util.CustomTimer;
import cei.android.util.CustomTimerCallback;

import java.util.List;
import java.util.Locale;

public class ScanView extends Fragment {
	private static final String TAG = "ScanView";
	private final int SCAN_TIMEOUT = 10;
	private final int CONNECT_TIMEOUT = 10;
	/**
	 * setBusy acts only when this flag changes, so repeated calls with the same value do nothing.
	 */
	private boolean mBusy;
	private Context mContext;
	
	// UI Objects
	private TextView mStatus;
	private TextView mEmptyMsg;
	private MainActivity mActivity = null;
	private DeviceListAdapter mDeviceAdapter = null;
	private Button mBtnScan = null;
	private ListView mDeviceListView = null;

	private CustomTimer mScanTimer = null;
	private CustomTimer mConnectTimer = null;
	private CustomTimer mStatusTimer;
	
    /**
     * Set in onResume from the "Settings" preferences (default 1) and multiplied into every row's
     * daily cost.
     */
    private float tarrif;    
    private String mCurrency;
	
	/**
	 * A click restarts the connect timer and disables the scan button until the connect timeout or
	 * setBusy(false) re-enables it. The row position is passed unchanged to MainActivity, so it
	 * indexes the activity's device list.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
			Log.d(TAG,"item click");
			if (mConnectTimer != null) mConnectTimer.stop();
			mConnectTimer = new CustomTimer(null,CONNECT_TIMEOUT,mPgConnectCallback);
			mBtnScan.setEnabled(false);
			mDeviceAdapter.notifyDataSetChanged();
			mActivity.onDeviceClick(pos);
		}
	};

	// CONSTRUCTOR
	public ScanView() {
	}

	/**
	 * Holds the list reference it is given rather than a copy, so rows reflect changes to that
	 * list after notifyDataSetChanged.
	 */
	class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<BleDeviceInfo> mDevices;

		public DeviceListAdapter(Context context, List<BleDeviceInfo> devices) {
			mInflater = LayoutInflater.from(context);
			mDevices = devices;
		}
		
		public int getCount() {
			return mDevices.size();
		}

		public Object getItem(int position) {
			return mDevices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("DefaultLocale")
		public String decodeScanRecord(byte[] scanRecord) {
			int decimalpoint;
			int j;
			double watt=0;
			String result="",dataCurrent="",dataWatt="",dataUsage="";
			String dataString = "";			
			if (((scanRecord[1]&0xFF)==0xFF)&&((scanRecord[0]&0xFF)==0x09))	{
				double version = ((scanRecord[4]&0x0f)<<8)+(scanRecord[5]&0xff);
				decimalpoint = scanRecord[4]&0xf0;
				j=6;
				for (int i=4;i<8;i+=2) {
					// For example, bytes 0x12 and 0x34 give 1*1000+2*100+3*10+4 = 1234.
					double value = ((scanRecord[i+2]&0xff)>>4&0x0f)*1000;
					value += (scanRecord[i+2]&0x0f)*100;
					value += ((scanRecord[i+2+1]&0xff)>>4&0x0f)*10;
					value += scanRecord[i+2+1]&0x0f;									
					// A zero reading prints as " 0.0" whatever its scale field says.
					if (value==0) {
						dataString = String.format(Locale.US,"%4.1f",value);									
					} else {
						// Field value 0 divides by 1000, 1 by 100, 2 by 10, and 3 keeps the value;
						// for example 1234 with field 1 prints as "12.34".
						switch ((decimalpoint>>j)&0x03) {
							case 0:
								value /= 1000.0;
								dataString = String.format(Locale.US,"%4.3f",value);									
								break;
							case 1:
								value /= 100.0;
								dataString = String.format(Locale.US,"%4.2f",value);									
								break;
							case 2:
								value /= 10.0;
								dataString = String.format(Locale.US,"%4.1f",value);									
								break;
							case 3:
								dataString = String.format(Locale.US,"%4.1f",value);
								break;
						}
					}
					if (i==4) {
						dataCurrent = dataString + "A";
					} else {
						watt = value;
						dataWatt = dataString + "W";
						// Treats the scaled watt reading as held for 24 hours and converts it to
						// kWh times the tariff; for example 500 W at tariff 0.2 gives
						// 500*0.2*24/1000 = 2.40.
						double dailyusage = watt*tarrif;
						dailyusage = dailyusage*24.0/1000.0; // convert to Kwh
						dataUsage = mCurrency + String.format(Locale.US,"%4.2f",dailyusage);
					}
					j-=2;
				}							
				// The current is decoded first but shown last, after the cost and the power.
				result = dataUsage+", "+dataWatt+", "+dataCurrent;
			}
			return(result);
		}
		
		public void updateRow(int position) {
			BleDeviceInfo deviceInfo = mDevices.get(position);
			BluetoothDevice device = deviceInfo.getBluetoothDevice();
			if (device!=null) {
					String dataContent = decodeScanRecord(deviceInfo.getScanRecord());
					String descr = deviceInfo.getName()+"\n"+getString(R.string.meter_socket)+"\n"+dataContent;
					ViewGroup vg = (ViewGroup) mInflater.inflate(R.layout.element_device, null);
					((TextView) vg.findViewById(R.id.descr)).setText(descr);
			} else {
				String descr = deviceInfo.getName()+"\n"+getString(R.string.meter_socket);
				ViewGroup vg = (ViewGroup) mInflater.inflate(R.layout.element_device, null);
				((TextView) vg.findViewById(R.id.descr)).setText(descr);
			}
		}
		
		@SuppressWarnings("null")
		@SuppressLint("DefaultLocale")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) mInflater.inflate(R.layout.element_device, null);
			}
			BleDeviceInfo deviceInfo = mDevices.get(position);
			BluetoothDevice device = deviceInfo.getBluetoothDevice();
			if (device!=null) {
				int rssi = deviceInfo.getRssi();
				String deviceName = device.getName();
				if (deviceName == null) deviceName = "Unknown device";
	
				byte[] scanRecord = deviceInfo.getScanRecord();
				String dataContent = decodeScanRecord(scanRecord);
				String descr = deviceInfo.getName()+"\n"+getString(R.string.meter_socket)+"\n"+dataContent;
				((TextView) vg.findViewById(R.id.descr)).setText(descr);
				// Only byte 0 is checked here, so a record with 0x09 but a different byte 1 still
				// gets icons from byte 2, while its data text is empty.
				if (((scanRecord[0]&0xFF)==0x09)) {
					// Status byte: bit0 power on, bit1 alarm, bit3 overload, bit4 in use
					ImageView iv = (ImageView) vg.findViewById(R.id.onoffStatus);
					// Bit 0 of byte 2 selects the on or off image, bit 1 shows the alarm, bit 3
					// the overload and bit 4 the in-use label.
					if ((scanRecord[2]&0x01)==0x00) {
						iv.setImageResource(R.drawable.img_off);
					} else {
						iv.setImageResource(R.drawable.img_on);
					}
					iv.setVisibility(View.VISIBLE);
					iv = (ImageView) vg.findViewById(R.id.alarmStatus);
					if ((scanRecord[2]&0x02)==0x02) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.INVISIBLE);
					}
					iv = (ImageView) vg.findViewById(R.id.alarmOverload);
					if ((scanRecord[2]&0x08)==0x08) {
						iv.setVisibility(View.VISIBLE);						
					} else {
						iv.setVisibility(View.INVISIBLE);
					}	
					TextView tv = (TextView) vg.findViewById(R.id.inuseStatus);
					tv.setText(R.string.inuse);
					if ((scanRecord[2]&0x10)==0x10) {
						tv.setVisibility(View.VISIBLE);												
					} else {
						tv.setVisibility(View.INVISIBLE);						
					}
				} else {
					TextView tv = (TextView) vg.findViewById(R.id.inuseStatus);
					tv.setText(R.string.pairing);
					tv.setVisibility(View.VISIBLE);
					// A recycled row may still show another meter's icons
					vg.findViewById(R.id.onoffStatus).setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.alarmStatus).setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.alarmOverload).setVisibility(View.INVISIBLE);
				}
			} else {
				// Entries with no BluetoothDevice show only the name and socket label, with every
				// indicator hidden.
				String descr = deviceInfo.getName()+"\n"+getString(R.string.meter_socket);
				((TextView) vg.findViewById(R.id.descr)).setText(descr);
					ImageView iv = (ImageView) vg.findViewById(R.id.onoffStatus);
					iv.setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.alarmStatus).setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.alarmOverload).setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.inuseStatus).setVisibility(View.INVISIBLE);
			}
			return vg;
		}
	}

	// SCAN TIMEOUT ============================================================
	private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
		 
		@Override
		public void onTimeout() {
			// The fragment only reports the timeout; MainActivity decides how to end the scan.
			mActivity.onScanTimeout();
		}
    	
		@Override
		public void onTick(int tick) { 
		}
	};	
		
	// CONNECT TIMEOUT ============================================================
	private CustomTimerCallback mPgConnectCallback = new CustomTimerCallback() {
		 
		@Override
		public void onTimeout() {
			// Re-enables the scan button that the item click disabled.
			mActivity.onConnectTimeout();
			mBtnScan.setEnabled(true);
		}
    	
		@Override
		public void onTick(int tick) { 
		}
	};	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

		// The host must be a MainActivity, or this cast throws. The application context is kept
		// for preference reads and text styling.
		mActivity = (MainActivity) getActivity();
		mContext = mActivity.getApplicationContext();
		
		// Get layout resources
		mStatus = (TextView) rootView.findViewById(R.id.status);		
		mBtnScan = (Button) rootView.findViewById(R.id.btn_scan);
		mDeviceListView = (ListView) rootView.findViewById(R.id.device_list);
		mDeviceListView.setClickable(true);
		mDeviceListView.setOnItemClickListener(mDeviceClickListener);
		mEmptyMsg = (TextView) rootView.findViewById(R.id.no_device);
		mBusy = false;
		// Called after every view field is set, so the activity can call setStatus, updateGui and
		// the other methods right away.
		mActivity.onScanViewReady(rootView);
		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
    	// Read on each resume so changed settings apply the next time rows are drawn.
    	SharedPreferences pref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    	tarrif = pref.getFloat("val_tariff", 1f);
    	mCurrency = pref.getString("currency_string", getString(R.string.default_currency));
		mActivity.updateDeviceInfo();
	}

	void setStatus(String txt) {
		mStatus.setText(txt);
		mStatus.setTextAppearance(mContext, R.style.statusStyle_Success);
	}

	/**
	 * Stopping the previous clear timer means only the most recent timed message clears the text.
	 */
	void setStatus(String txt, int duration) {
		setStatus(txt);
		if (mStatusTimer != null) mStatusTimer.stop();
		mStatusTimer = new CustomTimer(null, duration, mClearStatusCallback);
	}

	/**
	 * Also calls stopTimers directly, because setBusy(false) stops the timers only when the
	 * fragment was busy.
	 */
	void setError(String txt) {
		setBusy(false);
		stopTimers();
		mStatus.setText(txt);
		mStatus.setTextAppearance(mContext, R.style.statusStyle_Failure);
	}

	/**
	 * The adapter is created once, on the first call, with the list returned at that time. Later
	 * calls reattach it, refresh the rows and show the empty message only when the list is empty.
	 */
	void notifyDataSetChanged() {
		List<BleDeviceInfo> deviceList = mActivity.getDeviceInfoList();

		if (mDeviceAdapter == null) {
			mDeviceAdapter = new DeviceListAdapter(mActivity, deviceList);
		}
		mDeviceListView.setAdapter(mDeviceAdapter);
		mDeviceAdapter.notifyDataSetChanged();
		
		if (deviceList.size() > 0) {
			mEmptyMsg.setVisibility(View.GONE);
		} else {
			mEmptyMsg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Going idle needs the adapter that notifyDataSetChanged creates. Going busy changes only the
	 * flag; updateGui starts the scan timer.
	 */
	void setBusy(boolean busy) {
		if (busy != mBusy) {
			mBusy = busy;
			if (false == mBusy) {
				stopTimers();
				mBtnScan.setEnabled(true);
				mDeviceAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Does nothing before onCreateView has found the scan button. While scanning, the button shows
	 * "Stop" and a scan timer starts. The empty message depends on mNumRegister: 0 shows "no
	 * device", otherwise "out of range". When idle, the button shows "Monitor" with the scan
	 * advice.
	 */
	void updateGui(boolean scanning) {
		if (mBtnScan != null) {
			setBusy(scanning);
			if (scanning) {
				mBtnScan.setText("Stop");
				mBtnScan.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_cancel,0);
				mScanTimer = new CustomTimer(null, SCAN_TIMEOUT, mPgScanCallback);
				Log.i(TAG,"No of paired devices ="+mActivity.mNumRegister);
				if (mActivity.mNumRegister==0) {
					mEmptyMsg.setText(R.string.nodevice);
				} else {
					mEmptyMsg.setText(R.string.outofrange);
				}
				mActivity.updateGuiState();
			} else {
				mStatus.setTextAppearance(mContext, R.style.statusStyle_Success);
				mBtnScan.setText("Monitor");
				mBtnScan.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_refresh, 0);
				mEmptyMsg.setText(R.string.scan_advice);
				mDeviceAdapter.notifyDataSetChanged();
			}
		}
	}

	private CustomTimerCallback mClearStatusCallback = new CustomTimerCallback() {

		@Override
		public void onTimeout() {
			// Clears the text through runOnUiThread, so the TextView is updated on the UI thread
			// whichever thread the timer calls back on.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setStatus("");
				}
			});
			// Cleared so the next timed setStatus has no old timer to stop.
			mStatusTimer = null;
		}

		@Override
		public void onTick(int tick) {
		}
	};

	/**
	 * The status-clear timer is left running, so a timed message still clears after an error or
	 * when going idle.
	 */
	private void stopTimers() {
		if (mScanTimer != null) {
			mScanTimer.stop();
			mScanTimer = null;
		}
		if (mConnectTimer != null) {
			mConnectTimer.stop();
			mConnectTimer = null;
		}
	}
}
