/*
 * Shows, edits and stores the app's block settings: an on/off block switch, a code, an optional
 * reset question with answer, minutes for automatic blocking, delete-data attempts, a tutorial
 * reset flag and the language. loadSetting reads each setting row through DBSetting into the
 * fields and views. The click listeners and the results from SblockCombination, ResetSblockCode
 * and SelectionLanguage change only those fields. saveSetting writes the fields back once the save
 * button's checks pass. loadSetting must run before updateText, because it builds the
 * mLanguageUtils that every label and toast uses. onResume may cover the screen with
 * SblockCombination in "sblock" scope whenever SettingsUtils reports a block.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.DateUtils;
import com.briremex.helpers.ENUCategories;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

/**
 * Holds a working copy of the settings in its fields; nothing reaches the database until the save
 * button passes its checks and saveSetting runs, so leaving by the back row discards all edits.
 */
public class Settings extends Activity
{
	private final String TAG = "SD " + Settings.class.getSimpleName();
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which child activity returned.
	 */
	private final int SELECT_SBLOCK_CODE = 1;
	private final int SBLOCK = 2;
	private final int SELECT_SBLOCK_CODE_QUESTION = 3;
	private final int SELECT_LANGUAGE = 4;
	
	/**
	 * Hex strings parsed by Color.parseColor in the two layout methods; an active and an inactive
	 * value is chosen from each pair.
	 */
	private final String LATERAL_COLOR_ACTIVE = "#589fcf";
	private final String LATERAL_COLOR_DISACTIVE = "#5a5a5a";
	private final String TITLE_COLOR_ACTIVE = "#589fcf";
	private final String TITLE_COLOR_DISACTIVE = "#5a5a5a";
	private final String DESCRIPTION_COLOR_ACTIVE = "#ffffff";
	private final String DESCRIPTION_COLOR_DISACTIVE = "#7a7a7a";
	
	/**
	 * Stored as a string in the SBLOCK_ACTIVATION row; loadSetting parses it and treats any number
	 * other than BLOCK_ENABLE as disabled.
	 */
	private final int BLOCK_DISABLE = 0;
	private final int BLOCK_ENABLE = 1;
	
	/**
	 * Stored in the RESET_SBLOCK_CODE_ACTIVATION row and read back the same way, so only the value
	 * 1 counts as enabled.
	 */
	private final int RESET_SBLOCK_CODE_DISABLE = 0;
	private final int RESET_SBLOCK_CODE_ENABLE = 1;
	
	private int mSblockChoice = BLOCK_DISABLE;
	
	private int mResetSblockCodeChoice = RESET_SBLOCK_CODE_DISABLE;
	
	/**
	 * True once a code exists, either loaded from the SBLOCK_CODE row or returned by
	 * SblockCombination; the save check requires it when blocking is enabled.
	 */
	private boolean mSblockCodeIsChoice = false;
	private String mSblockCode = null;
	
	/**
	 * The question is kept as plain text, while the answer is replaced by the CryptoUtils.md5
	 * result before it is stored.
	 */
	private boolean mResetSblockCodeQuestionIsChoice = false;
	private String mResetSblockCodeQuestion = null;
	private String mResetSblockCodeAnsware = null;
	
	/**
	 * Zero means off for both values; the attempts buttons only ever produce 0 or a number of at
	 * least 3, but a loaded value is taken as stored.
	 */
	private int mAutomaticBlockMinutes = 0;
	private int mDeleteDataAttempts = 0;
	
	private Context mContext;
	
	/**
	 * Toggled between 0 and 1 by the tutorial checkbox; 1 makes saveSetting write SHOWED_INTRO as
	 * 0.
	 */
	private int mResetIntro = 0;
	
	/**
	 * Used until loadSetting reads the LANGUAGE row; it picks the LanguageUtils texts and, in
	 * updateLanguage, the label and flag icon.
	 */
	private String mLanguage = "en";
	private LanguageUtils mLanguageUtils;
	
	/**
	 * Set when a code is chosen for the first time in this session, so that the next
	 * SblockCombination launch still uses "set" scope: the new code has not been saved yet.
	 */
	private boolean mFirstSettingSblockCode = false;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
    	setContentView(R.layout.screen_settings);
    	
    	// Assigned before loadSetting, which passes mContext to LanguageUtils and to Toast.
    	mContext = this;
    	
    	// Runs first, because it builds mLanguageUtils, which updateText and every later toast
    	// rely on.
    	loadSetting();
    	updateText();
    	
    	// Leaves without saving, so any change made on this screen is lost.
    	LinearLayout mPrevious = (LinearLayout)findViewById(R.actionbarSettings.previous);
	    mPrevious.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	finish();
	        }
	    });
    	
    	final CheckedTextView mEnableBlock = (CheckedTextView)findViewById(R.settings.enableBlock);
		mEnableBlock.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Acts only on a real change, so tapping an option that is already checked does
	        	// not redraw anything.
	        	if( mSblockChoice == BLOCK_DISABLE )
	        	{
	        		mSblockChoice = BLOCK_ENABLE;
	        		mEnableBlock.setChecked(true);
	        		((CheckedTextView)findViewById(R.settings.disableBlock)).setChecked(false);
	        		
	        		updateCodeSblockLayout(true);
	        		
	        		// updateCodeSblockLayout leaves the reset-question row alone, so that row is
	        		// recoloured here only when the reset option is on; otherwise it stays
	        		// inactive.
	        		if( mResetSblockCodeChoice == RESET_SBLOCK_CODE_ENABLE )
	        		{
	        			updateResetCodeSblockLayout(true);
	        		}
    			}
	        }
	    });
		
		final CheckedTextView mDisableBlock = (CheckedTextView)findViewById(R.settings.disableBlock);
		mDisableBlock.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Mirror of the enable handler: it greys out the dependent rows, and also the
	        	// question row when reset was on.
	        	if( mSblockChoice == BLOCK_ENABLE )
	        	{
	    			mSblockChoice = BLOCK_DISABLE;
	    			mDisableBlock.setChecked(true);
	    			((CheckedTextView)findViewById(R.settings.enableBlock)).setChecked(false);
	    			
	    			updateCodeSblockLayout(false);
	    			
	    			if( mResetSblockCodeChoice == RESET_SBLOCK_CODE_ENABLE )
	        		{
	        			updateResetCodeSblockLayout(false);
	        		}
	        	}
	        }
	    });
		
		LinearLayout mSblockCodeRow = (LinearLayout)findViewById(R.settings.sblockCodeRow);
		mSblockCodeRow.setClickable(false);
		mSblockCodeRow.setOnClickListener(new Button.OnClickListener( )
		{
	    	public void onClick(View v )
			{	
				Intent mIntent = new Intent(mContext, SblockCombination.class);
				
				// Example: with no stored code, the first pick sets mFirstSettingSblockCode, so a
				// second tap still sends "set"; "modify" is sent only when the code was loaded
				// from the database.
				mIntent.putExtra("scope", (mSblockCodeIsChoice == true && mFirstSettingSblockCode != true) ? "modify" : "set"
);
				startActivityForResult(mIntent, SELECT_SBLOCK_CODE);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
        });
		
		final CheckedTextView mEnableResetSblockCode = (CheckedTextView)findViewById(R.settings.enableReset);
		mEnableResetSblockCode.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	if( mResetSblockCodeChoice == RESET_SBLOCK_CODE_DISABLE )
	        	{
	        		mResetSblockCodeChoice = RESET_SBLOCK_CODE_ENABLE;
	        		mEnableResetSblockCode.setChecked(true);
	        		((CheckedTextView)findViewById(R.settings.disableReset)).setChecked(false);
	        		
	        		updateResetCodeSblockLayout(true);
	        	}
	        }
	    });
		
		final CheckedTextView mDisableResetSblockCode = (CheckedTextView)findViewById(R.settings.disableReset);
		mDisableResetSblockCode.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	if( mResetSblockCodeChoice == RESET_SBLOCK_CODE_ENABLE )
	        	{
	        		mResetSblockCodeChoice = RESET_SBLOCK_CODE_DISABLE;
	        		mDisableResetSblockCode.setChecked(true);
	        		((CheckedTextView)findViewById(R.settings.enableReset)).setChecked(false);
	        		
	        		updateResetCodeSblockLayout(false);
	        	}
	        }
	    });
		
		LinearLayout mResetSblockCodeQuestionRow = (LinearLayout)findViewById(R.settings.resetSblockCodeQuestionRow);
		mResetSblockCodeQuestionRow.setClickable(false);
		mResetSblockCodeQuestionRow.setOnClickListener(new Button.OnClickListener( )
		{
	    	public void onClick(View v )
			{	
				
				Intent mIntent = new Intent(mContext, ResetSblockCode.class);
				mIntent.putExtra("scope", mResetSblockCodeQuestionIsChoice == true ? "modify" : "set");
				
				// The current question is sent only in "modify" scope; in "set" scope there is
				// none to show.
				if( mResetSblockCodeQuestionIsChoice == true )
				{
					mIntent.putExtra("question", mResetSblockCodeQuestion);
				}
				
				startActivityForResult(mIntent, SELECT_SBLOCK_CODE_QUESTION);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
        });
		
		// Visibility here depends only on the value, and is applied after loadSetting has already
		// run updateCodeSblockLayout.
		ImageView mDecreaseAttempts = (ImageView)findViewById(R.settings.decreaseAttempts);
		mDecreaseAttempts.setVisibility(mDeleteDataAttempts > 0 ? View.VISIBLE : View.GONE);
		
		ImageView mDecreaseMinutes = (ImageView)findViewById(R.settings.decreaseMinutes);
		mDecreaseMinutes.setVisibility(mAutomaticBlockMinutes > 0 ? View.VISIBLE : View.GONE);
		
		Button mSave = (Button)findViewById(R.settings.save);
		mSave.setOnClickListener(new Button.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// A code must be chosen when blocking is enabled, and a non-empty question when
	        	// reset is enabled; the answer is not checked. Example: block disabled but reset
	        	// enabled with no question gives the index-1 text, because the inner check still
	        	// runs.
	        	if((mSblockCodeIsChoice == true && !mSblockCode.equals("") && mSblockChoice == BLOCK_ENABLE && mSblockCode != null ) || mSblockChoice == BLOCK_DISABLE)
	        	{
	        		if((mResetSblockCodeQuestionIsChoice == true && !mResetSblockCodeQuestion.equals("") && mResetSblockCodeChoice == RESET_SBLOCK_CODE_ENABLE && mResetSblockCodeQuestion != null ) || mResetSblockCodeChoice == RESET_SBLOCK_CODE_DISABLE )
		        	{
		        		saveSetting();
		        	}
	        		else
	        		{
	        			Toast.makeText(mContext, mLanguageUtils.loadTraduction(1), Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(mContext, mLanguageUtils.loadTraduction(2), Toast.LENGTH_SHORT).show();
	        	}
	        }
	    });
		
		final CheckedTextView mRestoreIntro = (CheckedTextView)findViewById(R.settings.resetTutorial);
		mRestoreIntro.setOnClickListener(new CheckedTextView.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// The checkbox state and mResetIntro flip together, so the flag always matches
	        	// what the user sees.
	        	CheckedTextView mView = (CheckedTextView)v;
				
				if( mView.isChecked() == true )
				{
					mResetIntro = 0;
					mView.setChecked(false);
				}
				else
				{
					mResetIntro = 1;
					mView.setChecked(true);
				}
	        }
	    });
		
		LinearLayout mLanguageRow = (LinearLayout)findViewById(R.settings.languageRow);
		mLanguageRow.setOnClickListener(new Button.OnClickListener( )
		{
			public void onClick(View v )
			{	
				// The chosen code comes back in the SELECT_LANGUAGE branch of onActivityResult.
				Intent mIntent = new Intent(mContext, SelectionLanguage.class);
				
				startActivityForResult(mIntent, SELECT_LANGUAGE);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
        });
	}
	
	/**
	 * Sets every label from a LanguageUtils index and calls the value helpers in between, so a
	 * language change relabels the whole screen; runs at creation and after a new language is
	 * picked.
	 */
	private void updateText()
	{
		((TextView)findViewById(R.actionbarSettings.title)).setText(mLanguageUtils.loadTraduction(21));
		((TextView)findViewById(R.settings.blockTitle)).setText(mLanguageUtils.loadTraduction(22));
		((TextView)findViewById(R.settings.blockDescription)).setText(mLanguageUtils.loadTraduction(23));
		((CheckedTextView)findViewById(R.settings.enableBlock)).setText(mLanguageUtils.loadTraduction(24));
		((CheckedTextView)findViewById(R.settings.disableBlock)).setText(mLanguageUtils.loadTraduction(25));
		((TextView)findViewById(R.settings.sblockCodeTitle)).setText(mLanguageUtils.loadTraduction(26));
		((TextView)findViewById(R.settings.sblockCodeDescription)).setText(mLanguageUtils.loadTraduction(27));
		((TextView)findViewById(R.settings.resetSblockCodeTitle)).setText(mLanguageUtils.loadTraduction(28));
		((TextView)findViewById(R.settings.resetSblockCodeDescription)).setText(mLanguageUtils.loadTraduction(29));
		((CheckedTextView)findViewById(R.settings.enableReset)).setText(mLanguageUtils.loadTraduction(24));
		((CheckedTextView)findViewById(R.settings.disableReset)).setText(mLanguageUtils.loadTraduction(25));
		// Delegated to a helper because the code label depends on state and is also refreshed
		// after a code is chosen.
		updateSblockCodeText();
		((TextView)findViewById(R.settings.resetSblockCodeQuestionTitle)).setText(mLanguageUtils.loadTraduction(30));
		((TextView)findViewById(R.settings.resetSblockCodeQuestionDescription)).setText(mLanguageUtils.loadTraduction(31));
		((TextView)findViewById(R.settings.automaticBlockTitle)).setText(mLanguageUtils.loadTraduction(32));
		((TextView)findViewById(R.settings.automaticBlockDescription)).setText(mLanguageUtils.loadTraduction(33));
		updateAutomaticBlockText();
		((TextView)findViewById(R.settings.deleteDataTitle)).setText(mLanguageUtils.loadTraduction(34));
		((TextView)findViewById(R.settings.deleteDataDescription)).setText(mLanguageUtils.loadTraduction(35));
		updateAttemptsText();
		((TextView)findViewById(R.settings.resetTutorialTitle)).setText(mLanguageUtils.loadTraduction(36));
		((TextView)findViewById(R.settings.resetTutorialDescription)).setText(mLanguageUtils.loadTraduction(37));
		((CheckedTextView)findViewById(R.settings.resetTutorial)).setText(mLanguageUtils.loadTraduction(38));
		updateResetSblockCodeQuestionText();
		((TextView)findViewById(R.settings.languageTitle)).setText(mLanguageUtils.loadTraduction(39));
		((TextView)findViewById(R.settings.languageDescription)).setText(mLanguageUtils.loadTraduction(40));
		// Refreshes the language name and icon for the current mLanguage.
		updateLanguage();
		((Button)findViewById(R.settings.save)).setText(mLanguageUtils.loadTraduction(45));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs before checkBlock, so isBlocked is queried after it.
		SettingsUtils.checkAutomaticBlock();
		
		// onResume also runs when a child activity returns, so the check repeats each time this
		// screen comes back.
		checkBlock();
	}
	
	/**
	 * When SettingsUtils reports a block, it covers the screen with SblockCombination in "sblock"
	 * scope; the SBLOCK branch of onActivityResult decides whether to stay.
	 */
	private void checkBlock()
	{
		if( SettingsUtils.isBlocked() == true )
		{
			Intent mIntent = new Intent(mContext, SblockCombination.class);
			
			mIntent.putExtra("scope", "sblock");
			startActivityForResult(mIntent, SBLOCK);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case SELECT_SBLOCK_CODE:
				// A result other than RESULT_OK leaves every field unchanged.
				if( resultCode == RESULT_OK )
		        {
					if( data != null )
					{
						mSblockCode = data.getStringExtra("code");
						
						if( mSblockCode != null )
						{
							try
							{
								// Replaces the entered code with the CryptoUtils.md5 result; if
								// that throws, the flags stay as they were and the index-5 text is
								// shown.
								mSblockCode = CryptoUtils.md5(mSblockCode);
								
								Log.d(TAG, "Codice criptato");
								
								// The first code in the session shows index 3 and marks
								// mFirstSettingSblockCode; a later one shows index 4.
								if( mSblockCodeIsChoice == false )
								{
									Toast.makeText(mContext, mLanguageUtils.loadTraduction(3), Toast.LENGTH_SHORT).show();
									
									mFirstSettingSblockCode = true;
								}
								else
								{
									Toast.makeText(mContext, mLanguageUtils.loadTraduction(4), Toast.LENGTH_SHORT).show();
								}
								
								mSblockCodeIsChoice = true;
							}
							catch(Exception error)
							{
								Toast.makeText(mContext, mLanguageUtils.loadTraduction(5), Toast.LENGTH_SHORT).show();
								Log.e(TAG, error.getMessage());
							}
						}
					
						// Refreshes the label even when hashing failed, so it reflects
						// mSblockCodeIsChoice.
						updateSblockCodeText();
					}
					else
					{
						Toast.makeText(mContext, mLanguageUtils.loadTraduction(5), Toast.LENGTH_SHORT).show();
						
						Log.e(TAG, "Il valore 'data' è nullo ");
					}
		        }
				break;
				
			case SBLOCK:
				// Any result other than RESULT_OK, such as backing out, sets Main.EXIT_REQUESTED
				// to 1 and closes this screen.
				if (resultCode == RESULT_OK)
		        {
					Log.d(TAG, "Applicazione sbloccata");
		        }
		        else
		        {
		        	Main.EXIT_REQUESTED = 1;
		        	finish();
		        }
				break;
				
			case SELECT_SBLOCK_CODE_QUESTION:
				if( resultCode == RESULT_OK )
		        {
					if( data != null )
					{
						mResetSblockCodeAnsware = data.getStringExtra("answare");
						mResetSblockCodeQuestion = data.getStringExtra("question");
						
						// Both extras are needed; if either is missing, the flag and the toast are
						// skipped.
						if( mResetSblockCodeAnsware != null && mResetSblockCodeQuestion != null )
						{
							try
							{
								// Only the answer is hashed; the question stays as text so it can
								// be shown and passed back in "modify" scope.
								mResetSblockCodeAnsware = CryptoUtils.md5(mResetSblockCodeAnsware);
								
								Log.d(TAG, "Domanda: "+mResetSblockCodeQuestion);
								Log.d(TAG, "Risposta criptata");
								
								if( mResetSblockCodeQuestionIsChoice == false )
								{
									Toast.makeText(mContext, mLanguageUtils.loadTraduction(6), Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(mContext, mLanguageUtils.loadTraduction(7), Toast.LENGTH_SHORT).show();
								}
								
								mResetSblockCodeQuestionIsChoice = true;
							}
							catch(Exception error)
							{
								Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
								Log.e(TAG, error.getMessage());
							}
						}
					
						updateResetSblockCodeQuestionText();
					}
					else
					{
						Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
						
						Log.e(TAG, "Il valore 'data' è nullo ");
					}
		        }
				break;
				
			case SELECT_LANGUAGE:
				// A cancelled pick keeps the current language and labels.
				if (resultCode == RESULT_OK && data != null)
				{
					mLanguage = data.getStringExtra("languageCode");
					
					Log.d(TAG, "Codice lingua scelta: "+mLanguage);
					
					// Rebuilt before updateText and the toast, so both already use the new
					// language; it is only stored at save time.
					mLanguageUtils = new LanguageUtils(mContext, Settings.class, mLanguage);
					
					updateText();
					
					Toast.makeText(mContext, mLanguageUtils.loadTraduction(44), Toast.LENGTH_SHORT).show();
				}
				break;
			}
	}
	
	/**
	 * Overridden so that every exit path, including a successful save and a refused unlock, closes
	 * with the fade animation.
	 */
	@Override
	public void finish()
	{
		super.finish();
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Recolours the reset-question row and makes it clickable, with its arrow, only when active.
	 */
	private void updateResetCodeSblockLayout(boolean active)
	{
		String mLateralColor = active == true ? LATERAL_COLOR_ACTIVE : LATERAL_COLOR_DISACTIVE;
		
		String mTitleColor = active == true ? TITLE_COLOR_ACTIVE : TITLE_COLOR_DISACTIVE;
		
		String mDescriptionColor = active == true ? DESCRIPTION_COLOR_ACTIVE : DESCRIPTION_COLOR_DISACTIVE;
		
		LinearLayout mLateralStripe = (LinearLayout)findViewById(R.settings.resetLateralColor);
		mLateralStripe.setBackgroundColor(Color.parseColor(mLateralColor));
		
		TextView mResetSblockCodeQuestionTitle = (TextView)findViewById(R.settings.resetSblockCodeQuestionTitle);
		mResetSblockCodeQuestionTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mResetSblockCodeQuestionDescription = (TextView)findViewById(R.settings.resetSblockCodeQuestionDescription);
		mResetSblockCodeQuestionDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		LinearLayout mQuestionRow = (LinearLayout)findViewById(R.settings.resetSblockCodeQuestionRow);
		mQuestionRow.setClickable(active);
		
		TextView mSblockCodeQuestion = (TextView)findViewById(R.settings.resetSblockCodeQuestion);
		mSblockCodeQuestion.setTextColor(Color.parseColor(mDescriptionColor));
		
		ImageView mResetSblockCodeQuestionNext = (ImageView)findViewById(R.settings.resetSblockCodeQuestionNext);
		mResetSblockCodeQuestionNext.setVisibility( active == true ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Recolours everything that depends on the block switch: the code row, the reset options,
	 * automatic block and attempts. The plus and minus listeners are set on every call;
	 * setOnClickListener replaces the previous one, so they do not pile up.
	 */
	private void updateCodeSblockLayout(boolean active)
	{
		String mLateralColor = active == true ? LATERAL_COLOR_ACTIVE : LATERAL_COLOR_DISACTIVE;
		
		String mTitleColor = active == true ? TITLE_COLOR_ACTIVE : TITLE_COLOR_DISACTIVE;
		
		String mDescriptionColor = active == true ? DESCRIPTION_COLOR_ACTIVE : DESCRIPTION_COLOR_DISACTIVE;
		
		LinearLayout mLateralStripe = (LinearLayout)findViewById(R.settings.lateralColor);
		mLateralStripe.setBackgroundColor(Color.parseColor(mLateralColor));
		
		TextView mSblockCodeTitle = (TextView)findViewById(R.settings.sblockCodeTitle);
		mSblockCodeTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mSblockCodeDescription = (TextView)findViewById(R.settings.sblockCodeDescription);
		mSblockCodeDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		TextView mSblockCodeText = (TextView)findViewById(R.settings.sblockCode);
		mSblockCodeText.setTextColor(Color.parseColor(mDescriptionColor));
		
		LinearLayout mSblockCodeRow = (LinearLayout)findViewById(R.settings.sblockCodeRow);
		mSblockCodeRow.setClickable(active);
		
		ImageView mSblockCodeNext = (ImageView)findViewById(R.settings.sblockCodeNext);
		mSblockCodeNext.setVisibility( active == true ? View.VISIBLE : View.GONE);
		
		TextView mResetSblockCodeTitle = (TextView)findViewById(R.settings.resetSblockCodeTitle);
		mResetSblockCodeTitle.setTextColor(Color.parseColor(mTitleColor));
		
		CheckedTextView mEnableResetSblockCode = (CheckedTextView)findViewById(R.settings.enableReset);
		// Disabling the reset options while blocking is off stops them from being toggled.
		mEnableResetSblockCode.setEnabled(active);
		mEnableResetSblockCode.setTextColor(Color.parseColor(mDescriptionColor));
		
		CheckedTextView mDisableResetSblockCode = (CheckedTextView)findViewById(R.settings.disableReset);
		mDisableResetSblockCode.setEnabled(active);
		mDisableResetSblockCode.setTextColor(Color.parseColor(mDescriptionColor));
		
		TextView mResetCodeDescription = (TextView)findViewById(R.settings.resetSblockCodeDescription);
		mResetCodeDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		TextView mAutomaticBlockTitle = (TextView)findViewById(R.settings.automaticBlockTitle);
		mAutomaticBlockTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mAutomaticBlockDescription = (TextView)findViewById(R.settings.automaticBlockDescription);
		mAutomaticBlockDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		TextView mAutomaticBlock = (TextView)findViewById(R.settings.automaticBlock);
		mAutomaticBlock.setTextColor(Color.parseColor(mDescriptionColor));
		
		final ImageView mDecreaseMinutes = (ImageView)findViewById(R.settings.decreaseMinutes);
		// The minus button appears only when active and above 0, so the value cannot go below 0
		// through it.
		mDecreaseMinutes.setVisibility(active == true && mAutomaticBlockMinutes > 0 ? View.VISIBLE : View.GONE);
		mDecreaseMinutes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Example: 1 becomes 0 and the button hides itself.
				mAutomaticBlockMinutes--;
				
				if( mAutomaticBlockMinutes == 0 ) v.setVisibility(View.GONE);
				
				updateAutomaticBlockText();
			}
		});
		
		ImageView mIncreaseMinutes = (ImageView)findViewById(R.settings.increaseMinutes);
		mIncreaseMinutes.setVisibility( active == true ? View.VISIBLE : View.GONE);
		mIncreaseMinutes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// There is no upper bound; each tap adds one minute and shows the minus button
				// again.
				mAutomaticBlockMinutes++;
				
				if( mAutomaticBlockMinutes > 0 ) mDecreaseMinutes.setVisibility(View.VISIBLE);
				
				updateAutomaticBlockText();
			}
		});
		
		TextView mDeleteDataTitle = (TextView)findViewById(R.settings.deleteDataTitle);
		mDeleteDataTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mDeleteDataDescription = (TextView)findViewById(R.settings.deleteDataDescription);
		mDeleteDataDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		TextView mAttempts = (TextView)findViewById(R.settings.attempts);
		mAttempts.setTextColor(Color.parseColor(mDescriptionColor));
		
		// Attempts are either 0 (disabled) or at least 3
		final ImageView mDecreaseAttempts = (ImageView)findViewById(R.settings.decreaseAttempts);
		mDecreaseAttempts.setVisibility(active == true && mDeleteDataAttempts > 0 ? View.VISIBLE : View.GONE);
		mDecreaseAttempts.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Example: 4 becomes 3, but 3 becomes 0 because 2 is under the minimum, and the
				// button then hides.
				if( (mDeleteDataAttempts-1) >= 3 )
				{
					mDeleteDataAttempts--;
				}
				else
				{
					mDeleteDataAttempts = 0;
				}
				
				if( mDeleteDataAttempts == 0 ) v.setVisibility(View.GONE);
				
				updateAttemptsText();
			}
		});
		
		ImageView mIncreaseAttempts = (ImageView)findViewById(R.settings.increaseAttempts);
		mIncreaseAttempts.setVisibility( active == true ? View.VISIBLE : View.GONE);
		mIncreaseAttempts.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Example: 0 jumps to 3, while 3 becomes 4.
				if( (mDeleteDataAttempts+1) < 3 )
				{
					mDeleteDataAttempts = 3;
				}
				else
				{
					mDeleteDataAttempts++;
				}
				
				if( mDeleteDataAttempts > 0 ) mDecreaseAttempts.setVisibility(View.VISIBLE);
				
				updateAttemptsText();
			}
		});
	}
	
	/**
	 * Reads LANGUAGE and SBLOCK_ACTIVATION unconditionally, then the rest one by one while no read
	 * has returned ERROR. A row that is neither EXISTS nor ERROR leaves the field at its default.
	 * On failure it shows the index-9 text and logs an error message.
	 */
	private void loadSetting()
	{
		boolean mSuccess = true;
		
		DBSetting mSettingTable = new DBSetting();
		// Stores the device language again when it is missing, as after eraseAllData
		SettingsUtils.loadLanguage();
		// Texts in the default language until the stored one is read
		mLanguageUtils = new LanguageUtils(mContext, Settings.class, mLanguage);
		// Read first, so later labels and toasts use the stored language.
		DatabaseResult mLoadResult = mSettingTable.loadBySetting(ENUSettings.LANGUAGE);
		
		if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
		{
			mLanguage = mSettingTable.getValue();
			
			mLanguageUtils = new LanguageUtils(mContext, Settings.class, mLanguage);
		}
		else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
		{
			mSuccess = false;
		}
		
		boolean mSblockActive = false;
		
		mLoadResult = mSettingTable.loadBySetting(ENUSettings.SBLOCK_ACTIVATION);
		
		if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
		{
			if( Integer.parseInt(mSettingTable.getValue()) == BLOCK_ENABLE )
			{
				mSblockActive = true;
			}
			else
			{
				mSblockActive = false;
			}
		}
		else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
		{
			mSuccess = false;
		}
		
		// Applied even after an error; an unread activation row counts as disabled.
		updateCodeSblockLayout(mSblockActive);
		
		mSblockChoice = mSblockActive == true ? BLOCK_ENABLE : BLOCK_DISABLE;
		
		CheckedTextView mSblockCheckActive = (CheckedTextView)findViewById(R.settings.enableBlock);
		mSblockCheckActive.setChecked(mSblockActive);
		
		CheckedTextView mSblockCheckDisactive = (CheckedTextView)findViewById(R.settings.disableBlock);
		mSblockCheckDisactive.setChecked( !mSblockActive);
		
		// Each later block runs only while mSuccess is true, so after the first failure the
		// remaining fields keep their defaults.
		if( mSuccess == true )
		{
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.SBLOCK_CODE);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				mSblockCodeIsChoice = true;
				
				mSblockCode = mSettingTable.getValue();
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				mSblockCodeIsChoice = false;
				mSuccess = false;
			}
			else
			{
				mSblockCodeIsChoice = false;
			}
			
			updateSblockCodeText();
		}
		
		if( mSuccess == true )
		{
			boolean mResetSblockCodeActive = false;
			
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_ACTIVATION);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				if( Integer.parseInt(mSettingTable.getValue()) == RESET_SBLOCK_CODE_ENABLE )
				{
					mResetSblockCodeActive = true;
				}
				else
				{
					mResetSblockCodeActive = false;
				}
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				mSuccess = false;
			}
			
			// A missing row lays out the reset row as inactive and selects the disable option.
			updateResetCodeSblockLayout(mResetSblockCodeActive);
			
			mResetSblockCodeChoice = mResetSblockCodeActive == true ? RESET_SBLOCK_CODE_ENABLE : RESET_SBLOCK_CODE_DISABLE;
			
			CheckedTextView mResetSblockCodeCheckActive = (CheckedTextView)findViewById(R.settings.enableReset);
			mResetSblockCodeCheckActive.setChecked(mResetSblockCodeActive);
			
			CheckedTextView mResetSblockCodeCheckDisactive = (CheckedTextView)findViewById(R.settings.disableReset);
			mResetSblockCodeCheckDisactive.setChecked( !mResetSblockCodeActive);
		}
		
		if( mSuccess == true )
		{
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_QUESTION);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				mResetSblockCodeQuestionIsChoice = true;
				
				mResetSblockCodeQuestion = mSettingTable.getValue();
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				mResetSblockCodeQuestionIsChoice = false;
				mSuccess = false;
			}
			else
			{
				mResetSblockCodeQuestionIsChoice = false;
			}
		}
		
		if( mSuccess == true )
		{
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.RESET_SBLOCK_CODE_ANSWARE);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				mResetSblockCodeAnsware = mSettingTable.getValue();
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				// A question without a stored answer counts as not chosen, so the save check will
				// ask for one again.
				mResetSblockCodeQuestionIsChoice = false;
				mSuccess = false;
			}
			else
			{
				mResetSblockCodeQuestionIsChoice = false;
			}
		}
		
		// Runs whatever mSuccess is, so the label matches mResetSblockCodeQuestionIsChoice.
		updateResetSblockCodeQuestionText();
		
		
		if( mSuccess == true )
		{
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.AUTOMATIC_BLOCK);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				mAutomaticBlockMinutes = Integer.parseInt(mSettingTable.getValue());
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				mSuccess = false;
			}
			
			updateAutomaticBlockText();
		}
		
		if( mSuccess == true )
		{
			mLoadResult = mSettingTable.loadBySetting(ENUSettings.DELETE_DATA_ATTEMPTS);
			
			if( mLoadResult.getResult() == DatabaseResult.Loading.EXISTS )
			{
				mDeleteDataAttempts = Integer.parseInt(mSettingTable.getValue());
			}
			else if( mLoadResult.getResult() == DatabaseResult.Loading.ERROR )
			{
				mSuccess = false;
			}
			
			updateAttemptsText();
		}
		
		// mLoadResult holds the last read. Reading stops after any failure except a language
		// failure, which is followed by the activation read.
		if( mSuccess == false )
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(9), Toast.LENGTH_SHORT).show();
			
			Log.e(TAG, mLoadResult.getErrorMessage());
		}
	}
	
	/**
	 * Writes in order, each step only if the earlier ones succeeded. A successful save shows index
	 * 11 and closes; a failed one shows index 10 and stays.
	 */
	private void saveSetting()
	{
		DBSetting mSettingTable = new DBSetting();
		
		boolean mSuccess = saveSettingOnDatabase(ENUCategories.BLOCK_APPLICATION, ENUSettings.SBLOCK_ACTIVATION, Integer.toString(mSblockChoice));
		
		// With blocking on, the code, reset choice, minutes, a LAST_OPERATION timestamp and
		// attempts are written in turn.
		if( mSblockChoice == BLOCK_ENABLE )
		{
			if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.BLOCK_APPLICATION, ENUSettings.SBLOCK_CODE, mSblockCode);
			
			if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_ACTIVATION, Integer.toString(mResetSblockCodeChoice));
			
			if( mResetSblockCodeChoice == RESET_SBLOCK_CODE_ENABLE )
			{
				if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_QUESTION, mResetSblockCodeQuestion);
				if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_ANSWARE, mResetSblockCodeAnsware);
			}
			else
			{
				// Reset off removes the whole reset category; a non-ERROR result that carries a
				// message is only logged.
				DatabaseResult mDeleteResult = mSettingTable.deleteByCategory(ENUCategories.RESET_SBLOCK_CODE);
				
				if( mDeleteResult.getResult() == DatabaseResult.Deleting.ERROR )
				{
					mSuccess = false;
				}
				else
				{
					if( mDeleteResult.getErrorMessage() != null ) Log.d(TAG, mDeleteResult.getErrorMessage());
				}
			}
			
			if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.BLOCK_APPLICATION, ENUSettings.AUTOMATIC_BLOCK, Integer.toString(mAutomaticBlockMinutes));
			
			// Stores DateUtils.getCurrentMillisecond() on every save with blocking enabled.
			if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.BLOCK_APPLICATION, ENUSettings.LAST_OPERATION, Long.toString(DateUtils.getCurrentMillisecond()));
			
			if( mSuccess == true ) mSuccess = saveSettingOnDatabase(ENUCategories.BLOCK_APPLICATION, ENUSettings.DELETE_DATA_ATTEMPTS, Integer.toString(mDeleteDataAttempts));
		}
		else
		{
			// With blocking off, both categories are deleted; loadSetting reads a missing
			// activation row as disabled, so the switch still loads as off.
			DatabaseResult mDeleteResult = mSettingTable.deleteByCategory(ENUCategories.BLOCK_APPLICATION);
			
			if( mDeleteResult.getResult() == DatabaseResult.Deleting.ERROR )
			{
				mSuccess = false;
			}
			else
			{
				if( mDeleteResult.getErrorMessage() != null ) Log.d(TAG, mDeleteResult.getErrorMessage());
			}
			
			// Runs even if the first delete failed, since it is not guarded by mSuccess.
			mDeleteResult = mSettingTable.deleteByCategory(ENUCategories.RESET_SBLOCK_CODE);
			
			if( mDeleteResult.getResult() == DatabaseResult.Deleting.ERROR )
			{
				mSuccess = false;
			}
			else
			{
				if( mDeleteResult.getErrorMessage() != null ) Log.d(TAG, mDeleteResult.getErrorMessage());
			}
		}
		
		
		// SHOWED_INTRO and LANGUAGE sit in the GENERAL category, so the deletes above do not touch
		// them.
		if( mSuccess == true && mResetIntro == 1 )
		{
			mSuccess = saveSettingOnDatabase(ENUCategories.GENERAL, ENUSettings.SHOWED_INTRO, Integer.toString(0));
		}
		
		if( mSuccess == true )
		{
			mSuccess = saveSettingOnDatabase(ENUCategories.GENERAL, ENUSettings.LANGUAGE, mLanguage);
		}
		
		if( mSuccess == false )
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(10), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(11), Toast.LENGTH_SHORT).show();
			
			finish();
		}
	}
	
	/**
	 * Index 12 when a code is chosen, index 13 otherwise; the question label uses the same pair.
	 */
	private void updateSblockCodeText()
	{
		((TextView)findViewById(R.settings.sblockCode)).setText((mSblockCodeIsChoice == true) ? mLanguageUtils.loadTraduction(12) : mLanguageUtils.loadTraduction(13));
	}
	
	private void updateResetSblockCodeQuestionText()
	{
		((TextView)findViewById(R.settings.resetSblockCodeQuestion)).setText((mResetSblockCodeQuestionIsChoice == true) ? mLanguageUtils.loadTraduction(12) : mLanguageUtils.loadTraduction(13));
	}
	
	/**
	 * Only "it", "en" and "es" are handled; any other code leaves the previous label and icon in
	 * place.
	 */
	private void updateLanguage()
	{
		if( mLanguage.equals("it") == true )
		{
			((TextView)findViewById(R.settings.language)).setText(mLanguageUtils.loadTraduction(41));
			((ImageView)findViewById(R.settings.languageIcon)).setBackgroundResource(R.drawable.icon_italian);
		}
		else if( mLanguage.equals("en") == true )
		{
			((TextView)findViewById(R.settings.language)).setText(mLanguageUtils.loadTraduction(42));
			((ImageView)findViewById(R.settings.languageIcon)).setBackgroundResource(R.drawable.icon_english);
		}
		else if( mLanguage.equals("es") == true )
		{
			((TextView)findViewById(R.settings.language)).setText(mLanguageUtils.loadTraduction(43));
			((ImageView)findViewById(R.settings.languageIcon)).setBackgroundResource(R.drawable.icon_spanish);
		}
	}
	
	/**
	 * Example: 5 gives text 15 + " 5 " + text 17, while 1 uses text 16 in place of 17; 0 gives
	 * text 14 alone.
	 */
	private void updateAutomaticBlockText()
	{
		String mBlockText = "";
		
		if( mAutomaticBlockMinutes == 0 )
		{
			mBlockText = mLanguageUtils.loadTraduction(14);
		}
		else
		{
			mBlockText = mLanguageUtils.loadTraduction(15)+" "+Integer.toString(mAutomaticBlockMinutes)+(mAutomaticBlockMinutes == 1 ? " "+mLanguageUtils.loadTraduction(16) : " "+mLanguageUtils.loadTraduction(17));
		}
		
		((TextView)findViewById(R.settings.automaticBlock)).setText(mBlockText);
	}
	
	/**
	 * Example: 3 gives text 19 + " 3 " + text 20; 0 gives text 18 alone.
	 */
	private void updateAttemptsText()
	{
		String mAttemptsText = "";
		
		if( mDeleteDataAttempts == 0 )
		{
			mAttemptsText = mLanguageUtils.loadTraduction(18);
		}
		else
		{
			mAttemptsText = mLanguageUtils.loadTraduction(19)+" "+Integer.toString(mDeleteDataAttempts)+" "+mLanguageUtils.loadTraduction(20);
		}
		
		((TextView)findViewById(R.settings.attempts)).setText(mAttemptsText);
	}
	
	/**
	 * Uses a fresh DBSetting for each call. It returns false only on Saving.ERROR, after logging
	 * the message; any other result counts as saved.
	 */
	private boolean saveSettingOnDatabase(int category, int setting, String value)
	{
		DBSetting mSettingTable = new DBSetting();
		
		mSettingTable.setCategory(category);
		mSettingTable.setSetting(setting);
		mSettingTable.setValue(value);
		
		DatabaseResult mSaveResult = mSettingTable.saveBySetting();
		
		if( mSaveResult.getResult() == DatabaseResult.Saving.ERROR )
		{
			Log.e(TAG, mSaveResult.getErrorMessage());
			
			return false;
		}
		else
		{
			return true;
		}
	}
}
