/*
 * Each writeLog opens the file in append mode and closes it again, so every line is written out
 * before the call returns. An I/O failure is reported to logcat and not thrown.
 */
package com.jaldetix.gingyusb;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines, each time then text, to a log file; a relative path lies under the app's files dir.
 */
public class fileHelp {
	File logFile;

	public fileHelp(Context c, String sPath) {
		logFile = new File(sPath);
		if (!logFile.isAbsolute()) {
			logFile = new File(c.getFilesDir(), sPath);
		}
		// mkdirs creates any missing folders in the path, and its result is not checked.
		logFile.getParentFile().mkdirs();
	}

	public void writeLog(String sText) {
		String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(sTime + " " + sText + "\n");
		} catch (IOException e) {
			Log.e("fileHelp", "writeLog failed", e);
		}
	}
}
