/*
 * Edits one schedule entry and hands it back to the activity that launched it. onCreate reads the
 * id, status, action, start and end times and weekday mask from the launching intent's extras, and
 * loadLayout shows them on switches, time labels and seven day checkboxes. Both time pickers share
 * one listener, and dialogid tells it which time to update. Times are minutes since midnight, and
 * status and action only use bit 0x80 as their on flag. The schedule button reads the widgets back
 * and returns every value under the same extra keys with result code 1.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;


	public class ScheduleTimerActivity extends Activity {
	static final int STARTTIME_DIALOG_ID = 1;
	static final int ENDTIME_DIALOG_ID = 2;

	private static final String TAG = "ScheduleTimerActivity";
	/**
	 * starttime and endtime are minutes since midnight, repeat is the weekday bitmask, and
	 * dialogid is 1 or 2 while a picker is pending and 0 otherwise.
	 */
	private int id, status, action, starttime, endtime, repeat, dialogid;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		boolean handled;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();

			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fields must be filled before loadLayout runs. Missing extras default to action 0x80
		// (on), start 540 (09:00), end 600 (10:00) and repeat 0 (no day checked).
		id = this.getIntent().getIntExtra("schedule_id", 0);
		status = this.getIntent().getIntExtra("schedule_status", 0);
		action = this.getIntent().getIntExtra("schedule_action", 0x80);
		starttime = this.getIntent().getIntExtra("schedule_start", 9*60);
		endtime = this.getIntent().getIntExtra("schedule_end", 10*60);
		repeat = this.getIntent().getIntExtra("schedule_repeat", 0);

		Log.d(TAG, "onCreate id="+id);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheduler);

		loadLayout();
	}

	private DeviceActivity getActivity() {
		return null;
	}

	/**
	 * The times are not read from the labels here; they come from the fields that the time
	 * listener last updated. Each switch becomes exactly 0x80 or 0x00.
	 */
	public void onSchedulerButtonClick (View v){
		Switch mstatus = (Switch) findViewById(R.id.scheduleTimer_status);
		if(mstatus.isChecked())
			status = 0x80;
		else
			status = 0x00;

		Switch mswitch = (Switch) findViewById(R.id.scheduleTimer_action);
		if(mswitch.isChecked())
			action = 0x80;
		else
			action = 0x00;

		CheckBox[] mrepeat = new CheckBox[7];
		mrepeat[0] = (CheckBox) findViewById(R.id.scheduleTimer_sun);
		mrepeat[1] = (CheckBox) findViewById(R.id.scheduleTimer_mon);
		mrepeat[2] = (CheckBox) findViewById(R.id.scheduleTimer_tue);
		mrepeat[3] = (CheckBox) findViewById(R.id.scheduleTimer_wed);
		mrepeat[4] = (CheckBox) findViewById(R.id.scheduleTimer_thu);
		mrepeat[5] = (CheckBox) findViewById(R.id.scheduleTimer_fri);
		mrepeat[6] = (CheckBox) findViewById(R.id.scheduleTimer_sat);
		// one bit per weekday, Sunday in bit 0
		repeat = 0x00;
		// j walks 0x01, 0x02 and on up to 0x40 as i goes from Sunday to Saturday. For example,
		// Monday and Friday checked gives 0x02 | 0x20 = 0x22.
		for(int i=0, j=0x01; i<7; i++, j<<=1)
			if(mrepeat[i].isChecked())
				repeat |= j;

        // return the edited schedule to the caller

        Intent intent = new Intent();
        intent.putExtra("schedule_id", id);
        intent.putExtra("schedule_status", status);
        intent.putExtra("schedule_action", action);
        intent.putExtra("schedule_start", starttime);
        intent.putExtra("schedule_end", endtime);
        intent.putExtra("schedule_repeat", repeat);

        // The caller has to read these extras with the same keys that onCreate reads.
        setResult(1, intent);
        finish();

		finish();
	}

	public void onStartTimePickupClick (View v){
		dialogid = STARTTIME_DIALOG_ID;
		showDialog(STARTTIME_DIALOG_ID);
	}

	public void onEndTimePickupClick (View v){
		dialogid = ENDTIME_DIALOG_ID;
		showDialog(ENDTIME_DIALOG_ID);
	}

	/**
	 * This mirrors onSchedulerButtonClick in reverse and must use the same bit layout.
	 */
	void loadLayout(){
		TextView mstartTime = (TextView)findViewById(R.id.scheduleTimer_start);
		TextView mendTime = (TextView)findViewById(R.id.scheduleTimer_end);
		Switch mswitch = (Switch) findViewById(R.id.scheduleTimer_action);
		// Only bit 0x80 is tested, so a stored value such as 0x81 still shows as on.
		if((action & 0x80)==0x00)
			mswitch.setChecked(false);
		else
			mswitch.setChecked(true);

		Switch mstatus = (Switch) findViewById(R.id.scheduleTimer_status);
		if((status & 0x80)==0x00)
			mstatus.setChecked(false);
		else
			mstatus.setChecked(true);


		// Minutes are split into hours and minutes for display, so 545 shows as "09:05".
		mstartTime.setText(String.format("%02d:%02d", starttime/60, starttime%60));
		mendTime.setText(String.format("%02d:%02d", endtime/60, endtime%60));


		CheckBox[] mrepeat = new CheckBox[7];
		mrepeat[0] = (CheckBox) findViewById(R.id.scheduleTimer_sun);
		mrepeat[1] = (CheckBox) findViewById(R.id.scheduleTimer_mon);
		mrepeat[2] = (CheckBox) findViewById(R.id.scheduleTimer_tue);
		mrepeat[3] = (CheckBox) findViewById(R.id.scheduleTimer_wed);
		mrepeat[4] = (CheckBox) findViewById(R.id.scheduleTimer_thu);
		mrepeat[5] = (CheckBox) findViewById(R.id.scheduleTimer_fri);
		mrepeat[6] = (CheckBox) findViewById(R.id.scheduleTimer_sat);
		// The bit order matches the one used when saving, so repeat 0x41 checks Sunday and
		// Saturday and clears the other days.
		for(int i=0, j=0x01; i<7; i++, j<<=1)
			if((repeat&j) != 0x00)
				mrepeat[i].setChecked(true);
			else
				mrepeat[i].setChecked(false);

	}

	 /**
	  * Both picker dialogs use this one listener, so it relies on dialogid to decide whether the
	  * start or the end label and field change.
	  */
	 private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		        new TimePickerDialog.OnTimeSetListener() {
		            
		            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			            TextView mstartTime = (TextView)findViewById(R.id.scheduleTimer_start);
			            TextView mendTime = (TextView)findViewById(R.id.scheduleTimer_end);
			            
			            if(dialogid == STARTTIME_DIALOG_ID){
			            	mstartTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			            	// The picked time is stored as minutes since midnight, so 13:30
			            	// becomes 810.
			            	starttime = hourOfDay*60+minute;
			            } else if(dialogid == ENDTIME_DIALOG_ID){
			            	mendTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			            	endtime = hourOfDay*60+minute;
			            }
			            
			            // Cleared so a later callback without a fresh pickup click changes
			            // neither time.
			            dialogid = 0;
		            }
		        };


	/**
	 * showDialog calls this only the first time an id is shown and reuses the dialog after that,
	 * so each picker opens at the time it was built with; the pickup clicks set dialogid.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		 
		// Setting dialogid here as well covers a dialog that is created by a showDialog call which
		// was not preceded by a pickup click.
		dialogid = id;
		switch (id) {
		
		case STARTTIME_DIALOG_ID:
			TimePickerDialog tpd = new TimePickerDialog(this,
            mTimeSetListener, starttime/60, starttime%60, true);
			tpd.setTitle("Start Time");
			return tpd;
			
		case ENDTIME_DIALOG_ID:
			TimePickerDialog tpd2 = new TimePickerDialog(this,
            mTimeSetListener, endtime/60, endtime%60, true);
			tpd2.setTitle("End Time");
			return tpd2;
		}
		return null;
	}

}
