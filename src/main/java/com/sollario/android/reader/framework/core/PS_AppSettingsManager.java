package com.sollario.android.reader.framework.core;

import android.content.Context;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the app settings and keeps them in a file between launches, so that a later start can
 * draw the splash straight away. getAppSettings is null until settings were first stored.
 */
public class PS_AppSettingsManager {

	private File file;
	private PS_AppSettings appSettings;

	public PS_AppSettingsManager(Context context) {
		file = new File(context.getFilesDir(), "appsettings.dat");
	}

	public PS_AppSettings getAppSettings() {
		// The file is read at most until one read succeeds. A failed read leaves null and is
		// retried on the next call.
		if (appSettings == null && file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				appSettings = (PS_AppSettings) in.readObject();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appSettings;
	}

	public void setAppSettings(PS_AppSettings appSettings) {
		// The value in memory is replaced even when writing the file fails.
		this.appSettings = appSettings;
		try {
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			// PS_AppSettings must be Serializable. Otherwise writeObject throws, and only the
			// stack trace is printed.
			out.writeObject(appSettings);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
