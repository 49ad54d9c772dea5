/*
 * Shows the second intro page by inflating its layout and setting a background drawable chosen by
 * the current intro locale, which is looked up by field name through reflection.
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

public class IntroFragmentPageTwo extends Fragment {

	private final String TAG = "SD " + IntroFragmentPageTwo.class.getSimpleName();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view is returned when there is no container to attach it to.
		if (container == null) {
			return null;
		}

		LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.fragment_intro_page_two, container, false);

		try {
			// The name is "intro_page_two_" plus the locale. If no such drawable exists, the error
			// is logged and the layout keeps its own background.
			Field mField = R.drawable.class.getField("intro_page_two_" + Intro.mLanguageLocale);
			int mFieldRes = mField.getInt(R.drawable.class);
			mView.setBackgroundResource(mFieldRes);
		} catch (NoSuchFieldException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalAccessException error) {
			Log.e(TAG, error.getMessage());
		} catch (IllegalArgumentException error) {
			Log.e(TAG, error.getMessage());
		}

		return mView;
	}

}
