/*
 * Declares base data-access operations: a single-result query and a list query, both with
 * parameters that mirror SQL SELECT clauses, plus a filtered delete that returns an int.
 */
package com.bravifen.data.database.inter;

public interface TalpicDAO {
	Object getData(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy);
	Object getDataList(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy);
	int delete(String whereClause, String[] whereArgs);
}
