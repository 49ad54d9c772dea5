/*
 * Mirrors DBCategoryElement for the CategoryField table: typed accessors over the base-class field
 * map, a per-category load sorted by OrderInTheList, a per-category row count and two trigger
 * builders. The triggers delete the FieldValue and ExpiryDate rows whose FieldID matches a deleted
 * field. As a result, removing a field also clears the values and dates stored for it in every
 * element.
 */
package com.briremex.database.table;

import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBCategoryField extends DBBaseTable 
{
	private static final String DELETE_EXPIRY_DATE_TRIGGER_NAME = "CategoryFieldDeleteExpiryDateTrigger";
	private static final String DELETE_VALUE_TRIGGER_NAME = "CategoryFieldDeleteValueTrigger";
	
	public static final String TABLE_NAME = "CategoryField";
	
	public static final String ID = "ID";
	public static final String DESCRIPTION = "Description";
	public static final String CATEGORY_ID = "CategoryID";
	public static final String ORDER = "OrderInTheList";
	
	/**
	 * A new instance starts with ID 0, an empty Description, order 0 and CategoryID 0. The array
	 * lists ORDER before CATEGORY_ID, unlike DBCategoryElement.
	 */
	public DBCategoryField()
	{
		super(TABLE_NAME, new TableMapData[]
		{
				new TableMapData(ID, "integer", 0),
				new TableMapData(DESCRIPTION, "text", ""),
				new TableMapData(ORDER, "integer", 0),
				new TableMapData(CATEGORY_ID, "integer", 0),
		});
	}
		
	public String getDescription()
	{
		return (String)super.getTableMapData(DESCRIPTION).getFieldValue();
	}
	
	public int getOrder()
	{
		return (Integer)super.getTableMapData(ORDER).getFieldValue();
	}
	
	public int getCategoryID()
	{
		return (Integer)super.getTableMapData(CATEGORY_ID).getFieldValue();
	}
	
	public void setDescription(String value)
	{
		super.setTableMapData(DESCRIPTION, value);
	}
	
	public void setOrder(int value)
	{
		super.setTableMapData(ORDER, value);		
	}
	
	public void setCategoryID(int value)
	{
		super.setTableMapData(CATEGORY_ID, value);
	}
	
	public DatabaseResult loadByCategoryID(int categoryID)
	{
		Cursor mCursor = null;
		
		// The sort uses OrderInTheList as stored, without the INTEGER cast that DBCategoryElement
		// applies, so ordering follows the column's stored type.
		final String mQuery = "SELECT * FROM " + DBCategoryField.TABLE_NAME +
							" WHERE " + DBCategoryField.CATEGORY_ID + " = ? ORDER BY " + DBCategoryField.ORDER + " ASC";
		final String[] mFilter = new String[]
		{
			Integer.toString(categoryID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so an unknown category returns 0 from the count
	 * itself. For example, a category with three fields returns 3.
	 */
	public int getCount(int categoryID)
	{
		Cursor mCursor = null;
		
		final String mResultColum = "Count";
		final String[] mQueryFilter = new String[]{
			Integer.toString(categoryID)
		};
				
		final String mQuery = "SELECT COUNT(*) AS " + mResultColum + " FROM " + DBCategoryField.TABLE_NAME + " WHERE " + DBCategoryField.CATEGORY_ID + " = ?";
	
		mCursor = executeQueryOnDatabase(mQuery, mQueryFilter);
		try
		{
			if(mCursor.moveToFirst())
			{
				return mCursor.getInt(mCursor.getColumnIndex(mResultColum));
			}
			return 0;
		}
		finally
		{
			// Closing in finally releases the cursor on both return paths.
			mCursor.close();
		}
	}

	@Override
	public String getTriggerDeleteValueString() 
	{
		// Fires once per deleted field row and deletes each FieldValue row whose FieldID equals
		// the deleted row's ID.
		return "CREATE TRIGGER IF NOT EXISTS " + DBCategoryField.DELETE_VALUE_TRIGGER_NAME + " DELETE ON " + DBCategoryField.TABLE_NAME
				+ " FOR EACH ROW " + "BEGIN"
				+ "   DELETE FROM " + DBFieldValue.TABLE_NAME
				+ " WHERE " + DBFieldValue.TABLE_NAME + "." + DBFieldValue.FIELD_ID + " = old." + DBCategoryField.ID + ";"
				+ "END";
	}

	@Override
	public String getTriggerDeleteExpiryDateString() 
	{
		// Fires once per deleted field row and deletes each ExpiryDate row whose FieldID equals
		// the deleted row's ID.
		return "CREATE TRIGGER IF NOT EXISTS " + DBCategoryField.DELETE_EXPIRY_DATE_TRIGGER_NAME + " DELETE ON " + DBCategoryField.TABLE_NAME
				+ " FOR EACH ROW " 
				+ "BEGIN"
				+ "   DELETE FROM " + DBExpiryDate.TABLE_NAME 
				+ " WHERE " + DBExpiryDate.TABLE_NAME + "." + DBExpiryDate.FIELD_ID + " = old." + DBCategoryField.ID + ";"
				+ "END";
	}
}
