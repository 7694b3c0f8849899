/*
 * Edits the low-power standby setting, which is a status, an action bit and a watt limit that
 * travel through the "standby_status", "standby_action" and "standby_wattlimit" extras; the limit
 * goes as an int scaled by 1000. onCreate loads the extras, or defaults when the status is 0, and
 * loadLayout shows them and wires the switch and checkbox to the status and action fields.
 * onButtonClick returns result code 2 with zeroed extras when the switch is off, and otherwise
 * result code 1 with the parsed limit.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public class LowPowerStandbyActivity extends Activity {
 
	private final static String TAG = "LowPowerStandbyActivity";
	
	private int status;
	private int action;
	private double wattlimit;
	
    /*
     * Called when a menu item was selected.
     * The home button of the action bar is treated as menu item with item id android.R.id.home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
          case android.R.id.home:
              onBackPressed();
            return true;
          default:
              return super.onOptionsItemSelected(item);
        }
    }    	
	
	
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
    	
    	status = getIntent().getIntExtra("standby_status", 0);
    	 	    	   	
    	// A status of 0 opens with standby on, auto cut-off checked and a limit of 1.0.
    	if ( status == 0 ){
    		status = 0x80;
    		action = 0x80;
    		wattlimit = 1.0;
    	}  else {
    		action = getIntent().getIntExtra("standby_action", 0x80);
    		// The limit arrives scaled by 1000, so 2500 becomes 2.5, and a missing extra gives
    		// 1.0.
    		wattlimit = getIntent().getIntExtra("standby_wattlimit", 1000);
    		wattlimit /= 1000.0;
    	}
    	
        super.onCreate(savedInstanceState);     
 		setContentView(R.layout.activity_lowpowerstandby); 
 		
 		loadLayout();
        
    }
    
    private DeviceActivity getActivity() {
        return null;
    }
   
    
    public void onButtonClick(View v) {
    	
    	// status here is whatever the switch listener last set: 0 when off and 0x80 when on.
    	if (status == 0) {	
    		//Disable standby
			Intent intent = new Intent();
			intent.putExtra("standby_status", 0);
			intent.putExtra("standby_action", 0);
			intent.putExtra("standby_wattlimit", 0);
			
			// Result code 2 tells the caller standby is disabled; code 1 below carries the new
			// values.
			setResult(2, intent);
			finish();	
		} else {
			EditText mWattLimit    = (EditText) findViewById(R.id.standby_wattage);
			
			try {
				// Accepts a comma as the decimal mark, so "2,5" reads as 2.5; empty or other text
				// becomes 0, which the next check turns into 30.
				wattlimit  = Double.valueOf(mWattLimit.getText().toString().replace(",", "."));
			} catch (NumberFormatException e) {
				// An unparsable field gives 0.0, which the range check below replaces.
				wattlimit = 0.0;
			}
			
			// Limits outside (0, 30] fall back to 30; value is passed on scaled by 1000
			if (wattlimit <= 0.0 || wattlimit > 30.0 )
				wattlimit = 30000.0;
			else
				wattlimit *= 1000.0;
						
			Intent intent = new Intent();
			intent.putExtra("standby_status", status);
			intent.putExtra("standby_action", action);
			// The cast drops any fraction, so 2.5 becomes 2500 and the largest value is 30000.
			intent.putExtra("standby_wattlimit", (int)wattlimit);
			Log.i(TAG, "Status="+status+", Action="+action+", Limit="+wattlimit);
			setResult(1, intent);
			finish();
		}				
				
		finish();   				   		
    }
    
       
    void loadLayout() {    	
    	
    	EditText mWattLimit    = (EditText) findViewById(R.id.standby_wattage);
    	
    	Switch mStatus         = (Switch) findViewById(R.id.standby_switch_status);
		CheckBox mAutoCutOff   = (CheckBox) findViewById(R.id.standby_checkbox_autocutoff);
				
		// Load Status		
		if ( status == 0x00 ) {	    				
			// Any nonzero status shows the switch on.
			mStatus.setChecked(false);	
		} else {
			mStatus.setChecked(true);
		} 		
				
		// Load Action
		if ( (action & 0x80) == 0x00 ) {	    				
			mAutoCutOff.setChecked(false);	
		} else {
			mAutoCutOff.setChecked(true);
		} 
		
					                	
		// One decimal in a width of four, so 1.0 shows as " 1.0"; String.format uses the default
		// locale, which can write a comma that onButtonClick turns back into a dot.
		mWattLimit.setText(String.format("%4.1f", wattlimit) );           	    	
    	    	
    	mStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
        	
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            	if (isChecked)    {
            		// On sets status to exactly 0x80, which onButtonClick treats as enabled.
            		status = 0x80;
            	} else {    
            		status = 0;
            	}
    		}
       });
    
    mAutoCutOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
    	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        	if (isChecked)    {
        		// Only bit 0x80 is set or cleared, and the other low bits of action are kept.
        		action |= 0x80;
        	} else {    
        		// Masking with 0x7f clears bit 0x80 and also any bits above it.
        		action &= 0x7f;
        	}
		}
    });
		
    }
    
}
