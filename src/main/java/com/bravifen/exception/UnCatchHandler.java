/*
 * Serves as a thread's fallback handler for uncaught throwables. It turns the stack trace into
 * text, hands that text to FileUtils.writeErrorLog, stores a flag setting through Global and then
 * pops all activities. The single shared instance comes from getInstance. init must run before any
 * crash arrives, because uncaughtException and getVersionInfo both dereference the stored Global.
 * getReport separately reads log.dat under the app base path back as a string, while getMobileInfo
 * and getVersionInfo gather device and package details.
 */
package com.bravifen.exception;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bravifen.base.Global;
import com.bravifen.util.Debuger;
import com.bravifen.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;

public class UnCatchHandler implements Thread.UncaughtExceptionHandler {

    private static UnCatchHandler mUnCatchHandler;
    private Global global;

    private UnCatchHandler() {

    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls cannot build two of
     * them.
     */
    public static synchronized UnCatchHandler getInstance() {
        if (mUnCatchHandler != null)
            return mUnCatchHandler;
        mUnCatchHandler = new UnCatchHandler();
        return mUnCatchHandler;
    }

    public void init(Global global) {
        this.global = global;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String info = null;
        StringBuilder sb = new StringBuilder();
        sb.append("ErrorInfo: \n" + getErrorInfo(ex));
        info = sb.toString();
        FileUtils.writeErrorLog(info);
        // Records an error-report flag in settings, only after the log write above has been
        // attempted.
        global.setSetting("ERROR_REPORT_KEY",
                "ERROR_REPORT_VALUE_TRUE");
        global.popAllActivity();
    }

    public static String getReport() {
        String content = null;
        File file = new File(FileUtils.APP_BASE_PATH + "/log.dat");
        if (file.exists()) {
            FileInputStream inputFile = null;
            // Sizes one buffer to the whole file, with the long length cast to int, so that a
            // single read call can take the file in.
            byte[] buffer = new byte[(int) file.length()];
            try {
                inputFile = new FileInputStream(file);
                inputFile.read(buffer);
            } catch (IOException e) {
                Debuger.getInstance().e("IOException", "", e);
            } finally {
                try {
                    if (inputFile != null)
                        inputFile.close();
                } catch (IOException e) {
                    Debuger.getInstance().e("FileInputStream close failed",
                            "", e);
                }
            }
            // Decodes the bytes with the platform default charset; when the file does not exist,
            // content stays null.
            content = new String(buffer).toString();
        }
        return content;
    }


    public String getErrorInfo(Throwable arg1) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        arg1.printStackTrace(pw);
        pw.close();
        String error = writer.toString();

        return error;
    }

    public String getMobileInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            Field[] fields = Build.class.getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                // Build's fields are static, so get takes null. Any exception here, such as a null
                // value, ends the loop, and the text gathered so far is returned.
                String value = field.get(null).toString();
                sb.append(name + "=" + value);
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public String getVersionInfo() {
        try {
            PackageManager pm = global.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(global.getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing package, yields this fixed fallback text instead of
            // propagating.
            return "Unknow version!";
        }
    }
}
