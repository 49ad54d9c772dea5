/*
 * Lets the user create or edit an expiry date across two swipeable pages, a calendar and a detail
 * fragment, tied to a title indicator. The screen is in edit mode when the launching intent
 * carries an "expiryDate" bundle, which changes the title, the button label and the button icon.
 * The set button reads static fields held by the two fragment classes, so those fragments must
 * have filled them before it is pressed. If the date and field are both chosen, it returns them in
 * an "expiryDate" bundle with RESULT_OK; otherwise it shows a toast. Every exit goes through the
 * overridden finish, so it always fades.
 */
package com.briremex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.FragmentAdapter;
import com.briremex.widget.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

public class SetExpiryDate extends FragmentActivity {
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	
	// Impostata a true se in modalità modifica data di scadenza
	private boolean mIsEditMode = false;

	/**
	 * Being public and static, this holds the pager of the most recently created instance and can
	 * be reached without a reference to the activity.
	 */
	public static ViewPager mPager;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.screen_set_expiry_date);
		
		mContext = this;
		
		// Attiva i servizi di traduzione
		mLanguageUtils = new LanguageUtils(mContext, SetExpiryDate.class, SettingsUtils.loadLanguage());

		// Only the presence of the bundle is checked here; its contents are not read in this
		// class.
		if(getIntent().getBundleExtra("expiryDate") != null) {
			mIsEditMode = true;
		}
		
		TextView mScreenTitle = (TextView)findViewById(R.actionbarSetExpiryDate.screenTitle);
		// The title is translation 6 for a new date and translation 7 in edit mode.
		mScreenTitle.setText((!mIsEditMode ? mLanguageUtils.loadTraduction(6) : mLanguageUtils.loadTraduction(7)));
		
		// Carico i fragments
		List<Fragment> mFragmentsList = new Vector<Fragment>();
		// The order of this list must match mFragmentsName: page 0 is the calendar, labelled
		// translation 1, and page 1 is the detail, labelled translation 2.
		mFragmentsList.add(Fragment.instantiate(mContext, ExpiryDateFragmentCalendar.class.getName())); // Calendario
		mFragmentsList.add(Fragment.instantiate(mContext, ExpiryDateFragmentDetail.class.getName())); // Dettaglio
		
		// Carico i nomi dei fragments
		String[] mFragmentsName = new String[] {
				mLanguageUtils.loadTraduction(1),
				mLanguageUtils.loadTraduction(2)
		};
		
		FragmentAdapter mPagerAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentsList, mFragmentsName);
	    mPager = (ViewPager)findViewById(R.setExpiryDate.viewPager);
	    mPager.setAdapter(mPagerAdapter);
	    
	    TitlePageIndicator mPageIndicator = (TitlePageIndicator)findViewById(R.setExpiryDate.pageIndicator);
	    mPageIndicator.setViewPager(mPager);
	    mPageIndicator.setCurrentItem(0);
		
		// Previous
		LinearLayout mPrevious = (LinearLayout)findViewById(R.actionbarSetExpiryDate.previous);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Set
		Button mSetButton = (Button)findViewById(R.setExpiryDate.set);
		mSetButton.setText(mLanguageUtils.loadTraduction(5));
		mSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date is checked first. For example, with no date chosen the toast shows
				// translation 4 even if no field is chosen either. With a date but a field id of
				// -1, it shows translation 3 and the screen stays open.
				if(ExpiryDateFragmentCalendar.mExpiryDate != null) {
					if(ExpiryDateFragmentDetail.mExpiryFieldID != -1) {
						Intent mIntent = new Intent();
						
						Bundle mParams = new Bundle();
						mParams.putInt("ID", ExpiryDateFragmentDetail.mExpiryDateID);
						mParams.putInt("fieldID", ExpiryDateFragmentDetail.mExpiryFieldID);
						mParams.putString("date", ExpiryDateFragmentCalendar.mExpiryDate);
						mParams.putInt("notificationActive", ExpiryDateFragmentDetail.mExpiryNotificationActive);
						mParams.putInt("advancedDays", ExpiryDateFragmentDetail.mExpiryAdvancedDays);
						mParams.putInt("frequency", ExpiryDateFragmentDetail.mExpiryFrequency);
						mParams.putString("lastNotification", ExpiryDateFragmentCalendar.mExpiryLastNotification);
					
						// This is the same key that onCreate checks to decide on edit mode.
						mIntent.putExtra("expiryDate", mParams);
				        setResult(RESULT_OK, mIntent);
				        
				        finish();
					} else {
						Toast.makeText(mContext, mLanguageUtils.loadTraduction(3), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, mLanguageUtils.loadTraduction(4), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		if(mIsEditMode) {
			// Inside this branch mIsEditMode is true, so the label becomes translation 8.
			mSetButton.setText(!mIsEditMode ? mLanguageUtils.loadTraduction(5) : mLanguageUtils.loadTraduction(8));
			
		    Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.icon_save);
		    mSetButton.setCompoundDrawables(mDrawable, null, null, null);
		}
	}
	
	/**
	 * Gestisce correttamente le animazioni di uscita
	 */
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition (R.anim.fade_in, R.anim.fade_out);
	}
}
