/*
 * Maps the ExpiryDate table, where each row ties a date and notification settings to one field of
 * one element. loadByFieldAndElementID and loadByElementID each fetch one row through setCursor.
 * loadByCategoryID joins elements, fields and categories, and before handing the cursor on it
 * fills mLoadExtraResult with one LoadByCategoryExtraResult per row. Callers read those entries
 * through getExtraLoadResult after loadByCategoryID. The field is replaced on each call to that
 * method and stays null until the first one.
 */
package com.briremex.database.table;

import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.ExtraResult;
import com.briremex.database.TableMapData;

public class DBExpiryDate extends DBBaseTable
{
	public static final String TABLE_NAME = "ExpiryDate";
	/**
	 * Package-private. It stays null until loadByCategoryID runs and then holds that call's
	 * per-row extras.
	 */
	ExtraResult mLoadExtraResult;
	
	public static final String ID = "ID";
	public static final String FIELD_ID = "FieldID";
	public static final String ELEMENT_ID = "ElementID";
	public static final String DATE = "Date";
	public static final String NOTIFICATION_ACTIVE = "NotificationActive";
	public static final String ADVANCED_DAYS = "AdvancedDays";
	public static final String FREQUENCY = "Frequency";
	public static final String LAST_NOTIFICATION = "LastNotification";

	
	/**
	 * Defaults are 0 for the integer columns and empty strings for Date and LastNotification.
	 */
	public DBExpiryDate()
	{
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0), 
			new TableMapData(FIELD_ID, "integer", 0),
			new TableMapData(ELEMENT_ID, "integer", 0),
			new TableMapData(DATE, "text", ""),
			new TableMapData(NOTIFICATION_ACTIVE, "integer", 0),
			new TableMapData(ADVANCED_DAYS, "integer", 0),
			new TableMapData(FREQUENCY, "integer", 0),
			new TableMapData(LAST_NOTIFICATION, "text", ""),
		});
	}
	
	
	public int getFieldID()
	{
		return (Integer)super.getTableMapData(FIELD_ID).getFieldValue();
	}
	
	public int getElementID()
	{
		return (Integer)super.getTableMapData(ELEMENT_ID).getFieldValue();
	}
	
	public String getDate()
	{
		return (String)super.getTableMapData(DATE).getFieldValue();
	}
	
	/**
	 * Returns the stored integer as is, with no boolean conversion, unlike
	 * DBFieldValue.getEncrypted.
	 */
	public int getNotificationActive()
	{
		return (Integer)super.getTableMapData(NOTIFICATION_ACTIVE).getFieldValue();
	}
	
	public int getAdvancedDays()
	{
		return (Integer)super.getTableMapData(ADVANCED_DAYS).getFieldValue();
	}
	
	public int getFrequency()
	{
		return (Integer)super.getTableMapData(FREQUENCY).getFieldValue();
	}
	
	public String getLastNotification()
	{
		return (String)super.getTableMapData(LAST_NOTIFICATION).getFieldValue();
	}
	
	public ExtraResult getExtraLoadResult()
	{ 
		return mLoadExtraResult;
	}
	
	
	public void setFieldID(int value)
	{
		super.setTableMapData(FIELD_ID, value);
	}

	public void setElementID(int value)
	{
		super.setTableMapData(ELEMENT_ID, value);
	}
	
	public void setDate(String value)
	{
		super.setTableMapData(DATE, value);
	}
	
	public void setNotificationActive(int value)
	{
		super.setTableMapData(NOTIFICATION_ACTIVE, value);
	}
	
	public void setAdvancedDays(int value)
	{
		super.setTableMapData(ADVANCED_DAYS, value);
	}
	
	public void setFrequency(int value)
	{
		super.setTableMapData(FREQUENCY, value);
	}
	
	public void setLastNotification(String value)
	{
		super.setTableMapData(LAST_NOTIFICATION, value);
	}
	
	/**
	 * LIMIT 0, 1 returns a single row even if several rows share the same field and element pair.
	 * Without ORDER BY, SQL does not fix which of them is returned.
	 */
	public DatabaseResult loadByFieldAndElementID(int fieldID, int elementID) 
	{
		Cursor mCursor = null;
		
		final String mQuery = "SELECT * FROM " + DBExpiryDate.TABLE_NAME + 
							" WHERE " + DBExpiryDate.FIELD_ID + " = ? AND " + DBExpiryDate.ELEMENT_ID + " = ? LIMIT 0, 1";
		final String[] mFilter = new String[]{
				Integer.toString(fieldID), Integer.toString(elementID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		
		return setCursor(mCursor);
	}
	
	/**
	 * One instance is built per joined row in loadByCategoryID. Its static constants are the
	 * column aliases used in that query, so the SQL and the cursor reads refer to the same names.
	 * The outer class writes the private fields directly, which Java allows for inner classes.
	 */
	public class LoadByCategoryExtraResult
	{
		public final static String mElementResultColumn = "ElementDescription";
		public final static String mFieldResultColumn = "FieldDescription";
		public final static String mDaysLeftResultColumn = "DaysLefts";
		
		private String mElementName = "";
		private String mFieldName = "";
		private int mDaysLeft = 0;
		
		public String getElementName()
		{
			return mElementName;
		}
		
		public String getFieldName()
		{
			return mFieldName;
		}
		
		public int getDaysLeft()
		{
			return mDaysLeft;
		}
	}
	
	public DatabaseResult loadByCategoryID(int categoryID)
	{
		Cursor mCursor = null;
		// A new ExtraResult on every call keeps entries from an earlier load from mixing with this
		// one.
		mLoadExtraResult = new ExtraResult();
		
		// Keeps only dates whose element belongs to the given category and whose field belongs to
		// that same category, via element ID, field ID and Category.ID. It adds both descriptions
		// and a DaysLefts value computed in SQL by subtracting the current date formatted
		// day-month-year from Date. Rows are sorted by DaysLefts cast to an integer, ascending.
		final String mQuery = "SELECT ExpiryDate.*, CategoryElement.Description AS " + LoadByCategoryExtraResult.mElementResultColumn + ", CategoryField.Description AS " + LoadByCategoryExtraResult.mFieldResultColumn + ", " +
							" (Date - strftime('%d-%m-%Y','now')) AS " + LoadByCategoryExtraResult.mDaysLeftResultColumn + " FROM " + DBExpiryDate.TABLE_NAME +
							" INNER JOIN " + DBCategoryElement.TABLE_NAME + " ON " + DBExpiryDate.TABLE_NAME + "." + DBExpiryDate.ELEMENT_ID + " = " + DBCategoryElement.TABLE_NAME + "." + DBCategoryElement.ID +
							" INNER JOIN " + DBCategoryField.TABLE_NAME + " ON " + DBCategoryField.TABLE_NAME + "." + DBCategoryField.CATEGORY_ID + " = Category.ID" + 
							" AND " + DBExpiryDate.TABLE_NAME + "." + DBExpiryDate.FIELD_ID + " = " + DBCategoryField.TABLE_NAME + "." + DBCategoryField.ID + 
							" INNER JOIN Category ON " + DBCategoryElement.TABLE_NAME + "." + DBCategoryElement.CATEGORY_ID + " = Category.ID" + 
							" WHERE Category.ID = ? ORDER BY CAST(" + LoadByCategoryExtraResult.mDaysLeftResultColumn + " AS INTEGER) ASC";
		
		final String[] mFilter = new String[]{Integer.toString(categoryID)};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		
		// An empty result skips the loop and leaves mLoadExtraResult empty. Otherwise the loop
		// reads every row, so the cursor is past the last row when it reaches setCursor.
		if(mCursor.moveToFirst())
		{
			do
			{
				LoadByCategoryExtraResult mExtraResult = new LoadByCategoryExtraResult();
				mExtraResult.mElementName = mCursor.getString(mCursor.getColumnIndex(LoadByCategoryExtraResult.mElementResultColumn));
				mExtraResult.mFieldName = mCursor.getString(mCursor.getColumnIndex(LoadByCategoryExtraResult.mFieldResultColumn));
				mExtraResult.mDaysLeft = mCursor.getInt(mCursor.getColumnIndex(LoadByCategoryExtraResult.mDaysLeftResultColumn));
				
				mLoadExtraResult.setExtraResult(mExtraResult);
			} while(mCursor.moveToNext());
		}
		
		return setCursor(mCursor);
	}
	
	/**
	 * Returns at most one row for the element, even when several of its fields have dates.
	 */
	public DatabaseResult loadByElementID(int elementID) 
	{
		Cursor mCursor = null;
		final String mQuery = "SELECT * FROM " + DBExpiryDate.TABLE_NAME + 
							" WHERE " + DBExpiryDate.ELEMENT_ID + " = ? LIMIT 0, 1";
		final String[] mFilter = new String[]{
			Integer.toString(elementID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		
		return setCursor(mCursor);
	}
}
