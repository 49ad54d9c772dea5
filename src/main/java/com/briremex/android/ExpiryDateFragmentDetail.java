/*
 * Edits one expiry-date notification for a category field: which field it watches, whether it is
 * active, how many days in advance it warns and how often. Starting values come from the
 * activity's "category" and "expiryDate" extras in onAttach, or from saved state in onCreate, and
 * are kept in the public static fields. onCreateView builds the rows and wires click listeners
 * that change those statics and then redraw the texts through updateAdvancedDaysText and
 * updateFrequencyText. Picking a field opens SelectionField for a result, which onActivityResult
 * reads back into the field ID and the label.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategoryField;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

public class ExpiryDateFragmentDetail extends Fragment {

	/**
	 * Log tag, written to by onActivityResult when a field is chosen.
	 */
	private final String TAG = "SD " + ExpiryDateFragmentDetail.class.getSimpleName();
	/**
	 * Request code given to startActivityForResult for the field picker and matched again in
	 * onActivityResult.
	 */
	private final int SELECTION_FIELD = 1;
	
	private Context mContext;
	private Activity mActivity;
	private LanguageUtils mLanguageUtils;
	/**
	 * Category whose fields are offered. It is read from the "category" extra under "ID" and sent
	 * to SelectionField as "categoryID". Without that extra it keeps its current value, 0 on a new
	 * instance.
	 */
	private int mCategoryID;
	
	/**
	 * These are static, so they outlive this fragment. onAttach resets them and then loads them
	 * from the "expiryDate" extra; a recreated fragment takes back its own in onCreate. A field ID
	 * of -1 means no field is chosen yet.
	 */
	public static int mExpiryDateID	= 0;
	public static int mExpiryFieldID = -1;
	public static int mExpiryNotificationActive = 0;
	public static int mExpiryAdvancedDays = 0;
	public static int mExpiryFrequency = 0;
	
	/**
	 * The two values mExpiryNotificationActive takes; the two check boxes in onCreateView switch
	 * between them.
	 */
	private static final int NOTIFICATION_DISACTIVE = 0;
	private static final int NOTIFICATION_ACTIVE = 1;
	/**
	 * Hex colours used by updateNotificationLayout: the ACTIVE set while notifications are on, the
	 * DISACTIVE set while off. Color.parseColor reads them as #RRGGBB.
	 */
	private final String LATERAL_COLOR_ACTIVE = "#589fcf";
	private final String LATERAL_COLOR_DISACTIVE = "#5a5a5a";
	private final String TITLE_COLOR_ACTIVE = "#589fcf";
	private final String TITLE_COLOR_DISACTIVE = "#5a5a5a";
	private final String DESCRIPTION_COLOR_ACTIVE = "#ffffff";
	private final String DESCRIPTION_COLOR_DISACTIVE = "#7a7a7a";
	
	
	@Override
	public void onAttach(Activity activity){
		
		super.onAttach(activity);
		
		mContext =  activity;
		mActivity = activity;
		// Translations are looked up by number for this class, in the language stored in settings;
		// every label below comes from here.
		mLanguageUtils = new LanguageUtils(mContext, ExpiryDateFragmentDetail.class, SettingsUtils.loadLanguage());
		
		mExpiryDateID	= 0;
		mExpiryFieldID = -1;
		mExpiryNotificationActive = NOTIFICATION_DISACTIVE;
		mExpiryAdvancedDays = 0;
		mExpiryFrequency = 0;
		
		Bundle mCategoryParams = mActivity.getIntent().getBundleExtra("category");
        if(mCategoryParams != null)
        	mCategoryID = mCategoryParams.getInt("ID", -1);
        
		// Each key missing from the bundle falls back to the same default as the reset above, so a
		// partial bundle still gives a consistent start.
		Bundle mExpiryDateParams = mActivity.getIntent().getBundleExtra("expiryDate");
        if(mExpiryDateParams != null){
        	
        	mExpiryDateID	= mExpiryDateParams.getInt("ID", 0);
        	mExpiryFieldID = mExpiryDateParams.getInt("fieldID", -1);
        	mExpiryNotificationActive = mExpiryDateParams.getInt("notificationActive", NOTIFICATION_DISACTIVE);
        	mExpiryAdvancedDays = mExpiryDateParams.getInt("advancedDays", 0);
        	mExpiryFrequency = mExpiryDateParams.getInt("frequency", 0);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Recreated (e.g. on rotation): the values being edited, not the intent's
		if(savedInstanceState != null){
			
			mExpiryDateID = savedInstanceState.getInt("ID", 0);
			mExpiryFieldID = savedInstanceState.getInt("fieldID", -1);
			mExpiryNotificationActive = savedInstanceState.getInt("notificationActive", NOTIFICATION_DISACTIVE);
			mExpiryAdvancedDays = savedInstanceState.getInt("advancedDays", 0);
			mExpiryFrequency = savedInstanceState.getInt("frequency", 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		
		super.onSaveInstanceState(outState);
		// Same keys that onCreate reads back; renaming one here means renaming it there too.
		outState.putInt("ID", mExpiryDateID);
		outState.putInt("fieldID", mExpiryFieldID);
		outState.putInt("notificationActive", mExpiryNotificationActive);
		outState.putInt("advancedDays", mExpiryAdvancedDays);
		outState.putInt("frequency", mExpiryFrequency);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){

		super.onViewCreated(view, savedInstanceState);

		// The texts are set here and not in onCreateView because both helpers find their TextView
		// through getView(), which is only set once onCreateView has returned.
		updateAdvancedDaysText();
		updateFrequencyText();
	}
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mView;
		// With no container no view is built, so null is returned and none of the listeners below
		// are wired.
		if (container == null)
			mView =  null;
		else
		{
			mView = inflater.inflate(R.layout.fragment_expiry_date_detail, container, false);

			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.fieldTitle)).setText(mLanguageUtils.loadTraduction(1));
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.fieldDescription)).setText(mLanguageUtils.loadTraduction(2));
			DBCategoryField mFieldTable = new DBCategoryField();
			TextView mField =  (TextView) mView.findViewById(R.fragmentExpiryDateDetail.field);
			// A chosen field is shown by its stored description; if that row no longer loads, the
			// label keeps its layout text.
			if(mExpiryFieldID != -1){
				
				DatabaseResult mResult = mFieldTable.LoadByID(mExpiryFieldID);
				if(mResult.getResult() == DatabaseResult.Loading.EXISTS)
					mField.setText(mFieldTable.getDescription());
			}
			else{
				
				// With no field chosen yet, a category with exactly one field selects it
				// automatically and records its ID. With zero or several fields, translation 3 is
				// shown and the ID stays -1. If the single field fails to load, the label is left
				// as laid out.
				if(mFieldTable.getCount(mCategoryID) == 1){
					
					DatabaseResult mFieldResult = mFieldTable.loadByCategoryID(mCategoryID);
					if(mFieldResult.getResult() == DatabaseResult.Loading.EXISTS){
						
						mField.setText(mFieldTable.getDescription());
						mExpiryFieldID = mFieldTable.getID();
					}
				}
				else
					mField.setText(mLanguageUtils.loadTraduction(3));
			}
			
			LinearLayout mFieldRow =  (LinearLayout) mView.findViewById(R.fragmentExpiryDateDetail.fieldRow);
			mFieldRow.setOnClickListener(new View.OnClickListener() 
			{
				@Override public void onClick(View mFieldRow) 
				{
					// Calling the fragment's own startActivityForResult sends the reply back to
					// this fragment's onActivityResult under SELECTION_FIELD. The category ID lets
					// SelectionField list that category's fields.
					Intent mIntent = new Intent(mContext, SelectionField.class);
					mIntent.putExtra("categoryID", mCategoryID);
					startActivityForResult(mIntent, SELECTION_FIELD);
					mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} 
			});
			
			
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.notificationTitle)).setText(mLanguageUtils.loadTraduction(6));
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.notificationDescription)).setText(mLanguageUtils.loadTraduction(7));
			
			// Root view captured by the click listeners below
			final View mRootView = mView;
			
			final CheckedTextView mActive = (CheckedTextView) mView.findViewById(R.fragmentExpiryDateDetail.activeNotification);
			mActive.setText(mLanguageUtils.loadTraduction(4));
			mActive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Clicking the box that is already checked does nothing. Only a change from
					// off to on flips both boxes and recolours the rows.
					if(mExpiryNotificationActive == NOTIFICATION_DISACTIVE){
						
						mExpiryNotificationActive = NOTIFICATION_ACTIVE;
						mActive.setChecked(true);
						CheckedTextView mDisactive = (CheckedTextView) mRootView.findViewById(R.fragmentExpiryDateDetail.disactiveNotification);
						mDisactive.setChecked(false);
						
						updateNotificationLayout(true, mRootView);
					}
				}
			});
			
			final CheckedTextView mDisactive = (CheckedTextView) mView.findViewById(R.fragmentExpiryDateDetail.disactiveNotification);
			mDisactive.setText(mLanguageUtils.loadTraduction(5));
			mDisactive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Mirror of the handler above: it acts only when notifications are currently
					// on.
					if(mExpiryNotificationActive == NOTIFICATION_ACTIVE){
						
						mExpiryNotificationActive = NOTIFICATION_DISACTIVE;
						mDisactive.setChecked(true);
						CheckedTextView mActive = (CheckedTextView) mRootView.findViewById(R.fragmentExpiryDateDetail.activeNotification);
						mActive.setChecked(false);
						
						updateNotificationLayout(false, mRootView);
					}
				}
			});
			
			// The boxes and row colours start from the value loaded in onAttach or onCreate.
			if(mExpiryNotificationActive == NOTIFICATION_DISACTIVE){
				
				mActive.setChecked(false);
				mDisactive.setChecked(true);
				updateNotificationLayout(false, mView);
			}
			else{
				
				mActive.setChecked(true);
				mDisactive.setChecked(false);
				updateNotificationLayout(true, mView);
			}
			
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.advanceTitle)).setText(mLanguageUtils.loadTraduction(8));
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.advanceDescription)).setText(mLanguageUtils.loadTraduction(9));
			final ImageView mDecreaseAdvance = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.decreaseAdvance);
			mDecreaseAdvance.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Advance days and frequency are zero together. When days drop to 0, frequency
					// is cleared too and both decrease buttons are hidden, so neither can go
					// negative. Otherwise the frequency stays at or below the days.
					mExpiryAdvancedDays--;
					if(mExpiryAdvancedDays == 0){
						
						v.setVisibility(View.GONE);
						mExpiryFrequency = 0;
						ImageView mDecreaseFrequency = (ImageView) mRootView.findViewById(R.fragmentExpiryDateDetail.decreaseFrequency);
						mDecreaseFrequency.setVisibility(View.GONE);
					}
					else if(mExpiryFrequency > mExpiryAdvancedDays)
						mExpiryFrequency = mExpiryAdvancedDays;
					updateAdvancedDaysText();
					updateFrequencyText();
				}
			});
			
			final ImageView mIncreaseAdvance = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.increaseAdvance);
			mIncreaseAdvance.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Raising the days from 0 also sets the frequency to 1, so the two leave zero
					// together. Example: days 0, frequency 0 gives days 1, frequency 1, with both
					// decrease buttons shown. With days already above 0 the frequency is left as
					// it is.
					mExpiryAdvancedDays++;
					if(mExpiryAdvancedDays > 0){
						
						mDecreaseAdvance.setVisibility(View.VISIBLE);
						
						if(mExpiryFrequency == 0){
							
							mExpiryFrequency++;
							ImageView mDecreaseFrequency = (ImageView) mRootView.findViewById(R.fragmentExpiryDateDetail.decreaseFrequency);
							mDecreaseFrequency.setVisibility(View.VISIBLE);
						}
					}
					updateAdvancedDaysText();
					updateFrequencyText();
				}
			});
			
			// With no days to remove, the decrease button starts hidden.
			if(mExpiryAdvancedDays == 0)
				mDecreaseAdvance.setVisibility(View.GONE);
			
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.frequencyTitle)).setText(mLanguageUtils.loadTraduction(17));
			((TextView) mView.findViewById(R.fragmentExpiryDateDetail.frequencyDescription)).setText(mLanguageUtils.loadTraduction(18));
			final ImageView mDecreaseFrequency = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.decreaseFrequency);
			mDecreaseFrequency.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Reaching frequency 0 also clears the days and hides both decrease buttons,
					// so the two values are zero together; otherwise the days stay unchanged.
					// Example: days 7, frequency 1 gives frequency 0 and days 0.
					mExpiryFrequency--;
					if(mExpiryFrequency == 0){
						
						v.setVisibility(View.GONE);
						mExpiryAdvancedDays = 0;
						mDecreaseAdvance.setVisibility(View.GONE);
					}
					updateAdvancedDaysText();
					updateFrequencyText();
				}
			});
			
			final ImageView mIncreaseFrequency = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.increaseFrequency);
			mIncreaseFrequency.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The frequency may not exceed the days, so pushing it past them raises the
					// days by one. Example: days 3, frequency 3 gives frequency 4, days 4. From 0
					// and 0, both become 1 and both decrease buttons show.
					mExpiryFrequency++;
					if(mExpiryFrequency > 0){
						
						mDecreaseFrequency.setVisibility(View.VISIBLE);
						
						if(mExpiryFrequency > mExpiryAdvancedDays){
							
							mExpiryAdvancedDays++;
						}
						mDecreaseAdvance.setVisibility(View.VISIBLE);
					}
					updateAdvancedDaysText();
					updateFrequencyText();
				}
			});
			
			// With a frequency of 0 there is nothing to lower, so its decrease button starts
			// hidden.
			if(mExpiryFrequency == 0)
				mDecreaseFrequency.setVisibility(View.GONE);
		}
		return mView;
    }
	
	/**
	 * Recolours the side stripe and the advance and frequency rows for the on or off state. It
	 * hides the increase buttons when off, so the values can't change. Decrease buttons show only
	 * when on and days are above 0. Every widget is looked up in the given view, so that view must
	 * be the inflated root.
	 */
	private void updateNotificationLayout(boolean active, View mView){
		
		final String mLateralColor = active ?  LATERAL_COLOR_ACTIVE : LATERAL_COLOR_DISACTIVE; 
		final String mTitleColor = active ?  TITLE_COLOR_ACTIVE : TITLE_COLOR_DISACTIVE; 
		final String mDescriptionColor = active ?  DESCRIPTION_COLOR_ACTIVE : DESCRIPTION_COLOR_DISACTIVE; 
		
		LinearLayout mLateralStripe = (LinearLayout) mView.findViewById(R.fragmentExpiryDateDetail.lateralColor);
		mLateralStripe.setBackgroundColor(Color.parseColor(mLateralColor));

		TextView mAdvanceTitle = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.advanceTitle);
		mAdvanceTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mAdvanceDescription = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.advanceDescription);
		mAdvanceDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		ImageView mDecreaseAdvance = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.decreaseAdvance);
		mDecreaseAdvance.setVisibility((mExpiryAdvancedDays > 0 && active) ? View.VISIBLE : View.GONE);
		
		TextView mAdvance = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.advance);
		mAdvance.setTextColor(Color.parseColor(mDescriptionColor));
		// Enabled state follows the notification state along with the colour.
		mAdvance.setEnabled(active);
		
		ImageView mIncreaseAdvance = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.increaseAdvance);
		mIncreaseAdvance.setVisibility(active ? View.VISIBLE : View.GONE);
		
		TextView mFrequencyTitle = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.frequencyTitle);
		mFrequencyTitle.setTextColor(Color.parseColor(mTitleColor));
		
		TextView mFrequencyDescription = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.frequencyDescription);
		mFrequencyDescription.setTextColor(Color.parseColor(mDescriptionColor));
		
		ImageView mDecreaseFrequency = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.decreaseFrequency);
		mDecreaseFrequency.setVisibility((mExpiryAdvancedDays > 0 && active) ? View.VISIBLE : View.GONE);
		
		TextView mFrequency = (TextView) mView.findViewById(R.fragmentExpiryDateDetail.frequency);
		mFrequency.setTextColor(Color.parseColor(mDescriptionColor));
		mFrequency.setEnabled(active);
		
		ImageView mIncreaseFrequency = (ImageView) mView.findViewById(R.fragmentExpiryDateDetail.increaseFrequency);
		mIncreaseFrequency.setVisibility(active ? View.VISIBLE : View.GONE);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a RESULT_OK reply carrying a "field" bundle changes the selection. A bundle without
		// "ID" sets the field ID to -1 and leaves the label as it is; a real ID also updates the
		// label.
		Bundle mParam = null;
	    switch (requestCode) {
	    case(SELECTION_FIELD):
	        if (resultCode == Activity.RESULT_OK) {
	        	if(data != null){
	        		
	            	mParam = data.getBundleExtra("field");
	            	if(mParam != null) {
	            		
	            		mExpiryFieldID = mParam.getInt("ID", -1);
	            		if(mExpiryFieldID != -1){
            			
		            		setFieldText(mExpiryFieldID);
		            		Log.d(TAG, "Impostato campo con ID: " + Integer.toString(mExpiryFieldID));
	            		}
	            	}
				}
	        }
	    	break;
	    }
	}
	
	/**
	 * Reloads the field by ID and shows its description; if the row doesn't exist, the label keeps
	 * its previous text. The fragment's view must already exist.
	 */
	private void setFieldText(int fieldID){

		DBCategoryField mFieldTable = new DBCategoryField();
    	DatabaseResult mResult = mFieldTable.LoadByID(fieldID);
    	if(mResult.getResult() == DatabaseResult.Loading.EXISTS){

    		TextView mField = (TextView) getView().findViewById(R.fragmentExpiryDateDetail.field);
    		mField.setText(mFieldTable.getDescription());
    	}
	}
	
	/**
	 * Days text: translation 10 for zero, otherwise the count followed by translation 11 for
	 * exactly 1 or translation 12 for more. Example: 3 gives "3 " plus translation 12.
	 */
	private void updateAdvancedDaysText(){
		
		final String mAdvanceText;
		if(mExpiryAdvancedDays == 0)
			mAdvanceText = mLanguageUtils.loadTraduction(10);
		else
			mAdvanceText = Integer.toString(mExpiryAdvancedDays) + " " + 
							(mExpiryAdvancedDays == 1 ? mLanguageUtils.loadTraduction(11) : mLanguageUtils.loadTraduction(12));
		((TextView) getView().findViewById(R.fragmentExpiryDateDetail.advance)).setText(mAdvanceText);
	}
	
	/**
	 * Frequency text: translation 13 for 0, 14 for 1, otherwise translation 15, the number and
	 * translation 16 joined by spaces. Example: 4 gives translation 15, " 4 ", translation 16.
	 * Each ' ' char is appended as a space because the left side is already a String.
	 */
	private void updateFrequencyText(){
		
		final String mFrequencyText = mExpiryFrequency == 0 ? mLanguageUtils.loadTraduction(13) :
										(mExpiryFrequency == 1 ? mLanguageUtils.loadTraduction(14) :
										mLanguageUtils.loadTraduction(15) + ' ' 
										+ Integer.toString(mExpiryFrequency) + ' ' + mLanguageUtils.loadTraduction(16));
		((TextView) getView().findViewById(R.fragmentExpiryDateDetail.frequency)).setText(mFrequencyText);
	}
}
