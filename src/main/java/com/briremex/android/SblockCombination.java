/*
 * Lets the user enter a numeric code on an odometer widget to set a new code, change the current
 * one, or unlock, as chosen by the "scope" extra ("set", "modify" or "sblock"). Entered codes are
 * hashed with MD5 and compared with the stored SBLOCK_CODE setting. Set and modify return the new
 * plain code to the caller, while sblock unlocks through SettingsUtils. In sblock mode, wrong
 * codes are counted against a limit read in onResume, and reaching it erases all data. A reset
 * button opens ResetSblockCode to restore the code.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.Odometer;

public class SblockCombination extends Activity {

	private final String TAG = "SD " + SblockCombination.class.getSimpleName();
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	private Odometer mOdometer;
	private String mScope;
	/**
	 * Becomes true once the old code is verified in modify mode, so the next confirm takes the new
	 * code.
	 */
	private boolean mIsCodeChecked = false;
	private DBSetting mSettingTable = new DBSetting();
	/**
	 * The attempt limit, loaded from DELETE_DATA_ATTEMPTS in onResume. A value of 0 means wrong
	 * codes never lead to erasing.
	 */
	private int mMaxAttempts = 0;
	/**
	 * The attempt being made, starting at 1 and incremented on each counted failure.
	 */
	private int mActualAttempt = 1;
	/**
	 * Request code passed when ResetSblockCode is started from the reset button.
	 */
	private final int RESET_SBLOCK_CODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.screen_sblock_combination);
	    
		mContext = this;
		mLanguageUtils = new LanguageUtils(mContext, SblockCombination.class, SettingsUtils.loadLanguage());
	    
	    mScope = getIntent().getStringExtra("scope");
	    
	    mOdometer = (Odometer) findViewById(R.sblockCombination.odometer);
	    mOdometer.setOnValueChangeListener(new Odometer.OnValueChangeListener() {
			@Override
			public void onValueChange(Odometer sender, int newValue) {
				updateOdometerValue();
			}
	    });
	    
	    // Called once here so the starting value is reported before any change.
	    updateOdometerValue();
	    
	    Button mConfirm = (Button) findViewById(R.sblockCombination.confirm);
	    Button mReset = (Button) findViewById(R.sblockCombination.reset);
	    
	    mSettingTable.Reset();
		DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_ACTIVATION);
		// The reset button stays visible only if the activation setting exists and parses to a
		// non-zero number. An absent setting or a failed load hides it.
		if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
			if (Integer.parseInt(mSettingTable.getValue()) == 0) {
				mReset.setVisibility(View.GONE);
			}
		} else if (mLoadResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
			mReset.setVisibility(View.GONE);
		} else if (mLoadResult.getResult() == DatabaseResult.Loading.ERROR) {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
			Log.e(TAG, mLoadResult.getErrorMessage());
			mReset.setVisibility(View.GONE);
		}
	    
	    Button mCancel = (Button) findViewById(R.sblockCombination.cancel);
	    TextView mDescription = (TextView) findViewById(R.sblockCombination.description);
	    
		// Set and modify hide the reset button whatever the activation setting says, so it can
		// appear only in sblock mode or with an unrecognised scope.
		if (mScope != null) {
			if (mScope.equals("set")) {
				mConfirm.setText(mLanguageUtils.loadTraduction(1));
				mCancel.setText(mLanguageUtils.loadTraduction(2));
				mDescription.setVisibility(View.GONE);
				mReset.setVisibility(View.GONE);
			} else if (mScope.equals("modify")) {
				mConfirm.setText(mLanguageUtils.loadTraduction(3));
				mCancel.setText(mLanguageUtils.loadTraduction(2));
				mDescription.setText(mLanguageUtils.loadTraduction(7));
				mReset.setVisibility(View.GONE);
			} else if (mScope.equals("sblock")) {
				mConfirm.setText(mLanguageUtils.loadTraduction(4));
				mCancel.setText(mLanguageUtils.loadTraduction(5));
				mReset.setText(mLanguageUtils.loadTraduction(6));
				mDescription.setVisibility(View.GONE);
			}
		}
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (mScope != null) {
        			if (mScope.equals("set")) {
        				// Zero is refused as a new code in both set and modify.
        				if (mOdometer.getValue() != 0) {
        					endActivity();
        				} else {
        					Toast.makeText(mContext, mLanguageUtils.loadTraduction(9), Toast.LENGTH_SHORT).show();
        				}
					} else if (mScope.equals("modify")) {
        				if (!mIsCodeChecked) {
        					if (checkCode(Integer.toString(mOdometer.getValue()))) {
        						// After a correct old code the odometer is cleared and the
        						// description changes, so the same button now accepts the new
        						// code.
        						mOdometer.setValue(0);
						        TextView mDescription = (TextView) findViewById(R.sblockCombination.description);
						        mDescription.setText(mLanguageUtils.loadTraduction(10));
						        mIsCodeChecked = true;
        					} else {
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(11), Toast.LENGTH_SHORT).show();
        					}
        				} else {
        					if (mOdometer.getValue() != 0) {
        						endActivity();
        					} else {
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(9), Toast.LENGTH_SHORT).show();
        					}
        				}
					} else if (mScope.equals("sblock")) {
        				if (checkCode(Integer.toString(mOdometer.getValue()))) {
        					SettingsUtils.sblockApplication();
        					setResult(Activity.RESULT_OK);
    						finish();
        				} else {
        					// With a limit of 3, the first wrong code moves the attempt from 1 to
        					// 2 and shows message 11, the second moves it to 3 and shows message
        					// 12, and the third erases all data. With a limit of 1, the first
        					// wrong code erases at once.
        					if ((mMaxAttempts > 0 && mActualAttempt < mMaxAttempts - 1) || mMaxAttempts == 0) {
        						mActualAttempt++;
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(11), Toast.LENGTH_SHORT).show();
        					} else if (mMaxAttempts > 0 && mActualAttempt == mMaxAttempts - 1) {
        						mActualAttempt++;
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(12), Toast.LENGTH_SHORT).show();
        					} else if (mMaxAttempts > 0 && mActualAttempt == mMaxAttempts) {
        						// Erasing all the data
        						if (SettingsUtils.eraseAllData()) {
        							// Reached only when eraseAllData succeeds. If it fails, the
        							// counter stays at the limit, and each later wrong code tries
        							// the erase again.
        							setResult(Activity.RESULT_OK);
            						finish();
        						}
        					} 
        				}
        			}
        		}
            }
        });
		
		mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		setResult(Activity.RESULT_CANCELED);
        		finish();
            }
        });
		
		mReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the answer screen in reset mode; a successful reset there stores the code
            	// 100.
            	Intent mIntent = new Intent(mContext, ResetSblockCode.class);
    			mIntent.putExtra("scope", "reset");
    			startActivityForResult(mIntent, RESET_SBLOCK_CODE);
    			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so a changed limit applies when the screen comes back. If the
		// setting is missing, the previous value, initially 0, is kept.
		mSettingTable.Reset();
		DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.DELETE_DATA_ATTEMPTS);
		if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
			mMaxAttempts = Integer.parseInt(mSettingTable.getValue());
		}
	}
	
	/**
	 * Invoked by the odometer listener and once from onCreate; it only writes a debug line.
	 */
	private void updateOdometerValue() {
		// The code itself is not logged
		Log.d(TAG, "Codice aggiornato");
	}
	
	@Override
	public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Returns true only when the MD5 of the decimal string equals the stored SBLOCK_CODE value. A
	 * hashing failure, or a load that does not find the setting, shows a message and returns
	 * false.
	 */
	private boolean checkCode(String code) {
		String mMd5Code = null;
		try {
			mMd5Code = CryptoUtils.md5(code);
		} catch (Exception error) {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(13), Toast.LENGTH_SHORT).show();
			Log.e(TAG, error.getMessage());
		}
		if (mMd5Code != null) {
			mSettingTable.Reset();
			DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.SBLOCK_CODE);
			if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
				if (mSettingTable.getValue().equals(mMd5Code)) {
					return true;
				} else {
					return false;
				}
			} else {
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(14), Toast.LENGTH_SHORT).show();
				Log.e(TAG, mLoadResult.getErrorMessage());
			}
		}
		return false;
	}
	
	private void endActivity() {
		Intent mResult = new Intent();
		// The plain decimal code goes back under the key "code"; no hashing or storage happens
		// here.
		mResult.putExtra("code", Integer.toString(mOdometer.getValue()));
		setResult(Activity.RESULT_OK, mResult);
		finish();
	}
	
}
