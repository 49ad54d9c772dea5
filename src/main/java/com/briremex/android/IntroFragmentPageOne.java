/*
 * First intro page: it inflates its layout and uses as background the drawable named
 * "intro_page_one_" plus Intro's locale, found by reflection on R.drawable.
 */
package com.briremex.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class IntroFragmentPageOne extends Fragment {
	
	private final String TAG = "SD " + IntroFragmentPageOne.class.getSimpleName();
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}

	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        if (container == null)
            return null;
        LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.fragment_intro_page_one, container, false);
        
        // Background drawable is picked by the current language locale
        try {
			// Example: locale "en" looks up R.drawable.intro_page_one_en. If no such drawable
			// exists, the error is logged and the layout keeps its own background. For a static
			// field, getInt ignores its argument.
			Field field = R.drawable.class.getField("intro_page_one_" + Intro.mLanguageLocale);
			int introID = field.getInt(R.drawable.class);
			mLayout.setBackgroundResource(introID);
		} catch (NoSuchFieldException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalAccessException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalArgumentException error) {
			Log.e(TAG, error.getMessage());
		}
       
        return mLayout;
    }
}
