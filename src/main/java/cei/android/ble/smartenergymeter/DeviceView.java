package cei.android.ble.smartenergymeter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cei.android.ble.common.BluetoothLeService;
import cei.android.ble.common.DeviceSetting;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class DeviceView extends Fragment {

    private static final String TAG = "DeviceView";

    private BluetoothGatt mBtGatt;
    private BluetoothLeService mBtLeService;
    /**
     * Passed to waitIdle after each characteristic write, so one command can block the calling
     * thread for at most about a second before the next step runs.
     */
    static final int GATT_TIMEOUT = 1000; // milliseconds

    private static final int ID_KEY = 0;
    private static final int ID_ACC = 1;
    private static final int ID_MAG = 2;
    private static final int ID_GYR = 3;
    private static final int ID_OBJ = 4;
    private static final int ID_AMB = 5;
    private static final int ID_HUM = 6;
    private static final int ID_BAR = 7;
    private static final int ID_OPT = 2;
    /**
     * Added to id*2 in showItem, so a row id picks a header and content pair of table children
     * starting at this child index.
     */
    private static final int ID_OFFSET = 0;

    /**
     * Number of days of hourly history kept, counted back from today. It also sets the navigation
     * limit: enquiryDate 89 is the oldest day, and plot_dailyGraph hides the left arrow there.
     */
    static final int DAYS_DAILYGRAPH = 90;
    /**
     * One slot per minute, 240 slots in all, which is the four-hour window shown by the minute
     * graph.
     */
    static final int MAX_MIN_GRAPHMINUTE = 240;


    /**
     * Starts as a default profile built in onCreateView, and is replaced by the JSON copy stored
     * under "<MAC>-Profile" when one exists.
     */
    public DeviceSetting mProfile;
    /**
     * Indexed as [days back from today][hour 0-23]. -1 means no reply has covered that hour yet,
     * which keeps it apart from a real reading of 0. Reply 0x01 fills it, and plot_dailyGraph
     * reads the row for enquiryDate.
     */
    public long [][] hourData = new long [DAYS_DAILYGRAPH][24];
    /**
     * Set to -1 for every day in onCreateView and to 0 once hours 0, 12 and 23 of that day have
     * all been received. Only that sample of three hours is checked, not all 24.
     */
    public int [] enquiryDateData = new int [DAYS_DAILYGRAPH];
    /**
     * Filled by reply 0x02. A slot holding 0xFFF0 marks a minute the reply did not cover, and both
     * totals and bars in plot_minuteGraph count it as 0.
     */
    public long [] minuteGraphData = new long[MAX_MIN_GRAPHMINUTE];

    /**
     * Day currently shown on the daily graph as days back from today, so 0 is today and also row
     * index into hourData.
     */
    public int enquiryDate = 0;
    /**
     * Reference hour used by reply 0x01 to turn the meter's position counter into a day and hour
     * slot; see the worked example there.
     */
    public int enquiryHour = 0;
    public int graphMode = 0;               // 0: Daily graph, 1: minute graph
    /**
     * Filled from reply 0x18. While it is below 1440 minutes, the daily cost is estimated from
     * live wattage instead of from the totals.
     */
    public long totalUsageTime;             // in minutes
    /**
     * Filled from bytes 13-16 of reply 0x17 and reset to 0 by onClearHistoryDataButtonClick.
     */
    public long totalUsageTariff;           //0.001kWh

    public String mMAC;
    public String mCurrency;

    public TextView mGraphDate;
    public TextView mGraphData;
    public ImageView mDailygraph;
    public ImageView mMinutegraph;
    public ImageButton mLeftButton;
    public ImageButton mRightButton;
    public ImageButton mHourlyButton;
    public ImageButton mDailyButton;

    /**
     * Set to the newest fragment each time onCreateView runs, so other code can reach the fragment
     * through the class.
     */
    public static DeviceView mInstance = null;

    // GUI
    private TextView mLabel;
    private DeviceActivity mActivity;

    private TableLayout table;
    private ImageView mPhoto;
    public String mName;
    private TextView mDevice;
    private TextView mVoltage;
    private TextView mCurrent;
    private TextView mPower;
    private TextView mFrequency;
    private TextView mPowerFactor;
    private TextView mCountDownDuration;
    private TextView mCountDownAction;
    private ImageView mCountDownStatus;
    private TextView mOverloadWattLimit;
    private ImageView mOverloadAutoCutOff;
    private ImageView mOverloadBuzzerAlert;
    private ImageView mOverloadStatus;
    private TextView mStandbyWattLimit;
    private ImageView mStandbyAutoCutOff;
    private ImageView mStandbyStatus;
    private TextView mCurrentTarrif;
    private TextView mDailyCost;
    private TextView mWeeklyCost;
    private TextView mMonthlyCost;
    private TextView mYearlyCost;
    private TextView mEnergyCost;
    private TextView mTotalEnergy;
    private TextView mCo2Emission;
    /**
     * Price per kWh read from the "val_tariff" preference, defaulting to 1.0. Every cost shown on
     * screen multiplies a kWh figure by it.
     */
    private double tarrif;
    /**
     * Multiplied by the total kWh to give the CO2 figure in kg; defaults to 1.0 when the
     * preference is missing.
     */
    private double mCO2factor;

    /**
     * Mirrors bit 0 of byte 0 of the last FFE1 packet that was shown. The power button sends the
     * opposite of this value.
     */
    private boolean isButtonOn;
    /**
     * While true, FFE1 packets do not update the screen. They only clear this flag once the
     * reported relay bit agrees with isButtonOn.
     */
    private boolean isButtonUpdated;
    /**
     * Set by a countdown reply (0x06) and cleared when an FFE1 packet shows bit 1 of byte 0
     * dropped. That clearing step resets the countdown record and its views.
     */
    private boolean isCountDown;

    //Schedule
    private TextView mScheduleActionRepeat1;
    private TextView mScheduleStart1;
    private TextView mScheduleEnd1;
    private ImageView mScheduleStatus1;

    private TextView mScheduleActionRepeat2;
    private TextView mScheduleStart2;
    private TextView mScheduleEnd2;
    private ImageView mScheduleStatus2;

    private TextView mScheduleActionRepeat3;
    private TextView mScheduleStart3;
    private TextView mScheduleEnd3;
    private ImageView mScheduleStatus3;

    private TextView mScheduleActionRepeat4;
    private TextView mScheduleStart4;
    private TextView mScheduleEnd4;
    private ImageView mScheduleStatus4;

    private TextView mScheduleActionRepeat5;
    private TextView mScheduleStart5;
    private TextView mScheduleEnd5;
    private ImageView mScheduleStatus5;

    private TextView mScheduleActionRepeat6;
    private TextView mScheduleStart6;
    private TextView mScheduleEnd6;
    private ImageView mScheduleStatus6;


    private ImageButton mButton;

    /**
     * Written only through setBusy; nothing in this class reads it back.
     */
    private boolean mBusy;

    /**
     * Builds the screen and loads its state. Preferences give the tariff, display name, currency
     * and CO2 factor, a default profile is replaced by a stored one if found, every view is looked
     * up, and the power button is wired. mActivity.onViewInflated is called once all views are
     * bound. All history slots are then set to -1, so each new view starts with no graph data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInstance = this;
        String tmp;
        Bitmap bitmap;

        // Cast without a check, so the fragment can only be hosted by a DeviceActivity.
        mActivity = (DeviceActivity) getActivity();
        View view = inflater.inflate(R.layout.services_browser, container, false);
        table = (TableLayout) view.findViewById(R.id.services_browser_layout);

        SharedPreferences pref = mActivity.getApplicationContext()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Stored as a float but widened to double, and used for every cost on the screen until the
        // view is created again.
        tarrif = pref.getFloat("val_tariff", 1.0f);

        mMAC = mActivity.mMAC;
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sensortag);
        // decodeResource gives an immutable bitmap. copy(..., true) makes a mutable ARGB_8888 copy
        // for the profile.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        mProfile = new DeviceSetting(mMAC,
                getString(R.string.smart_energy_meter),
                getString(R.string.meter_socket),
                bitmap);

        Log.i(TAG, "Profile Created ");

        // The key is the MAC plus "-Profile". A null result means nothing is stored, and the
        // default profile built above is kept.
        String json = pref.getString(mMAC + "-Profile", null);
        Gson gson = new Gson();
        if (json != null) {
            mProfile = gson.fromJson(json, DeviceSetting.class);
            Log.i(TAG, mProfile.getMAC() + ":" + mProfile.getName() + "/" + mProfile.getType());
        }
        // The display name is stored under the bare MAC key and falls back to the product string
        // when the device was never renamed.
        mName = pref.getString(mMAC, getString(R.string.smart_energy_meter));
        mCurrency = pref.getString("currency_string", getString(R.string.default_currency));
        mCO2factor = pref.getFloat("co2emission_factor", 1.0f);

        mDevice = (TextView) view.findViewById(R.id.tv_sel_device_label);
        tmp = mName + "\n" + getString(R.string.meter_socket);
        mDevice.setText(tmp);

        // Get references to the GUI labels

        mVoltage = (TextView) view.findViewById(R.id.meter_voltage);
        mCurrent = (TextView) view.findViewById(R.id.meter_current);
        mPower = (TextView) view.findViewById(R.id.meter_wattage);
        mFrequency = (TextView) view.findViewById(R.id.meter_frequency);
        mPowerFactor = (TextView) view.findViewById(R.id.meter_powerfactor);
        mButton = (ImageButton) view.findViewById(R.id.buttons);
        mCountDownDuration = (TextView) view.findViewById(R.id.countdown_time);
        mCountDownAction = (TextView) view.findViewById(R.id.countdown_action);
        mCountDownStatus = (ImageView) view.findViewById(R.id.countdown_status);
        mOverloadWattLimit = (TextView) view.findViewById(R.id.overload_wattlimit);
        mOverloadAutoCutOff = (ImageView)view.findViewById(R.id.overload_autocutoff);
        mOverloadBuzzerAlert = (ImageView)view.findViewById(R.id.overload_buzzeralert);
        mOverloadStatus = (ImageView)view.findViewById(R.id.overload_status);
        mStandbyWattLimit = (TextView) view.findViewById(R.id.standby_wattlimit);
        mStandbyAutoCutOff = (ImageView)view.findViewById(R.id.standby_autocutoff);
        mStandbyStatus = (ImageView)view.findViewById(R.id.standby_status);
        mDailygraph = (ImageView) view.findViewById(R.id.dailygraph);
        mMinutegraph = (ImageView) view.findViewById(R.id.minutegraph);
        mGraphDate = (TextView) view.findViewById(R.id.graph_date);
        mGraphData = (TextView) view.findViewById(R.id.graph_data);
        mLeftButton = (ImageButton) view.findViewById(R.id.left_button);
        mRightButton = (ImageButton) view.findViewById(R.id.right_button);
        //Schedule
        mScheduleActionRepeat1 = (TextView) view.findViewById(R.id.schedule_actionrepeat1);
        mScheduleStart1 = (TextView) view.findViewById(R.id.schedule_start1);
        mScheduleEnd1 = (TextView) view.findViewById(R.id.schedule_end1);
        mScheduleStatus1 = (ImageView)view.findViewById(R.id.schedule_status1);
        mScheduleActionRepeat2 = (TextView) view.findViewById(R.id.schedule_actionrepeat2);
        mScheduleStart2 = (TextView) view.findViewById(R.id.schedule_start2);
        mScheduleEnd2 = (TextView) view.findViewById(R.id.schedule_end2);
        mScheduleStatus2 = (ImageView)view.findViewById(R.id.schedule_status2);
        mScheduleActionRepeat3 = (TextView) view.findViewById(R.id.schedule_actionrepeat3);
        mScheduleStart3 = (TextView) view.findViewById(R.id.schedule_start3);
        mScheduleEnd3 = (TextView) view.findViewById(R.id.schedule_end3);
        mScheduleStatus3 = (ImageView)view.findViewById(R.id.schedule_status3);
        mScheduleActionRepeat4 = (TextView) view.findViewById(R.id.schedule_actionrepeat4);
        mScheduleStart4 = (TextView) view.findViewById(R.id.schedule_start4);
        mScheduleEnd4 = (TextView) view.findViewById(R.id.schedule_end4);
        mScheduleStatus4 = (ImageView)view.findViewById(R.id.schedule_status4);
        mScheduleActionRepeat5 = (TextView) view.findViewById(R.id.schedule_actionrepeat5);
        mScheduleStart5 = (TextView) view.findViewById(R.id.schedule_start5);
        mScheduleEnd5 = (TextView) view.findViewById(R.id.schedule_end5);
        mScheduleStatus5 = (ImageView)view.findViewById(R.id.schedule_status5);
        mScheduleActionRepeat6 = (TextView) view.findViewById(R.id.schedule_actionrepeat6);
        mScheduleStart6 = (TextView) view.findViewById(R.id.schedule_start6);
        mScheduleEnd6 = (TextView) view.findViewById(R.id.schedule_end6);
        mScheduleStatus6 = (ImageView)view.findViewById(R.id.schedule_status6);

        mDailyButton = (ImageButton) view.findViewById(R.id.daily_button);
        mHourlyButton = (ImageButton) view.findViewById(R.id.hourly_button);

        // Both references are captured once here. A later change of GATT connection inside
        // BluetoothLeService is not seen by this fragment until the view is created again.
        mBtGatt = BluetoothLeService.getBtGatt();
        mBtLeService = BluetoothLeService.getInstance();

        // Toggles the relay by writing {0x04, target} to FFE3. The target is the opposite of
        // isButtonOn, so if the last FFE1 packet showed the relay on, {0x04, 0} is sent.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte [] data = new byte[2];
                BluetoothGattService serv = mBtGatt.getService(SensorTag.UUID_WIT_SERV);

                data[0] = 0x04;
                if(isButtonOn)
                    data[1] = 0;
                else
                    data[1] = 1;
                // When the service or the characteristic is missing, the click does nothing and
                // logs nothing.
                if (serv != null) {
                    BluetoothGattCharacteristic charac = serv.getCharacteristic(SensorTag.UUID_WIT_FFE3);
                    if (charac != null) {
                        charac.setValue(data);
                        if (mBtLeService.writeCharacteristic(charac)) {
                            // Blocks the calling thread for up to GATT_TIMEOUT until the service
                            // reports it is idle. The button image itself only changes when the
                            // next FFE1 packet reports the new relay state.
                            mBtLeService.waitIdle(GATT_TIMEOUT);
                        } else {
                            Log.i(TAG, "Sensor config failed: " + serv.getUuid().toString());
                        }
                    }
                }
            }
        });
        mTotalEnergy = (TextView) view.findViewById(R.id.meter_totalenergy);
        mCo2Emission = (TextView) view.findViewById(R.id.meter_co2emission);
        mCurrentTarrif = (TextView) view.findViewById(R.id.meter_currenttarrif);
        mEnergyCost = (TextView) view.findViewById(R.id.meter_energycost);
        mDailyCost = (TextView) view.findViewById(R.id.meter_dailycost);
        mMonthlyCost = (TextView) view.findViewById(R.id.meter_monthlycost);
        mWeeklyCost = (TextView) view.findViewById(R.id.meter_weeklycost);
        mYearlyCost = (TextView) view.findViewById(R.id.meter_yearlycost);

        // Called after every view reference above is set, so the activity can use the inflated
        // layout as soon as it is told about it.
        mActivity.onViewInflated(view);

        // Runs after onViewInflated. It resets all of hourData and enquiryDateData to -1, meaning
        // not yet received, so stats and bars treat those hours as 0 until replies arrive.
        for (int i=0; i<DAYS_DAILYGRAPH; i++) {
            enquiryDateData[i] = -1;
            for (int j=0; j<24; j++) hourData[i][j] = -1;
        }
        return view;
    }

    /**
     * Rebuilds the two-line device label from mName. It has to be called after mName changes,
     * because nothing else refreshes that label.
     */
    public void  update_DeviceName() {
        String tmp = mName + "\n" + getString(R.string.meter_socket);
        mDevice.setText(tmp);
    }

    /**
     * Row visibility comes from activity preferences, so it is re-applied on every resume to pick
     * up changes made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private ColorStateList getColor(int id) {
        return null;
    }

    /**
     * Decodes a three-byte field. The first byte picks the decimal scaling, and the next two bytes
     * hold four packed decimal digits, high nibble first. Null data gives "0.0", as does a
     * selector outside 1-5. The offset plus 2 must lie inside the array.
     */
    private String decode_energyData(byte [] data, int offset)
    {
        double tmp;
        String dataString;
        if (data != null) {
            // Example: bytes {2, 0x23, 0x05} give 2*1000 + 3*100 + 0*10 + 5 = 2305, and selector 2
            // turns that into "23.05". Nibbles are not range-checked, so a nibble of 0xA adds 10
            // in its place.
            tmp = ((data[offset+1] >> 4) & 0xF) * 1000;
            tmp += ((data[offset+1]) & 0xF) * 100 ;
            tmp += ((data[offset+2] >> 4) & 0xF) * 10;
            tmp += (data[offset+2]) & 0xF;

            // Selectors 1, 2, 3 and 5 divide by 1000, 100, 10 and 1000. Selector 4 keeps the
            // integer but still prints one decimal. Locale.US keeps a dot as the separator, which
            // the Float.parseFloat of the wattage string depends on.
            switch (data[offset]) {
                case 1:
                    dataString = String.format(Locale.US, "%4.3f", tmp/1000);
                    break;
                case 2:
                    dataString = String.format(Locale.US, "%4.2f", tmp/100);
                    break;
                case 3:
                    dataString = String.format(Locale.US, "%4.1f", tmp/10);
                    break;
                case 4:
                    dataString = String.format(Locale.US, "%4.1f", tmp);
                    break;
                case 5:
                    dataString = String.format(Locale.US, "%4.2f", tmp/1000);
                    break;
                default:
                    dataString = "0.0";
            }
        }
        else
            dataString = "0.0";
        return dataString;
    }
    /**
     * Dispatches a notification by characteristic UUID string. Separate if statements are used, so
     * a UUID matching none of them is ignored. Every branch writes to views and to activity
     * records directly, so it expects the view to exist and to be called on the thread that may
     * touch those views.
     */
    public void onCharacteristicChanged(String uuidStr, byte[] rawValue) {
        // FFE1 layout: byte 0 holds status bits, and the readings sit at offsets 1, 4, 7, 10 and
        // 13 as three-byte fields for decode_energyData. The array must therefore have at least 16
        // bytes.
        if (uuidStr.equals(SensorTag.UUID_WIT_FFE1.toString())) {
            // While a button change is pending, readings are skipped and only the relay bit is
            // compared in the else branch below, so the screen is not redrawn with the old relay
            // state.
            if (isButtonUpdated == false) {
                mVoltage.setText(decode_energyData(rawValue, 1) + " VAC");
                mCurrent.setText(decode_energyData(rawValue, 4) + " A");
                String wattage = decode_energyData(rawValue, 7);

                mPower.setText(wattage + " W");
                mPowerFactor.setText(decode_energyData(rawValue, 10));

                mFrequency.setText(decode_energyData(rawValue, 13) + " Hz");

                double kWhdaily;
                double monthlyCost;
                double wattPower;
                // The tariff line is rebuilt on every packet, so it always shows the tarrif value
                // loaded in onCreateView.
                String tmp = mCurrency + String.format(Locale.US, "%6.3f per kWh", tarrif);

                mCurrentTarrif.setText(tmp);

                // Under one day of recorded usage there is no useful average, so cost is projected
                // from instantaneous power. Example: 100 W at tariff 0.5 gives 100*0.5*24/1000 =
                // 1.20 per day.
                if (totalUsageTime < 24*60) {
                    wattPower = Float.parseFloat(wattage);
                    kWhdaily = wattPower * tarrif * 24 / 1000;
                } else {
                    // Average cost per day from the totals. totalUsageTariff is in 0.001 kWh, and
                    // multiplying by the double tariff first keeps the sum in floating point.
                    // Example: 3000 over 2880 minutes at 0.5 gives 3000*0.5*60*24/1000/2880 =
                    // 0.75.
                    kWhdaily = totalUsageTariff * tarrif * 60 * 24/1000 / totalUsageTime;
                }
                tmp = mCurrency + String.format(Locale.US, "%6.2f", kWhdaily);
                mDailyCost.setText(tmp);
                // Week, month and year figures are plain multiples of the daily cost, using 7, 30
                // and 365 days.
                tmp = mCurrency + String.format(Locale.US, "%6.2f", kWhdaily*7);
                mWeeklyCost.setText(tmp);
                monthlyCost = kWhdaily*30;
                tmp = mCurrency + String.format(Locale.US, "%6.2f", monthlyCost);
                mMonthlyCost.setText(tmp);
                tmp = mCurrency + String.format(Locale.US, "%6.2f", kWhdaily * 365);
                mYearlyCost.setText(tmp);
                // Bit 0 of the status byte is the relay state. It sets both the button image and
                // isButtonOn, which the power button reads to choose its command.
                if( (rawValue[0] & 0x01) == 0x01) {
                    mButton.setImageResource(R.drawable.button_on);
                    isButtonOn = true;
                }
                else  {
                    isButtonOn = false;
                    mButton.setImageResource(R.drawable.button_off);
                }
                // Bit 1 clear after a countdown reply has been seen means the countdown is no
                // longer running. The record goes back to status 0, action 0x80 and 30 minutes,
                // and the countdown views are blanked, only once per countdown because isCountDown
                // is cleared.
                if (((rawValue[0]&0x02) == 0) && (isCountDown == true)) {
                    mActivity.countdownRecord.status  = 0x00;
                    mActivity.countdownRecord.action = 0x80;
                    mActivity.countdownRecord.timeDuration  = 30;

                    mCountDownAction.setText("");
                    mCountDownStatus.setImageResource(R.drawable.btn_select_off);
                    mCountDownDuration.setText("");
                    isCountDown = false;
                }
            } else {
                // A pending button change ends only when the reported relay bit equals the wanted
                // state. Until then every FFE1 packet is dropped.
                if ((isButtonOn == true) && ((rawValue[0] & 0x01) == 1))
                    isButtonUpdated = false;
                else if ((isButtonOn == false) && ((rawValue[0] & 0x01) == 0))
                    isButtonUpdated = false;
            }
        }

        // FFE2 data is only logged.
        if(uuidStr.equals(SensorTag.UUID_WIT_FFE2.toString())) {
            Log.i("DeviceView<UUID_WIT_FEE2>", Arrays.toString(rawValue));
        }
        // FFE3 replies are told apart by byte 0. Each case checks the length it needs and silently
        // ignores a packet that is too short or of the wrong size.
        if(uuidStr.equals(SensorTag.UUID_WIT_FFE3.toString())) {
            Log.i("DeviceView<UUID_WIT_FEE3>", Arrays.toString(rawValue));
            int pos, len, dataDate = 0;
            switch (rawValue[0]) {
                // Hourly history reply. Bytes 1-2 are a little-endian position, byte 3 is a count
                // of up to 8 words, and each word is two little-endian bytes after byte 3.
                case 0x01:
                    if (rawValue.length > 3) {
                        pos = (rawValue[2] & 0xFF) << 8 | (rawValue[1] & 0xFF);
                        len = rawValue[3] & 0xFF;
                        int dataHour = 0;

                        // The position counts hours back from enquiryHour. Example: enquiryHour 10
                        // and pos 30 give dataDate (30-10+24)/24 = 1 and dataHour 24+10-30 = 4, so
                        // the words fill hours 3, 2, 1 and 0 of yesterday. pos equal to
                        // enquiryHour gives dataDate 1 and dataHour 24, which fills hours 23 down
                        // to 16 of yesterday.
                        if (enquiryHour > pos) dataHour = enquiryHour - pos;
                        else {
                            dataDate = (pos - enquiryHour + 24) / 24;
                            dataHour = dataDate * 24 + enquiryHour - pos;
                        }
                        Log.i(TAG, "EnquiryHour=" + enquiryHour + " dataDate=" + dataDate + " dataHour=" + dataHour);
                        // Replies that map outside the 90 stored days are dropped before any array
                        // access.
                        if (dataDate < 0 || dataDate >= DAYS_DAILYGRAPH) break;
                        // A count of 0 means no usage, so up to 8 hours below dataHour become 0
                        // instead of staying at -1. Hours of 24 or more are skipped.
                        if (len == 0) {
                            for (int i = 1; i <= 8 && (dataHour - i) >= 0; i++) {
                                if ((dataHour - i) < 24) hourData[dataDate][dataHour - i] = 0;
                            }
                        } else {
                            // j starts at the last word in the packet, and the loop walks
                            // backwards. Example with len 3: bytes 8-9 go to dataHour-1, bytes 6-7
                            // to dataHour-2, and bytes 4-5 to dataHour-3. Words beyond the array
                            // end are skipped.
                            int j = 2 + (len * 2);
                            for (int i = 1; i <= 8 && i <= len; i++) {
                                if ((j + 1) < rawValue.length && (dataHour - i) >= 0 && (dataHour - i) < 24) {
                                    int dataValue = ((rawValue[j + 1] & 0xFF) << 8) | (rawValue[j] & 0xFF);
                                    // Each word is divided by 10 and capped at 45000, so a word of
                                    // 12345 is stored as 1234.
                                    hourData[dataDate][dataHour - i] = ((dataValue / 10) > 45000) ? 45000 : (dataValue / 10);
                                }
                                j -= 2;
                            }
                        }
                        // A day counts as collected once its first, middle and last hours all hold
                        // data, not only when all 24 are filled.
                        if ((hourData[dataDate][0] != -1) && (hourData[dataDate][12] != -1) && (hourData[dataDate][23] != -1)) {
                            enquiryDateData[dataDate] = 0;
                            Log.i(TAG, "Date Collected = " + dataDate);
                        }
                        // The daily graph is redrawn on every reply while it is shown. A reply for
                        // another day still redraws the day chosen by enquiryDate.
                        if (graphMode == 0) plot_dailyGraph();
                    }
                    break;
                // Per-minute reply with the same header as 0x01. pos is the first minute slot and
                // len is the number of words, up to 8.
                case 0x02:
                    if (rawValue.length > 3) {
                        pos = (rawValue[2] & 0xFF) << 8 | (rawValue[1] & 0xFF);
                        len = rawValue[3] & 0xFF;
                        // k starts at the last word, so the order is reversed. With len 2, bytes
                        // 6-7 go to slot pos and bytes 4-5 to pos+1, while slots pos+2 to pos+7
                        // get the 0xFFF0 marker. Values are capped at 45000 without any division.
                        int k = 2 + (len * 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < len) {
                                if ((pos + i) < MAX_MIN_GRAPHMINUTE && (k + 1) < rawValue.length) {
                                    int dataValue = ((rawValue[k+1] & 0xFF) << 8) | (rawValue[k] & 0xFF);
                                    minuteGraphData[(pos + i)] = (dataValue > 45000) ?  45000 : dataValue;
                                }
                                k -= 2;
                            } else
                                if ((pos + i) < MAX_MIN_GRAPHMINUTE) minuteGraphData[(pos + i)] = 0xFFF0;
                        }
                        // Redraws only when the minute graph is the one shown; otherwise the data
                        // just waits in minuteGraphData.
                        if (graphMode == 1) plot_minuteGraph();
                    }
                    break;
                case 0x06:
                    // Countdown reply. Byte 1 holds hours in bits 0-6 and the action in bit 7.
                    // Bytes 2 and 3 are minutes and seconds. timeDuration is stored in minutes, so
                    // seconds are dropped. Example: {0x06, 0x81, 30, 0} is 1:30:00 with action ON,
                    // and timeDuration is 90.
                    if (rawValue.length == 4) {
                        isCountDown = true;
                        mActivity.countdownRecord.status  = 0x80;
                        mActivity.countdownRecord.timeDuration  = (rawValue[1] & 0x7F) * 60 + (rawValue[2] & 0xFF) ;

                        mCountDownStatus.setImageResource(R.drawable.btn_select_on);
                        // The seconds from byte 3 are shown here even though the stored
                        // timeDuration drops them.
                        String tmp = String.format("%02d:%02d:%02d",rawValue[1] & 0x7F,rawValue[2] & 0xFF,rawValue[3]& 0xFF);
                        mCountDownDuration.setText(tmp);
                        if ((rawValue[1] & 0x80) == 0x80) {
                            mCountDownAction.setText(getString(R.string.on));
                            mCountDownAction.setTextColor(getResources().getColor(R.color.Green));
                            mActivity.countdownRecord.action = 0x80;
                        } else {
                            mCountDownAction.setText(getString(R.string.off));
                            mCountDownAction.setTextColor(getResources().getColor(R.color.Red));
                            mActivity.countdownRecord.action = 0x00;
                        }
                    }
                    break;
                // Schedule reply of exactly 8 bytes. Byte 1 is the slot 0-5, and byte 3 bit 7 is
                // the enabled flag, with bits 0-6 as the weekday mask. Byte 4 bit 7 is the action,
                // and bits 0-6 with byte 5 give the on time in hours and minutes. Bytes 6-7 give
                // the off time in the same way. Slots 6 and above are ignored.
                case 0x0e:
                    if (rawValue.length == 8) {
                        pos = rawValue[1] & 0xFF;
                        Log.i(TAG, "Schedule Pos = " + pos);
                        if (pos < 6) {
                            // Times become minutes since midnight, so 7 and 30 give 450. An hour
                            // field of 24 or more gives 1440 or more, fails the range check below,
                            // and clears the whole slot to zeros.
                            int timeon = (rawValue[4] & 0x7F) * 60 + (rawValue[5] & 0xFF);
                            int timeoff = (rawValue[6] & 0x7F) * 60 + (rawValue[7] & 0xFF);
                            if ((timeon >= 0) && (timeon < 24*60) && (timeoff >= 0) && (timeoff < 24*60) ) {
                                if ((rawValue[3] & 0x80) == 0x80) mActivity.scheduleRecord[pos].status  = 0x80;
                                else mActivity.scheduleRecord[pos].status  = 0x00;
                                if ((rawValue[4] & 0x80) == 0x80) mActivity.scheduleRecord[pos].action = 0x80;
                                else mActivity.scheduleRecord[pos].action = 0x00;
                                mActivity.scheduleRecord[pos].timeOn = timeon;
                                mActivity.scheduleRecord[pos].timeOff = timeoff;
                                mActivity.scheduleRecord[pos].weekRepeat = rawValue[3] & 0x7F;
                            }
                            else {
                                mActivity.scheduleRecord[pos].status  = 0x00;
                                mActivity.scheduleRecord[pos].action = 0x00;
                                mActivity.scheduleRecord[pos].timeOn = 0;
                                mActivity.scheduleRecord[pos].timeOff = 0;
                                mActivity.scheduleRecord[pos].weekRepeat = 0;
                            }
                            // Only the row for the slot just received is redrawn.
                            switch(pos) {
                                case 0:
                                    updateScheduleView1();
                                        break;
                                case 1:
                                    updateScheduleView2();
                                    break;
                                case 2:
                                    updateScheduleView3();
                                    break;
                                case 3:
                                    updateScheduleView4();
                                    break;
                                case 4:
                                    updateScheduleView5();
                                    break;
                                case 5:
                                    updateScheduleView6();
                                    break;
                            }
                        }
                    }
                    break;
                // Standby reply. Three zero bytes after the type byte mean the feature is off, and
                // the record and views are cleared.
                case 0x14:
                    if (rawValue.length == 4) {
                        if (rawValue[1] == 0x00 && rawValue[2] == 0x00 && rawValue[3] == 0x00) {
                            mActivity.standbyRecord.status  = 0x00;
                            mActivity.standbyRecord.action = 0x00;
                            mActivity.standbyRecord.wattLimit = 0;
                            mStandbyStatus.setImageResource(R.drawable.btn_select_off);
                            mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
                            mStandbyWattLimit.setText("----");
                        }
                        else {
                            mActivity.standbyRecord.status  = 0x80;
                            // The limit is bytes 2-3 little-endian. The top two bits of byte 1
                            // become the action, and bit 7 of it drives the auto cut-off image.
                            mActivity.standbyRecord.wattLimit = ((rawValue[3] & 0xFF) << 8) | (rawValue[2] & 0xFF);
                            Log.i(TAG, "wattLimit = " + mActivity.standbyRecord.wattLimit);
                            mActivity.standbyRecord.action = rawValue[1] & 0xC0;

                            // The stored limit is divided by 1000 for display, so 2500 shows as
                            // "2.5W".
                            mStandbyWattLimit.setText(String.format(Locale.US, "%4.1fW", (double)mActivity.standbyRecord.wattLimit/1000));
                            mStandbyStatus.setImageResource(R.drawable.btn_select_on);
                            if((rawValue[1] & 0x80) == 0 )
                                mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
                            else
                                mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_on);
                        }
                    }
                    break;
                // Overload reply, parsed like the standby reply, except that the limit is shown in
                // whole units and bit 6 of byte 1 also drives the buzzer image.
                case 0x16:
                    if (rawValue.length == 4) {
                        if (rawValue[1] == 0x00 && rawValue[2] == 0x00 && rawValue[3] == 0x00) {
                            mActivity.overloadRecord.status  = 0x00;
                            mActivity.overloadRecord.action = 0x00;
                            mActivity.overloadRecord.wattLimit = 0;

                            mOverloadStatus.setImageResource(R.drawable.btn_select_off);
                            mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
                            mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_off);
                            mOverloadWattLimit.setText("----");
                        }
                        else {
                            mActivity.overloadRecord.status = 0x80;
                            mActivity.overloadRecord.wattLimit = ((rawValue[3] & 0xFF)<<8) | (rawValue[2] & 0xFF);
                            mActivity.overloadRecord.action = rawValue[1] & 0xC0;

                            // Unlike standby, there is no division here, so a limit of 2500 shows
                            // as "2500W".
                            mOverloadWattLimit.setText(String.format(Locale.US, "%dW", (int)mActivity.overloadRecord.wattLimit));
                            mOverloadStatus.setImageResource(R.drawable.btn_select_on);
                            if ((rawValue[1] & 0x80) == 0)
                                mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
                            else
                                mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_on);

                            if ((rawValue[1] & 0x40) == 0)
                                mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_off);
                            else
                                mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_on);
                        }
                    }
                    break;
                // Totals reply of exactly 17 bytes. Only bytes 13-16 are read, as a little-endian
                // 32-bit count of 0.001 kWh, so 10000 shows as 10.000 kWh.
                case 0x17:
                    if (rawValue.length == 17) {
                        totalUsageTariff = ((rawValue[16] & 0xFF) << 24) +
                                ((rawValue[15] & 0xFF) << 16) +
                                ((rawValue[14] & 0xFF) << 8) +
                                (rawValue[13] & 0xFF);
                        mTotalEnergy.setText(String.format("%8.3f kWh", (double) totalUsageTariff/1000));
                        // Energy cost and CO2 both take kWh, that is the total divided by 1000,
                        // times the tariff or times the CO2 factor.
                        double energyCost = tarrif * totalUsageTariff/1000;
                        mEnergyCost.setText(mCurrency + String.format(Locale.US,"%6.2f", energyCost));
                        mCo2Emission.setText(String.format(Locale.US,"%8.3f kg",  mCO2factor*totalUsageTariff/1000));
                    }
                    break;
                // Usage time reply of exactly 4 bytes. Bytes 1-3 are little-endian minutes, so
                // {0x18, 0xA0, 0x05, 0} is 1440 minutes, which switches the daily cost to the
                // average from the totals.
                case 0x18:
                    if (rawValue.length == 4) {
                        totalUsageTime = ((rawValue[3] & 0xFF) << 16) +
                                ((rawValue[2] & 0xFF) << 8) +
                                (rawValue[1] & 0xFF);
                    }
                    break;
            }
        }
    }

    /**
     * Shows or hides the key row pair depending on the activity's preference for simple keys.
     */
    void updateVisibility() {
        boolean key = mActivity.isEnabledByPrefs(Sensor.SIMPLE_KEYS);

        showItem(ID_KEY, key);
    }

    /**
     * Redraws the overload section from the activity's record using the same bit meanings as reply
     * 0x16. Status 0 shows dashes and all images off; otherwise bit 7 of action is auto cut-off
     * and bit 6 is the buzzer.
     */
    void updateOverloadView() {

        if(mActivity.overloadRecord.status == 0 ) {
            mOverloadStatus.setImageResource(R.drawable.btn_select_off);
            mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
            mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_off);
            mOverloadWattLimit.setText("----");
        } else {
            mOverloadWattLimit.setText(String.format(Locale.US, "%dW", (int)mActivity.overloadRecord.wattLimit));
            mOverloadStatus.setImageResource(R.drawable.btn_select_on);
            if((mActivity.overloadRecord.action & 0x80) == 0 )
                mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
            else
                mOverloadAutoCutOff.setImageResource(R.drawable.btn_rectselect_on);

            if((mActivity.overloadRecord.action & 0x40) == 0 )
                mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_off);
            else
                mOverloadBuzzerAlert.setImageResource(R.drawable.btn_rectselect_on);
        }
    }

    /**
     * Redraws the standby section from the activity's record, matching reply 0x14. The limit is
     * divided by 1000 for display, and bit 7 of action drives the auto cut-off image.
     */
    void updateStandbyView() {
        if(mActivity.standbyRecord.status == 0 ) {
            mStandbyStatus.setImageResource(R.drawable.btn_select_off);
            mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
            mStandbyWattLimit.setText("----");
        } else {
            mStandbyWattLimit.setText(String.format(Locale.US, "%4.1fW", (double)mActivity.standbyRecord.wattLimit/1000));
            mStandbyStatus.setImageResource(R.drawable.btn_select_on);
            if((mActivity.standbyRecord.action & 0x80) == 0 )
                mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_off);
            else
                mStandbyAutoCutOff.setImageResource(R.drawable.btn_rectselect_on);
        }
    }
    /**
     * Redraws schedule row 1 from scheduleRecord[0]. The status image follows the enabled flag,
     * and equal on and off times are taken to mean an empty slot, which includes a slot cleared to
     * 0 and 0 by an out-of-range reply.
     */
    void updateScheduleView1() {
        if(mActivity.scheduleRecord[0].status == 0 ) {
            mScheduleStatus1.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus1.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[0].timeOn == mActivity.scheduleRecord[0].timeOff) {
            mScheduleStart1.setText("--:--");
            mScheduleEnd1.setText("--:--");
            mScheduleActionRepeat1.setText("---");
        }
        else {
            // Minutes since midnight are shown as HH:MM, so 450 becomes 07:30.
            mScheduleStart1.setText(String.format("%02d:%02d", mActivity.scheduleRecord[0].timeOn/60, mActivity.scheduleRecord[0].timeOn%60));
            mScheduleEnd1.setText(String.format("%02d:%02d", mActivity.scheduleRecord[0].timeOff/60,mActivity.scheduleRecord[0].timeOff%60));
            // The mask is narrowed to a byte. Only bits 0-6 are tested below, one per weekday
            // starting with Sunday at bit 0.
            byte repeat = (byte)mActivity.scheduleRecord[0].weekRepeat;

            String stringRepeat = "";
            // Runs for 0x01 through 0x40, which is seven days. Each case matches only when its bit
            // is set, so mask 0x23 gives "SU, MO, FR". Sunday is tested first and therefore never
            // needs a leading comma.
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            // A mask with no weekday bits shows "NO REPEAT".
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            // Bit 7 of the action selects the ON or OFF prefix in front of the day list.
            if ((mActivity.scheduleRecord[0].action & 0x80) == 0x80) {
                mScheduleActionRepeat1.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat1.setText("OFF - " + stringRepeat);
            }
        }
    }

    /**
     * Same steps as row 1 for scheduleRecord[1] and the second row's views. A mask of 0x7F lists
     * all seven days from SU to SA.
     */
    void updateScheduleView2() {
        if(mActivity.scheduleRecord[1].status == 0 ) {
            mScheduleStatus2.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus2.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[1].timeOn == mActivity.scheduleRecord[1].timeOff) {
            mScheduleStart2.setText("--:--");
            mScheduleEnd2.setText("--:--");
            mScheduleActionRepeat2.setText("---");
        }
        else {
            mScheduleStart2.setText(String.format("%02d:%02d", mActivity.scheduleRecord[1].timeOn/60, mActivity.scheduleRecord[1].timeOn%60));
            mScheduleEnd2.setText(String.format("%02d:%02d", mActivity.scheduleRecord[1].timeOff/60,mActivity.scheduleRecord[1].timeOff%60));
            byte repeat = (byte)mActivity.scheduleRecord[1].weekRepeat;

            String stringRepeat = "";
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            if ((mActivity.scheduleRecord[1].action & 0x80) == 0x80) {
                mScheduleActionRepeat2.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat2.setText("OFF - " + stringRepeat);
            }
        }
    }

    /**
     * Same steps as row 1 for scheduleRecord[2]. No order is enforced between on and off, so on
     * 1320 and off 60 shows 22:00 and 01:00.
     */
    void updateScheduleView3() {
        if(mActivity.scheduleRecord[2].status == 0 ) {
            mScheduleStatus3.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus3.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[2].timeOn == mActivity.scheduleRecord[2].timeOff) {
            mScheduleStart3.setText("--:--");
            mScheduleEnd3.setText("--:--");
            mScheduleActionRepeat3.setText("---");
        }
        else {
            mScheduleStart3.setText(String.format("%02d:%02d", mActivity.scheduleRecord[2].timeOn/60, mActivity.scheduleRecord[2].timeOn%60));
            mScheduleEnd3.setText(String.format("%02d:%02d", mActivity.scheduleRecord[2].timeOff/60,mActivity.scheduleRecord[2].timeOff%60));
            byte repeat = (byte)mActivity.scheduleRecord[2].weekRepeat;

            String stringRepeat = "";
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            if ((mActivity.scheduleRecord[2].action & 0x80) == 0x80) {
                mScheduleActionRepeat3.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat3.setText("OFF - " + stringRepeat);
            }
        }
    }

    /**
     * Same steps as row 1 for scheduleRecord[3] and the fourth row's views. A mask of 0x40 alone
     * shows only SA.
     */
    void updateScheduleView4() {
        if(mActivity.scheduleRecord[3].status == 0 ) {
            mScheduleStatus4.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus4.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[3].timeOn == mActivity.scheduleRecord[3].timeOff) {
            mScheduleStart4.setText("--:--");
            mScheduleEnd4.setText("--:--");
            mScheduleActionRepeat4.setText("---");
        }
        else {
            mScheduleStart4.setText(String.format("%02d:%02d", mActivity.scheduleRecord[3].timeOn/60, mActivity.scheduleRecord[3].timeOn%60));
            mScheduleEnd4.setText(String.format("%02d:%02d", mActivity.scheduleRecord[3].timeOff/60,mActivity.scheduleRecord[3].timeOff%60));
            byte repeat = (byte)mActivity.scheduleRecord[3].weekRepeat;

            String stringRepeat = "";
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            if ((mActivity.scheduleRecord[3].action & 0x80) == 0x80) {
                mScheduleActionRepeat4.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat4.setText("OFF - " + stringRepeat);
            }
        }
    }

    /**
     * Same steps as row 1 for scheduleRecord[4] and the fifth row's views. An OFF action with mask
     * 0 shows "OFF - NO REPEAT".
     */
    void updateScheduleView5() {
        if(mActivity.scheduleRecord[4].status == 0 ) {
            mScheduleStatus5.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus5.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[4].timeOn == mActivity.scheduleRecord[4].timeOff) {
            mScheduleStart5.setText("--:--");
            mScheduleEnd5.setText("--:--");
            mScheduleActionRepeat5.setText("---");
        }
        else {
            mScheduleStart5.setText(String.format("%02d:%02d", mActivity.scheduleRecord[4].timeOn/60, mActivity.scheduleRecord[4].timeOn%60));
            mScheduleEnd5.setText(String.format("%02d:%02d", mActivity.scheduleRecord[4].timeOff/60,mActivity.scheduleRecord[4].timeOff%60));
            byte repeat = (byte)mActivity.scheduleRecord[4].weekRepeat;

            String stringRepeat = "";
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            if ((mActivity.scheduleRecord[4].action & 0x80) == 0x80) {
                mScheduleActionRepeat5.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat5.setText("OFF - " + stringRepeat);
            }
        }
    }

    /**
     * Same steps as row 1 for scheduleRecord[5], the last of the six slots that reply 0x0e
     * accepts.
     */
    void updateScheduleView6() {
        if(mActivity.scheduleRecord[5].status == 0 ) {
            mScheduleStatus6.setImageResource(R.drawable.btn_select_off);
        } else {
            mScheduleStatus6.setImageResource(R.drawable.btn_select_on);
        }
        if (mActivity.scheduleRecord[5].timeOn == mActivity.scheduleRecord[5].timeOff) {
            mScheduleStart6.setText("--:--");
            mScheduleEnd6.setText("--:--");
            mScheduleActionRepeat6.setText("---");
        }
        else {
            mScheduleStart6.setText(String.format("%02d:%02d", mActivity.scheduleRecord[5].timeOn/60, mActivity.scheduleRecord[5].timeOn%60));
            mScheduleEnd6.setText(String.format("%02d:%02d", mActivity.scheduleRecord[5].timeOff/60,mActivity.scheduleRecord[5].timeOff%60));
            byte repeat = (byte)mActivity.scheduleRecord[5].weekRepeat;

            String stringRepeat = "";
            for (int i = 0x01; i < 0x80; i = i<<1) {
                switch (repeat & i) {
                    case 0x01:
                        stringRepeat = getString(R.string.SU);
                        break;
                    case 0x02:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.MO);
                        else stringRepeat = getString(R.string.MO);
                        break;
                    case 0x04:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TU);
                        else stringRepeat = getString(R.string.TU);
                        break;
                    case 0x08:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.WE);
                        else stringRepeat = getString(R.string.WE);
                        break;
                    case 0x10:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.TH);
                        else stringRepeat = getString(R.string.TH);
                        break;
                    case 0x20:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.FR);
                        else stringRepeat = getString(R.string.FR);
                        break;
                    case 0x40:
                        if (stringRepeat.length() > 0)
                            stringRepeat += ", " + getString(R.string.SA);
                        else stringRepeat = getString(R.string.SA);
                        break;
                }
            }
            if (stringRepeat.length() == 0) stringRepeat = "NO REPEAT";
            if ((mActivity.scheduleRecord[5].action & 0x80) == 0x80) {
                mScheduleActionRepeat6.setText("ON - " + stringRepeat);
            }
            else {
                mScheduleActionRepeat6.setText("OFF - " + stringRepeat);
            }
        }
    }
    /**
     * Rows come in header and content pairs inside the table. Row id 0 with offset 0 maps to
     * children 0 and 1, and id 1 to children 2 and 3. GONE also frees the rows' layout space,
     * unlike INVISIBLE.
     */
    private void showItem(int id, boolean visible) {
        View hdr = table.getChildAt(id*2 + ID_OFFSET);
        View txt = table.getChildAt(id*2 + ID_OFFSET+1);
        int vis = visible ? View.VISIBLE : View.GONE;
        hdr.setVisibility(vis);
        txt.setVisibility(vis);
    }

    /**
     * Only stores the flag; nothing on screen changes.
     */
    void setBusy(boolean f) {
        if (f!=mBusy) {
            mBusy = f;
        }
    }

    /**
     * Sends three one-byte commands to FFE3 in order, 0x19, 0x17 and 0x18, each through
     * write_command with its wait. It then zeroes the local totals at once, without waiting for
     * any reply, so the daily cost falls back to live wattage until a later 0x18 reply.
     */
    public void onClearHistoryDataButtonClick(View v) {
        BluetoothGattCharacteristic charac;
        byte [] data = new byte[1];
        BluetoothGattService serv = mBtGatt.getService(SensorTag.UUID_WIT_SERV);
        charac = serv.getCharacteristic(SensorTag.UUID_WIT_FFE3);

        // 0x17 and 0x18 are the same codes as the total-energy and usage-time replies parsed in
        // onCharacteristicChanged.
        data[0] = 0x19;
        write_command(charac, data, 1);
        data[0] = 0x17;
        write_command(charac, data, 1);
        data[0] = 0x18;
        write_command(charac, data, 1);
        totalUsageTariff = 0;
        totalUsageTime = 0;
        Toast.makeText(mActivity, "Clear History Data Done", Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the first size bytes of data and, if the service accepts the write, waits for idle and
     * then 50 ms more. A rejected write returns at once with no retry and no log.
     */
    void write_command(BluetoothGattCharacteristic charac, byte [] data, int size) {
        // Copying to exactly size bytes lets a caller pass a larger buffer and send only its
        // prefix; a size larger than the buffer pads with zeros.
        byte [] command = Arrays.copyOf(data, size);
        charac.setValue(command);
        if (mBtLeService.writeCharacteristic(charac)) {
            mBtLeService.waitIdle(GATT_TIMEOUT);
            try {
                // The extra pause spaces out back-to-back commands such as the three in
                // onClearHistoryDataButtonClick. It blocks the calling thread as well.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the 24 hourly bars of the day chosen by enquiryDate and fills in its date and its sum,
     * cost, average, maximum and minimum. The arrows are shown or hidden at the ends of the range.
     * All drawing coordinates are laid out for a 640-pixel-wide image and scaled to the real
     * width.
     */
    public void plot_dailyGraph()
    {
        int width = mDailygraph.getWidth();
        int height = mDailygraph.getHeight();
        long sum=0, min=0, max=0;
        double scaleValue = 10;
        // Layout scale. Example: a 1280-pixel-wide view gives 2.0, so every position and stroke is
        // doubled.
        double scale = (double)width/640;
        mDailygraph.setImageResource(R.drawable.dailygraph);
        mLeftButton.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);

        // At today there is no newer day, so the right arrow is hidden, and at day 89 the left
        // arrow is hidden.
        if (enquiryDate == 0) mRightButton.setVisibility(View.INVISIBLE);
        else if (enquiryDate ==  (DAYS_DAILYGRAPH-1)) mLeftButton.setVisibility(View.INVISIBLE);

        // Hours still at -1 count as 0. min ends as the smallest positive value, or 0 when every
        // hour is 0, because a zero min is replaced by the next value and later zeros never lower
        // it.
        for (int i = 0; i < 24; i++) {
            long val = 0;
            if (hourData[enquiryDate][i] > 0) val = hourData[enquiryDate][i];
            if (val > max )  max = val;
            if (min == 0 ) min = val;
            else if ((val > 0) && (val < min)) min = val;
            sum += val;
        }

        // Picks the value of one grid step so that the largest bar fits under four steps. Example:
        // max 3000 gives a step of 1000, and the axis reads 4.00 down to 1.00.
        if (max > 10000) scaleValue = 10000;
        else if (max > 5000) scaleValue = 2000;
        else if (max > 1000) scaleValue = 1000;
        else if (max > 500) scaleValue  = 200;
        else if (max > 100) scaleValue  = 100;
        else if (max > 50) scaleValue  = 20;
        else scaleValue = 10;

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // The date shown is today minus enquiryDate days.
        cal.add(Calendar.DATE,  -(enquiryDate));
        mGraphDate.setText(df.format(cal.getTime()));
        // The average always divides by 24, so hours with no data still lower it.
        mGraphData.setText(getString(R.string.energy_used)+ String.format(": %6.3f kWh     ",(double)sum/1000)
                + getString(R.string.cost) + ": " + mCurrency + String.format("%6.2f", tarrif*sum/1000) + "\n"
                + getString(R.string.average) + String.format(":%6.3f Max:%6.3f Min:%6.3f kWh",(double)sum/(1000*24),(double)max/1000,(double)min/1000)
        );

        // Before layout the view has zero size. In that case only the text is updated and no bars
        // are drawn until a later call.
        if(width > 0 && height > 0) {
            Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // The view's current drawable, the background set just above, is painted onto the new
            // bitmap first, so bars land on top of it.
            mDailygraph.draw(c);
            Paint p = new Paint();
            double xpos;
            double ypos;
            double zpos;
            int offset = 0;

            for (int i = 0; i < 24; i++) {
                p.setColor(Color.RED);
                p.setStrokeWidth((int)(15*scale)); //px
                // Bars start at x 62 and are 24 units apart, so hour 23 sits at 614. The baseline
                // is at y 446.
                xpos = (62 + (i*24))*scale;
                ypos = 446*scale;
                sum = (hourData[enquiryDate][i] > 0) ? hourData[enquiryDate][i] : 0;
                // Bar height is 72 units per step. Example: 3000 with a step of 1000 rises 216
                // units above the baseline.
                zpos = ypos - 72*sum/scaleValue*scale;

                // A zero value still gets a one-pixel stub, so every hour shows a mark.
                if (zpos == ypos)  zpos = ypos -1;
                c.drawLine((int)xpos,(int)ypos,(int)xpos,(int)zpos,p);
            }
            p.setColor(Color.BLACK);
            p.setTextSize((int)(18*scale));
            // Draws four axis labels from the top, spaced 72 units apart from y 160. Each label is
            // i steps divided by 1000 with two decimals.
            for (int i = 4; i > 0; i--) {
                String txt = String.format("%3.2f", i*scaleValue/1000);
                c.drawText(txt, (int)(4*scale), (int)((160+(offset*72))*scale), p);
                offset += 1;
            }
            mDailygraph.setImageBitmap(bmp);
        }
    }

    /**
     * Draws the 240 one-minute bars of minuteGraphData and fills in today's date, with energy and
     * cost for those four hours. Scaling and the zero-size check work as in plot_dailyGraph.
     */
    public void plot_minuteGraph()
    {
        int width = mMinutegraph.getWidth();
        int height = mMinutegraph.getHeight();
        long sum=0, min=0, max=0;
        double scaleValue = 1000;
        double scale = (double)width/640;

        mMinutegraph.setImageResource(R.drawable.minutegraph);

        // Slots holding the 0xFFF0 marker count as 0. Stored values are capped at 45000, so real
        // readings never match the marker.
        for (int i = 0; i < MAX_MIN_GRAPHMINUTE; i++) {
            long val = minuteGraphData[i];
            // 0xFFF0 marks a minute without data
            if ((val & 0xFFF0) == 0xFFF0) val = 0;
            if (val > max )  max = val;
            if (min == 0 ) min = val;
            else if ((val > 0) && (val < min)) min = val;
            sum += val;
        }
        // Each slot covers one minute, so the sum is divided by 60 before the /1000 for kWh.
        // Example: 240 slots of 1000 give 240000/60 = 4000, shown as 4.000 kWh. The division is on
        // a long, so it truncates.
        sum = sum/60;
        if (max > 10000) scaleValue = 10000;
        else if (max > 5000) scaleValue = 2000;
        else if (max > 1000) scaleValue = 1000;
        else if (max > 500) scaleValue  = 200;
        else if (max > 100) scaleValue  = 100;
        else if (max > 50) scaleValue  = 20;
        else scaleValue = 10;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

         // This graph has no day navigation, so the date shown is always today.
         mGraphDate.setText(df.format(cal.getTime()));
        mGraphData.setText(getString(R.string.energy_used_in_last4hours)+ String.format(": %6.3f kWh     ",(double)sum/1000) + "\n"
                + getString(R.string.cost_used_in_last4hours)  + ": " + mCurrency + String.format("%6.2f", tarrif*sum/1000)
        );

        if(width > 0 && height > 0) {
            Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            mMinutegraph.draw(c);
            Paint p = new Paint();
            double xpos, ypos, zpos;
            double offset = 0;

            // Drawn from slot 239 down to slot 0, so the bar for slot 0 is painted last.
            for (int i = MAX_MIN_GRAPHMINUTE -1; i >= 0; i--) {
                p.setColor(Color.RED);
                p.setStrokeWidth((int)(2*scale)); //px
                // Slot 0 sits at x 558, and each slot moves 2 units left. The extra i/60 term
                // moves each hour block one more unit left, so slot 239 lands at 558-3-478 = 77.
                int x = 558-(i/60);
                int y = x - i*2;
                xpos = y*scale;
                ypos = 446*scale;
                // The 0xFFF0 no-data marker draws no bar, as in the totals above.
                sum = (minuteGraphData[i] > 0 && (minuteGraphData[i] & 0xFFF0) != 0xFFF0) ? minuteGraphData[i] : 0;
                zpos = ypos - 72*sum/scaleValue*scale;

                if (zpos == ypos)  zpos = ypos -1;
                c.drawLine((int)xpos,(int)ypos,(int)xpos,(int)zpos,p);
            }
            p.setColor(Color.BLACK);
            p.setTextSize((int)(18*scale));
            for (int i = 4; i > 0; i--) {
                // Labels are i steps divided by 10 with no decimals, so a step of 1000 reads 400,
                // 300, 200 and 100.
                String txt = String.format("%5.0f", i*scaleValue/10);
                c.drawText(txt, (int)(4*scale), (int)((160+(offset*72))*scale), p);
                offset += 1;
            }
            mMinutegraph.setImageBitmap(bmp);
        }
    }
}
