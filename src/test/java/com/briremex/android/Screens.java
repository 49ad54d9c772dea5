/*
 * Static helpers shared by the screen tests, built on Robolectric's shadows. They run the main
 * looper, pull the intents activities started, reach the QuickAction popup, send touches, read
 * texts, and save the categories and fields a test starts from. Intents are consumed as they are
 * read, so the order of started calls matters.
 */
package com.briremex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.TextView;

import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryField;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the screen tests share: the looper, started screens, popups, touches, texts and the records they start from. */
final class Screens {

	private Screens() {
	}

	/**
	 * Runs everything due in the next second of main-looper time, long enough for delayed work
	 * such as a long-press timer.
	 */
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

	/** Next activity of that class started by a screen, skipping others (the intro); null if none. */
	static Intent started(Activity activity, Class<?> screen) {
		Intent mIntent;
		// Each call removes every intent it reads from the shadow's queue, so a skipped intent is
		// gone. A second call for the same class returns the next such start.
		while ((mIntent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (screen.getName().equals(mIntent.getComponent().getClassName())) {
				return mIntent;
			}
		}
		return null;
	}

	/** The next intent that activity started for the given screen, which must be there. */
	static Intent next(Activity activity, Class<?> screen) {
		Intent mIntent = started(activity, screen);
		assertNotNull(screen.getSimpleName() + " not started", mIntent);
		return mIntent;
	}

	/** The item views of the QuickAction shown last. */
	static ViewGroup popupItems() {
		PopupWindow mPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(mPopup.isShowing());
		// R.id.tracks is the popup's container of item views.
		return (ViewGroup) mPopup.getContentView().findViewById(R.id.tracks);
	}

	static void touch(View view, int action, int x, int y) {
		long mNow = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the meta state is 0.
		MotionEvent mEvent = MotionEvent.obtain(mNow, mNow, action, x, y, 0);
		view.dispatchTouchEvent(mEvent);
		// Returns the event to the pool once it has been dispatched.
		mEvent.recycle();
	}

	static int center(View view) {
		// Vertical midpoint in the parent's coordinates, taken from top and bottom.
		return (view.getTop() + view.getBottom()) / 2;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int category(String title, String description, int order, String icon) {
		DBCategory mCategory = new DBCategory();
		mCategory.setTitle(title);
		mCategory.setDescription(description);
		mCategory.setOrder(order);
		mCategory.setIcon(icon);
		mCategory.Save();
		// The ID is read after Save, so callers get the key the saved record holds.
		return mCategory.getID();
	}

	static int categoryField(int categoryID, String description, int order) {
		DBCategoryField mField = new DBCategoryField();
		mField.setDescription(description);
		mField.setOrder(order);
		mField.setCategoryID(categoryID);
		mField.Save();
		return mField.getID();
	}
}
