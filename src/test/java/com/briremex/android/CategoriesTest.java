/*
 * Drives Main, EditCategory and PickIcon under Robolectric against a real database. Rows are
 * seeded through the DB classes and helpers, the screens are acted on through views, touches and
 * dialog buttons, and results are read back through the list adapter or SQL counts. setUp makes
 * AsyncTask work run inline and opens the database, and tearDown closes it. Activities that one
 * screen starts are built by hand from the Intent obtained with next(), and results are delivered
 * with receiveResult.
 */
package com.briremex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.briremex.android.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.database.table.DBFieldValue;
import com.briremex.helpers.ImageUtils;
import com.briremex.helpers.PathUtils;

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
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** The categories on Main and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/**
	 * Replaced on each start(), so reload() and the pause/stop/destroy chain act on the most
	 * recent Main.
	 */
	private ActivityController<Main> mMain;

	@Before
	public void setUp() {
		// Background work runs in place; its result is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Must come before any seeding helper such as category(), which writes through Database.
		Database.Init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Closes the database opened in setUp.
		Database.close();
	}

	@Test
	public void listShowsCategoriesInStoredOrderWithIconTitleDescriptionAndCount() {
		// Cards gets order 2 and Bank order 1, so the expected Bank, Cards order shows that rows
		// follow the stored order rather than insertion order.
		int mCards = category("Cards", "", 2, "default");
		int mBank = category("Bank", "Accounts", 1, "00009");
		Bitmap mIcon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.icon_3);
		// Only Bank has a PNG stored under its icon name, so only its row shows a loaded bitmap;
		// Cards, with "default", shows icon_photo.
		ImageUtils.SaveImage(mIcon, Bitmap.CompressFormat.PNG, PathUtils.CATEGORIES_IMAGE, "00009");
		element(mBank, "Account A");
		element(mBank, "Account B");
		start();

		assertArrayEquals(new String[] {"Bank", "Cards"}, listed("title"));
		assertEquals(View.GONE, mMain.get().findViewById(R.main.empty).getVisibility());
		View mBankRow = row(0);
		assertEquals("Accounts", text(mBankRow, R.listCategories.description));
		// Bank's count is the two elements added for it; Cards has none, so it shows "0".
		assertEquals("2", text(mBankRow, R.listCategories.numberOfElements));
		assertEquals(70, ((BitmapDrawable) icon(mBankRow)).getBitmap().getWidth());

		View mCardsRow = row(1);
		assertEquals(R.drawable.icon_photo, shadowOf(icon(mCardsRow)).getCreatedFromResId());
		assertEquals("0", text(mCardsRow, R.listCategories.numberOfElements));
		// Without a description the title is centred
		assertEquals(View.GONE, mCardsRow.findViewById(R.listCategories.description).getVisibility());
		// Cards has an empty description, so its description view is gone and the title carries
		// CENTER_VERTICAL; Bank has one, so the rule is 0.
		assertEquals(RelativeLayout.TRUE, centred(mCardsRow));
		assertEquals(0, centred(mBankRow));
		// The list's item id at a position is the category's database ID.
		assertEquals(mCards, (int) list().getItemIdAtPosition(1));
	}

	@Test
	public void addOpensEditCategoryPicksAnIconAddsFieldsAndSavesAfterTheLast() throws Exception {
		// The existing category has order 5, so a new category saved after the last one must get
		// order 6.
		category("Bank", "", 5, "default");
		EditCategory mEdit = startAdd();
		assertEquals(str(R.string.en_EditCategory_2), text(mEdit.getWindow().getDecorView(), R.actionbarEditCategory.screenTitle));

		// The tip beside the icon
		mEdit.findViewById(R.editCategory.iconInformations).performClick();
		// The tip appears as the first item of a popup, in the tv_title view that
		// QuickAction.addActionItem fills.
		assertEquals(str(R.string.en_EditCategory_12), text(popupItems().getChildAt(0), R.id.tv_title));

		// Icon: PickIcon is started, a cell is tapped and its result comes back
		mEdit.findViewById(R.editCategory.icon).performClick();
		// EditCategory only requests PickIcon, so the test builds PickIcon from that same Intent.
		Intent mPickIntent = next(mEdit, PickIcon.class);
		PickIcon mPick = Robolectric.buildActivity(PickIcon.class, mPickIntent).setup().get();
		idle();
		GridView mGrid = (GridView) mPick.findViewById(R.pickIcon.grid);
		// Position 2 maps to ICONS[2], which is R.drawable.icon_3; PickIcon's listener sets
		// RESULT_OK and finishes.
		mGrid.performItemClick(mGrid.getChildAt(2), 2, mGrid.getItemIdAtPosition(2));
		assertTrue(mPick.isFinishing());
		// Hands PickIcon's result code and Intent back to EditCategory as the reply to the
		// request.
		shadowOf(mEdit).receiveResult(mPickIntent, shadowOf(mPick).getResultCode(), shadowOf(mPick).getResultIntent());
		assertEquals(R.drawable.icon_3, shadowOf(((ImageView) mEdit.findViewById(R.editCategory.icon)).getDrawable()).getCreatedFromResId());

		((EditText) mEdit.findViewById(R.editCategory.title)).setText("Cards");
		((EditText) mEdit.findViewById(R.editCategory.description)).setText("Credit");
		addField(mEdit, "Number");
		addField(mEdit, "Expiry");
		// The first field row cannot move up, so its arrow is hidden; pressing up on the second
		// row swaps the two, putting Expiry first.
		assertEquals(View.INVISIBLE, fieldRow(mEdit, 0).findViewById(R.listEditCategoryField.up).getVisibility());
		fieldRow(mEdit, 1).findViewById(R.listEditCategoryField.up).performClick();
		assertEquals("Expiry", text(fieldRow(mEdit, 0), R.listEditCategoryField.name));
		mEdit.findViewById(R.editCategory.save).performClick();
		assertTrue(mEdit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mEdit).getResultCode());

		reload();
		assertArrayEquals(new String[] {"Bank", "Cards"}, listed("title"));
		// After saving, the icon comes from a stored PNG, so the row holds a bitmap rather than a
		// resource drawable.
		assertEquals(70, ((BitmapDrawable) icon(row(1))).getBitmap().getWidth());
		int mID = (int) list().getItemIdAtPosition(1);
		DBCategory mCategory = new DBCategory();
		mCategory.LoadByID(mID);
		// One past the existing order: 5 + 1 = 6.
		assertEquals(6, mCategory.getOrder());
		assertEquals("Credit", mCategory.getDescription());
		assertEquals("00002", mCategory.getIcon());
		byte[] mPng = Files.readAllBytes(new File(PathUtils.CATEGORIES_IMAGE + "00002").toPath());
		// In the PNG signature, bytes 1 to 3 are the ASCII letters PNG, so this checks the format
		// of the saved file.
		assertEquals("PNG", new String(mPng, 1, 3, "US-ASCII"));
		// The stored field order follows the on-screen order after the swap.
		assertArrayEquals(new String[] {"Expiry", "Number"}, fields(mID));
	}

	@Test
	public void editFillsTheScreenRenamesAFieldAndRemovesAStoredOneAfterAsking() {
		category("Bank", "", 1, "default");
		int mCards = category("Cards", "Credit", 2, "default");
		int mNumber = categoryField(mCards, "Number", 1);
		int mPin = categoryField(mCards, "Pin", 2);
		start();
		// Position 1 is Cards; the first popup item is the edit action.
		longPress(1);
		assertEquals(str(R.string.en_Main_9), text(popupItems().getChildAt(0), R.id.tv_title));
		popupItems().getChildAt(0).performClick();
		Intent mIntent = next(mMain.get(), EditCategory.class);
		// The category is passed as a bundle under "category" that holds its ID.
		assertEquals(mCards, mIntent.getBundleExtra("category").getInt("ID"));
		EditCategory mEdit = Robolectric.buildActivity(EditCategory.class, mIntent).setup().get();

		assertEquals(str(R.string.en_EditCategory_4), text(mEdit.getWindow().getDecorView(), R.actionbarEditCategory.screenTitle));
		assertEquals("Cards", ((EditText) mEdit.findViewById(R.editCategory.title)).getText().toString());
		assertEquals("Credit", ((EditText) mEdit.findViewById(R.editCategory.description)).getText().toString());
		assertEquals("Number", text(fieldRow(mEdit, 0), R.listEditCategoryField.name));
		assertEquals("Pin", text(fieldRow(mEdit, 1), R.listEditCategoryField.name));

		// Rename: the name slides out and the edit box comes in filled
		View mRow = fieldRow(mEdit, 0);
		// Tapping modify swaps the name for the edit box; idle() lets the slide run before the box
		// is read.
		mRow.findViewById(R.listEditCategoryField.modify).performClick();
		idle();
		EditText mEditName = (EditText) mRow.findViewById(R.listEditCategoryField.editName);
		assertEquals("Number", mEditName.getText().toString());
		mEditName.setText("Card number");
		mRow.findViewById(R.listEditCategoryField.confirm).performClick();
		assertEquals("Card number", text(fieldRow(mEdit, 0), R.listEditCategoryField.name));

		// A stored field is removed only after the question, and at once
		fieldRow(mEdit, 1).findViewById(R.listEditCategoryField.remove).performClick();
		AlertDialog mAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.en_EditCategory_24), shadowOf(mAsk).getTitle().toString());
		assertEquals(str(R.string.en_EditCategory_25), shadowOf(mAsk).getMessage().toString());
		// The negative button leaves the stored field in place, so its row count is still 1.
		mAsk.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, count(DBCategoryField.TABLE_NAME, DBCategoryField.ID, mPin));
		fieldRow(mEdit, 1).findViewById(R.listEditCategoryField.remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button deletes the row at once, before Save is pressed.
		assertEquals(0, count(DBCategoryField.TABLE_NAME, DBCategoryField.ID, mPin));

		mEdit.findViewById(R.editCategory.save).performClick();
		assertTrue(mEdit.isFinishing());
		assertArrayEquals(new String[] {"Card number"}, fields(mCards));
		// The renamed field keeps its row ID, so a rename updates the stored field rather than
		// replacing it.
		assertEquals(1, count(DBCategoryField.TABLE_NAME, DBCategoryField.ID, mNumber));
		// Saving keeps the category's place in the list
		reload();
		assertArrayEquals(new String[] {"Bank", "Cards"}, listed("title"));
	}

	@Test
	public void removeTakesAnEmptyCategoryAtOnceAndAsksForOneWithElementsThenCascades() {
		// Empty has no elements. Cards has two, plus a value and an expiry date tied to its field
		// and to Visa, so the cascade can be checked.
		category("Empty", "", 1, "default");
		int mCards = category("Cards", "", 2, "default");
		int mField = categoryField(mCards, "Number", 1);
		int mVisa = element(mCards, "Visa");
		element(mCards, "Amex");
		DBFieldValue mValue = new DBFieldValue();
		mValue.setValue("4111");
		mValue.setFieldID(mField);
		mValue.setElementID(mVisa);
		mValue.Save();
		DBExpiryDate mDate = new DBExpiryDate();
		mDate.setTableMapData(DBExpiryDate.FIELD_ID, mField);
		mDate.setTableMapData(DBExpiryDate.ELEMENT_ID, mVisa);
		mDate.Save();
		start();

		longPress(0);
		assertEquals(str(R.string.en_Main_10), text(popupItems().getChildAt(1), R.id.tv_title));
		popupItems().getChildAt(1).performClick();
		idle();
		// No question: only the progress of the removal
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// The toast confirms the removal.
		assertEquals(str(R.string.en_Main_22), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"Cards"}, listed("title"));

		longPress(0);
		popupItems().getChildAt(1).performClick();
		AlertDialog mAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(mAsk instanceof ProgressDialog);
		assertEquals(str(R.string.en_Main_16), shadowOf(mAsk).getTitle().toString());
		// The question includes the element count, 2, between the translated strings.
		assertEquals(str(R.string.en_Main_17) + "\n\n" + str(R.string.en_Main_15) + " 2 " + str(R.string.en_Main_13) + "\n\n"
				+ str(R.string.en_Main_18), shadowOf(mAsk).getMessage().toString());
		mAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With no categories left, the empty view is shown with its own message.
		assertEquals(View.VISIBLE, mMain.get().findViewById(R.main.empty).getVisibility());
		assertEquals(str(R.string.en_Main_11), text(mMain.get().findViewById(R.main.empty), R.main.emptyMessage));

		// DBHelper's triggers take the elements, fields, values and dates with it
		assertEquals(0, count(DBCategoryElement.TABLE_NAME, DBCategoryElement.CATEGORY_ID, mCards));
		assertEquals(0, count(DBCategoryField.TABLE_NAME, DBCategoryField.CATEGORY_ID, mCards));
		assertEquals(0, count(DBFieldValue.TABLE_NAME, DBFieldValue.ELEMENT_ID, mVisa));
		assertEquals(0, count(DBExpiryDate.TABLE_NAME, DBExpiryDate.ELEMENT_ID, mVisa));
	}

	@Test
	public void dragMovesARowAndTheOrderIsStoredOnPauseForTheNextStart() {
		int mBank = category("Bank", "", 1, "default");
		category("Cards", "Credit", 2, "default");
		category("Home", "", 3, "default");
		start();
		ListView mList = list();
		// From the row's left part, where its icon is
		int mX = mList.getWidth() / 8;
		int mY = center(row(0));
		touch(mList, MotionEvent.ACTION_DOWN, mX, mY);
		// This 30-pixel move has to pass the scaled touch slop so the drag starts.
		touch(mList, MotionEvent.ACTION_MOVE, mX, mY + 30);
		// positionAt maps the centre of row 1 to position 1, so the drop moves the row from 0 to
		// 1.
		touch(mList, MotionEvent.ACTION_MOVE, mX, center(row(1)));
		touch(mList, MotionEvent.ACTION_UP, mX, center(row(1)));
		idle();
		assertArrayEquals(new String[] {"Cards", "Bank", "Home"}, listed("title"));
		// The first row now shows Cards and its description, the title no longer centred
		assertEquals(View.VISIBLE, row(0).findViewById(R.listCategories.description).getVisibility());
		assertEquals("Credit", text(row(0), R.listCategories.description));
		assertEquals(0, centred(row(0)));

		// Stored only when Main pauses, and read back on the next start
		DBCategory mCategory = new DBCategory();
		mCategory.LoadByID(mBank);
		// Bank still has order 1 in the database because the new order is written only on pause.
		assertEquals(1, mCategory.getOrder());
		// Full teardown, then a fresh Main that has to read the order back from the database.
		mMain.pause().stop().destroy();
		start();
		assertArrayEquals(new String[] {"Cards", "Bank", "Home"}, listed("title"));
	}

	@Test
	public void aVerticalSwipeFromTheMiddleOfARowScrollsALongListAndMovesNoRow() {
		String[] mTitles = new String[20];
		for (int i = 0; i < mTitles.length; i++) {
			mTitles[i] = "Category " + i;
			// Twenty rows with orders 0 to 19 overflow the list, which canScrollList(1) confirms.
			category(mTitles[i], "", i, "default");
		}
		start();
		ListView mList = list();
		assertTrue(mList.canScrollList(1));
		// The middle of the row is outside the left quarter, so no drag starts and the ListView
		// scrolls instead.
		int mX = mList.getWidth() / 2;
		int mY = center(row(3));
		touch(mList, MotionEvent.ACTION_DOWN, mX, mY);
		for (int i = 1; i <= 10; i++) {
			// The finger rises 20 px per step, 200 px in all, which scrolls the list down.
			touch(mList, MotionEvent.ACTION_MOVE, mX, mY - i * 20);
		}
		touch(mList, MotionEvent.ACTION_UP, mX, mY - 200);
		idle();
		assertTrue(mList.getFirstVisiblePosition() > 0);
		// The unchanged order shows that no row was moved.
		assertArrayEquals(mTitles, listed("title"));
	}

	@Test
	public void aSearchThatFindsNothingDoesNotHideTheMatchesOfTheNextOne() {
		// Both descriptions match "visa" regardless of case, one in each category.
		element(category("Cards", "", 1, "default"), "Visa gold");
		element(category("Travel", "", 2, "default"), "Visa USA");
		start();
		mMain.get().findViewById(R.actionbarMain.search).performClick();
		EditText mSearch = (EditText) mMain.get().findViewById(R.actionbarMain.searchText);
		mSearch.setText("zzz");
		idle();
		assertEquals(View.VISIBLE, mMain.get().findViewById(R.main.empty).getVisibility());

		mSearch.setText("visa");
		idle();
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, mMain.get().findViewById(R.main.empty).getVisibility());
		assertArrayEquals(new String[] {"Visa gold", "Visa USA"}, listed("description"));
		// Checks the laid-out children, not just the adapter, so the earlier empty search must not
		// leave rows hidden.
		assertEquals(2, list().getChildCount());
	}

	@Test
	public void searchListsMatchingElementsOpensOneAndTheIconBringsTheCategoriesBack() {
		int mCards = category("Cards", "", 1, "default");
		int mVisa = element(mCards, "Visa gold");
		element(mCards, "Mastercard");
		start();
		EditText mSearch = (EditText) mMain.get().findViewById(R.actionbarMain.searchText);
		View mSearchIcon = mMain.get().findViewById(R.actionbarMain.search);
		mSearchIcon.performClick();
		assertEquals(View.VISIBLE, mSearch.getVisibility());

		mSearch.setText("visa");
		idle();
		assertArrayEquals(new String[] {"Visa gold"}, listed("description"));
		assertEquals(View.VISIBLE, row(0).getVisibility());
		// The result row names its category after a translated prefix.
		assertEquals(str(R.string.en_Main_6) + " Cards", text(row(0), R.listSearchElements.category));
		// Opening a result starts ViewElement with both the element ID and the category ID.
		list().performItemClick(row(0), 0, list().getItemIdAtPosition(0));
		Intent mView = next(mMain.get(), ViewElement.class);
		assertEquals(mVisa, mView.getBundleExtra("element").getInt("ID"));
		assertEquals(mCards, mView.getBundleExtra("category").getInt("ID"));
		// Back from the element the results stay
		reload();
		assertArrayEquals(new String[] {"Visa gold"}, listed("description"));

		mSearch.setText("zzz");
		// Checked without idle(): the list is hidden as soon as the text finds nothing.
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(str(R.string.en_Main_7), text(mMain.get().findViewById(R.main.empty), R.main.emptyMessage));

		// Tapping the search icon again closes the search and brings back the categories.
		mSearchIcon.performClick();
		idle();
		assertEquals(View.GONE, mSearch.getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());
		assertArrayEquals(new String[] {"Cards"}, listed("title"));
	}

	@Test
	public void backClosesTheSearchFirstThenExitsOnASecondPressWithinTheTime() {
		start();
		Main mActivity = mMain.get();
		mActivity.findViewById(R.actionbarMain.search).performClick();
		// The first press only closes the search: no toast and no finish.
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		mActivity.onBackPressed();
		assertEquals(str(R.string.en_Main_12), ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		// After the time the next press only warns again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds have passed, so this press counts as a first press again and shows a second
		// toast.
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// A press right after the warning finishes Main.
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void editCategoryRefusesAnEmptyFieldNameAnEmptyTitleAndNoField() {
		EditCategory mEdit = startAdd();
		// A blank name is refused with a toast.
		addField(mEdit, "  ");
		assertEquals(str(R.string.en_EditCategory_17), ShadowToast.getTextOfLatestToast());
		// fieldContent holds the field rows followed by one input row, so a count of 1 means no
		// field was added.
		assertEquals(1, ((ViewGroup) mEdit.findViewById(R.editCategory.fieldContent)).getChildCount());

		addField(mEdit, "Number");
		mEdit.findViewById(R.editCategory.save).performClick();
		// Saving without a title is refused.
		assertEquals(str(R.string.en_EditCategory_20), ShadowToast.getTextOfLatestToast());

		// A field of a new category goes without a question; none left is refused
		((EditText) mEdit.findViewById(R.editCategory.title)).setText("Cards");
		fieldRow(mEdit, 0).findViewById(R.listEditCategoryField.remove).performClick();
		// A field of an unsaved category is removed without a question.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		mEdit.findViewById(R.editCategory.save).performClick();
		assertEquals(str(R.string.en_EditCategory_21), ShadowToast.getTextOfLatestToast());
		assertFalse(mEdit.isFinishing());
		// Nothing was stored: Load finds no category.
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBCategory().Load().getResult());
	}

	@Test
	public void editOfACategoryWithoutFieldsOffersTheInputRowAndRefusesARenameToNothing() {
		int mCards = category("Cards", "", 1, "default");
		EditCategory mEdit = Robolectric.buildActivity(EditCategory.class, new Intent().putExtra("category", bundle(mCards))).setup().get();
		// A stored category with no fields still shows the input row.
		assertEquals(1, ((ViewGroup) mEdit.findViewById(R.editCategory.fieldContent)).getChildCount());
		addField(mEdit, "Number");

		View mRow = fieldRow(mEdit, 0);
		mRow.findViewById(R.listEditCategoryField.modify).performClick();
		idle();
		((EditText) mRow.findViewById(R.listEditCategoryField.editName)).setText(" ");
		// A blank rename is refused, so after saving the stored name is still Number.
		mRow.findViewById(R.listEditCategoryField.confirm).performClick();
		assertEquals(str(R.string.en_EditCategory_17), ShadowToast.getTextOfLatestToast());
		mEdit.findViewById(R.editCategory.save).performClick();
		assertArrayEquals(new String[] {"Number"}, fields(mCards));
	}

	/**
	 * setup() runs create, start and resume; idle() then runs work posted to the main looper.
	 */
	private void start() {
		mMain = Robolectric.buildActivity(Main.class).setup();
		idle();
	}

	/**
	 * Pause then resume, as when returning from another screen; the tests expect Main to show
	 * current data afterwards.
	 */
	private void reload() {
		mMain.pause().resume();
		idle();
	}

	/**
	 * Opens EditCategory through Main's add button, so the Intent is the one Main builds.
	 */
	private EditCategory startAdd() {
		start();
		mMain.get().findViewById(R.main.addCategory).performClick();
		return Robolectric.buildActivity(EditCategory.class, next(mMain.get(), EditCategory.class)).setup().get();
	}

	private ListView list() {
		return (ListView) mMain.get().findViewById(R.main.categoryList);
	}

	/**
	 * getChildAt counts laid-out children, so the index matches the adapter position only while
	 * the list is scrolled to its top.
	 */
	private View row(int position) {
		return list().getChildAt(position);
	}

	/**
	 * Adapter items are maps; the key selects the title or the description.
	 */
	private String[] listed(String key) {
		ListAdapter mAdapter = list().getAdapter();
		String[] mRows = new String[mAdapter.getCount()];
		for (int i = 0; i < mRows.length; i++) {
			mRows[i] = (String) ((Map<?, ?>) mAdapter.getItem(i)).get(key);
		}
		return mRows;
	}

	/**
	 * Calls the installed listener directly instead of simulating a press.
	 */
	private void longPress(int position) {
		ListView mList = list();
		mList.getOnItemLongClickListener().onItemLongClick(mList, row(position), position, mList.getItemIdAtPosition(position));
	}

	/**
	 * The last child of fieldContent is always the input row, so a name is typed there and
	 * confirmed.
	 */
	private static void addField(EditCategory edit, String name) {
		ViewGroup mRows = (ViewGroup) edit.findViewById(R.editCategory.fieldContent);
		View mLast = mRows.getChildAt(mRows.getChildCount() - 1);
		((EditText) mLast.findViewById(R.listEditCategoryField.editName)).setText(name);
		mLast.findViewById(R.listEditCategoryField.confirm).performClick();
	}

	private static View fieldRow(EditCategory edit, int index) {
		return ((ViewGroup) edit.findViewById(R.editCategory.fieldContent)).getChildAt(index);
	}

	private static android.graphics.drawable.Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.listCategories.image)).getDrawable();
	}

	/**
	 * Returns RelativeLayout.TRUE when the title has CENTER_VERTICAL and 0 when it does not.
	 */
	private static int centred(View row) {
		return ((RelativeLayout.LayoutParams) row.findViewById(R.listCategories.title).getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL];
	}

	/**
	 * The ID is read after Save, once the row exists.
	 */
	private static int element(int categoryID, String description) {
		DBCategoryElement mElement = new DBCategoryElement();
		mElement.setDescription(description);
		mElement.setCategoryID(categoryID);
		mElement.Save();
		return mElement.getID();
	}

	/**
	 * The array is sized by getCount before loading, and nextResult advances after each name is
	 * read.
	 */
	private static String[] fields(int categoryID) {
		DBCategoryField mField = new DBCategoryField();
		String[] mNames = new String[mField.getCount(categoryID)];
		mField.loadByCategoryID(categoryID);
		for (int i = 0; i < mNames.length; i++, mField.nextResult()) {
			mNames[i] = mField.getDescription();
		}
		return mNames;
	}

	/**
	 * The table and column are joined into the SQL and the value is bound as a parameter; COUNT(*)
	 * returns exactly one row, so moveToFirst finds it.
	 */
	private static int count(String table, String column, int value) {
		Cursor mCursor = Database.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[] {Integer.toString(value)});
		mCursor.moveToFirst();
		int mCount = mCursor.getInt(0);
		mCursor.close();
		return mCount;
	}
}
