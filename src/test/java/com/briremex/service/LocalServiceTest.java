/*
 * Drives the reminder service as the app starts it. Main is set up, the service Main asked to
 * start is built from its manifest entry and started, and the test waits until a check record
 * appears. Expiry-date rows are saved beforehand, with dates counted from today. Afterwards, the
 * posted notification and each row's stored LastNotification show which rows were treated as due.
 * A last test checks DateUtils day differences across month ends.
 */
package com.briremex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.briremex.android.Main;
import com.briremex.android.R;
import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCheckNotification;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.helpers.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** The reminder service, and when a reminder is due. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

	/**
	 * Kept so that tearDown can destroy a service when a test fails before destroying it itself.
	 */
	private ServiceController<? extends Service> mController;
	private Main mMain;

	@After
	public void tearDown() {
		if (mController != null) {
			mController.destroy();
		}
		Database.close();
	}

	/** "dd-MM-yyyy" (plus " HH:mm" as the calendar stores LastNotification) offset days from today. */
	private static String day(int offset, boolean withTime) {
		Calendar mCalendar = Calendar.getInstance();
		// Calendar.add rolls over months and years, so an offset that crosses a month end still
		// gives a real date.
		mCalendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat(withTime ? "dd-MM-yyyy HH:mm" : "dd-MM-yyyy").format(mCalendar.getTime());
	}

	/**
	 * Saves one reminder. left is the number of days from today to the date, advance is the size
	 * of the reminder window in days, frequency is the number of days between reminders, and last
	 * is the stored LastNotification text.
	 */
	private static DBExpiryDate addExpiryDate(int active, int advance, int left, int frequency, String last) {
		DBExpiryDate mTable = new DBExpiryDate();
		mTable.setFieldID(1);
		mTable.setElementID(1);
		mTable.setDate(day(left, false));
		mTable.setNotificationActive(active);
		mTable.setAdvancedDays(advance);
		mTable.setFrequency(frequency);
		mTable.setLastNotification(last);
		mTable.Save();
		return mTable;
	}

	/** Builds the service that the intent Main starts names in the manifest, and waits for the timer's first check. */
	@SuppressWarnings("unchecked")
	private Notification runFirstCheck() throws Exception {
		// Main's setup must already have asked for the service. The intent is read from the
		// shadow, because it is not started for real.
		Intent mIntent = shadowOf(mMain).getNextStartedService();
		// Resolving through the package manager gives the class the manifest declares for this
		// intent, so the test uses whatever class the manifest names.
		String mName = mMain.getPackageManager().resolveService(mIntent, 0).serviceInfo.name;
		// startCommand(0, 1) passes no flags and start id 1, as a first start would.
		mController = Robolectric.buildService((Class<? extends Service>) Class.forName(mName), mIntent).create().startCommand(0, 1);
		assertTrue(LocalService.isStarted());
		DBCheckNotification mCheck = new DBCheckNotification();
		// The check runs off the test thread, so the loop polls up to 500 times at 20 ms, about 10
		// seconds, for its record. The assertion below fails if the record never appears.
		for (int i = 0; i < 500 && mCheck.loadLastDate().getResult() != DatabaseResult.Loading.EXISTS; i++) {
			Thread.sleep(20);
		}
		assertEquals(DatabaseResult.Loading.EXISTS, mCheck.loadLastDate().getResult());
		List<Notification> mAll = shadowOf((NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first posted notification is returned, or null when none was posted.
		return mAll.isEmpty() ? null : mAll.get(0);
	}

	private static String lastNotification(DBExpiryDate row) {
		DBExpiryDate mTable = new DBExpiryDate();
		// Reloads by ID so the value is what was stored, not what this test set on the object.
		mTable.LoadByID(row.getID());
		return mTable.getLastNotification();
	}

	@Test
	public void mainStartsServiceWhichNotifiesADueDateAndRecordsTheCheck() throws Exception {
		mMain = Robolectric.buildActivity(Main.class).setup().get();
		// Chosen yesterday in the calendar (LastNotification "dd-MM-yyyy HH:mm"), daily reminder, 3 days ahead
		DBExpiryDate mDue = addExpiryDate(1, 3, 2, 1, day(-1, true));

		Notification mNotification = runFirstCheck();

		assertEquals(mMain.getString(R.string.en_LocalService_1), mNotification.tickerText.toString());
		// With one due row, the count 1 sits between strings 2 and 4.
		assertEquals(mMain.getString(R.string.en_LocalService_2) + " 1 " + mMain.getString(R.string.en_LocalService_4),
				mNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Main.class.getName(), shadowOf(mNotification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The due row's LastNotification is rewritten as today's date without a time, unlike the
		// calendar's dd-MM-yyyy HH:mm form.
		assertEquals(day(0, false), lastNotification(mDue));
		DBCheckNotification mCheck = new DBCheckNotification();
		mCheck.loadLastDate();
		// Only the date part is compared, so the result does not depend on the minute the check
		// ran.
		assertEquals(day(0, false), mCheck.getDate().split(" ")[0]);

		// mController is set to null so that tearDown does not destroy the service a second time.
		mController.destroy();
		mController = null;
		assertFalse(LocalService.isStarted());
	}

	@Test
	public void reminderIsDueInsideTheAdvanceWindowWhenTheFrequencyHasPassed() throws Exception {
		mMain = Robolectric.buildActivity(Main.class).setup().get();
		// mDaily is 2 days ahead, inside its 3-day window, and was last reminded yesterday at a
		// 1-day frequency, so it is due. mEdge is exactly 5 days ahead with a 5-day window and was
		// last reminded 2 days ago at a 2-day frequency, so it is also due.
		DBExpiryDate mDaily = addExpiryDate(1, 3, 2, 1, day(-1, true));
		DBExpiryDate mEdge = addExpiryDate(1, 5, 5, 2, day(-2, false)); // window edge, last set by the service
		String mYesterday = day(-1, true);
		// mNotYet has a 2-day frequency and was reminded yesterday, so it is not due. mOff has
		// notifications off, and mFar is 10 days ahead, outside its 3-day window. mMissed was last
		// reminded 3 days ago, past its 2-day frequency, so it is due.
		DBExpiryDate mNotYet = addExpiryDate(1, 3, 2, 2, mYesterday);
		DBExpiryDate mOff = addExpiryDate(0, 3, 2, 1, mYesterday);
		DBExpiryDate mFar = addExpiryDate(1, 3, 10, 1, mYesterday);
		DBExpiryDate mMissed = addExpiryDate(1, 3, 2, 2, day(-3, false)); // a check was missed: 3 days gone

		Notification mNotification = runFirstCheck();

		// Three due rows give the count 3, followed by string 3 instead of the string 4 used for a
		// count of one.
		assertEquals(mMain.getString(R.string.en_LocalService_2) + " 3 " + mMain.getString(R.string.en_LocalService_3),
				mNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(day(0, false), lastNotification(mDaily));
		assertEquals(day(0, false), lastNotification(mEdge));
		assertEquals(day(0, false), lastNotification(mMissed));
		// Rows that were not due keep their stored text exactly, time included.
		assertEquals(mYesterday, lastNotification(mNotYet));
		assertEquals(mYesterday, lastNotification(mOff));
		assertEquals(mYesterday, lastNotification(mFar));
	}

	/**
	 * 2025 is not a leap year, so 28 February to 1 March is one day. Dividing by 86,400,000 ms per
	 * day and rounding absorbs the few milliseconds between the two calls.
	 */
	@Test
	public void daysBetweenDatesCountAcrossMonthEnds() {
		// A date without a time takes the current time: compare in whole days
		assertEquals(1, Math.round((DateUtils.getMillisecond("01", "03", "2025", null, null) - DateUtils.getMillisecond("28", "02", "2025", null, null)) / 86400000f));
		// Both times are fixed at 15:00, so 31 January to 1 February is 86,400,000 ms, which
		// rounds to 1.
		assertEquals(1, Math.round((DateUtils.getMillisecond("01", "02", "2025", "15", "00") - DateUtils.getMillisecond("31", "01", "2025", "15", "00")) / 86400000f));
	}
}
