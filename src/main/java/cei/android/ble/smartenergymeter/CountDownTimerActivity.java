/*
 * Lets the user edit a countdown timer that the caller passes in through the "countdown_status",
 * "countdown_action" and "countdown_duration" extras, and hands the edited values back as the
 * activity result. onCreate reads the extras and splits the duration in minutes into hour and
 * minute fields. loadLayout shows them and wires the action switch, and the time-picker dialog
 * rewrites the duration. onTimerButtonClick returns result code 2 with zeroed extras when status
 * bit 0x80 is set, and otherwise result code 1 with the current status, action and duration.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

public class CountDownTimerActivity extends Activity {
 
	private final static String TAG = "CountDownTimerActivity";
	
	private int status;
	private int action;
	private long duration;
	
    private int mHour;
    private int mMinute;
	
	// Dialog id of the time picker
	static final int TIME_DIALOG_ID = 1;
	
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                	mHour = hourOfDay;
                	mMinute = minute;
                	
                	TextView mDuration    = (TextView) findViewById(R.id.counttime_duration);
        		
                	// Both parts are padded to two digits, so 1 hour 5 minutes shows as "01:05".
                	mDuration.setText(String.format("%02d:%02d", mHour, mMinute) );  
                	
                	// Stored in minutes to match the "countdown_duration" extra, so a pick of 1:30
                	// gives 90.
                	duration = hourOfDay * 60 + minute;	
                	
                	
                }
            };
	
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
    	
    	status = getIntent().getIntExtra("countdown_status", 0);
		// With no extra the action defaults to 0x80, so loadLayout shows the switch on.
		action = getIntent().getIntExtra("countdown_action", 0x80);
		// With no extra the duration defaults to 30 minutes, shown as "00:30".
		duration = getIntent().getLongExtra("countdown_duration", 30);
		// Splits minutes into hours and minutes for the display and the picker, so 90 gives hour 1
		// and minute 30.
		mHour=(int) (duration / 60); 
		mMinute=(int) (duration % 60);		
    	   	
        super.onCreate(savedInstanceState);     
 		setContentView(R.layout.activity_countdown); 
 		
 		// Must follow setContentView, because loadLayout looks its views up with findViewById.
 		loadLayout();
        
    }
    
    private DeviceActivity getActivity() {
        return null;
    }
   
    
    public void onTimerButtonClick(View v) {
    	
    	// Bit 0x80 set deletes, as loadLayout shows the delete label then.
    	if ((status & 0x80) != 0) {	
    		//Delete timer
			Intent intent = new Intent();
			intent.putExtra("countdown_status", 0);
			intent.putExtra("countdown_action", 0);
			intent.putExtra("countdown_duration", 0L);
			
			// Result code 2 tells the caller to delete the timer, and code 1 below tells it to set
			// one; the extras are zeroed here.
			setResult(2, intent);
			finish();	
		} else {
			Intent intent = new Intent();
			intent.putExtra("countdown_status", status);
			intent.putExtra("countdown_action", action);
			intent.putExtra("countdown_duration", duration);
			
			setResult(1, intent);
			finish();
		}				
				
		finish();   				   		
    }
    
    public void onTimePickupClick(View v) {
    	
        // Activity.showDialog builds the dialog once per id through onCreateDialog and reuses it
        // on later calls.
        showDialog(TIME_DIALOG_ID);
    }    
       
    void loadLayout() {    	
    	
    	TextView mDuration    = (TextView) findViewById(R.id.counttime_duration);
    	Switch mswitch        = (Switch) findViewById(R.id.counttime_action);
    	Button mbutton        = (Button) findViewById(R.id.btn_countdowntimer);
		
		// The status extra picks the button label: with bit 0x80 clear the button starts a timer.
		if ( (status & 0x80) == 0x00 ) {
			mbutton.setText(getString(R.string.starttimer));
		} else {
			mbutton.setText(getString(R.string.deletetimer));
		}				
		
		// Load Action
		if ( (action & 0x80) == 0x00 ) {	    				
			// Only bit 0x80 of action is read, so any other bits don't change the switch.
			mswitch.setChecked(false);	
		} else {
			mswitch.setChecked(true);
		} 
							                	
    	mDuration.setText(String.format("%02d:%02d", mHour, mMinute) );  
    	
    	mswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    	
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            	if (isChecked)    {
            		// Bit 0x80 is the action on, as loadLayout and the meter read it.
            		action = 0x80;
            	} else {    
            		// The whole value is replaced rather than just bit 0x80, so the result carries
            		// only 0x80 or 0.
            		action = 0x0;
            	}
    		}
       });
		
    }
    
    /*
     * Timepicker dialog
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		TimePickerDialog tpd = null;
		
        switch (id) {  
        case TIME_DIALOG_ID:
        	// The picker runs in 24-hour mode, so hours are 0 to 23 and the largest duration is 23
        	// * 60 + 59 = 1439 minutes.
        	tpd = new TimePickerDialog(this,
        			mTimeSetListener, mHour, mMinute, true);
        	
        	tpd.setTitle("Count Time Duration");
        	break;
        default:
        	// Any other id gives null, and no dialog is shown.
        	tpd=null;
        }
		return tpd;
	
	}    
}
