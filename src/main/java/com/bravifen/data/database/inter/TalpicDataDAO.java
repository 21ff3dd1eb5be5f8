/*
 * Extends the base DAO with TalpicData access keyed by a string dataId, optionally narrowed by an
 * int type, or keyed by an int localId. Reads return one record or a list. saveData and updateData
 * return long, updateDataByLocalId returns an int, and each delete reports its result as a
 * boolean.
 */
package com.bravifen.data.database.inter;

import com.bravifen.model.TalpicData;

import java.util.List;

public interface TalpicDataDAO extends TalpicDAO {
	public List<TalpicData> getDataList(String dataId, int type);

	public List<TalpicData> getDataList(String dataId);

	public List<TalpicData> getDataList(int localId);

	public TalpicData getData(int localId);

	public TalpicData getData(String dataId, int type);

	public TalpicData getData(String dataId);

	public boolean hasData(String dataId, int type);

	public int updateDataByLocalId(TalpicData talpicData);

	public long updateData(String dataId, int type, byte[] data, Long modifyTime);

	public long saveData(String dataId, int type, byte[] data, Long modifyTime);

	public boolean deleteData(String dataId, int type);

	public boolean deleteData(String dataId) ;

	public boolean deleteData(int localId);
	
}
