/*
 * Represents a row of the Category table, with typed accessors over the columns declared in the
 * constructor. Besides the base load and save, it finds the highest list order and loads all
 * categories sorted by that order, together with a count of each category's CategoryElement rows.
 * It also rewrites the order of the loaded row and supplies the two delete triggers that DBHelper
 * installs, so removing a category also removes its elements and fields.
 */
package com.briremex.database.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.briremex.database.DatabaseResult;
import com.briremex.database.ExtraResult;
import com.briremex.database.TableMapData;

public class DBCategory extends DBBaseTable {

    /**
     * Carries the element count read for one category row; loadOrderedCategories fills one per
     * row.
     */
    public class LoadExtraResult {
        public static final String mResultColumn = "NumberOfElements";
        private int mNumberOfElements = 0;
        public int getNumberOfElements() { return mNumberOfElements; }
    }

    public static final String TABLE_NAME = "Category";
    public static final String ID = "ID";
    public static final String TITLE = "Title";
    public static final String DESCRIPTION = "Description";
    public static final String ICON = "IconPath";
    public static final String ORDER = "OrderInTheList";
    public static final String FAVORITE = "IsFavorite";

    private static final String DELETE_ELEMENT_TRIGGER_NAME = "CategoryDeleteElementTrigger";
    private static final String DELETE_FIELD_TRIGGER_NAME = "CategoryDeleteFieldTrigger";

    /**
     * Null until loadOrderedCategories runs. Its entries follow the cursor's row order, so reading
     * one with getNextExtraResult after each load or nextResult keeps them paired with the rows.
     */
    ExtraResult mLoadExtraResult;

    /**
     * Column 0 must stay the ID because the base class uses index 0 as the row id; its default of
     * 0 makes a new object insert on Save.
     */
    public DBCategory() {
        super(TABLE_NAME, new TableMapData[] {
                new TableMapData(DBCategory.ID, TableMapData.FieldType.INTEGER, 0),
                new TableMapData(DBCategory.TITLE, TableMapData.FieldType.TEXT, ""),
                new TableMapData(DBCategory.DESCRIPTION, TableMapData.FieldType.TEXT, ""),
                new TableMapData(DBCategory.ICON, TableMapData.FieldType.TEXT, "default"),
                new TableMapData(DBCategory.ORDER, TableMapData.FieldType.INTEGER, 0),
                new TableMapData(DBCategory.FAVORITE, TableMapData.FieldType.INTEGER, 0),
        });
    }

    public String getTitle() {
        return (String)super.getTableMapData(TITLE).getFieldValue();
    }

    public String getDescription() {
        return (String)super.getTableMapData(DESCRIPTION).getFieldValue();
    }

    public String getIcon() {
        return (String)super.getTableMapData(ICON).getFieldValue();
    }

    public int getOrder() {
        return (Integer)super.getTableMapData(ORDER).getFieldValue();
    }

    public int getFavorites() {
        return (Integer)super.getTableMapData(FAVORITE).getFieldValue();
    }

    public ExtraResult getExtraLoadResult() { return mLoadExtraResult; }

    public void setTitle(String title) {
        super.setTableMapData(TITLE, title);
    }

    public void setDescription(String description) {
        super.setTableMapData(DESCRIPTION, description);
    }

    public void setIcon(String icon) {
        super.setTableMapData(ICON, icon);
    }

    public void setOrder(int order) {
        super.setTableMapData(ORDER, order);
    }

    public void setFavorites(int favorite) {
        super.setTableMapData(FAVORITE, favorite);
    }

    /**
     * Returns the highest OrderInTheList, or 0 for an empty table; with orders 0, 3 and 7 it
     * returns 7.
     */
    public int getLastOrderInTheList() {
        String mResultColum = "LastOrder";
        String mQuery = "SELECT " + ORDER +" AS " + mResultColum + " FROM " + TABLE_NAME + " ORDER BY " + ORDER + " DESC LIMIT 0, 1";

        Cursor mCursor = super.executeQueryOnDatabase(mQuery, null);
        try {
            if(mCursor.moveToFirst())
                return mCursor.getInt(mCursor.getColumnIndex(mResultColum));
            return 0;
        }
        finally {
            mCursor.close();
        }
    }

    /**
     * Reads the whole cursor once to queue each row's element count, then hands the same cursor to
     * setCursor, which moves back to the first row and loads it. With three categories ordered 2,
     * 0 and 1, the rows come back as 0, 1 and 2, and the queue holds their counts in that order.
     * An empty table returns NOTEXISTS with an empty queue.
     */
    public DatabaseResult loadOrderedCategories() {
        mLoadExtraResult = new ExtraResult();
        String mQuery = "SELECT *, (SELECT DISTINCT COUNT(*) FROM CategoryElement WHERE CategoryElement.CategoryID = Category.ID) AS " + LoadExtraResult.mResultColumn +" FROM " + TABLE_NAME + " ORDER BY CAST(" + ORDER + " AS INTEGER) ASC";
        Cursor mCursor = super.executeQueryOnDatabase(mQuery, null);
        if(mCursor.moveToFirst())
            do {
                LoadExtraResult mExtraResult = new LoadExtraResult();
                mExtraResult.mNumberOfElements = mCursor.getInt(mCursor.getColumnIndex(LoadExtraResult.mResultColumn));
                mLoadExtraResult.setExtraResult(mExtraResult);
            } while(mCursor.moveToNext());
        return super.setCursor(mCursor);
    }

    /**
     * Writes only OrderInTheList for the currently loaded id. With nothing loaded the id is 0,
     * which no autoincrement row has, so it returns ERROR.
     */
    public DatabaseResult updateOrderByID(int order) {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(ORDER, order);
        String mFilter = ID + " = ?";
        String[] mFilterValue = { Integer.toString(super.getID()) };
        long mAffectedRow = super.executeUpdateOnDatabase(mContentValues, mFilter, mFilterValue);
        if(mAffectedRow > 0)
            return new DatabaseResult(DatabaseResult.Saving.SUCCESS, "Aggiornati " + mAffectedRow + " record nella tabella " + super.getTableName());
        else
            return new DatabaseResult(DatabaseResult.Saving.ERROR, "Non è stato aggiornato nessun record nella tabella " + super.getTableName());
    }

    /**
     * Both triggers fire once per deleted Category row and use old.ID, the id of the removed row,
     * to delete the dependent rows.
     */
    public String getTriggerDeleteElementString() {
        return "CREATE TRIGGER IF NOT EXISTS " + DELETE_ELEMENT_TRIGGER_NAME + " " +
                "DELETE ON Category " +
                "FOR EACH ROW " +
                "BEGIN " +
                "  DELETE FROM CategoryElement WHERE CategoryElement.CategoryID = old." + ID + ";" +
                "END";
    }

    public String getTriggerDeleteFieldString() {
        return "CREATE TRIGGER IF NOT EXISTS " + DELETE_FIELD_TRIGGER_NAME + " " +
                "DELETE ON Category " +
                "FOR EACH ROW " +
                "BEGIN " +
                "  DELETE FROM CategoryField WHERE CategoryField.CategoryID = old." + ID + ";" +
                "END";
    }

}
