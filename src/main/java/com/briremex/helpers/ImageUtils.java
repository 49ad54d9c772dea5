package com.briremex.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	// Constants

	@SuppressWarnings("unused")
	private static final String TAG	= ApplicationUtils.APP_TAG + " " + ImageUtils.class.getSimpleName();
	
	/**
	 * Salva l'immagine.
	 * @param image
	 * @param format
	 * @param path
	 * @param fileName
	 * @return un costante rappresentante l'esito dell'operazione
	 */
	public static int SaveImage(Bitmap image, Bitmap.CompressFormat format, String path, String fileName) {
		int mResult = SaveImageResult.SUCCESS;
		
		try {
			new File(path).mkdirs();
		    FileOutputStream mFileOutputStream = new FileOutputStream(path + fileName);
		    try {
			    image.compress(format, 100, mFileOutputStream);
			    mFileOutputStream.flush();
		    } finally {
			    mFileOutputStream.close();
		    }
		} catch (IOException error) {
			Log.e(TAG, error.getMessage());
			mResult = SaveImageResult.ERROR;
		}
		
		return mResult;
	}

	/**
	 * Carica la bitmap partendo dal path e la ridimensiona.
	 * @param path
	 * @param width
	 * @param height
	 * @return l'immagine ridimensionata, null se il file non esiste
	 */
	public static Bitmap LoadImage(String path, int width, int height) {
		Bitmap mBitmap = null;
		File fileImmagine = new File(path);
		if (fileImmagine.exists()) {
			mBitmap = ResizeImage(BitmapFactory.decodeFile(path), width, height);
		}
		return mBitmap;
	}
	
	/**
	 * Ridimensiona la bitmap.
	 * @param image
	 * @param width
	 * @param height
	 * @return l'immagine ridimensionata correttamente
	 */
	public static Bitmap ResizeImage(Bitmap image, int width, int height) {
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	// Subclasses
	
	public class SaveImageResult {
		public static final int SUCCESS						= 1;
		public static final int ERROR						= 2;
	}
	
}
