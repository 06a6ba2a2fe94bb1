/*
 * Builds small zip archives in a temporary folder, runs PS_UnZipper on them and records what its
 * listener hears. The tests check the extracted contents, the order of progress calls, and the
 * errors for an entry pointing outside the destination and for a folder that a plain file blocks.
 * unzip() starts the work, then AppDriver.runUntil pumps the main looper until the listener
 * reports success or an error, or until 2 s pass. Only after that wait do the tests read the
 * listener's fields.
 */
package com.sollario.httputils.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.jp.AppDriver;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An archive is unpacked into its folder with nested folders and progress; an entry leading outside is refused. */
@RunWith(RobolectricTestRunner.class)
public class PS_UnZipperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Progress callbacks append "name value;" pairs here, so a whole run can be compared as one
	 * string.
	 */
	private final StringBuilder log = new StringBuilder();
	private volatile Exception error;
	/**
	 * Counts error callbacks, so a test can check that an error is reported just once.
	 */
	private volatile int errors;
	private volatile boolean done;

	private final PS_UnZipper.PS_UnZipListener listener = new PS_UnZipper.PS_UnZipListener() {
		public void finishedSuccessfully() { done = true; }
		public void setTotal(int total) { log.append("total ").append(total).append(';'); }
		public void setCurrent(int current) { log.append("entry ").append(current).append(';'); }
		public void progressBarMax(int size) { log.append("max ").append(size).append(';'); }
		public void progressBarUpdate(int px) { log.append("at ").append(px).append(';'); }
		public void unZipError(Exception e) { error = e; errors++; }
	};

	private File zip(String... entries) throws Exception {
		File f = new File(tmp.getRoot(), "edition.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String e : entries) {
				out.putNextEntry(new ZipEntry(e));
				// Folder entries, ending in "/", get no data; each file holds "text of " plus its
				// own name, so "pages/1.txt" is 8 + 11 = 19 bytes and "pages/thumbs/1.txt" is 26.
				if (!e.endsWith("/")) out.write(("text of " + e).getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return f;
	}

	private void unzip(File out) throws Exception {
		new PS_UnZipper("edition", tmp.getRoot().getPath(), out.getPath(), listener).unzip();
		// The wait ends on success or on the first error, after at most 2000 ms.
		new AppDriver().runUntil(() -> done || error != null, 2000);
	}

	@Test
	public void unpacksNestedFoldersIntoTheDestinationAndReportsProgress() throws Exception {
		zip("pages/", "pages/1.txt", "pages/thumbs/1.txt", "edition.xml");
		File out = tmp.newFolder("out");
		unzip(out);
		assertNull(error);
		assertTrue(done);
		assertEquals("text of pages/thumbs/1.txt", new String(Files.readAllBytes(new File(out, "pages/thumbs/1.txt").toPath()), "UTF-8"));
		assertEquals("text of edition.xml", new String(Files.readAllBytes(new File(out, "edition.xml").toPath()), "UTF-8"));
		// Entries are joined under the output folder, not glued onto its path as text, so no
		// "outedition.xml" appears beside it.
		assertFalse(new File(tmp.getRoot(), "outedition.xml").exists());
		// Each file reports max and position equal to its byte size (19, 26, 19), and "entry n"
		// follows the nth entry once it is done; the folder entry "pages/" reports no sizes, only
		// "entry 1".
		assertEquals("total 4;entry 1;max 19;at 19;entry 2;max 26;at 26;entry 3;max 19;at 19;entry 4;", log.toString());
	}

	@Test
	public void anEntryLeadingOutsideTheFolderIsRefused() throws Exception {
		// The entry name climbs one level above the destination folder.
		zip("../escaped.txt");
		unzip(tmp.newFolder("out"));
		// The message must mention "outside", no success is reported, and nothing is written in
		// the temporary root, which is the parent of "out".
		assertTrue(error != null && error.getMessage().contains("outside"));
		assertFalse(done);
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void aFolderThatCannotBeMadeIsReportedOnce() throws Exception {
		zip("blocked/pages/");
		File out = tmp.newFolder("out");
		// A plain file named "blocked" stands where the entry needs a folder, so making
		// blocked/pages fails.
		new File(out, "blocked").createNewFile();
		unzip(out);
		// An extra 300 ms after the first error, so a second error callback would show up in the
		// count.
		new AppDriver().run(300);
		assertTrue(error != null && error.getMessage().contains("Could not create directory"));
		assertEquals(1, errors);
		assertFalse(done);
	}
}
