/*
 * Category image folder on external storage; the trailing slash lets callers append file names
 * directly.
 */
package com.briremex.helpers;

import android.os.Environment;

public class PathUtils {

	public static final String CATEGORIES_IMAGE			= Environment.getExternalStorageDirectory() + "/BrireMex/CategoryImages/";
	
}
