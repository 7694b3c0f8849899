/*
 * Reads an overload setting (an on/off status, action flag bits and a watt limit) from the
 * launching intent, shows it on a switch, two checkboxes and a text field, and returns the edited
 * values as the activity result. onCreate fills the three fields before loadLayout so the widgets
 * start from them. The widget listeners then rewrite status and action as the user changes them.
 * onButtonClick reads the fields and the text field and finishes with result code 1 when the
 * switch is on, or code 2 with all zeros when it is off.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public class OverloadActivity extends Activity {
	private static final String TAG = "OverloadActivity";
	private int status;
	private int action;
	private int wattlimit;
	
    /**
     * The action-bar home item acts as a back press; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)	{ 
    	boolean ret;
    	Log.d(TAG,"onOptionsItemSelected");
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	this.onBackPressed();
	        	ret = true;
	            break;
	        default:
	        	ret = super.onOptionsItemSelected(item);
    	}
        return ret;
    }	    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		// A missing extra also reads as 0, so an absent setting and an "off" setting both get the
		// defaults: status 128 (the same 0x80 the switch writes), action 128 (auto cut-off bit
		// only, no buzzer) and a 3000 W limit.
		status = getIntent().getIntExtra("overload_status",0);
		if (status == 0) {
			// Initialize to preferred setting when not set before
			status = 128;
			action = 128;
			wattlimit = 3000;
		} else {
			// These defaults apply only when a non-zero status arrives without the other two
			// extras.
			action = getIntent().getIntExtra("overload_action",128);
			wattlimit = getIntent().getIntExtra("overload_wattlimit",3000);
		}
		// The fields must already be set here, because loadLayout copies them into the widgets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overload);
		loadLayout();
	}
	
	private DeviceActivity getActivity() {
		return null;		
	}
	
	public void onButtonClick(View v) {
		//Result 1 is for programming and set overload protection
		//Result 2 is for clearing
		if (status == 0) {
			Intent intent = new Intent();
			intent.putExtra("overload_status", 0);
			intent.putExtra("overload_action", 0);
			intent.putExtra("overload_wattlimit", 0);
			setResult(2,intent);
			finish();
		} else {
			EditText mWattLimit = (EditText) findViewById(R.id.overload_limit);
			try {
				// Empty or non-numeric text becomes 0, and the check below turns 0 into 3000; for
				// example "4500" becomes 3000, and "abc" becomes 0 and then 3000.
				wattlimit = Integer.valueOf(mWattLimit.getText().toString());
			} catch (NumberFormatException e) {
				wattlimit = 0;
			}
			if ((wattlimit == 0) || (wattlimit > 3000)) {
				wattlimit = 3000;
			}
			// Variable is in Integer. Use intent.getIntExtra(name,default) to retrieve data
			Intent intent = new Intent();
			intent.putExtra("overload_status", status);
			intent.putExtra("overload_action", action);
			intent.putExtra("overload_wattlimit", wattlimit);
			Log.i(TAG,"Status="+status+", Action="+action+", Limit="+wattlimit);
			// Result code 1 tells the caller to program these three values, which it reads with
			// getIntExtra.
			setResult(1,intent);
			finish();
		}
		finish();
	}
		
	/**
	 * The checked states are set before any listener is attached, so this first setChecked pass
	 * does not change status or action.
	 */
	void loadLayout() {
		EditText mWattLimit;
		Switch mStatus;
		CheckBox mAutoCutOff;
		CheckBox mBuzzerAlert;
		Button btnOverload;

		mWattLimit = (EditText) findViewById(R.id.overload_limit);
		mStatus = (Switch) findViewById(R.id.overload_status);
		mAutoCutOff = (CheckBox) findViewById(R.id.checkbox_auto_cutoff);
		mBuzzerAlert = (CheckBox) findViewById(R.id.checkbox_buzzer_alert);
		btnOverload = (Button) findViewById(R.id.btn_overload);
		
		// Any non-zero status shows the switch as on.
		if (status == 0x00) mStatus.setChecked(false);
		else mStatus.setChecked(true);
		// Bit 0x80 of action drives the auto cut-off box and bit 0x40 drives the buzzer box.
		if ((action&0x80)==0) mAutoCutOff.setChecked(false);
		else mAutoCutOff.setChecked(true);
		if ((action&0x40) == 0) mBuzzerAlert.setChecked(false);
		else mBuzzerAlert.setChecked(true);
		
		mWattLimit.setText(String.format("%d", wattlimit));
		mStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					status = 0x80;
				} else {
					status = 0x00;						
				}
			}
		});
		mBuzzerAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					action |= 0x40;
				} else {
					// Masking with 0xbf clears only the buzzer bit within the low byte; for
					// example 0xC0 becomes 0x80.
					action &= 0xbf;						
				}
			}
		});
		mAutoCutOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					action |= 0x80;							
				} else {
					// Masking with 0x7f clears the cut-off bit; for example 0xC0 becomes 0x40.
					action &= 0x7f;						
				}
			}
		});
	}
	
}
