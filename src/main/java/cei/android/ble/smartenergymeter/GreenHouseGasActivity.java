/*
 * Shows and saves the CO2 emission factor kept under "co2emission_factor" in the private
 * "Settings" preferences. loadLayout puts the stored value, or 1.0 when none is saved, in the edit
 * field. onSaveButtonClick parses the field, stores the float and closes the screen.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class GreenHouseGasActivity extends Activity {
	 
	private final static String TAG = "GreenHouseGasActivity";


	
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
    	       
        super.onCreate(savedInstanceState);     
 		setContentView(R.layout.activity_greenhousegas); 
 		loadLayout();
        
    }
    
    public void onSaveButtonClick(View v) {
    	
    	EditText etFactor     = (EditText) findViewById(R.id.co2emission_factor);
    	
    	String szVal = etFactor.getText().toString();
    	float  fVal;
    	try {
    		// parseFloat takes a dot as the decimal mark, so "0.5" parses, while "0,5" throws and
    		// nothing is saved.
    		fVal  = Float.parseFloat(szVal);
    	} catch (NumberFormatException e) {
    		// Empty or non-numeric input is not saved and the screen stays open.
    		return;
    	}
	    
		SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);      	    		
		SharedPreferences.Editor editor = pref.edit();           
		editor.putFloat("co2emission_factor",fVal);    						
		// commit writes synchronously, so the new factor is stored before the activity finishes.
		editor.commit();			
				
		finish();   				   		
    }
    
    void loadLayout() {  	    	    	
    	
    	SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
    	// A factor that was never saved reads as 1.0, and Float.toString shows it as "1.0".
    	float co2factor = pref.getFloat("co2emission_factor",1.0f);
    	
    	EditText etFactor     = (EditText) findViewById(R.id.co2emission_factor);
    	etFactor.setText(Float.toString(co2factor));
    	
    }
}
