/*
 * Appends timestamped, tab-separated text records to a log file through one lazily created shared
 * instance. On its first call, writeFile opens the file in append mode and creates any missing
 * parent directories. It keeps the FileWriter, and the PrintWriter that wraps it, for every later
 * call, and finalize flushes and closes both. The v, d, i, w and e methods have empty bodies, so
 * only direct writeFile calls reach the file.
 */
package com.bravifen.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Debuger {

	private final boolean debug = false;
	/**
	 * Created on the first getInstance call; because getInstance is synchronized, concurrent first
	 * calls still produce one instance.
	 */
	private static Debuger instanceObj = null;

	private final String TYPE_V = "VERBOSE";
	private final String TYPE_D = "DEBUG";
	private final String TYPE_I = "INFO";
	private final String TYPE_W = "WARN";
	private final String TYPE_E = "ERROR";

	/**
	 * Read only while fileWriter is null, so changing it after the first successful write does not
	 * redirect output.
	 */
	private String filePath = FileUtils.APP_BASE_PATH + "/debug.txt";
	private FileWriter fileWriter = null;
	private PrintWriter printWriter = null;

	public static synchronized Debuger getInstance() {
		if (instanceObj == null) {
			instanceObj = new Debuger();
		}
		return instanceObj;
	}

	private Debuger() {
		super();
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns the shared instance for chaining, which is the same object as this once getInstance
	 * has run.
	 */
	public Debuger setFilePath(String filePath) {
		this.filePath = filePath;
		return instanceObj;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (printWriter != null) {
				printWriter.flush();
				printWriter.close();
				printWriter = null;
			}
			if (fileWriter != null) {
				fileWriter.flush();
				fileWriter.close();
				fileWriter = null;
			}
		} catch (Exception ex) {
		}
		super.finalize();
	}

	/**
	 * Writes one record such as "yyyy/MM/dd HH:mm:ss\t DEBUG\t tag\t msg" with null fields as
	 * empty and others trimmed; a null or empty filePath writes nothing, and any exception is
	 * printed and msg is sent to Log.e under tag instead.
	 */
	public synchronized void writeFile(String type, String tag, String msg,
			Throwable tr) {
		try {
			if (fileWriter == null) {
				if (this.filePath == null || this.filePath.equals("")) {
					return;
				}

				// For the default path this takes everything before the last slash, that is
				// FileUtils.APP_BASE_PATH.
				String dirPath = this.filePath.substring(0,
						this.filePath.lastIndexOf("/"));
				File dirFile = new File(dirPath);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				File logFile = new File(this.filePath);
				// The true flag appends, so records from earlier runs stay in the file.
				fileWriter = new FileWriter(logFile, true);
			}

			if (printWriter == null) {
				printWriter = new PrintWriter(fileWriter);
			}

			StringBuffer sb = new StringBuffer();
			sb.append(dateNormalFormat1(new Date())).append("\t ")
					.append(nullToEmpty(type)).append("\t ")
					.append(nullToEmpty(tag)).append("\t ")
					.append(nullToEmpty(msg));

			// The stack trace goes on the lines after the record, closed by CRLF.
			if (tr != null) {
				sb.append("\t \t \r\n")
						.append(nullToEmpty(Log.getStackTraceString(tr)))
						.append("\r\n");
			}

			printWriter.println(sb);
			// Flushing after every record keeps the file current even if the process ends before
			// finalize runs.
			printWriter.flush();
			fileWriter.flush();

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(tag, msg);
		}
	}

	public void writeFile(String type, String tag, String msg) {
		writeFile(type, tag, msg, null);
	}

	public void v(String tag, String msg) {
	}

	public void v(String tag, String msg, Throwable tr) {
	}

	public void d(String tag, String msg) {
	}

	public void d(String tag, String msg, Throwable tr) {
	}

	public void i(String tag, String msg) {
	}

	public void i(String tag, String msg, Throwable tr) {
	}

	public void w(String tag, String msg) {
	}

	public void w(String tag, String msg, Throwable tr) {
	}

	public void w(String tag, Throwable tr) {
	}

	public void e(String tag, String msg) {
	}

	public void e(String tag, String msg, Throwable tr) {
	}

	private synchronized String nullToEmpty(String str) {
		return (str == null) ? "" : str.trim();
	}

	private ThreadLocal<SimpleDateFormat> NormalFormat = new ThreadLocal<SimpleDateFormat>();
	private String NormalFormat_pattern = "yyyy/MM/dd HH:mm:ss";

	private synchronized String dateNormalFormat1(Date dt) {
		if (dt == null) {
			return "";
		} else {
			NormalFormat.set(new SimpleDateFormat(NormalFormat_pattern));
			return NormalFormat.get().format(dt);
		}
	}

}
