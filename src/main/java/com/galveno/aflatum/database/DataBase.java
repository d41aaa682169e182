/*
 * Keeps a per-user SQLite database with one events table, opened as soon as the helper is built.
 * get picks the file from the saved user id, and the constructor opens it. onOpen makes sure the
 * events table exists on every open, while onUpgrade rebuilds that table from the EventInfo schema
 * and copies its rows across. The write methods share the mDataBase handle, run each call in its
 * own transaction and swallow exceptions, so failure shows only through return values or not at
 * all.
 */
package com.galveno.aflatum.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DataBase extends SQLiteOpenHelper {

	
	/**
	 * Returned by insert and update when the write throws, in place of a row id or row count.
	 */
	public static final int ERROR_INDEX = -1;

	//types
	public static final String SQL_TYPE_BLOB = "blob";
	public static final String SQL_TYPE_REAL = "real";
	public static final String SQL_TYPE_INTEGER = "integer";
	public static final String SQL_TYPE_TEXT = "text";

	//tables
	public static final String TABLE_EVENTS = "events";

	//sql operation
	private static final String SQL_CREATE_TABLE1 = "create table if not exists ";
	/**
	 * Every table built from this prefix gets an auto-incrementing _id primary key, and the text
	 * ends with a comma so EventInfo can append the remaining columns.
	 */
	private static final String SQL_CREATE_TABLE2 = " ( _id integer primary key autoincrement, ";
	private static final String SQL_DROP_TABLE = "drop table if exists ";

	private static final String LOG_TAG = DataBase.class.getSimpleName();

	/**
	 * Stays null when both the writable and the readable opens fail, which isOpen then reports as
	 * false.
	 */
	private SQLiteDatabase mDataBase;
	
	@SuppressWarnings("unused")
	private static void log(String msg) {
	}

	@SuppressWarnings("unused")
	private static void log(String funcName, Exception e) {
		if(e != null) {
			log(funcName+": "+e.toString());
		} else {
			log(funcName+": Exception = null");
		}
	}

	/**
	 * Returns null when no user id above zero is saved. For user id 42 the file is "42_app.db" at
	 * version 2, so a file created at an older version goes through onUpgrade.
	 */
	public static DataBase get(Context context) {
		int userId = DataStore.loadUserId(context);
		if(userId > 0) {
			return new DataBase(context, userId+"_"+"app.db", null, 2);
		} else {
			return null;
		}
	}
	/**
	 * Because the database is opened here, onCreate, onUpgrade and onOpen all run during
	 * construction. If the writable open throws SQLiteException, a read-only handle is tried
	 * instead.
	 */
	public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		try {
			mDataBase = getWritableDatabase();
		} catch(SQLiteException ex) {
			log("getWritableDatabase()", ex);
			try {
				mDataBase = getReadableDatabase();
			} catch(Exception e) {
				log("getReadableDatabase()", e);
			}
		}
	}

	/**
	 * Creates nothing, because onOpen runs after onCreate on the same open and creates the events
	 * table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		log("onCreate()");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade("+oldVersion+", "+newVersion+")");

		//save events
		List<EventInfo> eventInfos = null;
		// Rows are copied into memory before the table is dropped below. If reading throws
		// partway, only the rows read so far are restored.
		Cursor cursor = null;
		try {
            cursor = db.query(TABLE_EVENTS, null, null, null, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    eventInfos = new ArrayList<>(cursor.getCount());
                    while(cursor.moveToNext()) {
                        eventInfos.add(new EventInfo(cursor));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(cursor != null) {
                cursor.close();
            }
        }
		db.execSQL(SQL_DROP_TABLE.concat(TABLE_EVENTS).concat(";"));
		db.execSQL(sqlCreateTableEvents());
		if(eventInfos != null && !eventInfos.isEmpty()) {
			// Because insertOrThrow is used, any failing row rolls back the whole restore and
			// leaves the new table empty.
			db.beginTransaction();
			try {
				for(EventInfo eventInfo : eventInfos) {
					db.insertOrThrow(TABLE_EVENTS, null, eventInfo.toContentValues());
				}
				db.setTransactionSuccessful();
			} catch(Exception e) {
				log("onUpgrade()", e);
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);
		log("onOpen()");
		try {
			// "if not exists" makes this a no-op once the table exists, so it can run on every
			// open.
			db.execSQL(sqlCreateTableEvents());
		} catch (Exception e) {
			log("onOpen()", e);
		}

	}

	public boolean isOpen() {
		return mDataBase!=null ? mDataBase.isOpen() : false;
	}

	@Override
	public synchronized void close() {
		super.close();
		log("close()");
	}

	private String sqlCreateTableEvents() {
		log("sqlCreateTableEvents()");
		return EventInfo.sqlCreateTable(SQL_CREATE_TABLE1+TABLE_EVENTS+SQL_CREATE_TABLE2);
	}

	/**
	 * Upserts keyed on the column paramName: rows whose paramName value equals the object's value
	 * are overwritten, and the object is inserted when none match. For paramName "id" and an
	 * object with id 7, a row with id 7 is updated; otherwise a new row is added.
	 */
	public void updateEventJsonArray(String paramName, JSONArray jsonArray) {
		log("updateEventJsonArray("+paramName+", "+jsonArray+")");
		mDataBase.beginTransaction();
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				ContentValues cv = EventInfo.convertJsonToContentValues(jsonArray.optJSONObject(i));
				int countRow = mDataBase.update(TABLE_EVENTS, cv, paramName.concat("=?"), new String[] {cv.getAsString(paramName)});
				if(countRow <= 0) {
					// insert returns -1 instead of throwing when it fails, so a rejected row does
					// not roll back the batch.
					mDataBase.insert(TABLE_EVENTS, null, cv);
				}
			}
			// Skipped when anything throws, so endTransaction then rolls back every change made by
			// this call.
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("updateEventJsonArray()", e);
		} finally {
			mDataBase.endTransaction();
		}
	}

	/**
	 * Because insertOrThrow is used, one failing object discards the whole array; insertEventList
	 * works the same way on EventInfo objects.
	 */
	public void insertEventJsonArray(JSONArray jsonArray) {
		log("insertEventJsonArray("+jsonArray+")");
		mDataBase.beginTransaction();
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				mDataBase.insertOrThrow(TABLE_EVENTS, null, EventInfo.convertJsonToContentValues(jsonArray.optJSONObject(i)));
			}
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("insertEventJsonArray()", e);
		} finally {
			mDataBase.endTransaction();
		}
	}

	public void insertEventList(List<EventInfo> eventInfos) {
		log("insertEventJsonArray("+eventInfos+")");
		mDataBase.beginTransaction();
		try {
			for(EventInfo eventInfo : eventInfos) {
				mDataBase.insertOrThrow(TABLE_EVENTS, null, eventInfo.toContentValues());
			}
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("insertEventJsonArray()", e);
		} finally {
			mDataBase.endTransaction();
		}
	}

	/**
	 * A null cursor counts as empty.
	 */
	public boolean isTableEmpty(String tableName) {
		log("isTableEmpty("+tableName+")");
		boolean result = true;
		Cursor cursor = query(tableName, null, null, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				result = false;
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the new row id, or ERROR_INDEX when the insert throws.
	 */
	public long insert(String tableName, ContentValues cv) {
		log("insert("+tableName+", "+cv+")");
		long result = ERROR_INDEX;
		mDataBase.beginTransaction();
		try {
			result = mDataBase.insertOrThrow(tableName, null, cv);
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("insert()", e);
		} finally {
			mDataBase.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * whereClause is literal SQL with no bound arguments, and a null clause updates every row.
	 * Returns the number of rows changed, or ERROR_INDEX on failure.
	 */
	public int update(String tableName, String whereClause, ContentValues cv) {
		log("update("+tableName+", "+whereClause+", "+cv+")");
		int result = ERROR_INDEX;
		mDataBase.beginTransaction();
		try {
			result = mDataBase.update(tableName, cv, whereClause, null);
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("update()", e);
		} finally {
			mDataBase.endTransaction();
		}
		return result;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String tableName, String selection, String groupBy, String orderBy) {
		log("query("+tableName+", "+selection+", "+groupBy+", "+orderBy+")");
		return mDataBase.query(tableName, null, selection, null, groupBy, null, orderBy);
	}
	
	/**
	 * Returns 0 when the delete throws, which looks the same as a clause that matched nothing.
	 */
	public int delete(String tableName, String whereClause) {
		log("delete("+tableName+", "+whereClause+")");
		int count = 0;
		mDataBase.beginTransaction();
		try {
			count = mDataBase.delete(tableName, whereClause, null);
			mDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			log("update()", e);
		} finally {
			mDataBase.endTransaction();
		}
		return count;
	}
}
