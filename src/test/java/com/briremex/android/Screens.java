package com.briremex.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the screen tests share: the looper, started screens, popups, touches. */
final class Screens {

	private Screens() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static Bundle bundle(int id) {
		Bundle mBundle = new Bundle();
		mBundle.putInt("ID", id);
		return mBundle;
	}

	/** The next intent that activity started for the given screen. */
	static Intent next(Activity activity, Class<?> started) {
		Intent mIntent;
		while ((mIntent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (started.getName().equals(mIntent.getComponent().getClassName())) {
				return mIntent;
			}
		}
		fail(started.getSimpleName() + " not started");
		return null;
	}

	/** The item views of the QuickAction shown last. */
	static ViewGroup popupItems() {
		PopupWindow mPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(mPopup.isShowing());
		return (ViewGroup) mPopup.getContentView().findViewById(R.id.tracks);
	}

	static void touch(View view, int action, int x, int y) {
		long mNow = SystemClock.uptimeMillis();
		MotionEvent mEvent = MotionEvent.obtain(mNow, mNow, action, x, y, 0);
		view.dispatchTouchEvent(mEvent);
		mEvent.recycle();
	}

	static int center(View view) {
		return (view.getTop() + view.getBottom()) / 2;
	}
}
