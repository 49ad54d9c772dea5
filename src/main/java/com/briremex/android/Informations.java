/*
 * Shows an information screen whose text is translation 1, with the app version from string
 * resources put into its format placeholder, under an action-bar title from translation 2. The
 * action bar's back item closes the activity, and finish adds a fade transition.
 */
package com.briremex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

public class Informations extends Activity {

	private LanguageUtils mLanguageUtils;
	
	@Override 
	public void onCreate(Bundle icicle) { 
		
		super.onCreate(icicle);
		
		setContentView(R.layout.screen_informations);
		
		mLanguageUtils = new LanguageUtils(this, Informations.class, SettingsUtils.loadLanguage());
		((TextView) findViewById(R.informations.text)).setText(String.format(mLanguageUtils.loadTraduction(1), getResources().getString(R.string.app_version)));
		
		((TextView) findViewById(R.actionbarInformation.screenTitle)).setText(mLanguageUtils.loadTraduction(2));
		LinearLayout mPrevious = (LinearLayout) findViewById(R.actionbarInformation.previous);
		mPrevious.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               finish();
            }
        });
	}
	
	
	/**
	 * Each call to finish, from the back item or elsewhere, passes through here, so closing always
	 * fades.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
