/*
 * Shows the settings screen built from the preferences XML resource and pads the action-bar home
 * icon when that view exists. A tap on the home icon is handled as a back press, and other menu
 * items go to the superclass.
 */
package cei.android.ble.smartenergymeter;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

public class PreferencesActivity extends PreferenceActivity	{
	private static final String TAG = "PreferencesActivity";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		addPreferencesFromResource(R.xml.preferences);
		// Looks up the action-bar home icon by android.R.id.home to pad it; a theme without one
		// finds no view.
		ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
		if (homeIcon != null)
			homeIcon.setPadding(10, 0, 20, 10);
	}
    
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
}
