/*
 * Intro screen shown as three swipeable pages. On creation it stores in the settings table that
 * the intro has been shown, with a toast if the save reports an error. It then builds a pager
 * adapter over the three page fragments, titled "1" to "3". Its static locale, read from settings
 * when the class loads, is also what the page fragments use to pick their localized images.
 */
package com.briremex.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.FragmentAdapter;

import java.util.List;
import java.util.Vector;

public class Intro extends FragmentActivity {
	
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	private static final String TAG = "SD " + Intro.class.getSimpleName();
	/**
	 * Set when the class is loaded, not on each onCreate; IntroFragmentPageOne reads it to choose
	 * its background image.
	 */
	public static String mLanguageLocale = SettingsUtils.loadLanguage();
	
	@Override 
	public void onCreate(Bundle icicle) { 
		
		super.onCreate(icicle);
		
		setContentView(R.layout.screen_intro);
		
		mContext = this;
		
		mLanguageUtils = new LanguageUtils(mContext, Intro.class, mLanguageLocale);
		
		// SHOWED_INTRO is stored as "1" every time this screen is created. A result of ERROR is
		// treated as a failed save: the user sees translation 1 and the error message is logged.
		DBSetting mSettingTable = new DBSetting();
		mSettingTable.setSetting(ENUSettings.SHOWED_INTRO);
		mSettingTable.setValue(Integer.toString(1));
		DatabaseResult mSaveResult = mSettingTable.saveBySetting();
		if(mSaveResult.getResult() == DatabaseResult.Saving.ERROR){
			
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(1), Toast.LENGTH_SHORT).show();
			Log.e(TAG, mSaveResult.getErrorMessage());
		}
		
		//Create an object of our custom pager adapter and pass the fragments to it.
		final String[] mFragmentsName =
        {
                "1",
                "2",
                "3"
        };
		
		// List order is page order, and it must line up with mFragmentsName, which gives one title
		// for each fragment.
		List<Fragment> mFragmentsList = new Vector<Fragment>();
		mFragmentsList.add(Fragment.instantiate(mContext, IntroFragmentPageOne.class.getName()));
		mFragmentsList.add(Fragment.instantiate(mContext, IntroFragmentPageTwo.class.getName()));
		mFragmentsList.add(Fragment.instantiate(mContext, IntroFragmentPageThree.class.getName()));
		FragmentAdapter mPagerAdapter  = new FragmentAdapter(getSupportFragmentManager(), mFragmentsList, mFragmentsName);
		ViewPager mPager = (ViewPager) findViewById(R.intro.viewPager);
		mPager.setAdapter(mPagerAdapter);
	}
	
	/**
	 * Closing the intro fades out, like the other screens.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
