/*
 * Stores lights and light groups in a SQLite database named lightdb, with one table of groups and
 * one table of lights keyed by Bluetooth address. getInstance creates the single helper and opens
 * the writable database into the static sqliteDatabase. Every query and update method uses that
 * database, so getInstance must run before any of them. Lookups return small LightData or
 * GroupData holders filled from a cursor, or null or -1 when no row matches, and each method
 * closes its cursor before returning.
 */
package com.Drasalix.LUX.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * 版本号
	 */
	private static final int VERSION = 1;

	/**
	 * 表名
	 */
	public final static String GroupTable = "grouplight";
	public final static String LightTable = "light";

	/**
	 * Set lazily by getInstance and reused afterwards, so the Context passed on later calls is
	 * ignored.
	 */
	private static DatabaseHelper dbHelper = null;
	public static SQLiteDatabase sqliteDatabase = null;

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	/**
	 * Lights refer to groups through groupid, which addLight sets to -1 for no group. addLight
	 * does not set mvalue; only updateLightMValue writes it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建灯组表
		db.execSQL("create table " + GroupTable
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,groupname varchar(50))");
		// 创建灯表
		db.execSQL("create table "
				+ LightTable
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar(50),address varchar(50),groupid int, mvalue int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static DatabaseHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context, "lightdb");
			sqliteDatabase = dbHelper.getWritableDatabase();
		}
		return dbHelper;
	}

	public class LightData {
		public int id;
		public String name;
		public String address;
		public int groupid;
	}

	public class GroupData {
		public int id;
		public String groupname;
	}

	public LightData searchLight(String address) {
		LightData ld = null;
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] { "_id",
				"name", "address", "groupid" }, "address=?",
				new String[] { address }, null, null, null);
		// Only the first matching row is read if an address appears more than once.
		if (cursor != null && cursor.moveToNext()) {
			ld = new LightData();
			ld.id = cursor.getInt(cursor.getColumnIndex("_id"));
			ld.name = cursor.getString(cursor.getColumnIndex("name"));
			ld.address = address;
			ld.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return ld;
	}

	// 如果没查到返回-1
	public int searchLightMValue(String address) {
		int mvalue = -1;
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] {
				"mvalue", }, "address=?", new String[] { address }, null, null,
				null);
		if (cursor != null && cursor.moveToNext()) {
			mvalue = cursor.getInt(cursor.getColumnIndex("mvalue"));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return mvalue;
	}

	public void updateLightMValue(String address, int mValue) {
		ContentValues values = new ContentValues();
		values.put("mvalue", mValue);
		// Updates every row with this address. An unknown address changes nothing and adds no row.
		sqliteDatabase.update(LightTable, values, "address=?",
				new String[] { address });
	}

	public GroupData searchGroup(int id) {
		GroupData gd = null;
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "_id=?", new String[] { String.valueOf(id) },
				null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			gd = new GroupData();
			gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
			gd.groupname = cursor.getString(cursor.getColumnIndex("groupname"));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return gd;
	}

	public GroupData addGroup(String groupName) {
		GroupData gd = null;
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "groupname=?", new String[] { groupName }, null,
				null, null);
		// Inserts only when no group already has this name, so a duplicate name returns null
		// instead of a GroupData.
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put("groupname", groupName);
			sqliteDatabase.insert(GroupTable, null, values);

			// Queries back by name to read the _id that AUTOINCREMENT generated.
			cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
					"groupname" }, "groupname=?", new String[] { groupName },
					null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				gd = new GroupData();
				gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
				gd.groupname = cursor.getString(cursor
						.getColumnIndex("groupname"));
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		} else {
			cursor.close();
		}
		return gd;
	}

	public List<GroupData> getAllGroupData() {
		Cursor cursor = sqliteDatabase
				.query(GroupTable, new String[] { "_id", "groupname" }, null,
						null, null, null, null);
		List<GroupData> lgd = new ArrayList<GroupData>();
		// Returns an empty list when the table is empty, and null only when the query gives no
		// cursor.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				GroupData gd = new GroupData();
				gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
				gd.groupname = cursor.getString(cursor
						.getColumnIndex("groupname"));
				lgd.add(gd);
			}
			cursor.close();
			return lgd;
		}
		return null;
	}

	// 根据地址更新组id
	public void updateLightGroupId(LightDevice ldv) {
		ContentValues values = new ContentValues();
		// Copies the groupid held in ldv.ld, so the caller must set that field first. Every row
		// with ldv.ld.address is updated.
		values.put("groupid", ldv.ld.groupid);
		sqliteDatabase.update(LightTable, values, "address=?",
				new String[] { ldv.ld.address });
	}

	// 根据地址更新灯名字
	public void updateLightName(LightDevice ldvLongClick, String newName) {
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] { "_id",
				"name" }, "address=?", new String[] { ldvLongClick.ld.address },
				null, null, null);
		// Runs the update only when the address already has a row, so unknown lights are not
		// created.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("name", newName);
			sqliteDatabase.update(LightTable, values, "address=?",
					new String[] { ldvLongClick.ld.address });
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public void updateGroupName(LightDevice ldvLongClick, String newName) {
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "groupname=?",
				new String[] { ldvLongClick.gd.groupname }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("groupname", newName);
			// Matches on the old name, so all groups sharing it are renamed. The in-memory
			// gd.groupname is not changed here.
			sqliteDatabase.update(GroupTable, values, "groupname=?",
					new String[] { ldvLongClick.gd.groupname });
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public LightData addLight(LightDevice ldv) {
		LightData ld = null;
		ContentValues values = new ContentValues();
		// New lights get a fixed default name and groupid -1 for no group. SQLite's integer
		// affinity stores the string -1 as the integer -1.
		values.put("name", "Atom");
		values.put("address", ldv.btDevice.getAddress());
		values.put("groupid", "-1");
		sqliteDatabase.insert(LightTable, null, values);

		// Reads back the first row with this address to get the generated _id.
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] { "_id",
				"name", "address", "groupid" }, "address=?",
				new String[] { ldv.btDevice.getAddress() }, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			ld = new LightData();
			ld.id = cursor.getInt(cursor.getColumnIndex("_id"));
			ld.name = cursor.getString(cursor.getColumnIndex("name"));
			ld.address = cursor.getString(cursor.getColumnIndex("address"));
			ld.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return ld;
	}

	public void deleteGroup(String groupName) {
		// Removes only the group row, by name; light rows keep their groupid.
		sqliteDatabase.delete(GroupTable, "groupname=?",
				new String[] { groupName });
	}
}
