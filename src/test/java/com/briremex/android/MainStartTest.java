/*
 * Starts Main on a fresh Robolectric install and checks what it fires and shows: the local
 * service, the intro shown once, the empty category list, and a database that cannot open. Each
 * test builds its own activities and reads the started intents from their shadows. The database is
 * closed after every test.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briremex.database.Database;
import com.briremex.helpers.SettingsUtils;
import com.briremex.service.LocalService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start on a fresh install, and the intro. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@After
	public void tearDown() {
		Database.close();
	}

	@Test
	public void freshStartOpensDatabaseStartsServiceShowsIntroThenEmptyList() {
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();

		// The service intent names LocalService by its action string, not by a component.
		Intent mService = shadowOf(mMain).getNextStartedService();
		assertEquals("com.briremex.service.LocalService", mService.getAction());
		Intent mIntro = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intro.class.getName(), mIntro.getComponent().getClassName());

		// With no categories yet, the empty view, its message and the add button are shown.
		assertEquals(View.VISIBLE, mMain.findViewById(R.main.empty).getVisibility());
		assertEquals(mMain.getString(R.string.en_Main_11), ((TextView) mMain.findViewById(R.main.emptyMessage)).getText().toString());
		assertEquals(mMain.getString(R.string.en_Main_2), ((Button) mMain.findViewById(R.main.addCategory)).getText().toString());
	}

	@Test
	public void aDatabaseThatCannotOpenIsReportedAndMainAndItsServiceClose() {
		// A folder where the database file goes
		File mPath = RuntimeEnvironment.getApplication().getDatabasePath("BrireMex.db");
		// mkdirs returns false if the folder is already there, so the assertion also catches a
		// leftover folder.
		assertTrue(mPath.mkdirs());
		// Only create runs. Main is expected to report the failure with toast _5 and finish there.
		ActivityController<Main> mController = Robolectric.buildActivity(Main.class).create();
		assertEquals(mController.get().getString(R.string.en_Main_5), ShadowToast.getTextOfLatestToast());
		assertTrue(mController.get().isFinishing());
		Intent mService = shadowOf(mController.get()).getNextStartedService();
		// Robolectric does not run started services on its own, so the requested service is
		// created and destroyed by hand. After destroy it no longer reports itself started.
		Robolectric.buildService(LocalService.class, mService).create().destroy();
		assertFalse(LocalService.isStarted());
		mController.destroy();
		// Removes the folder so the database path is free again.
		assertTrue(mPath.delete());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void theAddButtonsIconTakesTheSizeItsLayoutGives() {
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		// typeOfDensity 3 is 48 px, where an hdpi screen scales the icon to 72
		assertEquals(48, ((Button) mMain.findViewById(R.main.addCategory)).getCompoundDrawables()[0].getBounds().width());
	}

	@Test
	public void introPagesThroughThreeLocalisedPagesOnceAndCloses() {
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		Intent mIntroIntent = shadowOf(mMain).getNextStartedActivity();
		ActivityController<Intro> mController = Robolectric.buildActivity(Intro.class, mIntroIntent).setup();
		Intro mIntro = mController.get();
		assertTrue(SettingsUtils.isShowedIntro());

		ViewPager mPager = (ViewPager) mIntro.findViewById(R.intro.viewPager);
		assertEquals(3, mPager.getAdapter().getCount());
		// Item 2 is the third page. Idling the main looper lets the pager build that page before
		// its close button is looked up.
		mPager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Button mClose = (Button) mIntro.findViewById(R.fragmentIntroPageThree.close);
		// The page root is the close button's parent. Its background is expected to come from the
		// English image, since English is the language here.
		View mPageThree = (View) mClose.getParent();
		assertEquals(R.drawable.intro_page_three_en, shadowOf(mPageThree.getBackground()).getCreatedFromResId());
		assertEquals(mIntro.getString(R.string.en_IntroFragmentPageThree_1), mClose.getText().toString());
		mClose.performClick();
		assertTrue(mIntro.isFinishing());

		// The next start does not show it again
		Main mAgain = Robolectric.buildActivity(Main.class).setup().get();
		Intent mNext = shadowOf(mAgain).getNextStartedActivity();
		// mNext may be null when Main starts nothing, so only an Intro intent fails the test.
		assertFalse(mNext != null && Intro.class.getName().equals(mNext.getComponent().getClassName()));
	}
}
