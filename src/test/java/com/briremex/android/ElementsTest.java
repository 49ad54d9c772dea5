/*
 * Drives the element screens under Robolectric: Main opens a category, CategoryDetail lists its
 * elements, and EditElement, ViewElement and SetExpiryDate add, show, edit and date them. Each
 * test first calls openCategory, which builds Main, stores a category with the fields User and
 * Password, and keeps the CategoryDetail controller and the IDs in fields for the helpers below.
 * Rows written straight to the database appear only after reload pauses and resumes CategoryDetail
 * and idle runs the posted work. Assertions check both what the screens show and what the database
 * tables hold afterwards. Static exit flags and the database are reset after each test so no state
 * carries into the next one.
 */
package com.briremex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.briremex.android.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCrypto;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.database.table.DBFieldValue;
import com.briremex.database.table.DBSetting;
import com.briremex.helpers.ENUCategories;
import com.briremex.helpers.ENUSettings;
import com.briremex.helpers.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Opening a category, and adding, viewing, editing, removing and reordering its elements. */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
	/**
	 * Mixes ASCII with characters outside it, so storage, decryption, the clipboard and the byte
	 * search in contains are all checked on text whose UTF-8 and UTF-16 bytes differ.
	 */
	private static final String SECRET = "s3cr3t-P\u00e4ss\u20ac";
	/**
	 * Set by openCategory and read by the helpers and tests, so every test must call openCategory
	 * before anything that uses these IDs or mDetail.
	 */
	private int mCategoryID;
	private int mUserID;
	private int mPasswordID;
	/**
	 * The CategoryDetail opened from Main; helpers pause and resume it to reload its list and look
	 * up its views.
	 */
	private ActivityController<CategoryDetail> mDetail;

	/**
	 * Runs before any activity is built, so every AsyncTask that the screens start uses the
	 * in-place executor.
	 */
	@Before
	public void setUp() {
		// Background work runs in place; its result is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// The EXIT_REQUESTED flags are static and would carry into the next test; lockedScreens
		// expects them to start at 0.
		Database.close();
		Main.EXIT_REQUESTED = 0;
		CategoryDetail.EXIT_REQUESTED = 0;
		EditElement.EXIT_REQUESTED = 0;
	}

	@Test
	public void openCategoryShowsTitlePagesElementsInStoredOrderAndCloses() {
		CategoryDetail mActivity = openCategory();
		assertEquals("Bank", text(mActivity, R.categoryDetail.title));
		ViewPager mPager = (ViewPager) mActivity.findViewById(R.categoryDetail.viewPager);
		// One page per title in the indicator; clicking the second title selects page index 1.
		assertEquals(2, mPager.getAdapter().getCount());
		ViewGroup mIndicator = (ViewGroup) mActivity.findViewById(R.categoryDetail.pageIndicator);
		assertEquals(str(R.string.en_CategoryDetail_1), ((TextView) mIndicator.getChildAt(0)).getText().toString());
		assertEquals(str(R.string.en_CategoryDetail_2), ((TextView) mIndicator.getChildAt(1)).getText().toString());
		mIndicator.getChildAt(1).performClick();
		assertEquals(1, mPager.getCurrentItem());

		// Empty page, then the stored order
		assertEquals(View.VISIBLE, mActivity.findViewById(R.fragmentCategoryElement.empty).getVisibility());
		assertEquals(str(R.string.en_CategoryFragmentElements_10), text(mActivity, R.fragmentCategoryElement.emptyMessage));
		assertEquals(str(R.string.en_CategoryFragmentElements_11), text(mActivity, R.fragmentCategoryElement.addElement));
		// Inserted with orders 2 then 1, the reverse of their insertion, so the list has to follow
		// the stored order and not the row IDs.
		element("Beta", 2);
		element("Alpha", 1);
		// The elements were written to the database after the list loaded; pausing and resuming
		// shows them and hides the empty view.
		reload();
		assertEquals(View.GONE, mActivity.findViewById(R.fragmentCategoryElement.empty).getVisibility());
		assertArrayEquals(new String[] {"Alpha", "Beta"}, listed());

		// The back button finishes CategoryDetail rather than starting another screen.
		mActivity.findViewById(R.categoryDetail.previous).performClick();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void addElementRefusesEmptyDescriptionFillsRandomValuesAndStoresSecureOneEncrypted() {
		openCategory();
		// Old holds order 5, and the saved element is expected at order 6, right after it.
		element("Old", 5);
		reload();
		EditElement mEdit = startAdd();
		assertEquals(str(R.string.en_EditElement_3), text(mEdit, R.actionbarEditElement.screenTitle));
		assertEquals(str(R.string.en_EditElement_4), text(mEdit, R.editElement.save));
		// One row per category field, in field order: index 0 is User and index 1 is Password.
		assertEquals(2, ((ViewGroup) mEdit.findViewById(R.editElement.fieldContent)).getChildCount());
		assertEquals("User", fieldText(mEdit, 0, R.listEditElementField.title));
		assertEquals(str(R.string.en_EditElement_35), text(mEdit, R.editElement.expiryDateDescription));

		// Saving with an empty description only shows a toast and keeps the screen open.
		mEdit.findViewById(R.editElement.save).performClick();
		assertEquals(str(R.string.en_EditElement_2), ShadowToast.getTextOfLatestToast());
		assertFalse(mEdit.isFinishing());

		// Random values: numeric, alphabetic, alphanumeric, 5 to 9 characters, into that row
		String[] mPatterns = {"[0-9]{5,9}", "[A-Za-z]{5,9}", "[A-Za-z0-9]{5,9}"};
		int[] mTitles = {R.string.en_EditElement_7, R.string.en_EditElement_8, R.string.en_EditElement_9};
		// Pass i opens row 0's random menu and picks item i, so each pattern is checked against
		// the value that item wrote, which replaces the previous one.
		for (int i = 0; i < 3; i++) {
			field(mEdit, 0).findViewById(R.listEditElementField.random).performClick();
			ViewGroup mItems = popupItems();
			assertEquals(str(mTitles[i]), title(mItems, i));
			mItems.getChildAt(i).performClick();
			String mValue = fieldText(mEdit, 0, R.listEditElementField.text);
			assertTrue(mValue, mValue.matches(mPatterns[i]));
		}
		// The random values go only into the row whose button was pressed.
		assertEquals("", fieldText(mEdit, 1, R.listEditElementField.text));
		String mUser = fieldText(mEdit, 0, R.listEditElementField.text);

		// Marking the row secure adds a suffix to its title; the typed value is then saved
		// encrypted.
		field(mEdit, 1).findViewById(R.listEditElementField.secure).performClick();
		assertEquals("Password " + str(R.string.en_EditElement_13), fieldText(mEdit, 1, R.listEditElementField.title));
		type(mEdit, 1, SECRET);
		((EditText) mEdit.findViewById(R.editElement.description)).setText("Home bank");
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		assertEquals(str(R.string.en_EditElement_25) + " 'Home bank' " + str(R.string.en_EditElement_26), ShadowToast.getTextOfLatestToast());
		assertTrue(mEdit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mEdit).getResultCode());

		DBCategoryElement mElement = new DBCategoryElement();
		mElement.loadOrderedElementByCategoryID(mCategoryID);
		assertTrue(mElement.nextResult());
		assertEquals("Home bank", mElement.getDescription());
		assertEquals(6, mElement.getOrder());
		// The User value is stored in clear text, exactly as generated.
		DBFieldValue mValue = value(mUserID, mElement.getID());
		assertFalse(mValue.getEncrypted());
		assertEquals(mUser, mValue.getValue());
		// An encrypted value keeps an empty value column; its ciphertext lives in
		// getEncryptedValue and its key material in a DBCrypto row tied to the value ID.
		mValue = value(mPasswordID, mElement.getID());
		assertTrue(mValue.getEncrypted());
		assertEquals("", mValue.getValue());
		assertEquals(DatabaseResult.Loading.EXISTS, new DBCrypto().loadByValueID(mValue.getID()).getResult());
		reload();
		assertArrayEquals(new String[] {"Old", "Home bank"}, listed());
	}

	@Test
	public void viewElementHidesEmptyValuesShowsSecureOnDemandAndCopiesShownText() {
		openCategory();
		// The empty user value is stored too, which lets the view screen be checked for hiding it.
		addElement("Card", "", SECRET);
		listView().performItemClick(listView().getChildAt(0), 0, listView().getItemIdAtPosition(0));
		ViewElement mView = Robolectric.buildActivity(ViewElement.class, next(mDetail.get(), ViewElement.class)).setup().get();
		assertEquals("Card", text(mView, R.actionbarViewElement.screenTitle));
		// Row 0 holds the empty User value and is hidden, not shown blank.
		assertEquals(View.GONE, viewRow(mView, 0).getVisibility());
		View mRow = viewRow(mView, 1);
		assertEquals(View.VISIBLE, mRow.getVisibility());
		assertEquals("Password " + str(R.string.en_ViewElement_4), ((TextView) mRow.findViewById(R.listViewElementField.title)).getText().toString());
		TextView mValue = (TextView) mRow.findViewById(R.listViewElementField.text);
		// The mask is six asterisks even though SECRET has twelve characters.
		assertEquals("******", mValue.getText().toString());
		View mEye = mRow.findViewById(R.listViewElementField.secure);
		// The eye button shows the decrypted text in place of the mask, and a second click masks
		// it again.
		mEye.performClick();
		assertEquals(SECRET, mValue.getText().toString());

		// A long press on the shown text opens a popup whose first item copies that text to the
		// clipboard.
		mValue.performLongClick();
		ViewGroup mItems = popupItems();
		assertEquals(str(R.string.en_ViewElement_6), title(mItems, 0));
		mItems.getChildAt(0).performClick();
		ClipboardManager mClipboard = (ClipboardManager) mView.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(SECRET, mClipboard.getPrimaryClip().getItemAt(0).getText().toString());

		mEye.performClick();
		assertEquals("******", mValue.getText().toString());
		mView.findViewById(R.actionbarViewElement.previous).performClick();
		assertTrue(mView.isFinishing());
	}

	@Test
	public void editElementDecryptsSecureValueIntoItsRowAndSavesSwappedSecurityInPlace() {
		openCategory();
		element("First", 1);
		// addElement saves through EditElement, so Mail is stored after First and then the list is
		// reloaded.
		addElement("Mail", "mario", SECRET);
		assertArrayEquals(new String[] {"First", "Mail"}, listed());
		// Long-pressing row 1 opens the Mail menu, whose first item opens EditElement in edit
		// mode.
		longPress(1);
		ViewGroup mItems = popupItems();
		assertEquals(str(R.string.en_CategoryFragmentElements_1), title(mItems, 0));
		mItems.getChildAt(0).performClick();
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, next(mDetail.get(), EditElement.class)).setup().get();
		assertEquals(str(R.string.en_EditElement_5), text(mEdit, R.actionbarEditElement.screenTitle));
		assertEquals(str(R.string.en_EditElement_6), text(mEdit, R.editElement.save));
		assertEquals("Mail", ((EditText) mEdit.findViewById(R.editElement.description)).getText().toString());
		assertEquals("mario", fieldText(mEdit, 0, R.listEditElementField.text));
		// The secure value is decrypted into its row and the secure button carries Boolean.TRUE as
		// its tag.
		assertEquals(SECRET, fieldText(mEdit, 1, R.listEditElementField.text));
		assertEquals(Boolean.TRUE, field(mEdit, 1).findViewById(R.listEditElementField.secure).getTag());
		assertEquals("Password " + str(R.string.en_EditElement_13), fieldText(mEdit, 1, R.listEditElementField.title));

		// The list's item ID at a position is the element ID.
		int mElementID = (int) listView().getItemIdAtPosition(1);
		int mPasswordValueID = value(mPasswordID, mElementID).getID();
		// Security is swapped: Password becomes plain and User becomes secure before saving.
		field(mEdit, 1).findViewById(R.listEditElementField.secure).performClick();
		assertEquals("Password", fieldText(mEdit, 1, R.listEditElementField.title));
		field(mEdit, 0).findViewById(R.listEditElementField.secure).performClick();
		type(mEdit, 0, "luigi");
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		assertEquals(str(R.string.en_EditElement_25) + " 'Mail' " + str(R.string.en_EditElement_27), ShadowToast.getTextOfLatestToast());

		// Same value ID as before, so the row was updated and not deleted and recreated, and its
		// DBCrypto row is removed.
		DBFieldValue mPassword = value(mPasswordID, mElementID);
		assertEquals(mPasswordValueID, mPassword.getID());
		assertFalse(mPassword.getEncrypted());
		assertEquals(SECRET, mPassword.getValue());
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBCrypto().loadByValueID(mPasswordValueID).getResult());
		// User now gets an empty value column and a new DBCrypto row.
		DBFieldValue mUser = value(mUserID, mElementID);
		assertTrue(mUser.getEncrypted());
		assertEquals("", mUser.getValue());
		assertEquals(DatabaseResult.Loading.EXISTS, new DBCrypto().loadByValueID(mUser.getID()).getResult());
		// The edited element keeps its place in the list
		reload();
		assertArrayEquals(new String[] {"First", "Mail"}, listed());
	}

	@Test
	public void dragReordersStoredOnPauseAndRemoveAsksThenDeletesValuesAndExpiryDate() {
		openCategory();
		// A and B keep their IDs, used below to read the stored order and to check what removing B
		// deletes.
		int mA = element("A", 1);
		int mB = element("B", 2);
		element("C", 3);
		// B gets a value and an expiry date so the removal below can be shown to delete both with
		// the element.
		DBFieldValue mValue = new DBFieldValue();
		mValue.setFieldID(mUserID);
		mValue.setElementID(mB);
		mValue.setValue("bob");
		mValue.Save();
		DBExpiryDate mExpiry = new DBExpiryDate();
		mExpiry.setFieldID(mUserID);
		mExpiry.setElementID(mB);
		mExpiry.setDate("2030-01-01");
		mExpiry.Save();
		reload();

		// Drag A onto C's row, from the row's left part
		ListView mList = listView();
		// An eighth of the width keeps every touch on the left part of the row, where the drag is
		// started from.
		int mX = mList.getWidth() / 8;
		touch(mList, MotionEvent.ACTION_DOWN, mX, center(mList.getChildAt(0)));
		touch(mList, MotionEvent.ACTION_MOVE, mX, center(mList.getChildAt(2)));
		touch(mList, MotionEvent.ACTION_UP, mX, center(mList.getChildAt(2)));
		assertArrayEquals(new String[] {"B", "C", "A"}, listed());
		// The new order reaches the database on pause; A moved from 1 to 3 after B and C.
		mDetail.pause();
		DBCategoryElement mElement = new DBCategoryElement();
		mElement.LoadByID(mA);
		assertEquals(3, mElement.getOrder());
		// Reloading reads the stored order back, so the list still shows B, C, A.
		mDetail.resume();
		idle();
		assertArrayEquals(new String[] {"B", "C", "A"}, listed());

		// Remove B: cancel keeps it, confirm deletes it with its value and expiry date
		longPress(0);
		popupItems().getChildAt(1).performClick();
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.en_CategoryFragmentElements_4), shadowOf(mDialog).getTitle().toString());
		assertEquals(str(R.string.en_CategoryFragmentElements_5), shadowOf(mDialog).getMessage().toString());
		assertEquals(str(R.string.en_CategoryFragmentElements_7), mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancel leaves B in the database.
		mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(DatabaseResult.Loading.EXISTS, new DBCategoryElement().LoadByID(mB).getResult());
		longPress(0);
		popupItems().getChildAt(1).performClick();
		mDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.en_CategoryFragmentElements_6), mDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Confirming deletes B, its field value and its expiry date, then shows a toast and
		// refreshes the list.
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(str(R.string.en_CategoryFragmentElements_8), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"C", "A"}, listed());
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBCategoryElement().LoadByID(mB).getResult());
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBFieldValue().LoadByID(mValue.getID()).getResult());
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBExpiryDate().LoadByID(mExpiry.getID()).getResult());
	}

	@Test
	public void secureValueRoundTripsThroughTheDatabaseWithoutClearText() throws Exception {
		// The ciphers EditElement names exist under Robolectric (AES/CBC/PKCS7Padding from Conscrypt)
		javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
		javax.crypto.Cipher.getInstance("RSA");
		javax.crypto.Cipher.getInstance("DESede");
		openCategory();
		addElement("Vault", "", SECRET);
		int mElementID = (int) listView().getItemIdAtPosition(0);
		DBFieldValue mValue = value(mPasswordID, mElementID);
		assertTrue(mValue.getEncrypted());
		// The ciphertext held in the value row does not contain the secret in UTF-8 or UTF-16LE.
		assertFalse(contains(mValue.getEncryptedValue(), SECRET));
		// Every file in the database directory is searched, not only the main file, so no clear
		// text may be left in any of them.
		File[] mFiles = RuntimeEnvironment.getApplication().getDatabasePath("BrireMex.db").getParentFile().listFiles();
		// Guards the loop: with no files it would pass without checking anything.
		assertTrue(mFiles.length > 0);
		for (File mFile : mFiles) {
			assertFalse(mFile.getName(), contains(Files.readAllBytes(mFile.toPath()), SECRET));
		}

		// Shown back by ViewElement; a value whose keys are gone is refused in both screens
		ViewElement mView = openView(mElementID);
		viewRow(mView, 1).findViewById(R.listViewElementField.secure).performClick();
		assertEquals(SECRET, ((TextView) viewRow(mView, 1).findViewById(R.listViewElementField.text)).getText().toString());
		// Deleting the DBCrypto row leaves a value that can no longer be decrypted.
		DBCrypto mCrypto = new DBCrypto();
		mCrypto.loadByValueID(mValue.getID());
		mCrypto.DeleteByID(mCrypto.getID());
		// ViewElement reports the field by its title and hides the row.
		mView = openView(mElementID);
		assertEquals(str(R.string.en_ViewElement_5) + " 'Password'", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, viewRow(mView, 1).getVisibility());
		// EditElement in edit mode reads the category and element IDs from these extras; it
		// reports the same field and leaves the row empty.
		Intent mEditIntent = new Intent().putExtra("category", bundle(mCategoryID)).putExtra("element", bundle(mElementID));
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, mEditIntent.setClass(mView, EditElement.class)).setup().get();
		assertEquals(str(R.string.en_EditElement_14) + " 'Password'", ShadowToast.getTextOfLatestToast());
		assertEquals("", fieldText(mEdit, 1, R.listEditElementField.text));
	}

	@Test
	public void aLongSecureValueIsEncryptedAndOneTooLongForTheCipherIsKeptInClearText() {
		openCategory();
		// 100 characters, 200 bytes in UTF-16: more than a 1024-bit RSA key takes
		String mLong = "0123456789".repeat(10);
		// Secured in addElement and stored encrypted, then decrypted whole by ViewElement.
		addElement("Notes", "", mLong);
		int mElementID = (int) listView().getItemIdAtPosition(0);
		assertTrue(value(mPasswordID, mElementID).getEncrypted());
		ViewElement mView = openView(mElementID);
		viewRow(mView, 1).findViewById(R.listViewElementField.secure).performClick();
		assertEquals(mLong, ((TextView) viewRow(mView, 1).findViewById(R.listViewElementField.text)).getText().toString());

		// Past what the key takes: kept in clear text, as the message says, not left without its keys
		Intent mEditIntent = new Intent(mView, EditElement.class).putExtra("category", bundle(mCategoryID)).putExtra("element", bundle(mElementID));
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, mEditIntent).setup().get();
		// 200 characters, 400 bytes in UTF-16; saving it secure shows a toast that contains the
		// value itself.
		String mLonger = mLong + mLong;
		type(mEdit, 1, mLonger);
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		assertEquals(str(R.string.en_EditElement_20) + " " + mLonger + str(R.string.en_EditElement_21), ShadowToast.getTextOfLatestToast());
		// The value is saved in clear text instead of being stored encrypted without usable keys.
		DBFieldValue mValue = value(mPasswordID, mElementID);
		assertFalse(mValue.getEncrypted());
		assertEquals(mLonger, mValue.getValue());
	}

	@Test
	public void expiryDateRowOpensSetExpiryDateTakesItsResultSavesItAndRemovesIt() {
		openCategory();
		EditElement mEdit = startAdd();
		// With no date yet, only the next arrow is shown; Modify and Remove appear once a date
		// exists.
		assertEquals(View.VISIBLE, mEdit.findViewById(R.editElement.expiryDateNext).getVisibility());
		assertEquals(View.GONE, mEdit.findViewById(R.editElement.expiryDateModify).getVisibility());
		assertEquals(View.GONE, mEdit.findViewById(R.editElement.expiryDateRemove).getVisibility());
		assertEquals(str(R.string.en_EditElement_36), text(mEdit, R.editElement.expiryDateTitle));
		mEdit.findViewById(R.editElement.expiryDateRow).performClick();
		// Clicking the row starts SetExpiryDate with the category ID in a bundle under the key ID.
		Intent mSet = next(mEdit, SetExpiryDate.class);
		assertEquals(mCategoryID, mSet.getBundleExtra("category").getInt("ID"));
		Bundle mExpiry = new Bundle();
		mExpiry.putInt("fieldID", mUserID);
		mExpiry.putString("date", "2030-01-01");
		// The result's fieldID selects the field title shown in the description: User here,
		// followed by the date.
		shadowOf(mEdit).receiveResult(mSet, Activity.RESULT_OK, new Intent().putExtra("expiryDate", mExpiry));
		assertEquals("User " + str(R.string.en_EditElement_34) + " 2030-01-01", text(mEdit, R.editElement.expiryDateDescription));
		assertEquals(View.GONE, mEdit.findViewById(R.editElement.expiryDateNext).getVisibility());
		assertEquals(View.VISIBLE, mEdit.findViewById(R.editElement.expiryDateRemove).getVisibility());
		((EditText) mEdit.findViewById(R.editElement.description)).setText("Passport");
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		reload();
		int mElementID = (int) listView().getItemIdAtPosition(0);
		DBExpiryDate mStored = new DBExpiryDate();
		// The date is stored under the new element's ID and read back by loadByElementID.
		assertEquals(DatabaseResult.Loading.EXISTS, mStored.loadByElementID(mElementID).getResult());
		assertEquals("2030-01-01", mStored.getDate());

		// Editing shows it; Modify hands it on; Remove asks, deletes it and resets the row
		mEdit = Robolectric.buildActivity(EditElement.class, new Intent(mEdit, EditElement.class)
				.putExtra("category", bundle(mCategoryID)).putExtra("element", bundle(mElementID))).setup().get();
		// Modify passes the stored date to SetExpiryDate in the expiryDate bundle.
		mEdit.findViewById(R.editElement.expiryDateModify).performClick();
		assertEquals("2030-01-01", next(mEdit, SetExpiryDate.class).getBundleExtra("expiryDate").getString("date"));
		// For a stored date, Remove asks first; confirming deletes the row and resets the
		// description text.
		mEdit.findViewById(R.editElement.expiryDateRemove).performClick();
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.en_EditElement_28), shadowOf(mDialog).getTitle().toString());
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBExpiryDate().loadByElementID(mElementID).getResult());
		assertEquals(str(R.string.en_EditElement_35), text(mEdit, R.editElement.expiryDateDescription));
	}

	@Test
	public void aNewExpiryDateRemovedBeforeSavingIsNotStored() {
		openCategory();
		EditElement mEdit = startAdd();
		mEdit.findViewById(R.editElement.expiryDateRow).performClick();
		Bundle mExpiry = new Bundle();
		mExpiry.putInt("fieldID", mUserID);
		mExpiry.putString("date", "2030-01-01");
		shadowOf(mEdit).receiveResult(next(mEdit, SetExpiryDate.class), Activity.RESULT_OK, new Intent().putExtra("expiryDate", mExpiry));
		// A date not yet saved is dropped at once, with no dialog, and the description resets.
		mEdit.findViewById(R.editElement.expiryDateRemove).performClick();
		assertEquals(str(R.string.en_EditElement_35), text(mEdit, R.editElement.expiryDateDescription));
		((EditText) mEdit.findViewById(R.editElement.description)).setText("Passport");
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		// Load over the whole table finds nothing, so saving the element wrote no expiry row at
		// all.
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBExpiryDate().Load().getResult());
	}

	@Test
	public void lockedScreensAskTheCodeAndAFailedUnlockClosesBackToMain() {
		openCategory();
		// Turns blocking on in settings and then blocks the application, so screens opened next
		// ask for the code.
		DBSetting mSetting = new DBSetting();
		mSetting.setCategory(ENUCategories.BLOCK_APPLICATION);
		mSetting.setSetting(ENUSettings.SBLOCK_ACTIVATION);
		mSetting.setValue("1");
		mSetting.saveBySetting();
		SettingsUtils.blockApplication();

		ActivityController<EditElement> mEdit = Robolectric.buildActivity(EditElement.class,
				new Intent().putExtra("category", bundle(mCategoryID))).setup();
		// EditElement asks for the code by starting SblockCombination with the scope sblock.
		Intent mSblock = next(mEdit.get(), SblockCombination.class);
		assertEquals("sblock", mSblock.getStringExtra("scope"));
		// Cancelling the code screen finishes EditElement and sets CategoryDetail's exit flag to
		// 1.
		shadowOf(mEdit.get()).receiveResult(mSblock, Activity.RESULT_CANCELED, null);
		assertTrue(mEdit.get().isFinishing());
		assertEquals(1, CategoryDetail.EXIT_REQUESTED);

		// CategoryDetail passes the exit on to Main without asking the code again
		shadowOf(mDetail.get()).clearNextStartedActivities();
		// On resume CategoryDetail sees its flag, clears it, sets Main's flag and finishes without
		// starting the code screen again.
		mDetail.pause().resume();
		assertTrue(mDetail.get().isFinishing());
		assertEquals(0, CategoryDetail.EXIT_REQUESTED);
		assertEquals(1, Main.EXIT_REQUESTED);
		assertEquals(null, shadowOf(mDetail.get()).getNextStartedActivity());
	}

	@Test
	public void categoryWithoutFieldsOrMissingElementReportsLoadErrors() {
		openCategory();
		// A category with no fields: EditElement has no rows to build and shows a load error
		// toast.
		DBCategory mEmpty = new DBCategory();
		mEmpty.setTitle("Empty");
		mEmpty.Save();
		EditElement mEdit = Robolectric.buildActivity(EditElement.class,
				new Intent().putExtra("category", bundle(mEmpty.getID()))).setup().get();
		assertEquals(str(R.string.en_EditElement_10), ShadowToast.getTextOfLatestToast());
		// No element with this ID is stored in this test, so ViewElement shows its load error and
		// leaves every row hidden.
		ViewElement mView = openView(999);
		assertEquals(str(R.string.en_ViewElement_2), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, viewRow(mView, 0).getVisibility());
		assertEquals(View.GONE, viewRow(mView, 1).getVisibility());
	}

	// ---- helpers ----

	/** Main opened (with the database), a category with fields User and Password, opened from Main's list. */
	private CategoryDetail openCategory() {
		// Main is built before inserting the category, and pause and resume make its list show the
		// new category.
		ActivityController<Main> mMain = Robolectric.buildActivity(Main.class).setup();
		mCategoryID = category("Bank", "Accounts", 1, "default");
		mUserID = categoryField(mCategoryID, "User", 1);
		mPasswordID = categoryField(mCategoryID, "Password", 2);
		mMain.pause().resume();
		ListView mList = (ListView) mMain.get().findViewById(R.main.categoryList);
		// Clicking row 0 opens CategoryDetail with the only stored category; the row view is built
		// from the adapter rather than taken from the list's children.
		mList.performItemClick(mList.getAdapter().getView(0, null, mList), 0, mList.getAdapter().getItemId(0));
		// The CategoryDetail controller is kept in mDetail for the helpers and tests that pause,
		// resume and query it.
		mDetail = Robolectric.buildActivity(CategoryDetail.class, next(mMain.get(), CategoryDetail.class)).setup();
		idle();
		return mDetail.get();
	}

	/**
	 * Writes an element straight to the database; the list shows it only after reload.
	 */
	private int element(String description, int order) {
		DBCategoryElement mElement = new DBCategoryElement();
		mElement.setDescription(description);
		mElement.setCategoryID(mCategoryID);
		mElement.setOrder(order);
		mElement.Save();
		return mElement.getID();
	}

	/** The add button of the elements page, as the user taps it. */
	private EditElement startAdd() {
		// The add button starts EditElement with no element extra, which opens it in add mode.
		mDetail.get().findViewById(R.fragmentCategoryElement.addElement).performClick();
		return Robolectric.buildActivity(EditElement.class, next(mDetail.get(), EditElement.class)).setup().get();
	}

	/** Adds an element through EditElement, its password secure, and comes back to the list. */
	private void addElement(String description, String user, String password) {
		EditElement mEdit = startAdd();
		((EditText) mEdit.findViewById(R.editElement.description)).setText(description);
		type(mEdit, 0, user);
		type(mEdit, 1, password);
		// Secure is pressed after typing, so the password row is saved encrypted.
		field(mEdit, 1).findViewById(R.listEditElementField.secure).performClick();
		mEdit.findViewById(R.editElement.save).performClick();
		// idle lets the save post its result, and reload makes the list show the new element.
		idle();
		reload();
	}

	private ViewElement openView(int elementID) {
		Intent mIntent = new Intent(mDetail.get(), ViewElement.class).putExtra("category", bundle(mCategoryID)).putExtra("element", bundle(elementID));
		return Robolectric.buildActivity(ViewElement.class, mIntent).setup().get();
	}

	private void reload() {
		// CategoryDetail reloads its list on resume, as the tests show after writing rows
		// directly.
		mDetail.pause().resume();
		idle();
	}

	private ListView listView() {
		return (ListView) mDetail.get().findViewById(R.fragmentCategoryElement.elementList);
	}

	private String[] listed() {
		ListView mList = listView();
		String[] mRows = new String[mList.getAdapter().getCount()];
		for (int i = 0; i < mRows.length; i++) {
			// Each adapter item is a map, and the element's description is under the key
			// description.
			mRows[i] = (String) ((Map<?, ?>) mList.getAdapter().getItem(i)).get("description");
		}
		return mRows;
	}

	private void longPress(int position) {
		ListView mList = listView();
		// getChildAt counts from the first visible row, so position matches the child only while
		// the list shows its top rows.
		mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(position), position, mList.getItemIdAtPosition(position));
	}

	private static View field(Activity activity, int index) {
		// Rows are the children of fieldContent in category field order, so index 0 is User and 1
		// is Password.
		return ((ViewGroup) activity.findViewById(R.editElement.fieldContent)).getChildAt(index);
	}

	private static String fieldText(Activity activity, int index, int id) {
		return ((TextView) field(activity, index).findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int index, String text) {
		((EditText) field(activity, index).findViewById(R.listEditElementField.text)).setText(text);
	}

	private static String title(ViewGroup items, int index) {
		// Popup menu items show their titles in the view tv_title.
		return ((TextView) items.getChildAt(index).findViewById(R.id.tv_title)).getText().toString();
	}

	private static View viewRow(Activity activity, int index) {
		return ((ViewGroup) activity.findViewById(R.viewElement.fieldContent)).getChildAt(index);
	}

	private static DBFieldValue value(int fieldID, int elementID) {
		DBFieldValue mValue = new DBFieldValue();
		// Fails the test at once if the field has no stored value for the element, so callers
		// always get a loaded row.
		assertEquals(DatabaseResult.Loading.EXISTS, mValue.loadByFieldAndElementID(fieldID, elementID).getResult());
		return mValue;
	}

	/** True if the bytes hold the text in UTF-8 or UTF-16LE. */
	private static boolean contains(byte[] bytes, String text) {
		// ISO-8859-1 maps each byte to one char, so String.contains does a byte search: ä is C3 A4
		// in UTF-8 and shows as two chars here.
		String mLatin = new String(bytes, StandardCharsets.ISO_8859_1);
		// UTF-16LE is checked too, since that form puts a zero byte after each ASCII char and a
		// UTF-8 search would miss it.
		return mLatin.contains(new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1))
				|| mLatin.contains(new String(text.getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1));
	}
}
