/*
 * Loads media bytes and user avatars off the calling thread. Each load runs on a small thread pool
 * and first looks in the local TalpicData table; on a miss it fetches through the TalpicService
 * and caches the result there. It then writes the bytes to a file by data type and posts the
 * result, possibly null, to the caller's callback on the handler's thread. setService should be
 * called before loading, since both fetch methods use the service inside a caught block, where a
 * failure yields null.
 */
package com.bravifen.util;

import android.os.Handler;

import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.TalpicData;
import com.bravifen.service.TalpicService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncPayloadUtil {

	public interface PayloadCallback {

		public void getPayloadSuccess(byte[] payload, String payloadId,
				int payloadType, Object extraData);
	}
	
	public interface UserHeadCallback {

		public void getPayloadSuccess(byte[] payload, long userId,
				Object extraData);
	}

	private static AsyncPayloadUtil asyncImage;

	private TalpicService service;

	private AsyncPayloadUtil() {
		super();
		// Two core threads; extra threads up to 5 start only once 95 tasks are queued, and beyond
		// that DiscardOldestPolicy drops the oldest queued load, whose callback then never runs.
		executorService = new ThreadPoolExecutor(
				2,
				5,
				60L,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(95),
				new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public static AsyncPayloadUtil getInstance() {

		if (asyncImage == null) {
			asyncImage = new AsyncPayloadUtil();
		}
		return asyncImage;
	}

	public void setService(TalpicService service) {
		this.service = service;
	}

	private ExecutorService executorService;

	/**
	 * Created with the instance, so it binds to the Looper of the thread that first calls
	 * getInstance; that thread must have a Looper, and every callback runs on it.
	 */
	private final Handler handler = new Handler();

	public void loadPayloadBytes(final String payloadId,
			final String talpicDataKey, final int talpicDataType,
			final Object extraData, final PayloadCallback callback) {

		// 运行在异步
		executorService.submit(new Runnable() {

			public void run() {
				final byte[] payload = getPayload(payloadId, talpicDataKey,
						talpicDataType);
				// The file is written before the callback is posted, so it exists on disk when the
				// callback runs; a null or empty payload skips the write, but the callback still
				// receives null.
				saveFile(talpicDataKey, payload, talpicDataType);
				handler.post(new Runnable() {

					public void run() {
						callback.getPayloadSuccess(payload, payloadId,
								talpicDataType, extraData);
					}
				});
			}
		});
	}
	
	/**
	 * 此方式为异步加载消息中的媒体文件， 将获取到的消息中的文件保存为对应文件
	 * 
	 * @param key
	 * @param data
	 * @param dataType
	 */
	private void saveFile(String key, byte[] data, int dataType) {
		// Maps message data types to FileUtils file kinds, e.g. type 13 is saved as kind 7; any
		// other type is not written, and write errors are ignored.
		if (data != null && data.length != 0) {
			try {
				switch (dataType) {
				case 5:
					FileUtils.saveFile(data, key, 4);
					break;
				case 6:					
					FileUtils.saveFile(data, key, 5);
					break;
				case 7:					
					FileUtils.saveFile(data, key, 6);
					break;
				case 8:
					FileUtils.saveFile(data, key, 8);
					break;
				case 11:
					FileUtils.saveFile(data, key, 9);
					break;
				case 13:
					FileUtils.saveFile(data, key, 7);
					break;
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Synchronized on the instance, as is getHeadIcon, so pool threads fetch one payload at a
	 * time. Returns null when the data type has no payload type, when nothing is found, or on any
	 * exception.
	 */
	private synchronized byte[] getPayload(String payloadId,	String talpicDataKey, int talpicDataType) {
		byte[] payload = null;
		try {
			Integer payloadType = TalpicData
					.getPayloadTypeByTalpicDataType(talpicDataType);
			if (payloadType == null) {
				return payload;
			}

			// 在未发送请求前，先检查数据库中是否已经存在了数据消息
			TalpicData talpicData = TalpicDataDAOImpl.getInstance(service).getData(talpicDataKey, talpicDataType);
			if(talpicData != null && talpicData.getData() != null && talpicData.getData().length > 0)
				payload = talpicData.getData();
			else {
				// Cache miss: fetch by payload type and id, then store non-empty data with the
				// current time so the next call is served from the table.
				payload = service.getFile(payloadType, payloadId);
				if (payload != null && payload.length > 0) {
					// 取到消息数据后，将数据保存于 TalpicData 中
					TalpicDataDAOImpl.getInstance(service).updateData(talpicDataKey, talpicDataType, payload, System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			Debuger.getInstance().e("AsyncPayloadUtil.getPayload", "", e);
		}
		return payload;
	}
	
	public void loadHeadIconByUserId(final long userId, final String md5Str,
			final Object extraData, final UserHeadCallback callback) {
		executorService.submit(new Runnable() {
			public void run() {
				final byte[] payload = getHeadIcon(userId, md5Str);
				// Avatars use data type 8 keyed by the user id string, so saveFile writes them as
				// FileUtils kind 8.
				saveFile(String.valueOf(userId), payload, 8);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.getPayloadSuccess(payload, userId, extraData);
					}
				});
			}
		});
	}
	
	private synchronized byte[] getHeadIcon(long userId, String md5Str) {
		byte[] payload = null;
		try {
			String talpicDataKey = String.valueOf(userId);
			
			//   在未发送请求前，先检查数据库中是否已经存在了数据消息
			TalpicData talpicData = TalpicDataDAOImpl.getInstance(service).getData(talpicDataKey, 8);
			
			if(talpicData != null && talpicData.getData() != null
					&& talpicData.getData().length > 0)
				payload = talpicData.getData();
			else {
				payload = service.getUserAvatar(userId, md5Str);
				if (payload != null && payload.length > 0) {
					// 取到消息数据后，将数据保存于 TalpicData 中
					TalpicDataDAOImpl.getInstance(service).updateData(talpicDataKey,
							8, payload,
							System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			Debuger.getInstance().e("AsyncPayloadUtil.getHeadIcon", "", e);
		}
		return payload;
	}
}
