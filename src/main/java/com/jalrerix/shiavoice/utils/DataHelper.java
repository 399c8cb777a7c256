/*
 * Keeps a local SQLite cache of SVType items in one table of page, category, titles, image paths
 * and two flags, fav and tape. The constructor opens the writable database and compiles the insert
 * statement that the other methods share. saveRow writes whole items, the getPage variants read
 * them back filtered on one column, and the update methods change one field of the rows that match
 * a page.
 */
package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class DataHelper {
	
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "data.db";
	private static final String CACHE_TABLE = "cache";

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + CACHE_TABLE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "page VARCHAR," + "cat VARCHAR," + "title VARCHAR,"
					+ "title2 VARCHAR," + "title3 VARCHAR," + "pic VARCHAR,"
					+ "insidepic VARCHAR," + "size VARCHAR," + "time VARCHAR,"
					+ "total VARCHAR," 
					+ "fav INTEGER," // 1 for fav
					+ "tape INTEGER," // 1 for tape
					+ "dl TEXT" 
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all cached rows, fav flags included, instead of
			// migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + CACHE_TABLE);
			onCreate(db);
		}
	}

	private final Context context;

	private SQLiteDatabase db;
	private SQLiteStatement insertDataStmt;

	public DataHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
		// Compiled once and reused by each saveRow call; saveRow's bind indexes 1–8 must follow
		// this column order. fav is not listed, so inserted rows hold NULL there, which isInFav
		// reads as 0.
		this.insertDataStmt = db
				.compileStatement("INSERT OR REPLACE INTO "
						+ CACHE_TABLE
						+ " ('page', 'cat', 'title', 'title2' , 'title3' , 'pic', 'tape', 'insidepic') VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
	}

	/**
	 * The where argument is placed into the SQL text, so it must be a column name; only what is
	 * bound. Rows come back in table order, and the result is an empty list when none match.
	 */
	public ArrayList<SVType> getPage(String what, String where) {
		ArrayList<SVType> res = new ArrayList<SVType>();
		Cursor cursor = db.query(CACHE_TABLE, new String[] { "page", "cat",
				"title", "title2", "title3", "pic", "tape", "insidepic" },
				where + " = ?", new String[] { what }, null, null, null);
		while (cursor.moveToNext()) {
			SVType t = new SVType();
			t.page = cursor.getString(0);
			t.category = cursor.getString(1);
			t.title = cursor.getString(2);
			t.title2 = cursor.getString(3);
			t.title3 = cursor.getString(4);
			t.image = cursor.getString(5);
			t.type = cursor.getInt(6);
			t.tape_image = cursor.getString(7);
			res.add(t);
		}
		cursor.close();
		return res;
	}
	
	public ArrayList<SVType> getPage(String page) {
		// Matches the argument against cat, so getPage("x") returns the rows whose category is
		// 'x'.
		return getPage(page,"cat");
	}
	
	public ArrayList<SVType> getFavPage() {
		// The bound text '1' equals the stored integer 1 because SQLite applies the column's
		// INTEGER affinity.
		return getPage("1","fav");
	}

	public void saveRow(SVType itm) {
		this.db.beginTransaction();
		try {
			this.insertDataStmt.clearBindings();
			this.insertDataStmt.bindString(1, itm.page);
			this.insertDataStmt.bindString(2, itm.category);
			this.insertDataStmt.bindString(3, itm.title);
			this.insertDataStmt.bindString(4, itm.title2);
			this.insertDataStmt.bindString(5, itm.title3);
			this.insertDataStmt.bindString(6, itm.image);
			this.insertDataStmt.bindLong(7, itm.type);
			this.insertDataStmt.bindString(8, itm.tape_image);
			this.insertDataStmt.execute();
			this.db.setTransactionSuccessful();
		} catch (SQLException exc) {
			// transaction is rolled back in finally
		} finally {
			// Runs even when a bind throws, for example because a field is null, so the
			// transaction is always ended.
			db.endTransaction();
		}
	}

	public void saveTapeImage(String page, String insidepic) {
		try {
			// Changes insidepic on every row with this page; an unknown page changes nothing.
			db.execSQL("UPDATE cache SET insidepic= ? WHERE page= ?",
					new Object[] { insidepic, page });
		} catch (SQLException exc) {
			exc.getStackTrace();
		}
	}
	
	public void makeAsTape(String page) {
		try {
			db.execSQL("UPDATE cache SET tape= '1' WHERE page= ?",
					new Object[] { page });
		} catch (SQLException exc) {
			exc.getStackTrace();
		}
	}

	public void resetPage(String cat) {
		try {
			db.execSQL("DELETE FROM cache WHERE cat= ?", new Object[] { cat });
		} catch (SQLException exc) {
			exc.getStackTrace();
		}
	}

	/**
	 * Returns true only when exactly one row has this page and its tape equals SVType.SV_TAPE; no
	 * row or several rows give false.
	 */
	public boolean isTape(String page) {
		Cursor cursor = db.query(CACHE_TABLE, new String[] { "tape" },
				"page = ?", new String[] { page }, null, null, null);

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			boolean tape = cursor.getInt(0) == SVType.SV_TAPE;
			cursor.close();
			return tape;
		} else {
			cursor.close();
			return false;
		}
	}
	
	public boolean isInFav(String page) {
		Cursor cursor = db.query(CACHE_TABLE, new String[] { "fav" },
				"page = ?", new String[] { page }, null, null, null);

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// A NULL fav reads as 0, so rows that saveFav never touched count as not favourite.
			boolean fav = cursor.getInt(0) == 1;
			cursor.close();
			return fav;
		} else {
			cursor.close();
			return false;
		}
	}
	
	public void saveFav(String page, boolean val) {
		try {
			// The "1" or "0" text becomes an integer through column affinity, which is what
			// isInFav compares against 1.
			String valin = val ? "1" : "0";
			db.execSQL("UPDATE cache SET fav= ? WHERE page= ?",
					new Object[] { valin, page });
		} catch (SQLException exc) {
			exc.getStackTrace();
		}
	}

	public void clearUserData() {
		this.db.beginTransaction();
		try {
			// An empty where clause makes delete remove every row in the table.
			db.delete(CACHE_TABLE, "", new String[] {});
			this.db.setTransactionSuccessful();
		} catch (SQLException exc) {
			// transaction is rolled back in finally
		} finally {
			this.db.endTransaction();
		}
	}

	public boolean close() {
		return true;
	}
}
