package cei.android.ble.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class DeviceSetting  {
	//--Name-- 
	//"String mName" is the name of the service device.
	//It will be displayed on the device list section.
	String mMAC;
	String mName;
	String mType;
	/**
	 * Photo is held as a Base64 string rather than a Bitmap so that Gson can serialise this
	 * object.
	 */
	String mPhoto;
    
	public DeviceSetting(String MAC, String name, String type, Bitmap photo) {
		super();
		mMAC = MAC;
		mName = name;
		mType = type;
		mPhoto = bitmapToString(photo);
	}
	
	public final String getMAC() {
	   return mMAC;
	}
	
	public final String getName() {
		   return mName;
	}
	
	public final String getType() {
		   return mType;
	}
	
	public final Bitmap getPhoto() {
		// Decodes the string again on every call, so each call returns a new Bitmap.
		return (mPhoto!=null)?stringToBitmap(mPhoto):null;		
	}
	
	//--setter-- 
	//Used to load data profile
	public void setMAC(String MAC){
		mMAC = MAC;
	}
	public void setName(String name){
		mName = name;
	}
	public void setType(String type){
		mType = type;
	}
	public void setPhoto(Bitmap photo){
		// A null photo keeps the previous image instead of clearing it.
		if (photo!=null)
			mPhoto = bitmapToString(photo);
	}
	
	/**
	 * Encode a Bitmap as PNG to a Base64-encoded String
	 * 
	 * @param in
	 *            Bitmap to encode
	 * @return Encoded String
	 * 
	 */
	static final String bitmapToString(Bitmap in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value of 100 has no effect on the output.
	    in.compress(Bitmap.CompressFormat.PNG, 100, bytes);			
		String res = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
		
		return res;
	}
	/**
	 * Decode a Base64-encoded String to a Bitmap
	 * 
	 * @param in
	 *            String to decode
	 * @return Decoded Bitmap
	 */
	static final Bitmap stringToBitmap(String in) {
		// Flag 0 is Base64.DEFAULT, matching the encoder in bitmapToString.
		byte[] decodedBytes = Base64.decode(in, 0);
		Bitmap res = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		return res;
	}
	
	
} //end of "DeviceSetting" class
