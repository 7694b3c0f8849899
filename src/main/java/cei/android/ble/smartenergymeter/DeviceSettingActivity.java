/*
 * Edits a device's display name and photo and saves them as a JSON profile. onCreate takes the
 * name and MAC address from the intent, and loadLayout fills the fields. onSelectPhoto offers the
 * gallery or the camera, and onActivityResult scales the returned image to 120 x 120 and keeps it
 * in mPhoto. onButtonClick builds a DeviceSetting, which stores the photo as a Base64 PNG string,
 * turns it into JSON with Gson, writes it to the "Settings" preferences and returns name, type and
 * MAC with result code 1.
 */
package cei.android.ble.smartenergymeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cei.android.ble.common.DeviceSetting;

import com.google.gson.Gson;

import java.io.FileNotFoundException;

public class DeviceSettingActivity extends Activity {
	private final static String TAG = "DeviceSettingActivity";
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera shot.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_LOAD_CAMERA = 2;
		
	private String mName;
	private String mAddress;
	private String mType;
	// The photo picked from the gallery or the camera, null until one is picked
	private Bitmap mPhoto;
			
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
    	
    	// Name and MAC come from the caller; the type is the meter socket's, as loadLayout shows.
    	mName = getIntent().getStringExtra("device_name");
		mAddress = getIntent().getStringExtra("device_mac");
		mType = getString(R.string.meter_socket);
    	
        super.onCreate(savedInstanceState);     
 		setContentView(R.layout.activity_devicesetting); 
 		loadLayout();
        
    }
    
    private DeviceActivity getActivity() {
        return null;
    }
    
    
    public void onButtonClick(View v) {
    	// The same private "Settings" file holds the CO2 emission factor saved by
    	// GreenHouseGasActivity.
    	SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
    	// output
		Intent intent = new Intent();
		
    	EditText mDeviceName = (EditText) findViewById(R.id.device_name);
    	
	    // Stores the photo picked in onActivityResult, else the built-in sensortag image. The copy
	    // gives a mutable ARGB_8888 bitmap.
	    Bitmap bitmap = (mPhoto != null) ? mPhoto : BitmapFactory.decodeResource(this.getResources(), R.drawable.sensortag).copy(Bitmap.Config.ARGB_8888, true);
	    
	    // The name comes from the edit field, so it is the user's edited name and not the one
	    // passed in.
	    DeviceSetting mProfile = new DeviceSetting(mAddress,mDeviceName.getText().toString(),mType,bitmap);
	    
		SharedPreferences.Editor editor = pref.edit();           
		Gson gson = new Gson();
		// Gson serializes the fields mMAC, mName, mType and mPhoto, so the JSON holds the whole
		// photo as Base64 text.
		String json = gson.toJson(mProfile);		
		// The key is the MAC followed by "-Profile", so each device has one entry and saving again
		// overwrites it.
		editor.putString(mAddress+"-Profile",json);  
		// commit writes synchronously, so the profile is stored before the caller receives the
		// result.
		editor.commit();
		
		
		intent.putExtra("device_name", mDeviceName.getText().toString());
		intent.putExtra("device_type", mType);
		intent.putExtra("device_mac", mAddress);
		// Result code 1 carries the name, type and MAC that were just saved.
		setResult(1, intent);    		
		finish();			
				
		finish();   				   		
    }
    
      
    void loadLayout() {
    	Log.i(TAG, "<loadlayout>");
    	 	
    	EditText mDeviceName  = (EditText) findViewById(R.id.device_name);
    	TextView mDeviceType  = (TextView) findViewById(R.id.device_type);
    	TextView mDeviceMAC  = (TextView) findViewById(R.id.device_mac);

    	// The type label is always the meter socket string, matching mType.
    	mDeviceType.setText(R.string.meter_socket);    	    			
		mDeviceName.setText(mName);			
		mDeviceMAC.setText(mAddress);			

		
    }
    
 
   
    public void onSelectPhoto(View v) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Choose Image Source");
    	// The item order fixes the indices the listener switches on: 0 is the gallery and 1 is the
    	// camera.
    	builder.setItems(new CharSequence[]{"Gallery","Camera"}
    				, new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						switch (which) {
    						case 0:
    							// ACTION_PICK on the external images collection returns the chosen
    							// image's content URI in the result data.
    							Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    					        startActivityForResult(i, RESULT_LOAD_IMAGE);
    					        break;
    						case 1:
    							// With no output file given, ACTION_IMAGE_CAPTURE returns a small
    							// thumbnail bitmap in the "data" extra, which onActivityResult
    							// reads.
    							Intent camintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    							startActivityForResult(camintent, RESULT_LOAD_CAMERA);
    							break;
    							default:    								
    						}						
    					}
    		    	});
    	builder.show();    	
    		

    	
	}
    
    /**
     * Reads the image picked from the gallery through the file path in the MediaStore DATA
     * column of the returned URI.
     */
    public static Bitmap getBitmapFromGalleryData(Intent data, Context context) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        // Moves to the single row the query returns before its column is read.
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        // decodeFile returns null when the path is null or can't be decoded, which leads to the
        // stream fallback.
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        if (bitmap != null) return bitmap;
        // Recent Android often gives no readable path; the picked image is read through its URI.
        try {
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage));
        } catch (FileNotFoundException e) {
            // Returns null when the URI can't be opened, and the caller then leaves the photo
            // unchanged.
            return null;
        }
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		    case RESULT_LOAD_IMAGE:
		        // A cancelled pick gives a result code other than RESULT_OK, and the photo stays
		        // as it was.
		        if (resultCode==RESULT_OK) {
		        	Log.i(TAG, "Select Image from galery");
		        	
		        	Bitmap bitmapImage = getBitmapFromGalleryData(intent,this);		            		 
		        	if (bitmapImage == null) break;
		            // Scales to a fixed 120 x 120 without keeping the aspect ratio, so a 640 x 480
		            // image is squeezed into a square.
		            Bitmap resizeImage = Bitmap.createScaledBitmap(bitmapImage, 120, 120, false);
		            ImageView mDevicePhoto  = (ImageView) findViewById(R.id.device_photo);
		        	
		            mDevicePhoto.setImageBitmap(resizeImage);
		            // Kept for onButtonClick, which saves this bitmap instead of the built-in
		            // image.
		            mPhoto = resizeImage;
		        }
		        break;
		    case RESULT_LOAD_CAMERA: 
		    	if (resultCode==RESULT_OK) {
		    		Log.i(TAG, "Select image from camera");
		    		// The camera result carries the thumbnail bitmap under the "data" key.
		    		Bitmap bitmapImage = (Bitmap) intent.getExtras().get("data");
		            Bitmap resizeImage = Bitmap.createScaledBitmap(bitmapImage, 120, 120, false);
		        	ImageView mDevicePhoto  = (ImageView) findViewById(R.id.device_photo);
		        	
		            mDevicePhoto.setImageBitmap(resizeImage);
		            mPhoto = resizeImage;
		    	}
		    		
		    	break;		    	
		}

    }
    
} //end of class
