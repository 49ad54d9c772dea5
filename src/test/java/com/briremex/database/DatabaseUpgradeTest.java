/*
 * Builds a BrireMex.db file by hand in the layout of an older schema, with one category, one
 * element and three settings, and stamps it with version 1 or 2. It then opens the file through
 * Database.Init and reads the rows back through the table classes. Both versions run in one test,
 * each from a freshly deleted file, so the upgrade is checked from each starting version.
 */
package com.briremex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBCheckNotification;
import com.briremex.database.table.DBCrypto;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.database.table.DBFieldValue;
import com.briremex.database.table.DBSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A database of an old install (version 1 or 2) is upgraded and keeps its data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	@After
	public void tearDown() {
		// Closes the database even when an assertion stops the loop before the loop's own close
		// call.
		Database.close();
	}

	/** The tables of an old install: Setting without Category (version 1), elements without order. */
	private static void oldInstall(File file, int version) {
		// openOrCreateDatabase needs the parent directory to exist, and a fresh test application
		// may not have its databases folder yet.
		file.getParentFile().mkdirs();
		SQLiteDatabase mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Most tables use the current create queries. CategoryElement is written out without an
		// order column, and for version 1 so is Setting without its Category column.
		for (String mQuery : new String[] { new DBCategory().getCreateTableQuery(), new DBCategoryField().getCreateTableQuery(),
				new DBFieldValue().getCreateTableQuery(), new DBCrypto().getCreateTableQuery(), new DBExpiryDate().getCreateTableQuery(),
				new DBCheckNotification().getCreateTableQuery(),
				"CREATE TABLE CategoryElement(ID integer primary key autoincrement, Description text not null, CategoryID integer not null);",
				version == 1 ? "CREATE TABLE Setting(ID integer primary key autoincrement, Setting integer not null, Value text not null);"
						: new DBSetting().getCreateTableQuery() }) {
			mDb.execSQL(mQuery);
		}
		mDb.execSQL("INSERT INTO Category(Title, Description, IconPath, OrderInTheList, IsFavorite) VALUES ('Bank', '', 'default', 1, 0)");
		mDb.execSQL("INSERT INTO CategoryElement(Description, CategoryID) VALUES ('Card', 1)");
		// For version 2 each row binds Category, Setting and Value, so {2, 3, abc} gives Category
		// 2 and Setting 3. Version 1 binds only Setting and Value, here 3 and abc.
		String mCategory = version == 1 ? "" : "Category, ";
		for (String[] mRow : new String[][] { { "1", "1", "1" }, { "2", "3", "abc" }, { "3", "9", "Pet?" } }) {
			mDb.execSQL("INSERT INTO Setting(" + mCategory + "Setting, Value) VALUES (" + (version == 1 ? "" : "?, ") + "?, ?)",
					version == 1 ? new Object[] { mRow[1], mRow[2] } : mRow);
		}
		// Stores the version in the file so that Database.Init finds this older version rather
		// than the current one.
		mDb.setVersion(version);
		mDb.close();
	}

	@Test
	public void oldDatabasesAreUpgradedAndKeepTheirData() {
		Context mContext = RuntimeEnvironment.getApplication();
		// The file name must be the one Database.Init opens, or the rows written by oldInstall
		// would not be read back.
		File mFile = mContext.getDatabasePath("BrireMex.db");
		for (int mVersion = 1; mVersion <= 2; mVersion++) {
			// Each version starts with no file, so the version 2 run does not reuse tables
			// upgraded in the version 1 run.
			mFile.delete();
			oldInstall(mFile, mVersion);
			assertTrue(Database.Init(mContext));

			DBSetting mSetting = new DBSetting();
			// Pairs of setting number and expected category: 1 to 1, 3 to 2 and 9 to 3. For
			// version 2 these are the stored Category values. For version 1 no category was
			// stored, so the upgrade has to produce the same ones.
			int[][] mExpected = { { 1, 1 }, { 3, 2 }, { 9, 3 } };
			for (int[] mPair : mExpected) {
				assertEquals(DatabaseResult.Loading.EXISTS, mSetting.loadBySetting(mPair[0]).getResult());
				assertEquals(mPair[1], (int) mSetting.getCategory());
			}
			// mSetting still holds the last row loaded, setting 9, so its value must have come
			// through unchanged.
			assertEquals("Pet?", mSetting.getValue());

			DBCategory mCategory = new DBCategory();
			assertEquals(DatabaseResult.Loading.EXISTS, mCategory.loadOrderedCategories().getResult());
			assertEquals("Bank", mCategory.getTitle());
			DBCategoryElement mElement = new DBCategoryElement();
			assertEquals(DatabaseResult.Loading.EXISTS, mElement.Load().getResult());
			assertEquals("Card", mElement.getDescription());
			// The old CategoryElement table had no order column, so the existing element is
			// expected to read 0.
			assertEquals(0, mElement.getOrder());
			// Init runs again on the next pass, so this pass's connection is closed first.
			Database.close();
		}
	}
}
