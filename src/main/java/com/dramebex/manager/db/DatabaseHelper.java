/*
 * Opens the on-device SQLite database manager.db through ORMLite and creates the saved_records
 * table for SavedRecord the first time the database is made. It also hands out a DAO for that
 * table whose failures arrive as unchecked exceptions, so callers need no try/catch.
 */
package com.dramebex.manager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dramebex.manager.pojo.SavedRecord;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "manager.db";
	/**
	 * Raising this number makes the open helper call onUpgrade on existing databases with the old
	 * and new numbers.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SavedRecord.class);
		} catch (SQLException e) {
			// onCreate cannot declare SQLException, so a failed table creation is rethrown
			// unchecked and aborts opening the database.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// only version 1 exists
	}

	public RuntimeExceptionDao<SavedRecord, Integer> getSavedRecordRuntimeDao() throws SQLException {
		return getRuntimeExceptionDao(SavedRecord.class);
	}
}
