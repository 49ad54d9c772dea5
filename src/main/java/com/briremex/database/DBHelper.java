/*
 * Builds and migrates the SQLite schema through SQLiteOpenHelper, which Database constructs with a
 * name and version and which Android calls back on the first writable open. A new file gets
 * onCreate, where each table object renders its own CREATE TABLE statement and some also add
 * delete triggers. An existing file whose stored version is lower gets onUpgrade, which applies
 * each version step in turn. Both run inside the helper's open, so nothing here is called
 * directly.
 */
package com.briremex.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBCheckNotification;
import com.briremex.database.table.DBCrypto;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.database.table.DBFieldValue;
import com.briremex.database.table.DBSetting;

public class DBHelper extends SQLiteOpenHelper {

    private String TAG = "SD " + DBHelper.class.getSimpleName();

    /**
     * A null factory, as Database passes, gives SQLite's default cursors; dbVersion is the number
     * onUpgrade's old version is compared against.
     */
    public DBHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, dbName, factory, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The first SQLException is logged and thrown on, so that the version is not stamped on a
        // partial schema: Database.open reports the failure and the next open creates it again.
        try {
            //CREAZIONE TABELLA CATEGORIE
            DBCategory mCategoryTable = new DBCategory();
            // Category comes first, followed by its two triggers that remove a deleted category's
            // rows from CategoryElement and CategoryField.
            sqLiteDatabase.execSQL(mCategoryTable.getCreateTableQuery());
            sqLiteDatabase.execSQL(mCategoryTable.getTriggerDeleteElementString());
            sqLiteDatabase.execSQL(mCategoryTable.getTriggerDeleteFieldString());

            //CREAZIONE TABELLA CAMPI
            DBCategoryField mCategoryFieldTable = new DBCategoryField();
            sqLiteDatabase.execSQL(mCategoryFieldTable.getCreateTableQuery());
            sqLiteDatabase.execSQL(mCategoryFieldTable.getTriggerDeleteValueString());
            sqLiteDatabase.execSQL(mCategoryFieldTable.getTriggerDeleteExpiryDateString());

            //CREAZIONE TABELLA ELEMENTI
            DBCategoryElement mCategoryElementTable = new DBCategoryElement();
            sqLiteDatabase.execSQL(mCategoryElementTable.getCreateTableQuery());
            sqLiteDatabase.execSQL(mCategoryElementTable.getTriggerDeleteExpiryDateString());
            sqLiteDatabase.execSQL(mCategoryElementTable.getTriggerDeleteValueString());

            //CREAZIONE TABELLA VALORI
            DBFieldValue mFieldValueTable = new DBFieldValue();
            sqLiteDatabase.execSQL(mFieldValueTable.getCreateTableQuery());

            //CREAZIONE TABELLA CRIPTAZIONE
            DBCrypto mCryptoTable = new DBCrypto();
            sqLiteDatabase.execSQL(mCryptoTable.getCreateTableQuery());

            //CREAZIONE TABELLA IMPOSTAZIONI
            DBSetting mSettingTable = new DBSetting();
            sqLiteDatabase.execSQL(mSettingTable.getCreateTableQuery());

            //CREAZIONE TABELLA SCADENZE
            DBExpiryDate mExpiryDateTable = new DBExpiryDate();
            sqLiteDatabase.execSQL(mExpiryDateTable.getCreateTableQuery());

            //CREAZIONE TABELLA NOTIFICHE DI VERIFICA
            DBCheckNotification mCheckNotificationTable = new DBCheckNotification();
            sqLiteDatabase.execSQL(mCheckNotificationTable.getCreateTableQuery());
        }
        catch (SQLException error) {
            Log.e(TAG, error.getMessage());
            throw error;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldDatabaseVersion, int newDatabaseVersion) {
        // The steps are cumulative and test only the old version. A file at version 1 runs both
        // the version-2 and the version-3 blocks, and one at version 2 runs only the version-3
        // block, so a later version needs another block below in the same form.
        Log.d(TAG, "Aggiornamento database dalla versione " + oldDatabaseVersion + " alla versione " + newDatabaseVersion);

        //MODIFICHE VERSIONE 2
        if(oldDatabaseVersion < 2) {
            Log.d(TAG, "Aggiornamento database alla versione 2");
            DBSetting mSettingTable = new DBSetting();
            // The new column is not null with default 0, so existing rows get 0, and any Setting
            // id not matched by the updates below keeps 0.
            sqLiteDatabase.execSQL("ALTER TABLE " + mSettingTable.getTableName() + " ADD COLUMN Category integer default 0 not null;");
            Log.d(TAG, "- Aggiunta colonna 'categoria' alla tabella impostazioni");

            //In base all'id della impostazione imposto la categoria di competenza
            sqLiteDatabase.execSQL("UPDATE " + mSettingTable.getTableName() + " SET Category = 1 WHERE Setting = 1;");
            // Ids 2 to 7 get category 2, and ids 8 to 10 get category 3; id 1 was given category 1
            // just above.
            sqLiteDatabase.execSQL("UPDATE " + mSettingTable.getTableName() + " SET Category = 2 WHERE Setting = 2 OR Setting = 3 OR Setting = 4 OR Setting = 5 OR Setting = 6 OR Setting = 7;");
            sqLiteDatabase.execSQL("UPDATE " + mSettingTable.getTableName() + " SET Category = 3 WHERE Setting = 8 OR Setting = 9 OR Setting = 10;");
            Log.d(TAG, "- Aggiornate impostazioni già esistenti");
        }

        //MODIFICHE VERSIONE 3
        if(oldDatabaseVersion < 3) {
            Log.d(TAG, "Aggiornamento database alla versione 3");
            DBCategoryElement mElementTable = new DBCategoryElement();
            // Existing elements all get OrderInTheList 0 until something writes a new order.
            sqLiteDatabase.execSQL("ALTER TABLE " + mElementTable.getTableName() + " ADD COLUMN OrderInTheList integer default 0 not null;");
            Log.d(TAG, "- Aggiunta colonna 'ordine' alla tabella elementi");
        }
    }
}
