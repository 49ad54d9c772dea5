/*
 * Shows the third intro page. It inflates the layout, picks a background drawable for the current
 * locale by looking up its field name through reflection, and labels a close button that finishes
 * the hosting activity. onAttach stores the activity and builds the translation helper, and
 * onCreateView relies on both because the fragment is attached before its view is created.
 */
package com.briremex.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

import java.lang.reflect.Field;

public class IntroFragmentPageThree extends Fragment {

	private final String TAG = "SD " + IntroFragmentPageThree.class.getSimpleName();
	private Activity mActivity;
	private LanguageUtils mLanguageUtils;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mLanguageUtils = new LanguageUtils(mActivity, IntroFragmentPageThree.class, 
				SettingsUtils.loadLanguage());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means there is no parent view to draw into, so no layout is built.
		if (container == null) {
			return null;
		}

		RelativeLayout mView = (RelativeLayout) inflater.inflate(R.layout.fragment_intro_page_three, container, false);

		try {
			// The field name is the prefix plus the shared locale, so a locale of "en" looks up
			// R.drawable.intro_page_three_en. The field is static, so getInt ignores its argument.
			// Any lookup failure is only logged, and the layout keeps its own background.
			Field mField = R.drawable.class.getField("intro_page_three_" + Intro.mLanguageLocale);
			int mFieldRes = mField.getInt(R.drawable.class);
			mView.setBackgroundResource(mFieldRes);
		} catch (NoSuchFieldException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalAccessException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalArgumentException error) {
			Log.e(TAG, error.getMessage());
		}
		
		Button mCloseButton = (Button) mView.findViewById(R.fragmentIntroPageThree.close);
		mCloseButton.setText(mLanguageUtils.loadTraduction(1));
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole hosting activity, not just this page.
				mActivity.finish();
			}
		});

		return mView;
	}

}
