/*
 * Robolectric tests that drive the expiry-date screens the way a user would and then check both
 * the views and the stored records. Each test builds Main, saves a category and its fields
 * straight into the database, and walks from the category list through CategoryDetail and
 * EditElement into SetExpiryDate. Results between screens are passed by hand with receiveResult,
 * because Robolectric does not carry a result back from one activity to the one that started it.
 * AsyncTask work runs at once on the test thread, and idle() is called after clicks so that queued
 * UI work finishes before anything is asserted. The helpers at the end share the category and
 * field IDs that openCategory records.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.briremex.android.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBExpiryDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Setting an expiry date, the expiry-dates page; the calendar and advance/frequency rules. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryDatesTest {
	/**
	 * Kept so that detail() can click the category list again after Main has been refreshed.
	 */
	private ActivityController<Main> mMain;
	/**
	 * ID of the category that openCategory saves; element() files new elements under it.
	 */
	private int mCategoryID;
	/**
	 * ID of the first field passed to openCategory, which element() uses as the expiry date's
	 * field.
	 */
	private int mFieldID;

	@Before
	public void setUp() {
		// Runs AsyncTask bodies synchronously on the calling thread, so database loads and saves
		// have finished by the time the next line asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Closes the database after every test so that the next test does not reuse its
		// connection.
		Database.close();
	}

	@Test
	public void newDateIsChosenOnTheCalendarCompletedOnTheDetailAndStoredWithTheElement() {
		// Two fields, so the detail page cannot pick one by itself and the user has to choose.
		CategoryDetail mDetail = openCategory("Number", "Owner");
		mDetail.findViewById(R.fragmentCategoryElement.addElement).performClick();
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, next(mDetail, EditElement.class)).setup().get();
		mEdit.findViewById(R.editElement.expiryDateRow).performClick();
		// EditElement starts SetExpiryDate for a result; the same intent is reused below when the
		// result is delivered.
		Intent mSetIntent = shadowOf(mEdit).getNextStartedActivityForResult().intent;
		SetExpiryDate mSet = Robolectric.buildActivity(SetExpiryDate.class, mSetIntent).setup().get();
		idle();
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_6), text(mSet, R.actionbarSetExpiryDate.screenTitle));
		// The second child of the page indicator is the title of the detail page.
		TextView mDetailTitle = (TextView) ((ViewGroup) mSet.findViewById(R.setExpiryDate.pageIndicator)).getChildAt(1);
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_2), mDetailTitle.getText().toString());
		assertEquals(mSet.getString(R.string.en_ExpiryDateFragmentCalendar_20), text(mSet, R.fragmentExpiryDateCalendar.headerSunday));
		View mSetButton = mSet.findViewById(R.setExpiryDate.set);
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_5), text(mSet, R.setExpiryDate.set));
		// Pressing Set before any day is picked must not finish; it only shows a warning toast.
		mSetButton.performClick();
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_4), ShadowToast.getTextOfLatestToast());

		// The first day of next month; the pager then turns to the detail page
		Calendar mNext = Calendar.getInstance();
		// Setting day 1 before adding a month gives the first of next month, which is always after
		// today and so is an enabled cell.
		mNext.set(Calendar.DAY_OF_MONTH, 1);
		mNext.add(Calendar.MONTH, 1);
		String mDate = new SimpleDateFormat("dd-MM-yyyy").format(mNext.getTime());
		// The calendar opens on the current month, so one step forward is needed before the cell
		// with that tag exists.
		month(mSet, "nextMonth");
		assertEquals(monthName(mSet, mNext.get(Calendar.MONTH)), text(mSet, R.fragmentExpiryDateCalendar.currentMonth));
		grid(mSet).findViewWithTag(mDate).performClick();
		idle();
		assertEquals(1, ((ViewPager) mSet.findViewById(R.setExpiryDate.viewPager)).getCurrentItem());
		assertEquals(mSet.getString(R.string.en_ExpiryDateFragmentDetail_3), text(mSet, R.fragmentExpiryDateDetail.field));
		// A day is now picked, but with two fields none is chosen yet, so Set warns again with a
		// different toast.
		mSetButton.performClick();
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_3), ShadowToast.getTextOfLatestToast());

		// Two fields: the user picks one from SelectionField's list
		mSet.findViewById(R.fragmentExpiryDateDetail.fieldRow).performClick();
		Intent mSelectIntent = shadowOf(mSet).getNextStartedActivityForResult().intent;
		SelectionField mSelection = Robolectric.buildActivity(SelectionField.class, mSelectIntent).setup().get();
		ListView mFields = (ListView) mSelection.findViewById(R.selectionField.list);
		// Row 1 is "Owner", the field saved with order 2.
		View mOwnerRow = mFields.getAdapter().getView(1, null, mFields);
		assertEquals("Owner", ((TextView) mOwnerRow.findViewById(R.listSelectionField.description)).getText().toString());
		mFields.performItemClick(mOwnerRow, 1, 1);
		// The selection result is handed to SetExpiryDate by hand, using the intent it started
		// SelectionField with.
		shadowOf(mSet).receiveResult(mSelectIntent, Activity.RESULT_OK, shadowOf(mSelection).getResultIntent());
		assertEquals("Owner", text(mSet, R.fragmentExpiryDateDetail.field));
		mSet.findViewById(R.fragmentExpiryDateDetail.activeNotification).performClick();
		// One press on the advance after switching the notice on gives an advance of 1 and a daily
		// frequency, which is what the stored row is checked for below.
		mSet.findViewById(R.fragmentExpiryDateDetail.increaseAdvance).performClick();
		mSetButton.performClick();
		assertTrue(mSet.isFinishing());

		// Back in EditElement: the row shows it, then it is stored with the element
		shadowOf(mEdit).receiveResult(mSetIntent, Activity.RESULT_OK, shadowOf(mSet).getResultIntent());
		// The row reads field name, a fixed joining string, and then the date in dd-MM-yyyy form.
		assertEquals("Owner " + mEdit.getString(R.string.en_EditElement_34) + " " + mDate, text(mEdit, R.editElement.expiryDateDescription));
		assertEquals(View.VISIBLE, mEdit.findViewById(R.editElement.expiryDateModify).getVisibility());
		assertEquals(View.VISIBLE, mEdit.findViewById(R.editElement.expiryDateRemove).getVisibility());
		((EditText) mEdit.findViewById(R.editElement.description)).setText("Passport");
		mEdit.findViewById(R.editElement.save).performClick();
		idle();
		DBExpiryDate mStored = new DBExpiryDate();
		// Load() with no ID finds a row only because this test saved a single expiry date.
		assertEquals(DatabaseResult.Loading.EXISTS, mStored.Load().getResult());
		assertEquals(mDate, mStored.getDate());
		assertEquals(1, mStored.getNotificationActive());
		assertEquals(1, mStored.getAdvancedDays());
		assertEquals(1, mStored.getFrequency());
		// Saving stamps the last notification with today's date, followed by a space and a time.
		assertTrue(mStored.getLastNotification().startsWith(new SimpleDateFormat("dd-MM-yyyy ").format(Calendar.getInstance().getTime())));
		DBCategoryElement mElement = new DBCategoryElement();
		mElement.LoadByID(mStored.getElementID());
		assertEquals("Passport", mElement.getDescription());
		DBCategoryField mField = new DBCategoryField();
		mField.LoadByID(mStored.getFieldID());
		assertEquals("Owner", mField.getDescription());
	}

	/**
	 * Opens an element whose date is already stored and checks that the screen loads it in change
	 * mode, and that removing it waits for the dialog.
	 */
	@Test
	public void storedDateOpensMarkedForChangeAndIsRemovedOnlyAfterConfirming() {
		openCategory("Number");
		String mDate = day(0);
		// The stored date is today, so the calendar marks it as the CURRENT cell.
		int mElementID = element("Passport", mDate);
		Intent mIntent = new Intent().putExtra("category", bundle(mCategoryID)).putExtra("element", bundle(mElementID));
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, mIntent).setup().get();
		assertEquals("Number " + mEdit.getString(R.string.en_EditElement_34) + " " + mDate, text(mEdit, R.editElement.expiryDateDescription));

		mEdit.findViewById(R.editElement.expiryDateModify).performClick();
		SetExpiryDate mSet = Robolectric.buildActivity(SetExpiryDate.class, shadowOf(mEdit).getNextStartedActivityForResult().intent).setup().get();
		idle();
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_7), text(mSet, R.actionbarSetExpiryDate.screenTitle));
		assertEquals(mSet.getString(R.string.en_SetExpiryDate_8), text(mSet, R.setExpiryDate.set));
		GridView mGrid = grid(mSet);
		// The CURRENT cell is the stored date here, and its background is checked against a fixed
		// colour.
		View mCell = mGrid.getAdapter().getView(position(mGrid, ".*-CURRENT-.*"), null, mGrid);
		assertEquals(0xff589fcf, ((ColorDrawable) mCell.getBackground()).getColor());
		assertEquals("Number", text(mSet, R.fragmentExpiryDateDetail.field));
		assertTrue(((CheckedTextView) mSet.findViewById(R.fragmentExpiryDateDetail.activeNotification)).isChecked());
		// The stored 2-day advance and daily frequency are shown with the plural day string and
		// the daily string.
		assertEquals("2 " + mSet.getString(R.string.en_ExpiryDateFragmentDetail_12), text(mSet, R.fragmentExpiryDateDetail.advance));
		assertEquals(mSet.getString(R.string.en_ExpiryDateFragmentDetail_14), text(mSet, R.fragmentExpiryDateDetail.frequency));

		mEdit.findViewById(R.editElement.expiryDateRemove).performClick();
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is only open at this point, so the row must still exist.
		assertEquals(DatabaseResult.Loading.EXISTS, new DBExpiryDate().loadByElementID(mElementID).getResult());
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DatabaseResult.Loading.NOTEXISTS, new DBExpiryDate().loadByElementID(mElementID).getResult());
		// After the removal is confirmed, the description falls back to the no-date text.
		assertEquals(mEdit.getString(R.string.en_EditElement_35), text(mEdit, R.editElement.expiryDateDescription));
	}

	@Test
	public void expiryDatesPageListsElementFieldAndDaysLeftOrTheEmptyMessage() {
		openCategory("Number");
		element("Passport", day(0));
		// A second category with no elements gives the list an entry at position 1 whose page
		// should be empty.
		DBCategory mEmpty = new DBCategory();
		mEmpty.setTitle("Empty");
		mEmpty.setOrder(2);
		mEmpty.Save();
		// Rows were saved directly to the database, so Main is paused and resumed before its list
		// is clicked again.
		mMain.pause().resume();

		// detail(0) opens the first category on its second page, the expiry-dates list.
		CategoryDetail mDetail = detail(0);
		ListView mList = (ListView) mDetail.findViewById(R.fragmentCategoryExpiryDates.expiryDatesList);
		assertEquals(View.VISIBLE, mList.getVisibility());
		assertEquals(View.GONE, mDetail.findViewById(R.fragmentCategoryExpiryDates.empty).getVisibility());
		assertEquals(1, mList.getAdapter().getCount());
		View mRow = mList.getAdapter().getView(0, null, mList);
		assertEquals("Passport", ((TextView) mRow.findViewById(R.listExpiryDate.elementDescription)).getText().toString());
		// For a date of today the second line reads the field name followed by two fixed strings.
		assertEquals("Number " + mDetail.getString(R.string.en_CategoryFragmentExpiryDates_4) + " " + mDetail.getString(R.string.en_CategoryFragmentExpiryDates_5),
				((TextView) mRow.findViewById(R.listExpiryDate.description)).getText().toString());

		// Position 1 is the category with no elements, so the empty message is shown instead of
		// rows.
		mDetail = detail(1);
		assertEquals(View.VISIBLE, mDetail.findViewById(R.fragmentCategoryExpiryDates.empty).getVisibility());
		assertEquals(mDetail.getString(R.string.en_CategoryFragmentExpiryDates_8), text(mDetail, R.fragmentCategoryExpiryDates.emptyMessage));
	}

	/**
	 * Walks the calendar across year ends and into a leap February, checking the kind each cell is
	 * tagged with.
	 */
	@Test
	public void calendarWrapsYearsAndDisablesOnlyThisMonthsPastDays() {
		SetExpiryDate mSet = openNewDate("Number").get();
		Calendar mToday = Calendar.getInstance();
		int mYear = mToday.get(Calendar.YEAR), mMonth = mToday.get(Calendar.MONTH), mDay = mToday.get(Calendar.DAY_OF_MONTH);
		GridView mGrid = grid(mSet);
		String mThisMonth = String.format("%02d-%d", mMonth + 1, mYear);
		for (int i = 0; i < mGrid.getCount(); i++) {
			String mItem = (String) mGrid.getAdapter().getItem(i);
			String[] mCell = mItem.split("-", 3);
			int mCellDay = Integer.parseInt(mCell[0]);
			// Cells outside the shown month count as past only in the first row (i < 7), where the
			// previous month's tail sits; later outside cells belong to next month.
			boolean mShown = mCell[2].equals(mThisMonth), mPast = mShown ? mCellDay < mDay : i < 7;
			// Expected kind: DISABLE for past days, OTHER for days of a neighbouring month,
			// CURRENT for today, and REST for the rest of this month.
			assertEquals(mItem, mPast ? "DISABLE" : !mShown ? "OTHER" : mCellDay == mDay ? "CURRENT" : "REST", mCell[1]);
			// Only cells that are not past get a click listener.
			assertEquals(!mPast, mGrid.getAdapter().getView(i, null, mGrid).hasOnClickListeners());
		}

		// December, back from January, is last year's; January, on from December, next year's
		for (int i = 0; i <= mMonth; i++) {
			// mMonth + 1 backward steps go from month index mMonth to December of last year; for
			// example April (3) takes 4 steps.
			month(mSet, "previousMonth");
		}
		assertEquals(monthName(mSet, 11), text(mSet, R.fragmentExpiryDateCalendar.currentMonth));
		// The check is > 0 rather than >= 0 because the 31st can never be the first cell of a
		// month grid.
		assertTrue(position(mGrid, "31-REST-12-" + (mYear - 1)) > 0);
		month(mSet, "nextMonth");
		assertEquals(monthName(mSet, 0), text(mSet, R.fragmentExpiryDateCalendar.currentMonth));
		// January of this year may hold disabled, current or ordinary days depending on today, so
		// any kind is accepted.
		assertTrue(position(mGrid, "01-\\w+-01-" + mYear) >= 0);
		for (int i = 0; i < 12; i++) {
			// Twelve more steps from January of this year land on January of next year.
			month(mSet, "nextMonth");
		}
		int mFirst = position(mGrid, "01-REST-01-" + (mYear + 1));
		// If the 1st is not the first cell, the cell before it must be 31 December of this year,
		// tagged OTHER.
		assertTrue(mFirst == 0 || mGrid.getAdapter().getItem(mFirst - 1).equals("31-OTHER-12-" + mYear));

		// The same month next year has no past days; a leap February has 29, and March follows on from it
		for (int i = 0; i < mMonth; i++) {
			month(mSet, "nextMonth");
		}
		// A whole year ahead, no cell is disabled.
		assertEquals(-1, position(mGrid, ".*-DISABLE-.*"));
		// The search starts at mYear + 2 so that the step count below stays positive: even with
		// mMonth at 11 it gives 12 + 1 - 11 = 2.
		int mLeap = mYear + 2;
		while (!new GregorianCalendar().isLeapYear(mLeap)) {
			mLeap++;
		}
		// Steps from month mMonth of year Y+1 to February of the leap year; for example mMonth 3
		// with a leap year Y+3 gives 2*12 + 1 - 3 = 22.
		for (int i = (mLeap - mYear - 1) * 12 + 1 - mMonth; i > 0; i--) {
			month(mSet, "nextMonth");
		}
		assertTrue(position(mGrid, "29-REST-02-" + mLeap) >= 0);
		month(mSet, "nextMonth");
		mFirst = position(mGrid, "01-REST-03-" + mLeap);
		// March's leading cell is February 29, which shows that February of a leap year ends on
		// the 29th.
		assertEquals("29-OTHER-02-" + mLeap, mGrid.getAdapter().getItem(mFirst - 1));
	}

	/**
	 * With one field the detail page chooses it, and the advance and frequency counters are linked
	 * so that neither stays at zero while the other is not.
	 */
	@Test
	public void detailChoosesTheOnlyFieldAndKeepsAdvanceAndFrequencyZeroTogether() {
		SetExpiryDate mSet = openNewDate("Number").get();
		assertEquals("Number", text(mSet, R.fragmentExpiryDateDetail.field));
		View mIncreaseAdvance = mSet.findViewById(R.fragmentExpiryDateDetail.increaseAdvance);
		View mDecreaseAdvance = mSet.findViewById(R.fragmentExpiryDateDetail.decreaseAdvance);
		View mIncreaseFrequency = mSet.findViewById(R.fragmentExpiryDateDetail.increaseFrequency);
		View mDecreaseFrequency = mSet.findViewById(R.fragmentExpiryDateDetail.decreaseFrequency);
		// While the notice is off the plus buttons are hidden and both labels show their off
		// texts.
		assertEquals(View.GONE, mIncreaseAdvance.getVisibility());
		assertNotice(mSet, R.string.en_ExpiryDateFragmentDetail_10, R.string.en_ExpiryDateFragmentDetail_13);

		mSet.findViewById(R.fragmentExpiryDateDetail.activeNotification).performClick();
		// At zero only the plus button shows; the minus button appears once the value is above
		// zero.
		assertEquals(View.VISIBLE, mIncreaseAdvance.getVisibility());
		assertEquals(View.GONE, mDecreaseAdvance.getVisibility());
		// Frequency up from 0/0 raises the advance with it
		mIncreaseFrequency.performClick();
		// Two presses on frequency from 0/0 also raise the advance to 2, and the frequency reads
		// "every 2" between two fixed strings.
		mIncreaseFrequency.performClick();
		assertEquals("2 " + mSet.getString(R.string.en_ExpiryDateFragmentDetail_12), text(mSet, R.fragmentExpiryDateDetail.advance));
		assertEquals(mSet.getString(R.string.en_ExpiryDateFragmentDetail_15) + " 2 " + mSet.getString(R.string.en_ExpiryDateFragmentDetail_16),
				text(mSet, R.fragmentExpiryDateDetail.frequency));
		// Advance down to 0 clears the frequency and hides both minus buttons
		mDecreaseAdvance.performClick();
		// The second press brings the advance to 0, and that also resets the frequency.
		mDecreaseAdvance.performClick();
		assertNotice(mSet, R.string.en_ExpiryDateFragmentDetail_10, R.string.en_ExpiryDateFragmentDetail_13);
		assertEquals(View.GONE, mDecreaseAdvance.getVisibility());
		assertEquals(View.GONE, mDecreaseFrequency.getVisibility());
		// Advance up from 0 sets a daily frequency; frequency down to 0 clears the advance
		mIncreaseAdvance.performClick();
		// An advance of 1 uses the singular day string, and the frequency becomes daily.
		assertEquals("1 " + mSet.getString(R.string.en_ExpiryDateFragmentDetail_11), text(mSet, R.fragmentExpiryDateDetail.advance));
		assertEquals(mSet.getString(R.string.en_ExpiryDateFragmentDetail_14), text(mSet, R.fragmentExpiryDateDetail.frequency));
		// Daily frequency is 1, so one minus press reaches 0 and clears the advance too.
		mDecreaseFrequency.performClick();
		assertNotice(mSet, R.string.en_ExpiryDateFragmentDetail_10, R.string.en_ExpiryDateFragmentDetail_13);
		assertEquals(View.GONE, mDecreaseAdvance.getVisibility());

		// Turning the notice off hides both plus buttons again.
		mSet.findViewById(R.fragmentExpiryDateDetail.disactiveNotification).performClick();
		assertEquals(View.GONE, mIncreaseAdvance.getVisibility());
		assertEquals(View.GONE, mIncreaseFrequency.getVisibility());
	}

	@Test
	public void aRecreatedScreenKeepsTheDayPickedAndTheNoticeBeingEdited() {
		// The controller is kept, not just the activity, so the screen can be recreated below.
		ActivityController<SetExpiryDate> mController = openNewDate("Number");
		grid(mController.get()).findViewWithTag(day(0)).performClick();
		idle();
		mController.get().findViewById(R.fragmentExpiryDateDetail.activeNotification).performClick();
		mController.get().findViewById(R.fragmentExpiryDateDetail.increaseAdvance).performClick();
		mController.get().findViewById(R.fragmentExpiryDateDetail.increaseAdvance).performClick();

		// As on a rotation
		mController.recreate();
		// After recreate(), mController.get() returns the new activity instance, which must show
		// the state saved from the old one.
		idle();
		SetExpiryDate mSet = mController.get();
		assertEquals("2 " + mSet.getString(R.string.en_ExpiryDateFragmentDetail_12), text(mSet, R.fragmentExpiryDateDetail.advance));
		mSet.findViewById(R.setExpiryDate.set).performClick();
		// The result bundle under "expiryDate" holds the picked date and the notice settings.
		Bundle mResult = shadowOf(mSet).getResultIntent().getBundleExtra("expiryDate");
		assertEquals(day(0), mResult.getString("date"));
		assertEquals(1, mResult.getInt("notificationActive"));
		assertEquals(2, mResult.getInt("advancedDays"));
	}

	/** Main opens the database; a category with these fields is stored and Main opens it. */
	private CategoryDetail openCategory(String... fields) {
		// Main is built first so that the database is open before the category rows are saved.
		mMain = Robolectric.buildActivity(Main.class).setup();
		mCategoryID = category("Documents", "", 1, "default");
		for (int i = 0; i < fields.length; i++) {
			int mID = categoryField(mCategoryID, fields[i], i + 1);
			// Only the first field's ID is kept; later fields leave mFieldID unchanged.
			mFieldID = i == 0 ? mID : mFieldID;
		}
		mMain.pause().resume();
		return detail(0);
	}

	/**
	 * Clicks the category at this list position and returns its CategoryDetail turned to the
	 * second page.
	 */
	private CategoryDetail detail(int position) {
		ListView mList = (ListView) mMain.get().findViewById(R.main.categoryList);
		mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, mList.getAdapter().getItemId(position));
		CategoryDetail mDetail = Robolectric.buildActivity(CategoryDetail.class, next(mMain.get(), CategoryDetail.class)).setup().get();
		idle();
		ViewGroup mIndicator = (ViewGroup) mDetail.findViewById(R.categoryDetail.pageIndicator);
		// Child 1 of the indicator switches the pager to the expiry-dates page.
		mIndicator.getChildAt(1).performClick();
		idle();
		return mDetail;
	}

	/** SetExpiryDate for a new date, as EditElement's expiry row opens it. */
	private ActivityController<SetExpiryDate> openNewDate(String... fields) {
		CategoryDetail mDetail = openCategory(fields);
		mDetail.findViewById(R.fragmentCategoryElement.addElement).performClick();
		EditElement mEdit = Robolectric.buildActivity(EditElement.class, next(mDetail, EditElement.class)).setup().get();
		mEdit.findViewById(R.editElement.expiryDateRow).performClick();
		// Returns the controller rather than the activity so that callers can recreate it.
		ActivityController<SetExpiryDate> mSet = Robolectric.buildActivity(SetExpiryDate.class, shadowOf(mEdit).getNextStartedActivityForResult().intent).setup();
		idle();
		return mSet;
	}

	/** An element of the category with an expiry date on the first field: notice 2 days ahead, daily. */
	private int element(String description, String date) {
		// The element gets order 1 in the category saved by openCategory.
		DBCategoryElement mElement = new DBCategoryElement();
		mElement.setDescription(description);
		mElement.setCategoryID(mCategoryID);
		mElement.setOrder(1);
		mElement.Save();
		DBExpiryDate mExpiry = new DBExpiryDate();
		mExpiry.setFieldID(mFieldID);
		mExpiry.setElementID(mElement.getID());
		mExpiry.setDate(date);
		mExpiry.setNotificationActive(1);
		mExpiry.setAdvancedDays(2);
		mExpiry.setFrequency(1);
		// Last notification uses "dd-MM-yyyy HH:mm", the same form the first test checks after a
		// save.
		mExpiry.setLastNotification(date + " 10:00");
		mExpiry.Save();
		return mElement.getID();
	}

	/**
	 * Month arrows are found by tag through the decor view, because they sit inside the calendar
	 * fragment.
	 */
	private static void month(Activity activity, String tag) {
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle();
	}

	/**
	 * Month names are taken as consecutive string resources starting at January (0), so December
	 * is _8 + 11.
	 */
	private static String monthName(Activity activity, int month) {
		return activity.getString(R.string.en_ExpiryDateFragmentCalendar_8 + month);
	}

	/**
	 * The calendar grid whose items are strings of the form "dd-KIND-MM-yyyy".
	 */
	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.fragmentExpiryDateCalendar.calendar);
	}

	/** Position of the first calendar cell whose "dd-KIND-MM-yyyy" matches, or -1. */
	private static int position(GridView grid, String regex) {
		// String.matches must match the whole item, so patterns use ".*" where only part of the
		// item matters.
		for (int i = 0; i < grid.getCount(); i++) {
			if (((String) grid.getAdapter().getItem(i)).matches(regex)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks the advance and frequency labels against the given string resources.
	 */
	private static void assertNotice(Activity activity, int advance, int frequency) {
		assertEquals(activity.getString(advance), text(activity, R.fragmentExpiryDateDetail.advance));
		assertEquals(activity.getString(frequency), text(activity, R.fragmentExpiryDateDetail.frequency));
	}

	/**
	 * Today shifted by offset days, formatted as dd-MM-yyyy to match the calendar cell tags and
	 * the stored dates.
	 */
	private static String day(int offset) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat("dd-MM-yyyy").format(mCalendar.getTime());
	}
}
