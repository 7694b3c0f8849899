/*
 * Lets the user edit a tariff rate and a currency, both kept in the "Settings" shared preferences.
 * loadLayout fills the rate field and the currency spinner from those preferences. The spinner
 * listener keeps spinnerPosition current while the screen is open. On save, the rate is parsed and
 * written together with the position and its currencyUnit string, and then the screen closes.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class TarrifActivity extends Activity {
	private static final String TAG = "TarrifActivity";
	/**
	 * spinnerPosition is shared by the spinner listener and the save handler. It indexes both the
	 * spinnerCurrency and currencyUnit arrays, so those two arrays need the same order.
	 */
	private int spinnerPosition = 0;
	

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
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tarrif);

		loadLayout();
	}
	
	public void onSaveButtonClick (View v){
		EditText etTariff = (EditText) findViewById(R.id.tarrifrate);
		String szVal = etTariff.getText().toString();
		float fVal;
		try {
			fVal = Float.parseFloat(szVal);
		} catch (NumberFormatException e) {
			// Non-numeric or empty text is not saved and the screen stays open.
			return;
		}
		
		// The label text is stored along with its index, so other screens can show the unit
		// without loading the array themselves.
		String[] mUnit = getResources().getStringArray(R.array.currencyUnit);
		String currencyString =  mUnit[spinnerPosition];
		
		SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("val_tariff", fVal);
        editor.putInt("currency_unit", spinnerPosition);
        editor.putString("currency_string", currencyString);
        // commit writes synchronously, so the values are stored before finish closes the screen.
        editor.commit();
		
		this.finish();
	}

	void loadLayout(){
		SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// With no saved values, the field shows "1.0" and the first currency is selected.
		float tariff = pref.getFloat("val_tariff", 1.0f);
		spinnerPosition = pref.getInt("currency_unit", 0);
		
		EditText etTariff = (EditText) findViewById(R.id.tarrifrate);
		etTariff.setText(Float.toString(tariff));
		

		Spinner mSpinner = (Spinner) findViewById(R.id.spinnerCurrency);
		
		String[] mItems = getResources().getStringArray(R.array.spinnerCurrency);
		ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);
		mSpinner.setAdapter(_Adapter);
		// The selection is applied before the listener is attached; later picks update only the
		// field, and nothing is persisted until save.
		mSpinner.setSelection(spinnerPosition);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	spinnerPosition = position;
		        
		    }
		 
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	Log.i(TAG, "<< onNothingSelected >>");
		    	
		    }
		});

	}


}
