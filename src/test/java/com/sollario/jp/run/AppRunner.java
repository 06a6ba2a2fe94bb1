/*
 * Drives the app through AppDriver inside Robolectric, with every setting read from system
 * properties. Any app.qualifiers are applied first, so the launched activities inflate against
 * them. start() launches the app and run(ms) advances it for app.seconds (default 8). Each id in
 * the comma-separated app.click is then tapped, with up to three more seconds of running after
 * each tap. Afterwards every activity AppDriver kept in screens, plus the last dialog if it still
 * shows, goes to show. show prints the visible view tree via dump and renders it to a numbered PNG
 * under app.screens (default target/screens).
 */
package com.sollario.jp.run;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sollario.jp.AppDriver;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test (surefire skips the name): starts the app from its launcher against the running feed
 * server, follows every screen it opens for app.seconds, taps the views named in app.click, prints
 * each screen's view tree and writes target/screens/<n>.png. Run by AppMain (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	@Test
	public void run() throws Exception {
		String qualifiers = System.getProperty("app.qualifiers", "");
		// Qualifiers are set before AppDriver is created and started, so the first activity
		// already sees them.
		if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
		AppDriver app = new AppDriver();
		app.start();
		long ms = Long.getLong("app.seconds", 8) * 1000;
		app.run(ms);
		// Splitting an empty property yields one empty string, which the isEmpty check skips; a
		// doubled comma gives the same empty entry.
		for (String id : System.getProperty("app.click", "").split(",")) {
			if (id.isEmpty()) continue;
			System.out.println("[app] click #" + id + " in " + app.current.getClass().getSimpleName());
			app.click(id);
			// Each tap gets at most three seconds, or less when app.seconds is smaller, e.g.
			// app.seconds=2 gives 2000 ms.
			app.run(Math.min(ms, 3000));
		}
		File dir = new File(System.getProperty("app.screens", "target/screens"));
		dir.mkdirs();
		int n = 0;
		for (android.app.Activity a : app.screens) {
			// Files are numbered from 1 in the order the screens were opened, and a showing dialog
			// takes the next number.
			show(a.getClass().getName(), a.getWindow().getDecorView(), new File(dir, (++n) + ".png"));
		}
		Dialog d = AppDriver.dialog();
		if (d != null && d.isShowing()) show("dialog", d.getWindow().getDecorView(), new File(dir, (++n) + ".png"));
	}

	private static void show(String title, View root, File png) throws Exception {
		System.out.println("[app] screen " + title + (root.isShown() ? "" : " (closed)"));
		dump(root, "  ");
		// A root that was never laid out has width 0, and Bitmap.createBitmap rejects a zero size,
		// so only its tree is printed.
		if (root.getWidth() == 0) return;
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[app] wrote " + png);
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		try {
			// Only positive ids are looked up, since View.NO_ID is -1; getResourceEntryName throws
			// for an id with no resource entry.
			if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			// an id made in code has no name
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println("[app] " + indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
