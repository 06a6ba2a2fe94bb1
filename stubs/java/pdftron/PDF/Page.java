// Stand-in for PDFTron's Page: a page size plus the annotations pushed onto it, kept as plain objects.
package pdftron.PDF;

import java.util.ArrayList;
import java.util.List;

import pdftron.Common.PDFNetException;

public class Page {

	private final double width, height;
	private final List<Annot> annots = new ArrayList<Annot>();

	Page(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getPageWidth() throws PDFNetException {
		return width;
	}

	public double getPageHeight() throws PDFNetException {
		return height;
	}

	public synchronized void annotPushBack(Annot annot) throws PDFNetException {
		annots.add(annot);
	}

	public synchronized int getNumAnnots() {
		return annots.size();
	}

	public synchronized Annot getAnnot(int index) {
		return annots.get(index);
	}
}
