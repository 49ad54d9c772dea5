/*
 * Lets the user set or change a question-and-answer pair, or answer the stored question to reset
 * the lock code; the "scope" extra ("set", "modify" or "reset") picks the mode. onCreate labels
 * the screen for the scope and wires the buttons. In set and modify mode, confirm returns the
 * trimmed question and answer to the caller. In reset mode, confirm checks the answer against a
 * stored MD5 and then overwrites the stored code. One DBSetting instance is shared by every load
 * and save, and each use starts with Reset(); every finish gets a fade transition.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.ENUCategories;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

public class ResetSblockCode extends Activity {
	
	private final String TAG = "SD " + ResetSblockCode.class.getSimpleName();
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	private EditText mQuestion;
	private EditText mAnsware;
	/**
	 * A null or unrecognised scope leaves the button labels as laid out, and confirm then does
	 * nothing.
	 */
	private String mScope;
	private DBSetting mSettingTable = new DBSetting();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.screen_reset_sblock_code_combination);
	    
		mContext = this;
		mLanguageUtils = new LanguageUtils(mContext, ResetSblockCode.class, SettingsUtils.loadLanguage());
	    
	    mScope = getIntent().getStringExtra("scope");
	    
	    TextView mQuestionTitle = (TextView) findViewById(R.resetSblockCodeCombination.questionTitle);
	    mQuestionTitle.setText(mLanguageUtils.loadTraduction(14));
	    
	    mQuestion = (EditText) findViewById(R.resetSblockCodeCombination.question);
	    mQuestion.setHint(mLanguageUtils.loadTraduction(12));
	    
	    TextView mAnswareTitle = (TextView) findViewById(R.resetSblockCodeCombination.answareTitle);
	    mAnswareTitle.setText(mLanguageUtils.loadTraduction(15));
	    
	    mAnsware = (EditText) findViewById(R.resetSblockCodeCombination.answare);
	    mAnsware.setHint(mLanguageUtils.loadTraduction(13));
	    
	    Button mConfirm = (Button) findViewById(R.resetSblockCodeCombination.confirm);
	    Button mCancel = (Button) findViewById(R.resetSblockCodeCombination.cancel);
	    
		if (mScope != null) {
			if (mScope.equals("set")) {
				mConfirm.setText(mLanguageUtils.loadTraduction(1));
				mCancel.setText(mLanguageUtils.loadTraduction(2));
			} else if (mScope.equals("modify")) {
				// Only the question is prefilled when modifying; the answer must be typed again.
				String mQuestionText = getIntent().getStringExtra("question");
				if (mQuestionText != null) {
					mQuestion.setText(mQuestionText);
				}
				mConfirm.setText(mLanguageUtils.loadTraduction(3));
				mCancel.setText(mLanguageUtils.loadTraduction(2));
			} else if (mScope.equals("reset")) {
				// In reset mode the question field is hidden and the stored question becomes the
				// answer's title, so only the answer is entered.
				mQuestion.setVisibility(View.GONE);
				mQuestionTitle.setVisibility(View.GONE);
				mAnswareTitle.setText(getResetSblockCodeQuestion());
				mConfirm.setText(mLanguageUtils.loadTraduction(4));
				mCancel.setText(mLanguageUtils.loadTraduction(2));
			}
		}
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (mScope != null) {
        			if (mScope.equals("set")) {
        				// The question is checked before the answer, so when both are blank only
        				// the message at index 6 appears. Input made only of whitespace counts as
        				// blank.
        				if (!mQuestion.getText().toString().trim().equals("")) {
        					if (!mAnsware.getText().toString().trim().equals("")) {
        						endActivity();
        					} else {
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(5), Toast.LENGTH_SHORT).show();
        					}
        				} else {
        					Toast.makeText(mContext, mLanguageUtils.loadTraduction(6), Toast.LENGTH_SHORT).show();
        				}
					} else if (mScope.equals("modify")) {
        				if (!mQuestion.getText().toString().trim().equals("")) {
        					if (!mAnsware.getText().toString().trim().equals("")) {
        						endActivity();
        					} else {
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(5), Toast.LENGTH_SHORT).show();
        					}
        				} else {
        					Toast.makeText(mContext, mLanguageUtils.loadTraduction(6), Toast.LENGTH_SHORT).show();
        				}
					} else if (mScope.equals("reset")) {
        				// The answer is trimmed before hashing, matching the trimming endActivity
        				// applies when the pair is first returned.
        				if (checkAnsware(mAnsware.getText().toString().trim())) {
        					// If the save fails, resetSblockCode has already shown an error, and
        					// the screen stays open for another try.
        					if (resetSblockCode()) {
        						Toast.makeText(mContext, mLanguageUtils.loadTraduction(7), Toast.LENGTH_SHORT).show();
        						setResult(Activity.RESULT_OK);
        						finish();
        					}
        				} else {
        					Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
        				}
        			}
        		}
            }
        });
		
		mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Cancel returns RESULT_CANCELED with no data in every scope.
        		setResult(Activity.RESULT_CANCELED);
        		finish();
            }
        });
	    
	}
	
	/**
	 * Returns true only when the MD5 of the given text equals the stored answer setting, so a
	 * match needs the stored value to be that hash. A hashing failure, or a load that does not
	 * find the setting, shows a message and yields false.
	 */
	private boolean checkAnsware(String answare) {
		String mMd5Answare = null;
		try {
			mMd5Answare = CryptoUtils.md5(answare);
		} catch (Exception error) {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(9), Toast.LENGTH_SHORT).show();
			Log.e(TAG, error.getMessage());
		}
		if (mMd5Answare != null) {
			mSettingTable.Reset();
			DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_ANSWARE);
			if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
				if (mSettingTable.getValue().equals(mMd5Answare)) {
					return true;
				} else {
					return false;
				}
			} else {
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(10), Toast.LENGTH_SHORT).show();
				Log.e(TAG, mLoadResult.getErrorMessage());
			}
		}
		return false;
	}
	
	/**
	 * Overridden so every exit, including cancel and the confirm paths, gets the same fade
	 * animation.
	 */
	@Override
	public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	
	private void endActivity() {
		// The trimmed question and answer go back to the caller under the keys "question" and
		// "answare". Nothing is stored here.
		Intent mResult = new Intent();
		mResult.putExtra("question", mQuestion.getText().toString().trim());
		mResult.putExtra("answare", mAnsware.getText().toString().trim());
		setResult(Activity.RESULT_OK, mResult);
		finish();
	}
	
	/**
	 * Reads the stored reset question. When the setting is absent, fails to load, or holds null,
	 * the text at index 11 is shown instead.
	 */
	private String getResetSblockCodeQuestion() {
		mSettingTable.Reset();
		DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_QUESTION);
		if (mLoadResult.getResult() == DatabaseResult.Loading.EXISTS) {
			if (mSettingTable.getValue() != null) {
				return mSettingTable.getValue();
			} else {
				return mLanguageUtils.loadTraduction(11);
			}
		} else {
			return mLanguageUtils.loadTraduction(11);
		}
	}
	
	/**
	 * Overwrites the SBLOCK_CODE setting in the BLOCK_APPLICATION category with the MD5 of "100",
	 * so checkCode in SblockCombination then accepts the value 100. Returns false if hashing or
	 * saving fails, but only a save failure shows a message.
	 */
	private boolean resetSblockCode() {
		mSettingTable.Reset();
		mSettingTable.setCategory(ENUCategories.BLOCK_APPLICATION);
		mSettingTable.setSetting(ENUSettings.SBLOCK_CODE);
		try {
			mSettingTable.setValue(CryptoUtils.md5("100"));
		} catch (Exception error) {
			Log.e(TAG, error.getMessage());
			return false;
		}
		
		DatabaseResult mSaveResult = mSettingTable.saveBySetting();
		// Any save result other than ERROR counts as success.
		if (mSaveResult.getResult() == DatabaseResult.Saving.ERROR) {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(10), Toast.LENGTH_SHORT).show(); 
			Log.e(TAG, mSaveResult.getErrorMessage());
		} else {
			return true;
		}
		return false;
	}
	
}
