/*
 * Single shared access point to the SavedRecord table used by the sync code: adding records,
 * listing unsynced ones, marking one synced by id and deleting all synced rows. init must run
 * before getInstance, which returns null until then. Database errors are printed and swallowed, so
 * callers never see them.
 */
package com.dramebex.manager.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dramebex.manager.pojo.SavedRecord;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
	private static DatabaseManager instance;
	private DatabaseHelper helper;

	private DatabaseManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Repeated calls keep the existing instance unless its helper reports closed, in which case a
	 * new instance with a new helper replaces it; an exception from that check keeps the old
	 * instance.
	 */
	public static void init(Context ctx) {
		if (instance == null) {
			instance = new DatabaseManager(ctx);
		} else
			try {
				if (!instance.getHelper().isOpen()) {
					instance = new DatabaseManager(ctx);
				}
			} catch (Exception e) {
			}
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	public void addSavedRecord(SavedRecord rec) {
		try {
			getHelper().getSavedRecordRuntimeDao().create(rec);
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteSyncedSavedDataRecords() {
		try {
			RuntimeExceptionDao<SavedRecord, Integer> savedRecordRuntimeDao =
					getHelper().getSavedRecordRuntimeDao();
			DeleteBuilder<SavedRecord, Integer> deleteBuilder = savedRecordRuntimeDao.deleteBuilder();
			deleteBuilder.where().eq("synced", true);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An id with no matching row updates nothing and raises no error.
	 */
	public void updateSavedDataRecSyncStatus(long recordId) {
		try {
			RuntimeExceptionDao<SavedRecord, Integer> savedRecordRuntimeDao =
					getHelper().getSavedRecordRuntimeDao();
			UpdateBuilder<SavedRecord, Integer> recordIntegerUpdateBuilder =
					savedRecordRuntimeDao.updateBuilder();
			recordIntegerUpdateBuilder.where().eq("id", recordId);
			recordIntegerUpdateBuilder.updateColumnValue("synced", true);
			recordIntegerUpdateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the query fails and an empty list when every record is synced, so callers
	 * must handle both.
	 */
	public List<SavedRecord> getAllUnSyncedSavedRecords() {
		List<SavedRecord> records = null;
		try {
			RuntimeExceptionDao<SavedRecord, Integer> savedRecordRuntimeDao = getHelper().getSavedRecordRuntimeDao();
			records = savedRecordRuntimeDao.queryBuilder().where().eq("synced",false).query();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return records;
	}
}
