/*
 * Maps the FieldValue table, which holds one stored value per field of an element, either as plain
 * text in Value or as bytes in EncryptedValue. The Encrypted column is stored as an integer and
 * exposed as a boolean. loadByFieldAndElementID fetches the single row for a field and element
 * pair. FieldValue rows are also deleted by the triggers that DBCategoryElement and
 * DBCategoryField build.
 */
package com.briremex.database.table;

import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBFieldValue extends DBBaseTable 
{
	public static final String TABLE_NAME = "FieldValue";
	
	public static final String ID = "ID";
	public static final String VALUE = "Value";
	public static final String ENCRYPTED = "Encrypted";
	public static final String ENCRYPTED_VALUE = "EncryptedValue";
	public static final String FIELD_ID = "FieldID";
	public static final String ELEMENT_ID = "ElementID";
	
	public DBFieldValue()
	{
		// A new instance starts unencrypted, with an empty Value and a one-byte EncryptedValue
		// array.
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0),
			new TableMapData(VALUE, "text", ""),
			new TableMapData(ENCRYPTED, "integer", 0),
			new TableMapData(ENCRYPTED_VALUE, "blob", new byte[]{0x00}),
			new TableMapData(FIELD_ID, "integer", 0),
			new TableMapData(ELEMENT_ID, "integer", 0),
		});
	}
	
	public String getValue()
	{
		return (String)super.getTableMapData(VALUE).getFieldValue();
	}
	
	/**
	 * Any nonzero stored value reads as true; for example, both 1 and 2 give true.
	 */
	public boolean getEncrypted()
	{
		int mValue = (Integer)super.getTableMapData(ENCRYPTED).getFieldValue();
		return (mValue != 0);
	}
	
	public byte[] getEncryptedValue()
	{
		return (byte[])super.getTableMapData(ENCRYPTED_VALUE).getFieldValue();
	}
	
	public int getFieldID()
	{
		return (Integer)super.getTableMapData(FIELD_ID).getFieldValue();
	}
	
	public int getElementID()
	{
		return (Integer)super.getTableMapData(ELEMENT_ID).getFieldValue();
	}
	
	public void setValue(String value)
	{
		super.setTableMapData(VALUE, value);
	}
	
	public void setEncrypted(boolean value)
	{
		// SQLite non ha un formato per i booleani quindi utilizzo un intero
		super.setTableMapData(ENCRYPTED, (value ? 1 : 0));
	}
	
	public void setEncryptedValue(byte[] value)
	{
		super.setTableMapData(ENCRYPTED_VALUE, value);
	}
	
	public void setFieldID(int value)
	{
		super.setTableMapData(FIELD_ID, value);
	}
	
	public void setElementID(int value)
	{
		super.setTableMapData(ELEMENT_ID, value);
	}
	
	public DatabaseResult loadByFieldAndElementID(int fieldID, int elementID) 
	{
		Cursor mCursor = null;
		
		// LIMIT 0, 1 returns one row for the pair even if several exist.
		final String mQuery = "SELECT * FROM " + DBFieldValue.TABLE_NAME + 
							" WHERE " + DBFieldValue.FIELD_ID + " = ? AND " + DBFieldValue.ELEMENT_ID + " = ? LIMIT 0, 1";
		final String[] mFilter = new String[]{
				Integer.toString(fieldID), Integer.toString(elementID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}
}
