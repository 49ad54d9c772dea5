/*
 * Maps the CheckNotification table, holding an ID and a text Date per row. loadLastDate fetches
 * the row with the largest ID through the base-class setCursor.
 */
package com.briremex.database.table;

import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBCheckNotification extends DBBaseTable
{
	public static final String TABLE_NAME = "CheckNotification";
	
	public static final String ID = "ID";
	public static final String DATE = "Date";
	
	public DBCheckNotification()
	{
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0),
			new TableMapData(DATE, "text", ""),
			
		});
	}
	
	public String getDate()
	{
		return (String)super.getTableMapData(DATE).getFieldValue(); 
	}
	
	public void setDate(String value)
	{
		super.setTableMapData(DATE, value); 
	}
	
	public DatabaseResult loadLastDate()
	{
		Cursor mCursor = null;
		// LIMIT 0, 1 means offset 0 and count 1. An empty table yields an empty cursor, which is
		// still passed to setCursor.
		final String mQuery = "SELECT * FROM " + DBCheckNotification.TABLE_NAME + " ORDER BY ID DESC LIMIT 0, 1";
		
		mCursor = executeQueryOnDatabase(mQuery, null);
		return setCursor(mCursor);
	}
}
