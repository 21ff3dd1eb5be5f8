/*
 * Takes photos through the system camera, can crop them, then downsizes and re-encodes the result
 * as a JPEG under a cache directory on external storage; it also takes voice results and measures
 * audio length. The Context must be an Activity, because intents are started on it by casting.
 * takePicture sends capture to a fixed temp file, and the host forwards its onActivityResult here,
 * which either starts a crop that comes back under CROP_FROM_CAMERA or resizes at once. mImgUri,
 * cachePath and bitmap carry state between these calls, and callers read the outcome through
 * getCachePath and getBitmap.
 */
package com.bravifen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bravifen.activity.PublishItemActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class CameraTool
{

	/**
	 * Request codes used to tell the results apart in onActivityResult, so the host Activity must
	 * pass them through unchanged.
	 */
	public static final int REQUEST_CAPTURE_IMAGE = 100131;
	public static final int CROP_FROM_CAMERA = 100132;
	public static final int REQUEST_VOICE = 100133;

	private static final String IMAGE_TYPE = ".jpg";
	private static final String VOICE_TYPE = "";
	private static final String IMAGE_FILE = "image/";
	private static final String VOICE_FILE = "voice/";
	public static final String AUDIO_MP3 = "audio/amr";

	/**
	 * 1 * 1024 * 1024 = 1048576 bytes; saveFile(Uri, Context) deletes and rejects any audio source
	 * longer than this.
	 */
	private static final long FILE_MAX_SIZE = 1 * 1024 * 1024;

	/**
	 * Pixel size of the crop output, sent as outputX and outputY together with a 1:1 aspect.
	 */
	public static final int CROP_X = 64;
	public static final int CROP_Y = 64;
	public static final String CACHE_PATH = FileUtils.CACHE_PATH;

	private Context context;
	private boolean isCrop;
	private boolean isCache;
	/**
	 * Path of the last saved result; it is null after reset, after a failed resize, or when
	 * isCache is false.
	 */
	private String cachePath;
	/**
	 * Holds the last bitmap decoded by resizePic(String); reset, destroy and reSet recycle it.
	 */
	private Bitmap bitmap;

	/**
	 * Capture target; it starts as the fixed temp file and is replaced by the saved file's URI
	 * after a resize.
	 */
	private Uri mImgUri;

	public CameraTool(Context context)
	{
		this.context = context;
		// getTempUri returns null when external storage is not mounted, and takePicture then
		// launches nothing.
		mImgUri = getTempUri();
		isCrop = false;
		isCache = true;
	}

	public void setCrop(boolean isCrop)
	{
		this.isCrop = isCrop;
	}

	public void setCache(boolean isCache)
	{
		this.isCache = isCache;
	}

	public String getCachePath()
	{
		return cachePath;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	/**
	 * Reads the same field as getCachePath, so it is only meaningful after a REQUEST_VOICE result.
	 */
	public String getVoicePath()
	{
		return cachePath;
	}

	/**
	 * Recycles the held bitmap, so a Bitmap obtained earlier from getBitmap must no longer be
	 * drawn.
	 */
	public void reset()
	{
		mImgUri = null;
		mImgUri = getTempUri();
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		cachePath = null;
	}

	public void takePicture()
	{
		reset();
		if (mImgUri != null)
		{
			Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the full-size image to this temp URI, so the result intent
			// carries no image data.
			captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
			((Activity) context).startActivityForResult(captrueIntent, REQUEST_CAPTURE_IMAGE);
		}
	}

	public void recordSound()
	{
		reset();
		// Starts PublishItemActivity with CLEAR_TOP after clearing state; no result is requested
		// here.
		Intent intent = new Intent(context, PublishItemActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivity(intent);
	}

	// 拍照/选择 回调方法
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not consulted; the image branches stop when resizing finds no file or the
		// crop returns no bitmap.
		switch (requestCode)
		{
			case REQUEST_CAPTURE_IMAGE:
				if (isCrop)
				{// 裁剪
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.putExtra("crop", "true");
					intent.setDataAndType(mImgUri, "image/*");
					intent.putExtra("outputX", CROP_X);
					intent.putExtra("outputY", CROP_Y);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					// With return-data set, the cropped image comes back in memory under the
					// "data" extra, which is read in the CROP_FROM_CAMERA branch.
					intent.putExtra("return-data", true);
					((Activity) context).startActivityForResult(intent, CROP_FROM_CAMERA);
				}
				else
				{
					// resizePic(Uri) writes a new UUID-named JPEG and deletes the temp capture
					// file, returning null if nothing could be decoded or saved.
					cachePath = resizePic(mImgUri);
					if (cachePath == null)
						break;
					// Parsing a plain absolute path gives a URI whose getPath returns the same
					// path, which deleteFile below relies on.
					mImgUri = Uri.parse(cachePath);
					if (!isCache)
					{
						FileUtils.deleteFile(mImgUri.getPath());// 不保留图片
						mImgUri = null;
						cachePath = null;
					}
				}
				break;
			case CROP_FROM_CAMERA:
				Bitmap cropped = (data == null) ? null : (Bitmap) data.getParcelableExtra("data");
				if (cropped == null)
					break;
				// The crop result is already in memory, so the temp capture on disk is no longer
				// needed.
				FileUtils.deleteFile(mImgUri.getPath());
				cachePath = resizePic(cropped);
				if (cachePath == null)
					break;
				mImgUri = Uri.parse(cachePath);
				if (!isCache)
				{
					FileUtils.deleteFile(mImgUri.getPath());// 不保留图片
					mImgUri = null;
					cachePath = null;
				}
				break;
			case REQUEST_VOICE:
				Log.e("999999999999", "data.getData():" + data.getData());
				cachePath = data.getData().getPath();
				if (!isCache)
				{
					FileUtils.deleteFile(cachePath);// 不保留语音
					cachePath = null;
				}
				break;
		}

	}

	/*********************************************************************************************
	 * 处理图片
	 *******************************************************************************************/

	/**
	 * 处理Bitmap
	 * 
	 * @param bitmap
	 */
	public String resizePic(Bitmap bitmap)
	{

		// Scales by width only: for a width of 2000 the loop halves to 1000 (sample 2), then to
		// 500 (sample 4) and stops, since 250 is not above 480; the rate is 480/500 = 0.96, so the
		// final width is 480. A width at or below 480 keeps a rate of 1.
		BitmapFactory.Options opts = new BitmapFactory.Options();

		int src_size = bitmap.getWidth();
		int dst_size = 480;

		dst_size = (src_size >= dst_size) ? dst_size : src_size;

		int sampleSize = 1;
		while (src_size / 2 > dst_size)
		{
			src_size = src_size / 2;
			sampleSize *= 2;
		}
		float src_scale_rate = (float) dst_size / (float) src_size;

		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inSampleSize = sampleSize;
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bitmap is re-encoded to JPEG bytes so that BitmapFactory can decode it again with
		// inSampleSize applied; the matrix then does the remaining fine scaling.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);// 把bitmap100%高质量压缩到
																// ByteArrayOutputStream中

		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), opts);
		Matrix matrix = new Matrix();
		matrix.postScale(src_scale_rate, src_scale_rate);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return saveBitmap(bitmap);
	}

	/**
	 * 获取图片的绝对路径
	 * 
	 * @param uri
	 * @param activity
	 */
	public static String getAbsoluteImagePath(Uri uri, Activity activity)
	{
		// For MediaStore image content URIs the file path is read from the DATA column, and any
		// other URI yields its own path; the result is empty when the query returns no row.
		String imagePath = "";
		if (uri.toString().startsWith("content://media/external/images"))
		{
			String[] proj =
			{ MediaStore.Images.Media.DATA };
			// managedQuery lets the Activity manage the cursor's lifecycle, so it is not closed
			// here.
			Cursor cursor = activity.managedQuery(uri, proj, // Which columns to
																// return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (ascending by name)
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			if (cursor.moveToFirst())
				imagePath = cursor.getString(column_index);
		}
		else
		{
			imagePath = uri.getPath();
		}
		return imagePath;
	}

	/**
	 * Resizes the captured file into a new file and then deletes the source, whatever the outcome.
	 */
	private String resizePic(Uri uri)
	{
		String path = uri.getPath();
		String rtn = resizePic(path);
		FileUtils.deleteFile(path);
		return rtn;
	}

	/**
	 * Works like resizePic(Bitmap) but on the shorter side and with EXIF rotation. For 3264x2448
	 * the shorter side is 2448, which halves to 1224 (sample 2) and then to 612 (sample 4); the
	 * rate is 480/612 ≈ 0.784, so the shorter side comes out near 480.
	 */
	public String resizePic(String path)
	{
		String rtn = null;
		if (StringUtils.isEmpty(path))
		{
			return rtn;
		}
		File fin = new File(path);
		if (!fin.isFile())
			return rtn;

		int orientation = 0;
		try
		{
			ExifInterface exif = new ExifInterface(path);
			// A missing orientation tag makes parseInt fail; this is caught below and leaves
			// orientation at 0, meaning no rotation.
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			Debuger.getInstance().d("CameraTool--resizePic", "pic -- orientation:" + orientation);
		}
		catch (IOException e1)
		{
			Debuger.getInstance().e("CameraTool--resizePic--ExifInterface get img info error!", "", e1);
		}
		catch (Exception e)
		{
			Debuger.getInstance().e("CameraTool--resizePic--ExifInterface parseInt error!", "", e);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and the returned
		// bitmap is null.
		bitmap = BitmapFactory.decodeFile(path, opts); // 只去读出尺寸大小信息
		int src_size = opts.outWidth;
		int src_size2 = opts.outHeight;
		if (src_size2 < src_size)
			src_size = src_size2;
		int dst_size = 480;
		dst_size = (src_size >= dst_size) ? dst_size : src_size;
		// Guards against a failed bounds decode, where the dimensions are not positive, before the
		// halving loop.
		if (src_size <= 0 || dst_size <= 0)
			return rtn;

		int sampleSize = 1;
		while (src_size / 2 > dst_size)
		{
			src_size = src_size / 2;
			sampleSize *= 2;
		}
		float src_scale_rate = (float) dst_size / (float) src_size;
		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inSampleSize = sampleSize;
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null)
			return rtn;

		Matrix matrix = new Matrix();
		matrix.postScale(src_scale_rate, src_scale_rate);
		// EXIF values 6, 8 and 3 map to rotations of 90, -90 and 180 degrees, and any other value
		// leaves the image unrotated.
		if (orientation == 6)
		{
			matrix.postRotate(90);
		}
		else if (orientation == 8)
		{
			matrix.postRotate(-90);
		}
		else if (orientation == 3)
		{
			matrix.postRotate(180);
		}

		// Applies scale and rotation in one filtered pass; for a 90-degree turn, width and height
		// swap.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return saveBitmap(bitmap);
	}

	/**
	 * 处理语音
	 * 
	 * @param mUri
	 */
	@SuppressWarnings("resource")
	private String saveFile(Uri mUri, Context mContext)
	{
		// Copies the audio row's underlying file into the voice cache under a new name and deletes
		// the original; a source over FILE_MAX_SIZE is deleted and gives null.
		String outFilePath = getRecordPath();
		if (outFilePath == null)
			return null;
		Cursor c = mContext.getContentResolver().query(mUri, null, null, null, null);
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					// audio媒体库路径名
					String inFilePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					File infile = new File(inFilePath);
					if (infile.length() <= FILE_MAX_SIZE)
					{
						File outFile = new File(outFilePath);
						saveFile(infile, outFile);
						infile.delete();// 删除媒体库中的文件
					}
					else
					{
						Log.w("saveFile", "file can not pass 100k!");
						infile.delete();
						return null;
					}
				}
			}
			catch (IOException e)
			{
				Debuger.getInstance().e("IOException", "", e);
			}
			finally
			{
				c.close();
			}
		}
		return outFilePath;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 98 to a new UUID-named file, returning its absolute
	 * path, or null when storage is not mounted, the bitmap is null, or the write fails.
	 */
	private String saveBitmap(Bitmap bm)
	{
		String localPath = null;
		Uri uri = getCaptrueUri();
		if (uri == null || bm == null)
			return localPath;

		localPath = uri.getPath();
		File myCaptureFile = new File(localPath);
		BufferedOutputStream bos = null;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 98, bos);
			bos.flush();
			localPath = myCaptureFile.getAbsolutePath();
		}
		catch (FileNotFoundException e)
		{
			localPath = null;
			Debuger.getInstance().e("FileNotFoundException", "", e);
		}
		catch (IOException e)
		{
			localPath = null;
			Debuger.getInstance().e("FileNotFoundException", "", e);
		}
		finally
		{
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
					Debuger.getInstance().e("IOException", "", e);
				}
			}
		}
		return localPath;
	}

	/**
	 * Copies the whole input file through channels in one transferTo call; any IOException is
	 * logged and rethrown, and both channels are closed in finally.
	 */
	@SuppressWarnings("resource")
	private void saveFile(File infile, File outFile) throws IOException
	{
		FileChannel fcin = null;
		FileChannel fcout = null;
		try
		{
			fcin = (new FileInputStream(infile)).getChannel();
			fcout = (new FileOutputStream(outFile)).getChannel();
			fcin.transferTo(0, fcin.size(), fcout);
		}
		catch (IOException e)
		{
			Debuger.getInstance().e("IOException", "", e);
			throw e;
		}
		finally
		{
			if (fcin != null)
				fcin.close();
			if (fcout != null)
				fcout.close();
		}
	}

	public void destroy()
	{
		mImgUri = getTempUri();
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	/**
	 * Unlike destroy, this also sets isCache and isCrop to false, whereas the constructor sets
	 * isCache to true.
	 */
	public void reSet()
	{
		mImgUri = getTempUri();
		isCache = false;
		isCrop = false;
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	/*********************************************************************************************
	 * 文件操作方法
	 *******************************************************************************************/

	private Uri getCaptrueUri()
	{
		Uri uri = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String strMyCaptureFile = getFileName() + IMAGE_TYPE;
			File dirFile = new File(CACHE_PATH + IMAGE_FILE);
			if (!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			File myCaptureFile = new File(dirFile, strMyCaptureFile);
			uri = Uri.fromFile(myCaptureFile);
		}
		else
		{
			CommonUtil.toast(context, "SDCard not exit");
		}
		return uri;
	}

	/**
	 * Always the same file name, so every capture overwrites the previous temp image.
	 */
	private static Uri getTempUri()
	{
		Uri uri = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String strMyCaptureFile = "temp_data" + IMAGE_TYPE;
			File dirFile = new File(CACHE_PATH + IMAGE_FILE);
			if (!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			File myCaptureFile = new File(dirFile, strMyCaptureFile);
			uri = Uri.fromFile(myCaptureFile);
		}
		return uri;
	}

	/**
	 * Creates the voice directory but does not check whether storage is mounted.
	 */
	public static String getRecordPath()
	{
		File dirFile = new File(CACHE_PATH + VOICE_FILE);
		if (!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		String strMyRecordFile = getFileName() + VOICE_TYPE;
		String filePath = CACHE_PATH + VOICE_FILE + strMyRecordFile;
		return filePath;
	}

	public static String getFileName()
	{
		// A random UUID with its dashes removed gives 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static int timeOfVoice(String path)
	{
		// prepare runs synchronously, and getDuration returns milliseconds; the result stays 0 on
		// any caught failure.
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
		FileInputStream fis = null;
		int duration = 0;
		try
		{
			fis = new FileInputStream(path);
			mMediaPlayer.setDataSource(fis.getFD());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
			duration = mMediaPlayer.getDuration();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// stop on a player that was never started throws IllegalStateException, which is
				// caught so that release still runs.
				mMediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			mMediaPlayer.release();
		}
		return duration;
	}

	public static int timeOfVoice(String path, Context context)
	{
		// create already prepares the player, so getDuration can be called straight away.
		MediaPlayer mMediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));
		int duration = 0;
		// create() returns null when the file cannot be played
		if (mMediaPlayer == null)
			return duration;
		try
		{
			duration = mMediaPlayer.getDuration();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			mMediaPlayer.release();
		}
		return duration;
	}
}
