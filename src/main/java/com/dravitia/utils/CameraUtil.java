/*
 * Opens the system camera for a still photo via an ACTION_IMAGE_CAPTURE intent; no result is
 * returned to the caller.
 */
package com.dravitia.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class CameraUtil {

	public static void openCamera(Context context){
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		context.startActivity(cameraIntent);
	}
	
}
