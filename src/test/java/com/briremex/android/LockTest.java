/*
 * Drives the app-lock screens through Robolectric against the app's own database. lockedApp turns
 * the lock on with a stored code and closes Main once, so the app counts as blocked. Each test
 * then starts Main again, takes the SblockCombination intent Main fires, builds that screen from
 * it and types codes with enter. Results go back to the calling screen through SettingsTest.back.
 * Settings are written straight to the setting table with store. The database and the static exit
 * counter are reset after every test, since all tests share them.
 */
package com.briremex.android;

import static com.briremex.android.SettingsTest.back;
import static com.briremex.android.SettingsTest.openSettings;
import static com.briremex.android.Screens.idle;
import static com.briremex.android.Screens.started;
import static com.briremex.android.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.DateUtils;
import com.briremex.helpers.ENUCategories;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.Odometer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The lock, the code reset, and the attempt counting and the automatic block by time. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Closes the database and puts Main's static exit counter back to 0, so a value left by one
	 * test does not reach the next.
	 */
	@After
	public void tearDown() {
		Database.close();
		Main.EXIT_REQUESTED = 0;
	}

	/** Stores a setting through the app's own setting table. */
	private static void store(int category, int setting, String value) {
		// Category and setting together pick the row being saved. The assertion stops the test at
		// once if the save does not report SUCCESS, rather than later with a less clear failure.
		DBSetting mSetting = new DBSetting();
		mSetting.setCategory(category);
		mSetting.setSetting(setting);
		mSetting.setValue(value);
		assertEquals(DatabaseResult.Saving.SUCCESS, mSetting.saveBySetting().getResult());
	}

	/** Main with the lock on (code 12345) closed once, so that the app is blocked. */
	private static void lockedApp() throws Exception {
		// Main is set up first so the database is open before store writes to it. The code is
		// stored through CryptoUtils.md5, not as plain digits. The app is expected to count as
		// blocked only after Main goes through pause, stop and destroy, which the two assertions
		// around that call check.
		ActivityController<Main> mController = Robolectric.buildActivity(Main.class).setup();
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.SBLOCK_ACTIVATION, "1");
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.SBLOCK_CODE, CryptoUtils.md5("12345"));
		assertFalse(SettingsUtils.isBlocked());
		mController.pause().stop().destroy();
		assertTrue(SettingsUtils.isBlocked());
	}

	/**
	 * Sets the whole code on the odometer at once and then presses confirm, as a user finishing
	 * the entry would.
	 */
	private static void enter(SblockCombination lock, int code) {
		((Odometer) lock.findViewById(R.sblockCombination.odometer)).setValue(code);
		lock.findViewById(R.sblockCombination.confirm).performClick();
	}

	@Test
	public void closingMainBlocksAndResumedScreensAskTheCode() throws Exception {
		lockedApp();
		ActivityController<Main> mController = Robolectric.buildActivity(Main.class).setup();
		Main mMain = mController.get();
		// Main is expected to send the lock screen with scope "sblock". started skips the intro
		// intent that a fresh Main also fires.
		Intent mRequest = started(mMain, SblockCombination.class);
		assertEquals("sblock", mRequest.getStringExtra("scope"));
		SblockCombination mLock = Robolectric.buildActivity(SblockCombination.class, mRequest).setup().get();
		assertEquals(mMain.getString(R.string.en_SblockCombination_4), ((Button) mLock.findViewById(R.sblockCombination.confirm)).getText().toString());
		// The reset button stays hidden because this test stores no reset question.
		assertEquals(View.GONE, mLock.findViewById(R.sblockCombination.reset).getVisibility());
		enter(mLock, 11111);
		assertEquals(mMain.getString(R.string.en_SblockCombination_11), ShadowToast.getTextOfLatestToast());
		// A wrong code only shows toast _11; the lock screen stays open for another try.
		assertFalse(mLock.isFinishing());
		enter(mLock, 12345);
		// The right code finishes the lock screen, and back hands its result to Main, which then
		// stays open and is no longer blocked.
		back(mMain, mRequest, mLock);
		assertFalse(mMain.isFinishing());
		assertFalse(SettingsUtils.isBlocked());

		// Automatic block after 1 idle minute: the last operation was 2 minutes ago
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.AUTOMATIC_BLOCK, "1");
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.LAST_OPERATION, Long.toString(DateUtils.getCurrentMillisecond() - 120000));
		// The last operation was 120000 ms ago, past the 1 minute set, so opening Settings is
		// expected to ask for the code from that screen.
		Settings mSettings = openSettings(mMain);
		mRequest = started(mSettings, SblockCombination.class);
		assertEquals("sblock", mRequest.getStringExtra("scope"));
		mLock = Robolectric.buildActivity(SblockCombination.class, mRequest).setup().get();
		// Cancel is pressed instead of entering a code. The lock finishes and Settings closes on
		// its result. Main then closes on its next resume, with EXIT_REQUESTED left at 0.
		mLock.findViewById(R.sblockCombination.cancel).performClick();
		back(mSettings, mRequest, mLock);
		assertTrue(mSettings.isFinishing());
		mController.pause().resume();
		assertTrue(mMain.isFinishing());
		assertEquals(0, Main.EXIT_REQUESTED);
	}

	@Test
	public void aLongPressStepsADigitBack() throws Exception {
		lockedApp();
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		SblockCombination mLock = Robolectric.buildActivity(SblockCombination.class, started(mMain, SblockCombination.class)).setup().get();
		Odometer mOdometer = (Odometer) mLock.findViewById(R.sblockCombination.odometer);
		TextView mFirst = (TextView) mOdometer.getChildAt(0);
		// Presses the first digit near its centre and lets one second of looper time pass, so a
		// long press can register, before releasing.
		touch(mFirst, MotionEvent.ACTION_DOWN, mFirst.getWidth() / 2, mFirst.getHeight() / 2);
		idle();
		touch(mFirst, MotionEvent.ACTION_UP, mFirst.getWidth() / 2, mFirst.getHeight() / 2);
		idle();
		// The first digit is the highest place of the value, so a 9 there with the other digits at
		// 0 reads as 90000.
		assertEquals("9", mFirst.getText().toString());
		assertEquals(90000, mOdometer.getValue());
	}

	@Test
	public void rightAnswerResetsTheCodeTo100() throws Exception {
		lockedApp();
		// Turns on code reset with a question and an md5 of the answer, so the lock screen shows
		// the reset button with text _6.
		store(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_ACTIVATION, "1");
		store(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_QUESTION, "Pet?");
		store(ENUCategories.RESET_SBLOCK_CODE, ENUSettings.RESET_SBLOCK_CODE_ANSWARE, CryptoUtils.md5("Rex"));
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		Intent mRequest = started(mMain, SblockCombination.class);
		SblockCombination mLock = Robolectric.buildActivity(SblockCombination.class, mRequest).setup().get();
		Button mReset = (Button) mLock.findViewById(R.sblockCombination.reset);
		assertEquals(View.VISIBLE, mReset.getVisibility());
		assertEquals(mMain.getString(R.string.en_SblockCombination_6), mReset.getText().toString());
		mReset.performClick();
		// The reset button opens ResetSblockCode with scope "reset". That screen shows the stored
		// question as its title and hides the question field.
		Intent mResetRequest = started(mLock, ResetSblockCode.class);
		assertEquals("reset", mResetRequest.getStringExtra("scope"));
		ResetSblockCode mResetCode = Robolectric.buildActivity(ResetSblockCode.class, mResetRequest).setup().get();
		assertEquals("Pet?", ((TextView) mResetCode.findViewById(R.resetSblockCodeCombination.answareTitle)).getText().toString());
		assertEquals(View.GONE, mResetCode.findViewById(R.resetSblockCodeCombination.question).getVisibility());
		EditText mAnswer = (EditText) mResetCode.findViewById(R.resetSblockCodeCombination.answare);
		// A wrong answer shows toast _8 and keeps the screen open.
		mAnswer.setText("Tom");
		mResetCode.findViewById(R.resetSblockCodeCombination.confirm).performClick();
		assertEquals(mMain.getString(R.string.en_ResetSblockCode_8), ShadowToast.getTextOfLatestToast());
		assertFalse(mResetCode.isFinishing());
		// The spaces around the right answer are expected to be ignored: " Rex " is accepted,
		// shows toast _7 and finishes the screen.
		mAnswer.setText(" Rex ");
		mResetCode.findViewById(R.resetSblockCodeCombination.confirm).performClick();
		assertEquals(mMain.getString(R.string.en_ResetSblockCode_7), ShadowToast.getTextOfLatestToast());
		assertTrue(mResetCode.isFinishing());

		// The new code stays in the lock's category, which turning the lock off deletes
		DBSetting mCode = new DBSetting();
		// Loads the code row by its setting alone, to see which category the reset stored it
		// under.
		mCode.loadBySetting(ENUSettings.SBLOCK_CODE);
		assertEquals(2, (int) mCode.getCategory());
		// The lock screen that opened the reset is still open. The old 12345 is now refused, and
		// only the reset code 100 unlocks it.
		enter(mLock, 12345);
		assertFalse(mLock.isFinishing());
		enter(mLock, 100);
		back(mMain, mRequest, mLock);
		assertFalse(SettingsUtils.isBlocked());
	}

	@Test
	public void wrongCodesAreCountedAndTheLastOneErasesAllData() throws Exception {
		lockedApp();
		// Allows three attempts before the erase. The Bank category gives data whose loss can be
		// checked.
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.DELETE_DATA_ATTEMPTS, "3");
		DBCategory mCategory = new DBCategory();
		mCategory.setTitle("Bank");
		mCategory.Save();
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		Intent mRequest = started(mMain, SblockCombination.class);
		SblockCombination mLock = Robolectric.buildActivity(SblockCombination.class, mRequest).setup().get();
		enter(mLock, 1);
		assertEquals(mMain.getString(R.string.en_SblockCombination_11), ShadowToast.getTextOfLatestToast());
		// The second wrong code shows a different toast, _12, and nothing is erased yet: the
		// category still loads.
		enter(mLock, 2);
		assertEquals(mMain.getString(R.string.en_SblockCombination_12), ShadowToast.getTextOfLatestToast());
		assertEquals(DatabaseResult.Loading.EXISTS, new DBCategory().Load().getResult());
		// The third wrong code reaches the limit of 3. It erases the data and closes the lock
		// screen, yet Main stays open and unblocked, with the intro still marked as shown.
		enter(mLock, 3);
		back(mMain, mRequest, mLock);
		assertFalse(mMain.isFinishing());
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBCategory().Load().getResult());
		assertFalse(SettingsUtils.isBlocked());
		assertTrue(SettingsUtils.isShowedIntro());

		// Settings still opens after the erase, lock off and in the device language
		Settings mSettings = openSettings(mMain);
		assertEquals(mMain.getString(R.string.en_Settings_21), ((TextView) mSettings.findViewById(R.actionbarSettings.title)).getText().toString());
		// _13 is the text a fresh install shows for the code, so the stored code is gone as well.
		assertEquals(mMain.getString(R.string.en_Settings_13), ((TextView) mSettings.findViewById(R.settings.sblockCode)).getText().toString());
	}

	@Test
	public void automaticBlockCountsWholeIdleMinutesAndNeedsTheLock() throws Exception {
		// Main is built so the database is open for store; the lock itself is not turned on yet.
		Robolectric.buildActivity(Main.class).setup();
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.AUTOMATIC_BLOCK, "2");
		long mNow = DateUtils.getCurrentMillisecond();
		// Lock off: an old last operation does not block
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.LAST_OPERATION, Long.toString(mNow - 600000));
		SettingsUtils.checkAutomaticBlock();
		assertFalse(SettingsUtils.isBlocked());

		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.SBLOCK_ACTIVATION, "1");
		// 110000 ms is 1 whole minute and 50 seconds, below the 2 set, so there is no block. The
		// check is also expected to record a new last operation at or after mNow.
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.LAST_OPERATION, Long.toString(mNow - 110000));
		SettingsUtils.checkAutomaticBlock();
		assertFalse(SettingsUtils.isBlocked());
		DBSetting mLast = new DBSetting();
		mLast.loadBySetting(ENUSettings.LAST_OPERATION);
		assertTrue(Long.parseLong(mLast.getValue()) >= mNow);

		// 121000 ms is 2 whole minutes, reaching the 2 set, so the check now blocks.
		store(ENUCategories.BLOCK_APPLICATION, ENUSettings.LAST_OPERATION, Long.toString(mNow - 121000));
		SettingsUtils.checkAutomaticBlock();
		assertTrue(SettingsUtils.isBlocked());
	}
}
