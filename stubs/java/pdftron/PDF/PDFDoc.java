// Stand-in for PDFTron's PDFDoc: counts the pages ("/Type /Page" objects) of a PDF file or stream and saves its pages as a minimal PDF.
package pdftron.PDF;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

public class PDFDoc {

	/**
	 * Counts raw /Type /Page matches in the file text, unlike PDFTron, which reads the page tree,
	 * so pages inside compressed streams are not found.
	 */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
	private final List<Page> pages = new ArrayList<Page>();

	public PDFDoc() {
	}

	public PDFDoc(String path) throws PDFNetException {
		try {
			load(new FileInputStream(path));
		} catch (IOException e) {
			throw new PDFNetException(e.toString());
		}
	}

	public PDFDoc(InputStream in) throws PDFNetException {
		load(in);
	}

	private void load(InputStream in) throws PDFNetException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
		} catch (IOException e) {
			throw new PDFNetException(e.toString());
		}
		String text = new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		// Every page gets the first MediaBox found, or 612 by 792 if there is none; PDFTron keeps
		// each page's own box.
		double w = 612, h = 792;
		Matcher box = BOX.matcher(text);
		if (box.find()) {
			w = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
			h = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
		}
		for (Matcher m = PAGE.matcher(text); m.find();) pages.add(new Page(w, h));
		if (pages.isEmpty()) throw new PDFNetException("Not a PDF document");
	}

	public int getPageCount() {
		return pages.size();
	}

	public Page getPage(int pageNumber) throws PDFNetException {
		if (pageNumber < 1 || pageNumber > pages.size()) throw new PDFNetException("No page " + pageNumber);
		return pages.get(pageNumber - 1);
	}

	public void pagePushBack(Page page) throws PDFNetException {
		pages.add(page);
	}

	/**
	 * lock and unlock do nothing here; PDFTron takes and releases the document lock.
	 */
	public void lock() throws PDFNetException {
	}

	public void unlock() throws PDFNetException {
	}

	/**
	 * Ignores flags and progress and writes only empty page boxes, so page content and annotations
	 * are lost, unlike PDFTron's save.
	 */
	public void save(String path, long flags, Object progress) throws PDFNetException {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
		List<String> objs = new ArrayList<String>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		for (Page p : pages) objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + p.getPageWidth() + " " + p.getPageHeight() + "] >>");
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
		pdf.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(pdf.toString().getBytes("ISO-8859-1"));
			out.close();
		} catch (IOException e) {
			throw new PDFNetException(e.toString());
		}
	}
}
