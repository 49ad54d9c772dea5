/*
 * Maps the Crypto table, which stores cryptographic material per value. The AES IV and key are
 * kept as text; the RSA private key, RSA public key and DESede key are kept as blobs. Each row is
 * linked to a value through ValueID. This class only stores and loads the material and performs no
 * encryption; loadByValueID selects the rows for one ValueID and returns setCursor's result.
 */
package com.briremex.database.table;

import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBCrypto extends DBBaseTable 
{
	public static final String TABLE_NAME = "Crypto";
	
	public static final String ID = "ID";
	public static final String IV = "AESIV";
	public static final String KEY = "AESKey";
	public static final String PRIVATE = "RSAPrivate";
	public static final String PUBLIC = "RSAPublic";
	public static final String DKEY = "DESedeKey";
	public static final String VALUE_ID = "ValueID";
	
	/**
	 * Text columns start empty and blob columns start as a one-byte array rather than null.
	 */
	public DBCrypto()
	{
		super(TABLE_NAME, new TableMapData[]
		{
			new TableMapData(ID, "integer", 0),
			new TableMapData(IV, "text", ""),
			new TableMapData(KEY, "text", ""),
			new TableMapData(PRIVATE, "blob", new byte[]{0x00}),
			new TableMapData(PUBLIC, "blob", new byte[]{0x00}),
			new TableMapData(DKEY, "blob", new byte[]{0x00}),
			new TableMapData(VALUE_ID, "integer", 0),
		});
	}
	
	public String getIV()
	{
		return (String)super.getTableMapData(IV).getFieldValue();
	}
	
	public String getKey()
	{
		return (String)super.getTableMapData(KEY).getFieldValue();
	}
	
	public byte[] getPrivate()
	{
		return (byte[])super.getTableMapData(PRIVATE).getFieldValue();
	}
	
	public byte[] getPublic()
	{
		return (byte[])super.getTableMapData(PUBLIC).getFieldValue();
	}
	
	public byte[] getDKey()
	{
		return (byte[])super.getTableMapData(DKEY).getFieldValue();
	}
	
	/**
	 * Unlike the int getters of the other tables, this returns a boxed Integer, while setValueID
	 * takes an int.
	 */
	public Integer getValueID()
	{
		return (Integer)super.getTableMapData(VALUE_ID).getFieldValue();
	}
	
	public void setIV(String value)
	{
		super.setTableMapData(IV, value);
	}
	
	public void setKey(String value)
	{
		super.setTableMapData(KEY, value);
	}
	
	public void setPrivate(byte[] value)
	{
		super.setTableMapData(PRIVATE, value);
	}
	
	public void setPublic(byte[] value)
	{
		super.setTableMapData(PUBLIC, value);
	}
	
	public void setDKey(byte[] value)
	{
		super.setTableMapData(DKEY, value);
	}
	
	public void setValueID(int value)
	{
		super.setTableMapData(VALUE_ID, value);
	}
	
	public DatabaseResult loadByValueID(final int valueID)
	{
		Cursor mCursor = null;
		
		// The query has no LIMIT, so if several rows share one ValueID, all of them reach
		// setCursor.
		final String mQuery = "SELECT * FROM Crypto WHERE ValueID = ?";
		final String[] mFilter = new String[]
		{
				Integer.toString(valueID)
		};
		
		mCursor = executeQueryOnDatabase(mQuery, mFilter);
		return setCursor(mCursor);
	}


}
