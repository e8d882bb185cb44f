/*
 * Reads one nullable double from the first row and first column of a query on the DAO's database,
 * returning null for no row or NULL. statement and dao must be set before call().
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

class DepositItemDoubleCallable implements Callable<Double> {
	RoomSQLiteQuery statement;
	DepositItemDao_Impl dao;

	@Override
	public Double call() {
		Double result = null;
		final Cursor c = DBUtil.query(dao.db, statement, false, null);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				result = c.getDouble(0);
			}
		} finally {
			c.close();
		}
		return result;
	}

	@Override
	protected void finalize() {
		statement.release();
	}
}
