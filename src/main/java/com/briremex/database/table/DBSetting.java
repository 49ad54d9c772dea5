/*
 * Maps the Setting table, where each row holds a text Value under integer Category and Setting
 * keys. Loads, saves and deletes address rows by the Setting or Category key rather than by ID.
 * saveBySetting updates the rows with the current Setting and falls back to the base-class Save
 * when none match, which gives insert-or-update behaviour. deleteBySetting and deleteByCategory
 * report zero deleted rows as SUCCESS and turn an SQLiteException into an ERROR result.
 */
package com.briremex.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBSetting extends DBBaseTable
{	
	public static final String TABLE_NAME = "Setting";
	
	public static final String ID = "ID";
	public static final String CATEGORY = "Category";
	public static final String SETTING = "Setting";
	public static final String VALUE = "Value";
	
	public DBSetting()
	{
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0),
			new TableMapData(CATEGORY, "integer", 0),
			new TableMapData(SETTING, "integer", 0),
			new TableMapData(VALUE, "text", ""),
		});
	}
	
	/**
	 * The getters return boxed Integers. If Setting is null, saveBySetting and deleteBySetting
	 * throw NullPointerException when they unbox it to build their filter.
	 */
	public Integer getCategory()
	{
		return (Integer)super.getTableMapData(CATEGORY).getFieldValue();
	}
	
	public Integer getSetting()
	{
		return (Integer)super.getTableMapData(SETTING).getFieldValue();
	}
	
	public String getValue()
	{
		return (String)super.getTableMapData(VALUE).getFieldValue();
	}
	
	public void setCategory(Integer value)
	{
		super.setTableMapData(CATEGORY, value);
	}
	
	public void setSetting(Integer value)
	{
		super.setTableMapData(SETTING, value);
	}
	
	public void setValue(String value)
	{
		super.setTableMapData(VALUE, value);
	}
	
	public DatabaseResult loadBySetting(int setting)
	{
		Cursor mCursor = null;
		
		// Selects every row with this Setting value, with no LIMIT.
		final String mQuery = "SELECT * FROM " + DBSetting.TABLE_NAME + " WHERE " + DBSetting.SETTING + " = ?";
		final String[] mFilter = new String[]
		{
			Integer.toString(setting)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}
	
	/**
	 * Updates Category and Value on every row whose Setting equals this object's Setting. For
	 * example, if Setting 5 exists, its row is overwritten and SUCCESS reports the count. If not,
	 * the update changes 0 rows and Save runs instead.
	 */
	public DatabaseResult saveBySetting()
	{
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(DBSetting.CATEGORY, this.getCategory());
		mContentValues.put(DBSetting.SETTING, this.getSetting());
		mContentValues.put(DBSetting.VALUE, this.getValue());
			
		final String mFilter = DBSetting.SETTING +" = ?";
		final String[] mFilterValue = new String[] 
		{ 
			Integer.toString(this.getSetting())
		};
		
		long mAffectedRow = executeUpdateOnDatabase(mContentValues, mFilter, mFilterValue);
		if(mAffectedRow > 0) 
		{
			return new DatabaseResult(DatabaseResult.Saving.SUCCESS,
									"Aggiornati " + mAffectedRow + " record nella tabella " + super.getTableName());
		}
		// In caso non vi siano record da aggiornare esegue un normale salvataggio
		return super.Save();
	}
	
	/**
	 * Deleting zero rows still returns SUCCESS. Only an SQLiteException gives ERROR, carrying the
	 * exception message.
	 */
	public DatabaseResult deleteBySetting()
	{
		DatabaseResult result = null;
		int resultCode = 0;
		String resultMessage = "";
		try
		{
			final String mFilter = SETTING +" = ?";
			final String[] mFilterParams = new String[] {Integer.toString(this.getSetting())};
			
			// Both branches below set SUCCESS; only the message tells whether any row was removed.
			long mAffectedRow = executeDeleteOnDatabase(mFilter, mFilterParams);
			if(mAffectedRow > 0) 
			{ 
				resultCode = DatabaseResult.Deleting.SUCCESS; 
				resultMessage = "Cancellati " + mAffectedRow + " record dalla tabella " + super.getTableName();
			}
			else 
			{
				resultCode = DatabaseResult.Deleting.SUCCESS; 
				resultMessage = "Nessun record \u00e8 stato cancellato dalla tabella " + super.getTableName();
			}
			result = new DatabaseResult(resultCode, resultMessage);
		}
		catch (SQLiteException error)
		{
			// Only SQLiteException is caught; any other runtime exception reaches the caller.
			result = new DatabaseResult(DatabaseResult.Deleting.ERROR, error.getMessage());
		}
		return result;
	}
	
	/**
	 * Removes every setting row whose Category equals categoryID. Zero deleted rows still give
	 * SUCCESS, and only an SQLiteException gives ERROR with its message.
	 */
	public DatabaseResult deleteByCategory(int categoryID)
	{
		DatabaseResult result = null;
		int resultCode = 0;
		String resultMessage = "";
		try
		{
			final String mFilter = CATEGORY +" = ?";
			final String[] mFilterParams = new String[] {Integer.toString(categoryID)};
			
			long mAffectedRow = executeDeleteOnDatabase(mFilter, mFilterParams);
			if(mAffectedRow > 0) 
			{ 
				resultCode = DatabaseResult.Deleting.SUCCESS; 
				resultMessage = "Cancellati " + mAffectedRow + " record dalla tabella " + super.getTableName();
			}
			else 
			{
				resultCode = DatabaseResult.Deleting.SUCCESS; 
				resultMessage = "Nessun record \u00e8 stato cancellato dalla tabella " + super.getTableName();
			}
			result = new DatabaseResult(resultCode, resultMessage);
		}
		catch (SQLiteException error)
		{
			result = new DatabaseResult(DatabaseResult.Deleting.ERROR, error.getMessage());
		}
		return result;
	}
}
