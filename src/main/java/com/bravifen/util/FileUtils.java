/*
 * Maps ten numeric file-type codes to fixed folders under APP_BASE_PATH and reads, writes, checks
 * and deletes files there. The type-based saveFile and getFilePath use the same code-to-folder
 * mapping. A file saved by name and type is therefore found again by hasFile, getFile and getBytes
 * with the same arguments. getFilePath lowercases the name, so callers may pass any case. The
 * other helpers report storage sizes through StatFs, sum directory contents, and keep a single
 * log.dat error log that writeErrorLog overwrites and readErrorLog reads back.
 */
package com.bravifen.util;

import android.os.Environment;
import android.os.StatFs;

import com.bravifen.base.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	/**
	 * Codes run from 1 to 10; any other value matches no folder, and getFilePath then returns
	 * null.
	 */
	public static final int FILE_TYPE_AUDIO = 1;
	public static final int FILE_TYPE_SIGN_AUDIO = 2;
	public static final int FILE_TYPE_IMAGE = 3;
	public static final int FILE_TYPE_IMAGE_ORIGINAL = 4;
	public static final int FILE_TYPE_IMAGE_MIDDLE = 5;
	public static final int FILE_TYPE_IMAGE_SMALL = 6;
	public static final int FILE_TYPE_IMAGE_COMMENT = 7;
	public static final int FILE_TYPE_IMAGE_HEAD = 8;
	public static final int FILE_TYPE_IMAGE_CHAT = 9;
	public static final int FILE_TYPE_IMAGE_BANNER = 10;

	public static final String APP_FOLDER = "/talpic";

	/**
	 * Every folder below is derived from this base, Global.BASE_PATH plus "/talpic".
	 */
	public static final String APP_BASE_PATH = Global.BASE_PATH + APP_FOLDER;
	public static final String CACHE_PATH = APP_BASE_PATH + "/cache";
	public static final String FOLDER_AUDIO = APP_BASE_PATH + "/audio";
	public static final String FOLDER_SIGN_AUDIO = APP_BASE_PATH
			+ "/audio/sign";
	public static final String FOLDER_IMAGE_ACTIVITY = APP_BASE_PATH
			+ "/image/activity";
	public static final String FOLDER_IMAGE = APP_BASE_PATH + "/image";
	public static final String FOLDER_IMAGE_ORIGINAL = APP_BASE_PATH
			+ "/image/original";
	public static final String FOLDER_IMAGE_MIDDLE = APP_BASE_PATH
			+ "/image/middle";
	public static final String FOLDER_IMAGE_SMALL = APP_BASE_PATH
			+ "/image/small";
	public static final String FOLDER_IMAGE_COMMENT = APP_BASE_PATH
			+ "/image/comment";
	public static final String FOLDER_IMAGE_HEAD = APP_BASE_PATH
			+ "/image/head";
	public static final String FOLDER_IMAGE_CHAT = APP_BASE_PATH
			+ "/image/chat";
	public static final String FOLDER_IMAGE_BANNER = APP_BASE_PATH
			+ "/image/banner";


	/**
	 * Example: data for name "A.JPG" with FILE_TYPE_IMAGE_HEAD creates FOLDER_IMAGE_HEAD if
	 * needed, writes FOLDER_IMAGE_HEAD + "/a.jpg" and returns its absolute path. An existing file
	 * is overwritten. Null or empty data throws IOException before anything is created. With an
	 * unknown type the path is null, and new File(null) throws NullPointerException.
	 */
	public static String saveFile(byte[] data, String fileName, int fileType)
			throws IOException {

		if (data == null || data.length == 0) {
			throw new IOException("File bytes is empty");
		}

		File file = null;
		File folder = null;
		FileOutputStream fos = null;
		String path = "";

		if (fileType == FILE_TYPE_AUDIO) {
			folder = new File(FOLDER_AUDIO);
		} else if (fileType == FILE_TYPE_SIGN_AUDIO) {
			folder = new File(FOLDER_SIGN_AUDIO);
		} else if (fileType == FILE_TYPE_IMAGE) {
			folder = new File(FOLDER_IMAGE);
		} else if (fileType == FILE_TYPE_IMAGE_ORIGINAL) {
			folder = new File(FOLDER_IMAGE_ORIGINAL);
		} else if (fileType == FILE_TYPE_IMAGE_MIDDLE) {
			folder = new File(FOLDER_IMAGE_MIDDLE);
		} else if (fileType == FILE_TYPE_IMAGE_SMALL) {
			folder = new File(FOLDER_IMAGE_SMALL);
		} else if (fileType == FILE_TYPE_IMAGE_COMMENT) {
			folder = new File(FOLDER_IMAGE_COMMENT);
		} else if (fileType == FILE_TYPE_IMAGE_HEAD) {
			folder = new File(FOLDER_IMAGE_HEAD);
		} else if (fileType == FILE_TYPE_IMAGE_CHAT) {
			folder = new File(FOLDER_IMAGE_CHAT);
		} else if (fileType == FILE_TYPE_IMAGE_BANNER) {
			folder = new File(FOLDER_IMAGE_BANNER);
		}

		// mkdirs creates intermediate folders too; its result is ignored, so a failure surfaces as
		// an IOException when the stream is opened.
		if (folder != null && !folder.isDirectory()) {
			folder.mkdirs();
		}

		try {
			file = new File(getFilePath(fileName, fileType));
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			path = file.getAbsolutePath();

		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after printing so the caller sees the failure; the finally block still
			// closes the stream.
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return path;
	}

	/**
	 * Unlike the type-based overload, this one neither rejects empty data nor lowercases the name,
	 * so an empty array produces an empty file at path/fileName.
	 */
	public static String saveFile(byte[] data, String path, String fileName)
			throws IOException {

		File file = null;
		File folder = null;
		FileOutputStream fos = null;
		String r_path = "";

		folder = new File(path);
		if (folder != null && !folder.isDirectory()) {
			folder.mkdirs();
		}

		try {
			file = new File(folder, fileName);
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			r_path = file.getAbsolutePath();

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return r_path;
	}

	/**
	 * Only a regular file counts; a directory at that path gives false.
	 */
	public static boolean hasFile(final String fileName, final int fileType) {
		File file = new File(getFilePath(fileName, fileType));
		return file.isFile();
	}

	public static File getFile(String fileName, int fileType) {
		return new File(getFilePath(fileName, fileType));
	}

	public static byte[] getBytes(String fileName, int fileType) {
		return getBytes(getFilePath(fileName, fileType));
	}

	/**
	 * Returns null when path is not a regular file. The buffer is sized from file.length() cast to
	 * int. If reading fails, null is returned.
	 */
	public static byte[] getBytes(String path) {
		byte[] bytes = null;
		File file = null;
		FileInputStream fis = null;

		file = new File(path);
		if (!file.isFile()) {
			return bytes;
		}
		bytes = new byte[(int) file.length()];
		try {
			fis = new FileInputStream(file);
			fis.read(bytes);
		} catch (IOException e) {
			Debuger.getInstance().e("IOException", "", e);
			// On a read failure the caller gets null, the same as for a missing file.
			bytes = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Debuger.getInstance()
							.e("FileInputStream close failed", "", e);
				}
			}
		}

		return bytes;
	}

	/**
	 * Builds folder + "/" + lowercased name, so "Photo.PNG" with FILE_TYPE_IMAGE becomes
	 * FOLDER_IMAGE + "/photo.png". A null fileName throws NullPointerException.
	 */
	public static String getFilePath(String fileName, int fileType) {
		String path = null;
		fileName = fileName.toLowerCase();
		if (fileType == FILE_TYPE_AUDIO) {
			path = FOLDER_AUDIO + "/" + fileName;
		} else if (fileType == FILE_TYPE_SIGN_AUDIO) {
			path = FOLDER_SIGN_AUDIO + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE) {
			path = FOLDER_IMAGE + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_ORIGINAL) {
			path = FOLDER_IMAGE_ORIGINAL + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_MIDDLE) {
			path = FOLDER_IMAGE_MIDDLE + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_SMALL) {
			path = FOLDER_IMAGE_SMALL + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_COMMENT) {
			path = FOLDER_IMAGE_COMMENT + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_HEAD) {
			path = FOLDER_IMAGE_HEAD + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_CHAT) {
			path = FOLDER_IMAGE_CHAT + "/" + fileName;
		} else if (fileType == FILE_TYPE_IMAGE_BANNER) {
			path = FOLDER_IMAGE_BANNER + "/" + fileName;
		}

		return path;
	}


	/**
	 * Returns false for a null or empty path, for a failed delete, or on an exception. File.delete
	 * removes a directory only when it is empty.
	 */
	public static boolean deleteFile(String str) {
		boolean rtn = false;
		if (StringUtils.isNotEmpty(str)) {
			try {
				File file = new File(str);
				rtn = file.delete();
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	public static boolean isFile(String fileFullName) {
		boolean rtn = false;
		if (StringUtils.isNotEmpty(fileFullName)) {
			rtn = new File(fileFullName).isFile();
		}
		return rtn;
	}

	/**
	 * Deletes every regular file under folderPath at any depth but leaves the directories
	 * themselves, including folderPath, in place. Being a static synchronized method, it locks the
	 * class, and the recursive calls re-enter that lock.
	 */
	public static synchronized void deleteFolder(String folderPath) {
		if (StringUtils.isEmpty(folderPath)) {
			return;
		}
		File folder = new File(folderPath);
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					deleteFolder(file.getAbsolutePath());
				}
			}
		}

	}

	/**
	 * Total bytes on the filesystem holding path, as block count times block size. The product is
	 * formed in long, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 without exceeding the
	 * int range.
	 */
	public static long fileFolderAllSize(String path) {
		File paths = new File(path);
		StatFs statfs = new StatFs(paths.getPath());
		long nTotalBlocks = statfs.getBlockCount();
		long nBlocSize = statfs.getBlockSize();

		long nSDTotalSize = nTotalBlocks * nBlocSize;

		return nSDTotalSize;
	}

	public static long fileFolderFreeSize(String path) {
		File paths = new File(path);
		StatFs statfs = new StatFs(paths.getPath());
		long nBlocSize = statfs.getBlockSize();
		long nAvailaBlock = statfs.getAvailableBlocks();

		long nSDFreeSize = nAvailaBlock * nBlocSize;

		return nSDFreeSize;
	}

	/**
	 * Used space is total minus available, where available means the blocks open to the app as
	 * reported by getAvailableBlocks.
	 */
	public static long fileFolderUsedSize(String path) {
		File paths = new File(path);
		StatFs statfs = new StatFs(paths.getPath());
		long nTotalBlocks = statfs.getBlockCount();
		long nBlocSize = statfs.getBlockSize();
		long nAvailaBlock = statfs.getAvailableBlocks();

		long nSDFreeSize = nAvailaBlock * nBlocSize;
		long nSDTotalSize = nTotalBlocks * nBlocSize;

		return (nSDTotalSize - nSDFreeSize);
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount or missing media gives false.
	 */
	public static boolean SdcardExsit() {
		boolean ret = false;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Sums file lengths recursively. A null or missing f gives 0, and directory entries themselves
	 * add nothing.
	 */
	public static long getFileSize(File f) throws IOException {
		long size = 0;
		if (f != null) {

			if (f.isFile()) {
				size += f.length();
			} else if (f.isDirectory()) {
				File[] flist = f.listFiles();
				if (flist != null && flist.length > 0) {
					for (File file : flist) {
						if (file.isDirectory()) {
							size += getFileSize(file);
						} else {
							size += file.length();
						}
					}
				}
			}
		}

		return size;
	}

	/**
	 * Creates an empty .nomedia file in APP_BASE_PATH if none exists. The base folder is not
	 * created here, so if it is missing, createNewFile throws and the exception is printed.
	 */
	public static void createNoMediaFile() {
		String noMediaFilePath = APP_BASE_PATH + "/.nomedia";
		File noMediaFile = new File(noMediaFilePath);

		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Reads log.dat line by line and rejoins the lines with "\n". It returns null when the file is
	 * absent or empty, or when the first read fails; a failure after some lines returns the text
	 * read so far.
	 */
	public static String readErrorLog() {

		StringBuilder builder = null;
		BufferedReader br = null;
		FileReader fr = null;

		String path = APP_BASE_PATH;
		File file = new File(path, "log.dat");
		if (file != null && file.isFile()) {

			String line = null;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);

				while ((line = br.readLine()) != null) {
					if (builder == null) {
						builder = new StringBuilder();
					}
					builder.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return builder != null ? builder.toString() : null;
	}

	/**
	 * Creates APP_BASE_PATH if needed, then replaces log.dat entirely, since this FileWriter does
	 * not append. A failed write is printed, not thrown.
	 */
	public static void writeErrorLog(String error) {

		File dirFile = new File(APP_BASE_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File resultFile = new File(dirFile, "log.dat");
		FileWriter out = null;

		try {
			out = new FileWriter(resultFile);
			out.write(error);
			out.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
