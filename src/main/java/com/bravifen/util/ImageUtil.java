/*
 * Converts images between encoded bytes, Bitmap and Drawable, and sizes them for display by
 * subsampled decoding, centre-cropping to a target aspect ratio, or fitting into a bounding box.
 * Byte arrays are the common form. Bitmap inputs are re-encoded to JPEG and run through the
 * byte-based crop path, and Drawables are unwrapped to their backing Bitmap. Several methods
 * recycle the Bitmap they are given, so callers must not draw or reuse it afterwards. Most methods
 * are static synchronized, so they serialize on the class monitor. Other helpers pick a default
 * avatar resource id, load picture bytes from local files or the database, and stamp text onto a
 * bitmap.
 */
package com.bravifen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravifen.R;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	public static synchronized byte[] getBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail JPEG allows, but JPEG stores no alpha channel, so
		// transparent pixels do not survive this encoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return bos.toByteArray();
	}
	
	

	public static synchronized byte[] getBytes(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// Only a BitmapDrawable yields a bitmap here; any other Drawable gives null and therefore
		// a null result.
		return getBytes(drawableToBitmap(drawable));
	}
	

	public static synchronized Drawable getDrawable(Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	public static synchronized Drawable getDrawable(byte[] pictureData) {
		return getDrawable(getBitmap(pictureData));
	}
	
	public static synchronized Bitmap getBitmap(byte[] picData) {
		Bitmap bitmap = null;
		if (picData == null || picData.length <= 0) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		// BitmapFactory returns null when the bytes are not a decodable image, so callers get null
		// for both empty and corrupt input.
		bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length, options);
		picData = null;
		return bitmap;
	}
	
	public static synchronized Bitmap getBitmap(byte[] picData, int inSampleSize) {
		Bitmap bitmap = null;
		// Values of 1 or less mean no subsampling; with 4, a 1600x1200 image decodes to about
		// 400x300.
		if (inSampleSize <= 1) {
			inSampleSize = 1;
		}
		if (picData == null || picData.length <= 0) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inSampleSize = inSampleSize;

		bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length, options);
		picData = null;
		return bitmap;
	}

	// Bitmap增加截图方法
	public static synchronized Bitmap screenShot(Bitmap bmp, int x, int y, int w, int h) {

		// The region must lie inside bmp, otherwise Bitmap.createBitmap throws
		// IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(bmp, x, y, w, h);
		return b;
	}

	public static synchronized byte[] getBytes(File file) {
		byte[] buffer = null;
		if (file == null || !file.canRead() || !file.isFile()) {
			return buffer;
		}
		// The buffer is sized from file.length() and filled by one read call; an IOException
		// yields null, not a partial array.
		buffer = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.read(buffer);
		} catch (IOException e) {
			Debuger.getInstance().e("IOException", "", e);
			buffer = null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				Debuger.getInstance().e("FileInputStream close failed", "", e);
			}
		}
		return buffer;
	}

	public static synchronized byte[] getBytes(String file) {
		return getBytes(new File(file));
	}

	public static synchronized void setImageToMax(ImageView imgView, byte[] bgData, Integer maxWith,
			Integer maxHeight, int inSampleSize) {
		// 数据中是否有 最大高度，宽度的参数
		if (maxWith == null && maxHeight == null) {
			// With no limits the decoded image is used as the background unchanged and the view's
			// layout params are left alone.
			imgView.setBackgroundDrawable(getDrawable(getBitmap(bgData, inSampleSize)));
		} else {
			Bitmap btm = getBitmap(bgData, inSampleSize);
			int width = btm.getWidth();
			int height = btm.getHeight();
			float scaleWidth = 1f;
			if (maxWith != null) {
				scaleWidth = ((float) maxWith) / width;
			}
			float scaleHeight = 1f;
			if (maxHeight != null) {
				scaleHeight = ((float) maxHeight) / height;
			}

			// Takes the smaller ratio and caps it at 1 so the image is never enlarged: 800x600
			// with max 400x400 gives ratios 0.5 and 0.667, so scale 0.5 and a 400x300 view.
			float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
			if (scale > 1) {
				scale = 1;
			}

			width = (int) (width * scale);
			height = (int) (height * scale);

			ViewGroup.LayoutParams parmes = imgView.getLayoutParams();
			// The view's existing LayoutParams object is changed in place; the bitmap itself is
			// not rescaled, only the view size is.
			parmes.width = width;
			parmes.height = height;
			imgView.setBackgroundDrawable(getDrawable(btm));
		}
	}

	public static synchronized Bitmap getBitmapWidthSize(byte[] bitmap, int width, int height, int inSampleSize) {
		Bitmap b = null;
		if (width > 0 && height > 0) {
			// 根据系数宽，高取截图区域
			Bitmap bitmapTemp = getBitmap(bitmap, inSampleSize);
			int w = bitmapTemp.getWidth();
			int h = bitmapTemp.getHeight();
			// Target fits inside the image, so the largest centred region with the target's aspect
			// ratio is cut: 1000x500 with target 200x200 gives ra 2.5 and a 500x500 crop starting
			// at (250,0).
			if (width <= w && height <= h) {// 两个宽高都小于bitmap用宽高比例较小的裁剪
				float ra_w = ((float) w) / width;
				float ra_h = ((float) h) / height;
				float ra = ra_w > ra_h ? ra_h : ra_w;

				int dist_w = (int) (width * ra);// 目标宽度
				int dist_h = (int) (height * ra);// 目标高度
				int start_w = (w - dist_w) / 2;// 开始宽坐标
				int start_h = (h - dist_h) / 2;// 开始高坐标
				b = Bitmap.createBitmap(bitmapTemp, start_w, start_h, dist_w, dist_h);
			} else {
				// At least one target side exceeds the image, so the target box is shrunk until it
				// fits: 300x600 with target 400x400 gives ra 0.75 and a 300x300 crop at (0,150).
				// The result is never scaled up to the target.
				float ra_w = 1;
				float ra_h = 1;
				if (width > w) {
					ra_w = ((float) w) / width;
				}
				if (height > h) {
					ra_h = ((float) h) / height;
				}
				float ra = ra_w > ra_h ? ra_h : ra_w;

				int dist_w = (int) (width * ra);// 目标宽度
				int dist_h = (int) (height * ra);// 目标高度
				int start_w = (w - dist_w) / 2;// 开始宽坐标
				int start_h = (h - dist_h) / 2;// 开始高坐标
				b = Bitmap.createBitmap(bitmapTemp, start_w, start_h, dist_w, dist_h);
			}

			// createBitmap can return the source itself when the crop covers it entirely, so the
			// temporary bitmap is recycled only when a separate copy was made.
			if (b != bitmapTemp) {
				bitmapTemp.recycle();
			}
		} else {
			// A zero or negative size skips cropping and decodes at full resolution, ignoring
			// inSampleSize.
			b = getBitmap(bitmap);
		}
		return b;
	}

	public static synchronized Drawable getDrawableWidthSize(Bitmap bitmap, int width, int height, int inSampleSize) {

		// The input is JPEG-encoded first and recycled only afterwards; the caller must not use
		// the passed bitmap after this returns.
		Drawable d = getDrawableWidthSize(getBytes(bitmap), width, height, inSampleSize);
		// bitmap手动回收
		bitmap.recycle();
		return d;
	}

	public static synchronized Bitmap getBitmapWidthSize(Bitmap bitmap, int width, int height, int inSampleSize) {

		Bitmap b = getBitmapWidthSize(getBytes(bitmap), width, height, inSampleSize);
		// bitmap手动回收
		bitmap.recycle();
		return b;
	}

	public static synchronized Drawable getDrawableWidthSize(byte[] bgData, int width, int height, int inSampleSize) {

		return getDrawable(getBitmapWidthSize(bgData, width, height, inSampleSize));
	}

	public static synchronized int randomHeadBySex(TalpicModel.TM_Sex sex, String guidOld) {    

		if (sex != null && sex != TalpicModel.TM_Sex.None) {
			int i = 0;
			int r = 0;
			if (StringUtils.isEmpty(guidOld)) {
				r = (int) (Math.random() * 3);
			} else {
				// Hashing the guid makes the choice stable, so the same guid always gets the same
				// one of three avatars; an empty guid gets a random one each call.
				r = Math.abs(guidOld.hashCode()) % 3;
			}
			if (sex == TalpicModel.TM_Sex.Male) {
				switch (r) {
					case 0:
						i = R.drawable.photo_male1;
						break;
					case 1:
						i = R.drawable.photo_male2;
						break;
					case 2:
						i = R.drawable.photo_male3;
						break;
				}

				return i;
			} else if (sex == TalpicModel.TM_Sex.Female) {
				switch (r) {
					case 0:
						i = R.drawable.photo_femal1;
						break;
					case 1:
						i = R.drawable.photo_femal2;
						break;
					case 2:
						i = R.drawable.photo_femal3;
						break;
				}
				return i;
			}
		} else {
			return R.drawable.photo_unknow;
		}

		// Reached for a sex other than Male, Female or None, or when Math.abs of Integer.MIN_VALUE
		// stays negative and r matches no case, leaving i at 0.
		return 0;
	}

	public static synchronized Drawable getDrawableFullWidth(byte[] bgData, int defaultWidth, int defaultHeight) {
		Bitmap srcBmp = getBitmap(bgData);
		return getDrawableFullWidth(srcBmp, defaultWidth, defaultHeight);
	}

	public static synchronized Drawable getDrawableFullWidth(Drawable background,
			int defaultWidth,
			int defaultHeight) {
		return getDrawableFullWidth(drawableToBitmap(background), defaultWidth, defaultHeight);
	}

	public static synchronized Drawable getDrawableFullWidth(Bitmap srcBitmap,
			int defaultWidth,
			int defaultHeight) {
		return bitmapToDrawable(getBitmapFullWidth(srcBitmap, defaultWidth, defaultHeight));
	}

	public static synchronized Bitmap getBitmapFullWidth(byte[] bgData, int defaultWidth, int defaultHeight) {
		Bitmap srcBmp = getBitmap(bgData);
		return getBitmapFullWidth(srcBmp, defaultWidth, defaultHeight);
	}

	public static synchronized Bitmap getBitmapFullWidth(Drawable background, int defaultWidth, int defaultHeight) {
		return getBitmapFullWidth(drawableToBitmap(background), defaultWidth, defaultHeight);
	}

	public static synchronized Bitmap getBitmapFullWidth(Bitmap srcBitmap, int defaultWidth, int defaultHeight) {
		Bitmap bmpTemp = null;
		if (srcBitmap != null) {
			int bgWidth = srcBitmap.getWidth();
			int bgHeight = srcBitmap.getHeight();

			// 调整宽度，使其填充
			int newWidth = defaultWidth;
			// Fits inside defaultWidth x defaultHeight, width first: 400x300 into 800x900 gives
			// scale 2 and 800x600, while 800x400 gives height 600 > 400, so scale 1.333 and
			// 533x400. Small images are enlarged.
			float scale = defaultWidth / (float) bgWidth;
			int newHeight;
			if (bgHeight * scale > defaultHeight) {
				// 如果新的高度超出Heightdu范围
				scale = defaultHeight / (float) bgHeight;
				newWidth = (int) (bgWidth * scale);
				newHeight = defaultHeight;

			} else {
				newHeight = (int) (bgHeight * scale);
			}
			bmpTemp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			Rect src = new Rect(0, 0, bgWidth, bgHeight);

			Rect dst = new Rect(0, 0, newWidth, newHeight);
			Canvas canvas = new Canvas(bmpTemp);
			canvas.drawBitmap(srcBitmap, src, dst, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			// The source is recycled once drawn, so each Drawable or byte overload consumes the
			// bitmap it decoded or unwrapped.
			srcBitmap.recycle();
		}
		return bmpTemp;
	}

	public static synchronized Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bm = null;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			bm = bd.getBitmap();
		}
		return bm;
	}

	public static synchronized Drawable bitmapToDrawable(Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	/*
	 * input:Bitmap bmp: 图片 boolean needRecycle: 是否回收 return : 字节数组
	 */
	public static synchronized byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless and keeps alpha, so quality 100 is ignored; compress must run before the
		// optional recycle.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static synchronized byte[] getBytesFromRecource(Context context, int resource) {
		InputStream in = context.getResources().openRawResource(resource);
		byte[] buffer = null;
		try {
			// Read the entire resource into a local byte buffer.
			int size = in.available();
			buffer = new byte[size];
			in.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	public static synchronized Bitmap getBitmapFromRecource(Context context, int resource, int sampleSize) {
		InputStream in = context.getResources().openRawResource(resource);
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		// With sampleSize of 1 or less the stream is decoded with default options at full size.
		if (sampleSize > 1) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = sampleSize;
		}
		try {
			if (options != null) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} else {
				bitmap = BitmapFactory.decodeStream(in);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
     * 获取图片
     * 
     * @param context
     * @param guid
     * @return
     */
    public static final byte[] getPictureData(Context context, String guid) {
    	byte[] picData = null;
    	// Three (file type, database folder) pairs are tried in order: (4,5), (5,6), (6,7). Each
    	// tries the local file before the database row, the first non-empty data wins, and null
    	// means none of the six sources had data.
    	for(int i = 0; i <= 2; i++) {
    		int fileUtilType = 4;
        	int folder = 5;
        	if (i == 0) {
        		fileUtilType = 4;
    			folder = 5;
    		} else if (i == 1) {
    			fileUtilType = 5;
    			folder = 6;
    		} else if (i == 2) {
    			fileUtilType = 6;
    			folder = 7;
    		} else {
    			break;
    		}
    		// 先读本地文件，没有再从数据库读取
    		picData = FileUtils.getBytes(guid, fileUtilType);
	        if (picData == null || picData.length == 0) {
		        TalpicData td = TalpicDataDAOImpl.getInstance(context).getData(guid, folder);
		        if (td != null) {
			        picData = td.getData();
			    }
		   }
	    	if (picData != null && picData.length > 0) {
	    		break;
	    	}
    	} 
        return picData;
    }
	
	public static Bitmap createBitmap(Bitmap src, String city, String dateTime) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap bmpTemp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpTemp);
		Paint paint = new Paint();
		Typeface font = Typeface.create("宋体", Typeface.BOLD); // 宋体字体
		paint.setColor(Color.WHITE);
		paint.setTypeface(font);
		paint.setTextSize(22);
		// The source is copied unchanged at the origin into a new ARGB_8888 bitmap of the same
		// size; src is not recycled.
		canvas.drawBitmap(src, 0, 0, paint);
		// Text positions are baselines measured from the bottom-right corner: the city at 22px
		// sits 100px from the right and 50px from the bottom, the time at 18px sits 195px and 20px
		// in.
		canvas.drawText(city, w - 100, h - 50, paint);
		paint.setTextSize(18);
		canvas.drawText(dateTime, w - 195, h - 20, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmpTemp;
	}
}
