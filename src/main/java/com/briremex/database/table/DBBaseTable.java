/*
 * Maps one SQLite table onto an array of TableMapData columns and reads and writes one row at a
 * time through the static Database wrappers. Index 0 of the array is treated as the row id: Save
 * leaves it out of the written values and uses it to choose between insert and update, and getID
 * and DeleteByID read it. Loads keep the cursor so that nextResult can copy the following rows
 * into the same columns. Subclasses supply the table name and column array and add their own
 * queries.
 */
package com.briremex.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.TableMapData;

public class DBBaseTable {

    private String TAG = "";

    private String mTableName;
    private TableMapData[] mTableMapData;

    /**
     * Kept open after a load so nextResult can advance it.
     */
    private Cursor mCursor;

    public DBBaseTable(String tableName, TableMapData[] tableMapData) {
        mTableName = tableName;
        mTableMapData = tableMapData;
        TAG = "SD " + tableName + " Table";
    }

    /**
     * Writes every column except index 0 into ContentValues, using a cast chosen by the declared
     * type; a value of another class throws ClassCastException, which the SQLiteException catch
     * does not handle. With id 0 the row is inserted and the new id is stored; otherwise the row
     * with that id is updated. For example, a fresh object inserted as row 5 gets id 5, and its
     * next Save runs an UPDATE with the filter ID = ? bound to 5.
     */
    public DatabaseResult Save() {
        try {
            //Preparo il contenuto da inserire nella tabella
            ContentValues mContentValues = new ContentValues();
            for(int i = 1; i < mTableMapData.length; i++) {
                TableMapData mMapData = mTableMapData[i];
                if(mMapData.getFieldType().equals(TableMapData.FieldType.INTEGER))
                    mContentValues.put(mMapData.getFieldName(), (Integer)mMapData.getFieldValue());
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.TEXT))
                    mContentValues.put(mMapData.getFieldName(), (String)mMapData.getFieldValue());
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.REAL))
                    mContentValues.put(mMapData.getFieldName(), (Double)mMapData.getFieldValue());
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.BLOB))
                    mContentValues.put(mMapData.getFieldName(), (byte[])mMapData.getFieldValue());
            }

            //Se non ho già un ID della tabella vuol dire che dovrò effettuare un insert
            //altrimenti un update del record della tabella
            int mID = this.getID();

            if (mID == 0) {
                long mNewRecordID = Database.Insert(this.getTableName(), mContentValues);
                if(mNewRecordID != -1) {
                    // The row id is converted through text to int. A value above
                    // Integer.MAX_VALUE throws NumberFormatException.
                    this.setID(Integer.parseInt(Long.toString(mNewRecordID)));
                    Log.d(TAG, "Inserito nuovo record con ID = " + Long.toString(mNewRecordID) + " nella tabella " + this.getTableName());
                    return new DatabaseResult(DatabaseResult.Saving.SUCCESS, null);
                }
                else {
                    Log.e(TAG, "Non è stato inserito nessun record nella tabella " + this.getTableName());
                    return new DatabaseResult(DatabaseResult.Saving.ERROR, "Impossibile avere ID negativo dopo l'inserimento del record nella tabella " + this.getTableName());
                }
            }
            else {
                TableMapData mMapData = mTableMapData[0];
                String mQueryFilter = mMapData.getFieldName() + " = ?";
                String[] mQueryFilterParams = { Integer.toString((Integer)mMapData.getFieldValue()) };
                Database.Update(this.getTableName(), mContentValues, mQueryFilter, mQueryFilterParams);
                Log.d(TAG, "Aggiornato il record con ID = " + Integer.toString(mID) + " nella tabella " + this.getTableName());
                return new DatabaseResult(DatabaseResult.Saving.SUCCESS, null);
            }
        }
        catch (SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Saving.ERROR, error.getMessage());
        }
    }

    /**
     * Passes no filter, so every row of the table is removed; the row count is only logged.
     */
    public DatabaseResult Delete() {
        try {
            long mNumberOfRowAffected = Database.Delete(this.getTableName(), null, null);
            Log.d(TAG, "Cancellati " + Long.toString(mNumberOfRowAffected) + " record nella tabella " + this.getTableName());
            return new DatabaseResult(DatabaseResult.Deleting.SUCCESS, null);
        }
        catch (SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Deleting.ERROR, error.getMessage());
        }
    }

    /**
     * Filters on the name of column 0 rather than a fixed ID, and reports SUCCESS even when no row
     * matched.
     */
    public DatabaseResult DeleteByID(int recordID) {
        try {
            TableMapData mMapData = mTableMapData[0];
            String mFilter = mMapData.getFieldName() + " = ?";
            String[] mFilterParams = { Integer.toString(recordID) };
            long mNumberOfRowAffected = Database.Delete(this.getTableName(), mFilter, mFilterParams);
            Log.d(TAG, "Cancellati " + Long.toString(mNumberOfRowAffected) + " record nella tabella " + this.getTableName());
            return new DatabaseResult(DatabaseResult.Deleting.SUCCESS, null);
        }
        catch (SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Deleting.ERROR, error.getMessage());
        }
    }

    /**
     * Loads the first row of the whole table into the columns; further rows are reached with
     * nextResult.
     */
    public DatabaseResult Load() {
        try {
            String mQuery = "SELECT * FROM " + this.getTableName();
            closeCursor();
            mCursor = Database.executeQuery(mQuery, null);
            return innerLoad(mCursor, true);
        }
        catch (SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Loading.ERROR, error.getMessage());
        }
    }

    /**
     * Unlike DeleteByID, this filters on a column literally named ID, so it depends on column 0
     * having that name.
     */
    public DatabaseResult LoadByID(int recordID) {
        try {
            String mQuery = "SELECT * FROM " + this.getTableName() + " WHERE ID = ?";
            String[] mFilter = { Integer.toString(recordID) };
            closeCursor();
            mCursor = Database.executeQuery(mQuery, mFilter);
            return innerLoad(mCursor, true);
        }
        catch (SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Loading.ERROR, error.getMessage());
        }
    }

    /**
     * Clears every column to its default, then copies the cursor's current row into each column by
     * name, using the getter that matches its type. With first true it moves to the first row and
     * reports NOTEXISTS if there is none; with false it reads the row the cursor already points
     * at.
     */
    private DatabaseResult innerLoad(Cursor cursor, boolean first) throws SQLiteException {

        this.Reset();
        if(first && !cursor.moveToFirst())
            return new DatabaseResult(DatabaseResult.Loading.NOTEXISTS, "Nessun dato presente nella tabella " + this.getTableName());
        else {
            for (int i = 0; i < mTableMapData.length; i++) {
                TableMapData mMapData = mTableMapData[i];
                if(mMapData.getFieldType().equals(TableMapData.FieldType.INTEGER))
                    mMapData.setFieldValue(cursor.getInt(cursor.getColumnIndex(mMapData.getFieldName())));
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.TEXT))
                    mMapData.setFieldValue(cursor.getString(cursor.getColumnIndex(mMapData.getFieldName())));
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.REAL))
                    mMapData.setFieldValue(cursor.getDouble(cursor.getColumnIndex(mMapData.getFieldName())));
                else if(mMapData.getFieldType().equals(TableMapData.FieldType.BLOB))
                    mMapData.setFieldValue(cursor.getBlob(cursor.getColumnIndex(mMapData.getFieldName())));
            }
            return new DatabaseResult(DatabaseResult.Loading.EXISTS, null);
        }
    }

    /**
     * Needs a prior Load, LoadByID or setCursor. For a three-row result, the load holds row 1,
     * nextResult returns true twice with rows 2 and 3, and then returns false, leaving row 3 in
     * the columns.
     */
    public boolean nextResult() {
        if(mCursor.moveToNext()) {
            this.Reset();
            this.innerLoad(mCursor, false);
            return true;
        }
        return false;
    }

    /**
     * Takes over a cursor built elsewhere, closing the previous one, and loads its first row; from
     * then on this object keeps that cursor.
     */
    public DatabaseResult setCursor(Cursor cursor) {
        closeCursor();
        mCursor = cursor;
        try {
            return innerLoad(mCursor, true);
        }
        catch(SQLiteException error) {
            return new DatabaseResult(DatabaseResult.Loading.ERROR, error.getMessage());
        }
    }

    /**
     * Closes the cursor of the previous load, which a new load replaces.
     */
    private void closeCursor() {
        if(mCursor != null)
            mCursor.close();
    }

    /**
     * A null id reads as 0, the same value that makes Save insert.
     */
    public int getID() {
        return getTableMapData(0).getFieldValue() != null ? (Integer) this.getTableMapData(0).getFieldValue() : 0;
    }

    public void setID(int id) {
        this.setTableMapData(0, id);
    }

    public TableMapData getTableMapData(int index) {
        // Only the upper bound is checked here; a negative index fails in the array access
        // instead.
        if(index >= mTableMapData.length)
            throw new IllegalArgumentException("Indice richiesto maggiore del numero di campi della tabella");
        return mTableMapData[index];
    }

    /**
     * Scans all columns and returns the last one whose name matches, or null when none does.
     */
    public TableMapData getTableMapData(String fieldName) {
        TableMapData mMapData = null;
        for(int i = 0; i < mTableMapData.length; i++)
            if(mTableMapData[i].getFieldName().equals(fieldName))
                mMapData = mTableMapData[i];
        return mMapData;
    }

    public void setTableMapData(int index, Object value) {
        mTableMapData[index].setFieldValue(value);
    }

    /**
     * Sets every column with that name; an unknown name changes nothing.
     */
    public void setTableMapData(String fieldName, Object value) {
        for(int i = 0; i < mTableMapData.length; i++)
            if(mTableMapData[i].getFieldName().equals(fieldName))
                mTableMapData[i].setFieldValue(value);
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * The column named ID becomes the autoincrement primary key, every other column is not null,
     * and the last column closes the statement. For DBCategory this yields CREATE TABLE IF NOT
     * EXISTS Category(ID integer primary key autoincrement, Title text not null, Description text
     * not null, IconPath text not null, OrderInTheList integer not null, IsFavorite integer not
     * null);
     */
    public String getCreateTableQuery() {
        String mQuery = "CREATE TABLE IF NOT EXISTS " + getTableName() + "(";
        for(int i = 0; i < mTableMapData.length; i++) {
            TableMapData mMapData = mTableMapData[i];
            if(mMapData.getFieldName().equals(DBCategory.ID))
                mQuery += mMapData.getFieldName() + " " + mMapData.getFieldType() + " primary key autoincrement, ";
            else {
                if (i == mTableMapData.length - 1)
                    mQuery += mMapData.getFieldName() + " " + mMapData.getFieldType() + " not null);";
                else
                    mQuery += mMapData.getFieldName() + " " + mMapData.getFieldType() + " not null, ";
            }
        }
        return mQuery;
    }

    /**
     * Restores each column to its construction value, so the next Save inserts only if the id's
     * default is 0 or null.
     */
    public void Reset() {
        for(int i = 0; i < mTableMapData.length; i++) {
            TableMapData mMapData = mTableMapData[i];
            mMapData.clearData();
        }
    }

    /**
     * Trigger that deletes this table's FieldValue rows; a table that has none returns null.
     */
    public String getTriggerDeleteValueString() {
        return null;
    }

    /**
     * Trigger that deletes this table's ExpiryDate rows; a table that has none returns null.
     */
    public String getTriggerDeleteExpiryDateString() {
        return null;
    }

    /**
     * Gives subclasses direct access to Database; the update and delete helpers below are scoped
     * to this table's name and return affected row counts.
     */
    public Cursor executeQueryOnDatabase(String query, String[] params) {
        //Esegue la query SELECT
        return Database.executeQuery(query, params);
    }

    public long executeUpdateOnDatabase(ContentValues values, String filter, String[] filterValues) {
        //Esegue la query UPDATE
        return Database.Update(this.getTableName(), values, filter, filterValues);
    }

    public long executeDeleteOnDatabase(String filter, String[] filterValues) {
        //Esegue la query di DELETE
        return Database.Delete(this.getTableName(), filter, filterValues);
    }
}
