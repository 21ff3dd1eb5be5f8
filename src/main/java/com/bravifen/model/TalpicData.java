package com.bravifen.model;

import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetFile.FileDataType;

/**
 * One row of TABLE_TALPIC_DATA: cached bytes stored under a key and a data type.
 * Types in use: 3 tag list, 5/6/7 item picture original/middle/small, 8 avatar, 9 user audio
 * signature, 10 item audio, 11 chat image, 12 chat audio, 13 comment image, 14 comment audio,
 * 30 banner list.
 */
public class TalpicData {

	private long id;
	private String key;
	private int type;
	private byte[] data;
	private long createTime;

	/**
	 * Maps a data type to the FileDataType number that TalpicService.getFile asks for. Pictures
	 * of items come in three sizes; chat and comment images, and audio, are fetched whole. Null
	 * for the types that are not fetched as files (lists, avatars).
	 */
	public static Integer getPayloadTypeByTalpicDataType(int talpicDataType) {
		FileDataType fileType = null;
		switch (talpicDataType) {
		case 5:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			fileType = FileDataType.Original;
			break;
		case 6:
			fileType = FileDataType.Middle;
			break;
		case 7:
			fileType = FileDataType.Small;
			break;
		}
		return fileType == null ? null : fileType.getNumber();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
