/*
 * Maps rows of the CategoryElement table onto the base-table field map, with typed getters and
 * setters for four columns plus queries for ordering, text search and per-category loading. The
 * loaders pass their cursor to the base class's setCursor and return its DatabaseResult.
 * getLastOrderInTheList and updateOrderByID read or write OrderInTheList directly. The two trigger
 * builders return SQL that removes the FieldValue and ExpiryDate rows tied to a deleted element,
 * so dependent data is deleted along with the element.
 */
package com.briremex.database.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBCategoryElement extends DBBaseTable 
{
	/**
	 * Fixed trigger names let CREATE TRIGGER IF NOT EXISTS find the same trigger on every call
	 * instead of creating a second one.
	 */
	private static final String DELETE_VALUE_TRIGGER_NAME = "ElementDeleteValueTrigger";
	private static final String DELETE_EXPIRY_DATE_TRIGGER_NAME = "ElementDeleteExpiryDateTrigger";
	
	public static final String TABLE_NAME = "CategoryElement";
	
	public static final String ID = "ID";
	public static final String DESCRIPTION = "Description";
	public static final String CATEGORY_ID = "CategoryID";
	public static final String ORDER = "OrderInTheList";
	
	
	/**
	 * A new instance starts with ID 0, an empty Description, CategoryID 0 and order 0 until it is
	 * set or loaded.
	 */
	public DBCategoryElement()
	{
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0),
			new TableMapData(DESCRIPTION, "text", ""),
			new TableMapData(CATEGORY_ID, "integer", 0),
			new TableMapData(ORDER, "integer", 0),
		});
	}
	
	public String getDescription()
	{
		// The cast relies on the field map holding a String under DESCRIPTION; any other type
		// throws ClassCastException here.
		return (String)super.getTableMapData(DESCRIPTION).getFieldValue();
	}
	
	public int getCategoryID()
	{
		return (Integer)super.getTableMapData(CATEGORY_ID).getFieldValue();
	}
	
	public int getOrder()
	{
		return (Integer)super.getTableMapData(ORDER).getFieldValue();
	}
	
	public void setDescription(String value)
	{
		super.setTableMapData(DESCRIPTION, value);
	}
	
	public void setCategoryID(int value)
	{
		super.setTableMapData(CATEGORY_ID, value);
	}
	
	public void setOrder(int value)
	{
		super.setTableMapData(ORDER, value);
	}
	
	/**
	 * Returns the highest OrderInTheList over the whole table, not per category, by sorting
	 * descending and reading one row. For example, stored orders 1, 4 and 2 give 4, and an empty
	 * table gives 0.
	 */
	public int getLastOrderInTheList()
	{
		Cursor mCursor = null;
		final String mResultColum = "LastOrder";
		final String mQuery =
			"SELECT " + DBCategoryElement.ORDER + " AS " + mResultColum +
			" FROM " + DBCategoryElement.TABLE_NAME +
			" ORDER BY " + DBCategoryElement.ORDER + " DESC LIMIT 0, 1";
		
		
		mCursor = executeQueryOnDatabase(mQuery, null);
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
	
	/**
	 * Writes only OrderInTheList and matches the row by the ID held in the base class. SUCCESS
	 * means at least one row changed; ERROR means no row had that ID.
	 */
	public DatabaseResult updateOrderByID(int order)
	{
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(DBCategoryElement.ORDER, order);
		
		// The row is matched by the ID already loaded into the base class, so that ID must be set
		// before this call.
		final String mFilter = DBCategoryElement.ID +" = ?";
		final String[] mFilterValue = new String[] 
		{ 
			Integer.toString(super.getID())
		};
		
		long mAffectedRow = executeUpdateOnDatabase(mContentValues, mFilter, mFilterValue);
		if(mAffectedRow > 0) 
		{
			return new DatabaseResult(DatabaseResult.Saving.SUCCESS,
									"Aggiornati " + mAffectedRow + " record nella tabella " + super.getTableName());
		}
		return new DatabaseResult(DatabaseResult.Saving.ERROR,
							"Non \u00e8 stato aggiornato nessun record nella tabella " + super.getTableName());
	}
	
	public DatabaseResult loadOrderedElementByCategoryID(int categoryID)
	{
		Cursor mCursor = null;
		
		// The CAST makes the sort numeric even if order values are stored as text, so 10 sorts
		// after 9 instead of between 1 and 2.
		final String mQuery = "SELECT * FROM " + DBCategoryElement.TABLE_NAME +
							" WHERE " + DBCategoryElement.CATEGORY_ID + " = ? ORDER BY CAST(" + DBCategoryElement.ORDER + " AS INTEGER) ASC";
		final String[] mFilter = new String[]
		{
		Integer.toString(categoryID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}
	
	@Override
	public String getTriggerDeleteExpiryDateString() 
	{
		// Fires once per deleted element row and deletes each ExpiryDate row whose ElementID
		// equals the deleted row's ID.
		return "CREATE TRIGGER IF NOT EXISTS " + DBCategoryElement.DELETE_EXPIRY_DATE_TRIGGER_NAME + " DELETE ON " + DBCategoryElement.TABLE_NAME
				+ " FOR EACH ROW " 
				+ "BEGIN"
				+ "   DELETE FROM " + DBExpiryDate.TABLE_NAME 
				+ " WHERE " + DBExpiryDate.TABLE_NAME + "." + DBExpiryDate.ELEMENT_ID + " = old." + DBCategoryElement.ID + ";"
				+ "END";
	}

	@Override
	public String getTriggerDeleteValueString() 
	{
		// Fires once per deleted element row and deletes each FieldValue row whose ElementID
		// equals the deleted row's ID.
		return "CREATE TRIGGER IF NOT EXISTS " + DBCategoryElement.DELETE_VALUE_TRIGGER_NAME + " DELETE ON " + DBCategoryElement.TABLE_NAME
				+ " FOR EACH ROW " 
				+ "BEGIN"
				+ "   DELETE FROM " + DBFieldValue.TABLE_NAME 
				+ " WHERE " + DBFieldValue.TABLE_NAME + "." + DBFieldValue.ELEMENT_ID + " = old." + DBCategoryElement.ID + ";"
				+ "END";
	}
	
	public DatabaseResult loadByText(String text)
	{
		Cursor mCursor = null;
		
		// A row matches if any of the three patterns matches its lowercased Description. For text
		// "ab" the bound patterns are "%ab%", "%ab" and "ab%". Any % or _ inside the text also
		// acts as a LIKE wildcard.
		final String mQuery = "SELECT * FROM CategoryElement WHERE lower(Description) LIKE ? OR lower(Description) LIKE ? OR lower(Description) LIKE ?";
		final String[] mFilter = new String[]
		{
			"%" + text + "%", "%" + text, text + "%"
		};
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}
}
