/*
 * Runs a background service that, once its database opens, wakes every five minutes on a Timer and
 * decides from the stored last check date whether to scan the expiry records. A scan walks every
 * expiry row, counts those whose reminder is due and writes each one's new last-notification date.
 * It then shows one system notification that opens Main and saves the current date as the last
 * check. A static flag lets other code ask whether the service is running.
 */
package com.briremex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briremex.android.Main;
import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCheckNotification;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.helpers.DateUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.NotificationUtils;
import com.briremex.helpers.SettingsUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LocalService extends Service
{
	private final String TAG = "SD " + LocalService.class.getSimpleName();
	private Context mContext;
	/**
	 * Static so isStarted can be read without an instance; it only becomes true when the database
	 * opened in onCreate.
	 */
	private static boolean IS_STARTED = false;
	private Timer mTimer;
	/**
	 * 300000 ms is five minutes between timer runs.
	 */
	private long mTimerInterval = 300000;
	private LanguageUtils mLanguageUtils;
	/**
	 * The elapsed whole hours must be greater than this, so at least 23 hours pass between scans.
	 */
	private int mCheckIntervalInHour = 22;
	/**
	 * Compared as text with the hour part of the current date, using Integer.toString, which gives
	 * "15".
	 */
	private int mCheckEstablishedHour = 15;

	@Override
	public IBinder onBind(Intent pIntent)
	{
		// Returning null means the service cannot be bound; it only runs as a started service.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;
		// If the database fails to open, no timer is created and IS_STARTED stays false.
		if(Database.Init(mContext))
		{
			mLanguageUtils = new LanguageUtils(mContext,
											   LocalService.class,
											   SettingsUtils.loadLanguage());
			IS_STARTED = true;
			TimerTask mTimerTask = new TimerTask() {
				
				@Override
				public void run()
				{
					String mCurrentDate = DateUtils.getCurrentDate();
					// The date and time parts are split on the space, then the day on dashes and
					// the time on colons; the first two time fields are passed as hour and minute.
					String[] mSplitCurrentDate = mCurrentDate.split(" ");
					String[] mSplitCurrentDay = mSplitCurrentDate[0].split("-");
					String[] mSplitCurrentHour = mSplitCurrentDate[1].split(":");
					long mCurrentDateInMillisecond = DateUtils.getMillisecond(mSplitCurrentDay[0],
																			  mSplitCurrentDay[1],
																			  mSplitCurrentDay[2],
																			  mSplitCurrentHour[0],
																			  mSplitCurrentHour[1]);
					Log.d(TAG, "(Servizio) Servizio in esecuzione con orario: " + mSplitCurrentHour[0] + ":" + mSplitCurrentHour[1]);
					DBCheckNotification mCheckNotificationTable = new DBCheckNotification();
					DatabaseResult mCheckNotificationResult = mCheckNotificationTable.loadLastDate();
					// 3: errore di caricamento, 1: data caricata
					if(mCheckNotificationResult.getResult() != DatabaseResult.Loading.ERROR)
					{
						// With no stored last check, mCheck stays true, so the first run scans at
						// whatever hour it happens to run.
						boolean mCheck = true;
						if(mCheckNotificationResult.getResult() == DatabaseResult.Loading.EXISTS)
						{
							String[] mLastCheckDate = mCheckNotificationTable.getDate().split(" ");
							String[] mLastCheckDay = mLastCheckDate[0].split("-");
							String[] mLastCheckHour = mLastCheckDate[1].split(":");
							Log.d(TAG, "(Servizio) Data ultimo controllo " + mCheckNotificationTable.getDate());
							long mLastCheckDateMillisecond = DateUtils.getMillisecond(mLastCheckDay[0],
																					  mLastCheckDay[1],
																					  mLastCheckDay[2],
																					  mLastCheckHour[0],
																					  mLastCheckHour[1]);
							// The integer divisions already give whole hours, and rounding after
							// subtracting 0.5 keeps that value: 23 h 59 min gives 23, then 22.5,
							// which rounds to 23.
							int mGoneHoursFromLastCheck = Math.round((mCurrentDateInMillisecond - mLastCheckDateMillisecond) / 1000 / 60 / 60 - 0.5f);
							if(mGoneHoursFromLastCheck > mCheckIntervalInHour)
							{
								// Past the interval, a scan still waits for the set hour; the
								// five-minute timer lands inside that hour several times.
								if(!mSplitCurrentHour[0].equals(Integer.toString(mCheckEstablishedHour)))
								{
									mCheck = false;
									Log.d(TAG, "(Servizio) Il limite di ore tra un controllo e l'altro è stato passato ma non siamo nell'orario prestabilito di controllo");
								}
								
							}else{
								mCheck = false;
								Log.d(TAG, "(Servizio) Non è stato passato il limite di ore tra un controllo e l'altro");
							}
						}
						if(mCheck)
						{
							DBExpiryDate mExpiryDateTable = new DBExpiryDate();
							// Load puts the table on its first row when rows exist, which is why
							// the loop below is a do-while advanced by nextResult.
							DatabaseResult mLoadResult = mExpiryDateTable.Load();
							if(mLoadResult.getResult() == DatabaseResult.Loading.EXISTS)
							{
								// Counts the expiries reminded in this run, so one notification
								// covers them all.
								int mExpiryDateToNotify = 0;
								do{
									String[] mSplitExpiryDate = mExpiryDateTable.getDate().split("-");
									long mExpiryDateInMillisecond = DateUtils.getMillisecond(mSplitExpiryDate[0], mSplitExpiryDate[1], mSplitExpiryDate[2], null, null);
									Log.d(TAG, "(Servizio) Scadenza ID: " + mExpiryDateTable.getID() + " | Data: " + mExpiryDateTable.getDate());
									// Days left, rounded to whole days: a date without a time takes
									// the current time, a few ms off; an expiry already past gives
									// zero or less.
									int mLeftDays = Math.round((mExpiryDateInMillisecond - mCurrentDateInMillisecond) / 1000f / 60 / 60 / 24);
									if(mExpiryDateTable.getNotificationActive() == 1)
									{
										Log.d(TAG, "(Servizio) Per questa scadenza la notifica + stata attivata");
										// Inside the advance window, a reminder is due once the days
										// since the last notification reach the frequency, also
										// after a missed check. A frequency of 0 ("No repeat")
										// still needs the exact day, so it does not repeat daily.
										if(mExpiryDateTable.getAdvancedDays() >= mLeftDays)
										{
											Log.d(TAG, "(Servizio) Rientro nel periodo di anticitpo di questa scadenza");
											// Only the date part of the last notification is used,
											// so mGoneDays is measured in days.
											String[] mLastNotificationSplitDate = mExpiryDateTable.getLastNotification().split(" ")[0].split("-");
											long mLastNotificationMillisecond = DateUtils.getMillisecond(mLastNotificationSplitDate[0], mLastNotificationSplitDate[1], mLastNotificationSplitDate[2], null, null);
											Log.d(TAG, "(Servizio) Data dell'ultima notifica di questa scadenza " + mExpiryDateTable.getLastNotification());
											int mGoneDays = Math.round((mCurrentDateInMillisecond - mLastNotificationMillisecond) / 1000f / 60 / 60 / 24);
											Log.d(TAG, "(Servizio) Giorni passati dall'ultima notifica: " + mGoneDays);
											// Example: a frequency of 3 and a last notification 3
											// days ago gives 3 >= 3 and 3 > 0, so a reminder is
											// counted.
											if(mGoneDays >= mExpiryDateTable.getFrequency() && (mExpiryDateTable.getFrequency() > 0 || mGoneDays == 0))
											{
												mExpiryDateToNotify++;
												// Only the date is stored, so the next comparison
												// works on whole days.
												mExpiryDateTable.setLastNotification(mSplitCurrentDate[0]);
												DatabaseResult mSaveResult = mExpiryDateTable.Save();
												// 2: errore di salvataggio
												if(mSaveResult.getResult() == DatabaseResult.Saving.ERROR)
					        					{
					        						Log.e(TAG,  mSaveResult.getErrorMessage());
					        					}
												else
												{
													Log.d(TAG, "(Servizio) Impostata " + mSplitCurrentDate[0] + " come data di ultima notifica per questa scadenza");
												}
											}
										}
										else if(mExpiryDateTable.getLastNotification().equals(mCurrentDate))
									    {
											// Outside the advance window, a last notification
											// equal to the full current date and time is cut down
											// to its date. No reminder is counted for it.
											mExpiryDateTable.setLastNotification(mSplitCurrentDate[0]);
											DatabaseResult mSaveResult = mExpiryDateTable.Save();
											if(mSaveResult.getResult() == DatabaseResult.Saving.ERROR)
				        					{
				        						Log.e(TAG,  mSaveResult.getErrorMessage());
				        					}
											else
											{
												Log.d(TAG, "(Servizio) Impostata " + mSplitCurrentDate[0] + " come data di ultima notifica per questa scadenza");
											}
									    }
									}
									else		
										Log.d(TAG, "(Servizio) Per questa scadenza non è stata impostata la notifica");
								}while(mExpiryDateTable.nextResult());
								// Example: two reminders give translation 2, then " 2", then
								// translation 3. A single reminder uses translation 4 instead.
								if(mExpiryDateToNotify > 0)
								{
									NotificationUtils mNotificationUtils = new NotificationUtils(mContext);
									String title = mLanguageUtils.loadTraduction(1);
									String contentText = mLanguageUtils.loadTraduction(2) + " " + mExpiryDateToNotify + (mExpiryDateToNotify > 1 ? " " + mLanguageUtils.loadTraduction(3) : " " + mLanguageUtils.loadTraduction(4));
									mNotificationUtils.showNotification(title, Main.class, contentText);
								}
								else
								{
									Log.d(TAG, "(Servizio) Nessuna scadenza è da notificare");
								}
							}
							else
							{
								Log.d(TAG, "(Servizio) Nessuna scadenza da controllare");
							}
							// The check date is saved on every run that scanned, even when no
							// expiry exists or none was due. The next scan then waits the full
							// interval.
							mCheckNotificationTable.Reset();
							mCheckNotificationTable.setDate(mCurrentDate);
							DatabaseResult mCheckNotificationSaveResult = mCheckNotificationTable.Save();
							if(mCheckNotificationSaveResult.getResult() == DatabaseResult.Saving.ERROR)
        					{
        						Log.e(TAG,  mCheckNotificationSaveResult.getErrorMessage());
        					}
							else
							{
								Log.d(TAG, "(Servizio) Aggiunta al database delle date controllate: " + mCurrentDate);
							}
						}
					}
				}
			};
			mTimer = new Timer();
			// The first run starts at once, with a delay of 0. Later runs follow every
			// mTimerInterval milliseconds on the Timer's own thread.
			mTimer.schedule(mTimerTask, 0, mTimerInterval);
			Log.d(TAG, "Servizio creato");
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		IS_STARTED = false;
		// No timer if the database did not open in onCreate
		if(mTimer != null) mTimer.cancel();
		// Cleared after cancel so the stopped timer is not referenced.
		mTimer = null;
		Log.d(TAG, "Servizio distrutto");
	}
	
	@Override
	public void onStart(Intent pIntent, int pStartId)
	{
		super.onStart(pIntent, pStartId);
		// Only logs; the periodic work is started in onCreate, not here.
		Log.d(TAG, "Servizio avviato");
	}
	
	/**
	 * True only while a service whose database opened in onCreate has not yet been destroyed.
	 */
	public static boolean isStarted()
	{
		return IS_STARTED;
	}
}
