/*
 * Reads and writes the app's persisted settings through DBSetting rows keyed by ENUSettings, each
 * saved with an ENUCategories category and a string value. The lock feature combines
 * SBLOCK_ACTIVATION, IS_BLOCKED, AUTOMATIC_BLOCK and LAST_OPERATION. checkAutomaticBlock compares
 * the time since the last recorded operation with the configured minutes and calls
 * blockApplication, while sblockApplication records a new operation time before clearing the
 * block. Methods create their own DBSetting and call Reset before reusing it for another key.
 * Database errors are logged rather than thrown, and flags are parsed as integers where 1 means
 * on.
 */
package com.briremex.helpers;

import android.util.Log;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBSetting;

import java.util.Locale;

public class SettingsUtils {

	private static final String TAG = ApplicationUtils.APP_TAG + " " + SettingsUtils.class.getSimpleName();

	/**
	 * La funzione verifica se l'applicazione devessa essere bloccata.
	 */
	public static boolean isBlocked() {
		// Starts true, but every path except the one where both flags load as 1 sets it to false;
		// a missing row or a load error counts as off.
		boolean mBlocked				= true;
        DBSetting mSettingTable			= new DBSetting();
		DatabaseResult mLoadResult;
		
	    mLoadResult = mSettingTable.loadBySetting(ENUSettings.SBLOCK_ACTIVATION);
	    
	    if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
	    	// parseInt throws NumberFormatException if the stored value is not numeric.
	    	if (Integer.parseInt(mSettingTable.getValue()) == 1) {					// SBLOCK_ACTIVATION = true
            	mSettingTable.Reset();
			    // IS_BLOCKED is only consulted while SBLOCK_ACTIVATION is 1, so turning the lock
			    // feature off unblocks the app even when IS_BLOCKED is still 1.
			    mLoadResult = mSettingTable.loadBySetting(ENUSettings.IS_BLOCKED);
        	    if ((mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) && (Integer.parseInt(mSettingTable.getValue()) == 1)) {
			   	    // APPLICAZIONE BLOCCATA (IS_BLOCKED)
        	    } else {
        	    	mBlocked = false;
        	    }
	    	} else {
	    		mBlocked = false;
	    	}
	    } else {
	    	mBlocked = false;
	    }
	    
	    return mBlocked;
	}

	/**
	 * La funzione blocca l'applicazione.
	 */
	public static void blockApplication() {
        DBSetting mSettingTable		= new DBSetting();
        DatabaseResult mLoadResult;
        DatabaseResult mSaveResult;
        
	    mLoadResult = mSettingTable.loadBySetting(ENUSettings.SBLOCK_ACTIVATION);
	    
	    // The block is written only while the lock feature is activated; otherwise the call does
	    // nothing, so checkAutomaticBlock cannot lock an app whose lock is off.
	    if ((mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) && (Integer.parseInt(mSettingTable.getValue()) == 1)) { 	// SBLOCK_ACTIVATION = true
        	mSettingTable.Reset();
        	mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
        	mSettingTable.setSetting(ENUSettings.IS_BLOCKED);
        	mSettingTable.setValue(Integer.toString(1));
	        mSaveResult = mSettingTable.saveBySetting();
	        
	        if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
	        	Log.e(TAG, mSaveResult.getErrorMessage());
	        }
	    }
	}

	/**
	 * La funzione sblocca l'applicazione.
	 */
	public static void sblockApplication() {
        DBSetting mSettingTable					= new DBSetting();
        DatabaseResult mSaveResult;
        boolean mError							= false;
	    long mCurrentDateInMillisecond			= DateUtils.getCurrentMillisecond();
        
	    // 1 - REGISTRARE ULTIMA OPERAZIONE
	    mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
	    mSettingTable.setSetting(ENUSettings.LAST_OPERATION);
	    mSettingTable.setValue(Long.toString(mCurrentDateInMillisecond));
	    mSaveResult = mSettingTable.saveBySetting();
	    
	    if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
	    	mError = true;
	    	Log.e(TAG, mSaveResult.getErrorMessage());
	    }
	    
	    // IS_BLOCKED is cleared only after the timestamp save succeeds, so checkAutomaticBlock
	    // measures idle time from the unlock and does not lock the app again at once.
	    if (!mError) {
	    	// SBLOCCA APPLICAZIONE
	    	mSettingTable.Reset();
	    	mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
	    	mSettingTable.setSetting(ENUSettings.IS_BLOCKED);
	    	mSettingTable.setValue(Integer.toString(0));
	    	mSaveResult = mSettingTable.saveBySetting();
	    	
		    if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
		    	Log.e(TAG, mSaveResult.getErrorMessage());
		    }
	    }
	}
	
	/**
	 * Controlla se il popup introduttivo del main è stato mostrato.
	 */
	public static boolean isShowedIntro() {
        // A load ERROR leaves this true, so the intro is treated as already shown when the
        // database cannot be read; only NOTEXISTS or a value other than 1 returns false.
        boolean mShowed				= true;
        DBSetting mSettingTable		= new DBSetting();
        DatabaseResult mLoadResult;
        
        mLoadResult = mSettingTable.loadBySetting(ENUSettings.SHOWED_INTRO);
        if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
        	if (Integer.parseInt(mSettingTable.getValue()) == 1) {
        		Log.d(TAG, "L'intro della schermata MAIN è già stato mostrato almeno una volta");
        	} else {
        		mShowed = false;
        	}
        } else if (mLoadResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
        	mShowed = false;
        }
        
        return mShowed;
	}

	/**
	 * La funzione cancella tutti i dati presenti nel database.
	 */
	public static boolean eraseAllData() {
        // The steps stop at the first failure and return false; true means categories and settings
        // were deleted and SHOWED_INTRO was saved again as 1.
        boolean mResult					= false;
        DBCategory mCategoryTable		= new DBCategory();
        DBSetting mSettingTable;
        DatabaseResult mDeleteResult;
        DatabaseResult mSaveResult;
        
        // 1 - Eliminare tutte le categorie
        mDeleteResult = mCategoryTable.Delete();
        
        if (mDeleteResult.getResult() == DatabaseResult.Deleting.ERROR) {
        	Log.e(TAG, mDeleteResult.getErrorMessage());
        } else {
        	mSettingTable = new DBSetting();
            // 2 - Eliminare tutte le impostazioni
        	mDeleteResult = mSettingTable.Delete();
        	
        	if (mDeleteResult.getResult() == DatabaseResult.Deleting.ERROR) {
            	Log.e(TAG, mDeleteResult.getErrorMessage());
            } else {
            	// With all settings gone SBLOCK_ACTIVATION no longer exists, so isBlocked returns
            	// false afterwards; re-saving SHOWED_INTRO keeps the intro popup from coming back
            	// after the wipe.
            	mSettingTable.Reset();
            	// 3 - Salvare intro
            	mSettingTable.setCategory(ENUCategories.GENERAL);       	
            	mSettingTable.setSetting(ENUSettings.SHOWED_INTRO);
            	mSettingTable.setValue(Integer.toString(1));
            	mSaveResult = mSettingTable.saveBySetting();
            	
	            if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
	            	Log.e(TAG, mSaveResult.getErrorMessage());
	            } else {
	            	mResult = true;
	            }
	        }
        }  
        
        return mResult;
    }
	
	/**
	 * La funzione controlla se bisogna mettere in modalita blocco.
	 */
	public static void checkAutomaticBlock() {
        DBSetting mSettingTable					= new DBSetting();
        DatabaseResult mLoadResult;
	    long mCurrentDateInMillisecond			= DateUtils.getCurrentMillisecond();
	    long mLastOperationInMillisecond;
	    int mMinutesPassed;
	    int mBlockAfterMinuts;
        DatabaseResult mSaveResult;
	    
	    // Carico il numero di minuti di inattivita'
	    mLoadResult = mSettingTable.loadBySetting(ENUSettings.AUTOMATIC_BLOCK);
	    // Without an AUTOMATIC_BLOCK row the method does nothing; a load error is only logged, at
	    // debug level.
	    if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
		    // 1 - CARICARE TEMPO DI BLOCCO AUTOMATICO
		    mBlockAfterMinuts = Integer.parseInt(mSettingTable.getValue());
		    
		    // Zero or a negative value disables automatic locking, and LAST_OPERATION is then left
		    // untouched.
		    if (mBlockAfterMinuts > 0) {
		    	// 2 - SE 0 = blocco automatico disabilitato
		    	// 3 - CARICARE ULTIMA OPERAZIONE
		    	mSettingTable.Reset();
		    	// Any result other than EXISTS, including a load error, goes to the else branch
		    	// and starts the timer from now.
		    	if (mSettingTable.loadBySetting(ENUSettings.LAST_OPERATION).getResult() == DatabaseResult.Loading.EXISTS) {
		    		// 4 - CONFRONTO TEMPO TRA LA NUOVA OPERAZIONE E L'ULTIMA
		    		mLastOperationInMillisecond = Long.parseLong(mSettingTable.getValue());
		    		// Long division floors the elapsed time to whole minutes first: 150000 ms
		    		// gives 150 s, then 2 min; 2 minus 0.5f is 1.5, and Math.round rounds half up
		    		// to 2, so the result equals the floored minutes.
		    		mMinutesPassed = Math.round(((mCurrentDateInMillisecond - mLastOperationInMillisecond) / 1000 / 60) - 0.5f);
		    		// Reaching the limit calls blockApplication and leaves LAST_OPERATION
		    		// unchanged; sblockApplication writes the next one.
		    		if (mMinutesPassed >= mBlockAfterMinuts) {
		    			// 5 - BLOCCARE APPLICAZIONE
		    			Log.d(TAG, "L'applicazione è da bloccare, minuti massimi: " + mBlockAfterMinuts + " | minuti passati: " + mMinutesPassed);
		    			blockApplication();
		    		} else {
		    			// 6 - NON BLOCCARE APPLICAZIONE E SALVA NUOVO TEMPO DELLA NUOVA OPERAZIONE
		    			Log.d(TAG, "L'applicazione non è da bloccare, minuti massimi: " + mBlockAfterMinuts + " | minuti passati: " + mMinutesPassed);
		    			// Below the limit the current time becomes the new last operation, so the
		    			// idle window restarts at each check.
		    			mSettingTable.Reset();
		    			mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
		    			mSettingTable.setSetting(ENUSettings.LAST_OPERATION);
		    			mSettingTable.setValue(Long.toString(mCurrentDateInMillisecond));
		    			mSaveResult = mSettingTable.saveBySetting();
		    		    if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
		    		    	Log.e(TAG, mSaveResult.getErrorMessage());
		    		    }
		    		}
		    	} else { 
		    		// SALVARE AL DATA ODIERNA
		    		// L'ULTIMA AZIONE NON C'ERA
		    		mSettingTable.Reset();
	    			mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
	    			mSettingTable.setSetting(ENUSettings.LAST_OPERATION);
		    		mSettingTable.setValue(Long.toString(mCurrentDateInMillisecond));
	                mSaveResult = mSettingTable.saveBySetting();

	                if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
	                    Log.e(TAG, mSaveResult.getErrorMessage());
	                }	    			
		    	}
		    }
	    } else if (mLoadResult.getResult() == DatabaseResult.Loading.ERROR) {
	    	Log.d(TAG, mLoadResult.getErrorMessage());
	    }
	}
	
	/**
	 * Carica la lingua impostata
	 */
	public static String loadLanguage() {
		// "en" is also the value returned when loading fails, and nothing is saved in that case.
		String mResult					= "en";
        DBSetting mSettingTable			= new DBSetting();
		DatabaseResult mLoadResult;
		DatabaseResult mSaveResult;
		Locale mLocale					= Locale.getDefault();
		
		mLoadResult = mSettingTable.loadBySetting(ENUSettings.LANGUAGE);

		if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
			mResult = mSettingTable.getValue();
		} else if (mLoadResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
			// Impostiamo lingua di defualt, in base al telefono
			mSettingTable.setCategory(ENUCategories.GENERAL);
			mSettingTable.setSetting(ENUSettings.LANGUAGE);
			// Un'altra lingua del telefono resta sull'inglese
			mSettingTable.setValue(mResult);
			
			// getLanguage gives the ISO 639 code; for example a Spanish device yields "es", which
			// is both saved and returned. Because the first detection is persisted, later calls
			// read the stored value even if the device language changes.
			if (mLocale.getLanguage().toLowerCase().equals("it")) {
				mSettingTable.setValue("it");
				mResult = "it";
				Log.d(TAG, "Lingua trovata nel telefono: ITALIANO");
			} else if (mLocale.getLanguage().toLowerCase().equals("en")) {
				mSettingTable.setValue("en");
				mResult = "en";
				Log.d(TAG, "Lingua trovata nel telefono: INGLESE");
			} else if (mLocale.getLanguage().toLowerCase().equals("es")) {
				mSettingTable.setValue("es");
				mResult = "es";
				Log.d(TAG, "Lingua trovata nel telefono: SPAGNOLO");
			}

            // A failed save is only logged; the detected language is still returned for this call,
            // and detection runs again next time.
            mSaveResult = mSettingTable.saveBySetting();
            if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
                Log.e(TAG, mSaveResult.getErrorMessage());
            }
		} else if (mLoadResult.getResult() == DatabaseResult.Loading.ERROR) {
			Log.e(TAG, mLoadResult.getErrorMessage());
		}
		
		return mResult;
	}
	
}
