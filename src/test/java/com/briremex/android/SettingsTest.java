/*
 * Tests the Main menu, the Informations screen and the Settings screen, whose choices are kept
 * after Save and reloaded on the next visit. Settings opens child screens by intent: the lock, the
 * reset question and the language list. code and question build those screens, fill them and hand
 * a finished screen's result back, after which Settings shows its toast. back, menu and
 * openSettings are static so LockTest can use them too. After each test the database is closed and
 * the default locale restored.
 */
package com.briremex.android;

import static com.briremex.android.Screens.started;
import static com.briremex.android.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briremex.database.Database;
import com.briremex.widget.Odometer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The menu and informations, the settings, the languages, and the validations of Save. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Captured when JUnit creates the instance for a test, so tearDown can undo the
	 * Locale.setDefault calls the language tests make.
	 */
	private final Locale mDefaultLocale = Locale.getDefault();

	@After
	public void tearDown() {
		Database.close();
		Locale.setDefault(mDefaultLocale);
	}

	/** Hands the result of a finished screen back to its caller. */
	static void back(Activity caller, Intent request, Activity screen) {
		assertTrue(screen.isFinishing());
		// Robolectric does not deliver activity results by itself. This passes the finished
		// screen's result code and data to the caller as the reply to request.
		shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Main's "other" icon, then the menu item at that position. */
	static Intent menu(Main main, int item, Class<?> screen) {
		// The item is taken from the last popup shown, so the click on "other" must come first. In
		// these tests position 0 opens Settings and 1 opens Informations.
		main.findViewById(R.actionbarMain.other).performClick();
		View mContent = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) mContent.findViewById(R.id.tracks)).getChildAt(item).performClick();
		return started(main, screen);
	}

	static Settings openSettings(Main main) {
		return Robolectric.buildActivity(Settings.class, menu(main, 0, Settings.class)).setup().get();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the code row and confirms the odometer values in turn; returns the lock screen. */
	private SblockCombination code(Settings settings, String scope, int... values) {
		settings.findViewById(R.settings.sblockCodeRow).performClick();
		Intent mRequest = started(settings, SblockCombination.class);
		assertEquals(scope, mRequest.getStringExtra("scope"));
		SblockCombination mLock = Robolectric.buildActivity(SblockCombination.class, mRequest).setup().get();
		// Each value is confirmed on the same lock screen, as a user retrying, or entering a
		// second code, would.
		for (int mValue : values) {
			((Odometer) mLock.findViewById(R.sblockCombination.odometer)).setValue(mValue);
			mLock.findViewById(R.sblockCombination.confirm).performClick();
		}
		// Only a finished screen has a result to hand back. A screen still open after a refused
		// code is returned as it is, for the caller to check.
		if (mLock.isFinishing()) back(settings, mRequest, mLock);
		return mLock;
	}

	private ResetSblockCode question(Settings settings, String question, String answer) {
		settings.findViewById(R.settings.resetSblockCodeQuestionRow).performClick();
		Intent mRequest = started(settings, ResetSblockCode.class);
		ResetSblockCode mReset = Robolectric.buildActivity(ResetSblockCode.class, mRequest).setup().get();
		((EditText) mReset.findViewById(R.resetSblockCodeCombination.question)).setText(question);
		((EditText) mReset.findViewById(R.resetSblockCodeCombination.answare)).setText(answer);
		mReset.findViewById(R.resetSblockCodeCombination.confirm).performClick();
		// As in code, the result goes back only if the screen finished.
		if (mReset.isFinishing()) back(settings, mRequest, mReset);
		return mReset;
	}

	@Test
	public void menuOpensInformationsWithVersionAndPreviousClosesIt() {
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		Informations mInfo = Robolectric.buildActivity(Informations.class, menu(mMain, 1, Informations.class)).setup().get();
		View mContent = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup mItems = (ViewGroup) mContent.findViewById(R.id.tracks);
		// The menu popup holds two items, with the Settings label first and the Informations label
		// second.
		assertEquals(2, mItems.getChildCount());
		assertEquals(mMain.getString(R.string.en_Main_3), ((TextView) mItems.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		assertEquals(mMain.getString(R.string.en_Main_4), ((TextView) mItems.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());

		// The Informations text is the _1 format filled with app_version.
		assertEquals(String.format(mMain.getString(R.string.en_Informations_1), mMain.getString(R.string.app_version)), text(mInfo, R.informations.text));
		assertEquals(mMain.getString(R.string.en_Informations_2), text(mInfo, R.actionbarInformation.screenTitle));
		mInfo.findViewById(R.actionbarInformation.previous).performClick();
		assertTrue(mInfo.isFinishing());
	}

	@Test
	public void settingsAreChosenSavedAndShownOnTheNextVisit() {
		ActivityController<Main> mController = Robolectric.buildActivity(Main.class).setup();
		Main mMain = mController.get();
		Settings mSettings = openSettings(mMain);
		// A fresh install shows the lock off, the code row with _13 and the automatic block with
		// _14.
		assertTrue(((CheckedTextView) mSettings.findViewById(R.settings.disableBlock)).isChecked());
		assertEquals(mMain.getString(R.string.en_Settings_13), text(mSettings, R.settings.sblockCode));
		assertEquals(mMain.getString(R.string.en_Settings_14), text(mSettings, R.settings.automaticBlock));

		mSettings.findViewById(R.settings.enableBlock).performClick();
		assertTrue(((CheckedTextView) mSettings.findViewById(R.settings.enableBlock)).isChecked());
		// Code 0 is refused with toast _9 and the lock screen stays open. 12345 is then accepted,
		// and Settings shows toast _3 and text _12 on the code row.
		SblockCombination mLock = code(mSettings, "set", 0);
		assertEquals(mMain.getString(R.string.en_SblockCombination_9), toast());
		assertFalse(mLock.isFinishing());
		code(mSettings, "set", 12345);
		assertEquals(mMain.getString(R.string.en_Settings_3), toast());
		assertEquals(mMain.getString(R.string.en_Settings_12), text(mSettings, R.settings.sblockCode));

		mSettings.findViewById(R.settings.enableReset).performClick();
		// A question with an answer finishes the screen, and Settings shows toast _6.
		assertTrue(question(mSettings, "Pet?", "Rex").isFinishing());
		assertEquals(mMain.getString(R.string.en_Settings_6), toast());

		// Two presses give 2 minutes.
		mSettings.findViewById(R.settings.increaseMinutes).performClick();
		mSettings.findViewById(R.settings.increaseMinutes).performClick();
		assertEquals("After 2 minutes", text(mSettings, R.settings.automaticBlock));
		// One press shows 3 attempts. After one more press up and two down, the row shows _18
		// instead of a count.
		mSettings.findViewById(R.settings.increaseAttempts).performClick();
		assertEquals("After 3 wrong attempts", text(mSettings, R.settings.attempts));
		mSettings.findViewById(R.settings.increaseAttempts).performClick();
		mSettings.findViewById(R.settings.decreaseAttempts).performClick();
		mSettings.findViewById(R.settings.decreaseAttempts).performClick();
		assertEquals(mMain.getString(R.string.en_Settings_18), text(mSettings, R.settings.attempts));
		mSettings.findViewById(R.settings.resetTutorial).performClick();
		// Save stores every choice, shows toast _11 and closes Settings.
		mSettings.findViewById(R.settings.save).performClick();
		assertEquals(mMain.getString(R.string.en_Settings_11), toast());
		assertTrue(mSettings.isFinishing());

		// Back on Main the intro shows again
		started(mMain, Intro.class);
		mController.pause().resume();
		assertNotNull(started(mMain, Intro.class));

		Settings mAgain = openSettings(mMain);
		// The next visit reloads every choice, with _12 on the question row just as on the code
		// row once a code is set.
		assertTrue(((CheckedTextView) mAgain.findViewById(R.settings.enableBlock)).isChecked());
		assertTrue(((CheckedTextView) mAgain.findViewById(R.settings.enableReset)).isChecked());
		assertEquals(mMain.getString(R.string.en_Settings_12), text(mAgain, R.settings.resetSblockCodeQuestion));
		assertEquals("After 2 minutes", text(mAgain, R.settings.automaticBlock));
		assertEquals(mMain.getString(R.string.en_Settings_18), text(mAgain, R.settings.attempts));
		mAgain.findViewById(R.settings.resetSblockCodeQuestionRow).performClick();
		Intent mModify = started(mAgain, ResetSblockCode.class);
		// With a question stored, the row opens ResetSblockCode in "modify" scope, carrying the
		// stored question.
		assertEquals("modify", mModify.getStringExtra("scope"));
		assertEquals("Pet?", mModify.getStringExtra("question"));
		// The stored code is asked first, then a new one that is not 0
		SblockCombination mModifyLock = code(mAgain, "modify", 11111, 12345, 0);
		assertEquals(mMain.getString(R.string.en_SblockCombination_9), toast());
		// 11111 is refused and 12345 accepted. Then 0 is refused as the new code with toast _9,
		// and the screen's description now reads _10.
		assertEquals(mMain.getString(R.string.en_SblockCombination_10), text(mModifyLock, R.sblockCombination.description));
		((Odometer) mModifyLock.findViewById(R.sblockCombination.odometer)).setValue(222);
		mModifyLock.findViewById(R.sblockCombination.confirm).performClick();
		// The accepted new code comes back as the String extra "code", here "222".
		assertEquals("222", shadowOf(mModifyLock).getResultIntent().getStringExtra("code"));
	}

	@Test
	public void saveRefusesLockWithoutCodeAndResetWithoutQuestion() {
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		Settings mSettings = openSettings(mMain);
		mSettings.findViewById(R.settings.enableBlock).performClick();
		// Save with the lock on but no code is refused with toast _2.
		mSettings.findViewById(R.settings.save).performClick();
		assertEquals(mMain.getString(R.string.en_Settings_2), toast());

		code(mSettings, "set", 7);
		mSettings.findViewById(R.settings.enableReset).performClick();
		// With a code set but reset on and no question, Save is refused with toast _1 and Settings
		// stays open.
		mSettings.findViewById(R.settings.save).performClick();
		assertEquals(mMain.getString(R.string.en_Settings_1), toast());
		assertFalse(mSettings.isFinishing());

		// An empty question or answer is refused
		assertFalse(question(mSettings, " ", "Rex").isFinishing());
		assertEquals(mMain.getString(R.string.en_ResetSblockCode_6), toast());
		assertFalse(question(mSettings, "Pet?", "").isFinishing());
		assertEquals(mMain.getString(R.string.en_ResetSblockCode_5), toast());
		assertEquals(mMain.getString(R.string.en_Settings_13), text(mSettings, R.settings.resetSblockCodeQuestion));

		// Lock off saves and leaves nothing of the lock behind
		mSettings.findViewById(R.settings.disableReset).performClick();
		mSettings.findViewById(R.settings.disableBlock).performClick();
		mSettings.findViewById(R.settings.save).performClick();
		// With both turned off, Save succeeds, and the next visit shows _13 on the code row: the
		// code set earlier was not kept.
		assertTrue(mSettings.isFinishing());
		Settings mAgain = openSettings(mMain);
		assertEquals(mMain.getString(R.string.en_Settings_13), text(mAgain, R.settings.sblockCode));
	}

	@Test
	public void firstStartTakesDeviceLanguageAndChoiceRelabelsEveryScreen() {
		// Italian as the device language on a first start gives it_ strings on Main and on
		// Settings.
		Locale.setDefault(Locale.ITALIAN);
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		EditText mSearch = (EditText) mMain.findViewById(R.actionbarMain.searchText);
		assertEquals(mMain.getString(R.string.it_Main_1), mSearch.getHint().toString());
		Settings mSettings = openSettings(mMain);
		assertEquals(mMain.getString(R.string.it_Settings_21), text(mSettings, R.actionbarSettings.title));
		assertEquals(mMain.getString(R.string.it_Settings_41), text(mSettings, R.settings.language));

		mSettings.findViewById(R.settings.languageRow).performClick();
		Intent mRequest = started(mSettings, SelectionLanguage.class);
		SelectionLanguage mSelection = Robolectric.buildActivity(SelectionLanguage.class, mRequest).setup().get();
		ListView mList = (ListView) mSelection.findViewById(R.selectionLanguage.list);
		// Row 2 is built from the adapter to read its label. performItemClick then passes 2 as
		// both position and id.
		View mRow = mList.getAdapter().getView(2, null, mList);
		assertEquals(mMain.getString(R.string.it_SelectionLanguage_3), ((TextView) mRow.findViewById(R.listSelectionLanguage.description)).getText().toString());
		mList.performItemClick(mRow, 2, 2);
		// Returning the choice switches Settings to Spanish at once: the toast, the title and the
		// language row all use es_ strings.
		back(mSettings, mRequest, mSelection);
		assertEquals(mMain.getString(R.string.es_Settings_44), toast());
		assertEquals(mMain.getString(R.string.es_Settings_21), text(mSettings, R.actionbarSettings.title));
		assertEquals(mMain.getString(R.string.es_Settings_43), text(mSettings, R.settings.language));

		// After Save, a new Main and its Informations screen also use es_ strings.
		mSettings.findViewById(R.settings.save).performClick();
		Main mNext = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(mMain.getString(R.string.es_Main_1), ((EditText) mNext.findViewById(R.actionbarMain.searchText)).getHint().toString());
		Informations mInfo = Robolectric.buildActivity(Informations.class, menu(mNext, 1, Informations.class)).setup().get();
		assertEquals(mMain.getString(R.string.es_Informations_2), text(mInfo, R.actionbarInformation.screenTitle));
	}

	@Test
	public void anotherDeviceLanguageStartsInEnglish() {
		// French, unlike Italian above, is expected to start with en_ strings.
		Locale.setDefault(Locale.FRENCH);
		Main mMain = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(mMain.getString(R.string.en_Main_1), ((EditText) mMain.findViewById(R.actionbarMain.searchText)).getHint().toString());
		assertEquals(mMain.getString(R.string.en_Settings_21), text(openSettings(mMain), R.actionbarSettings.title));
	}
}
