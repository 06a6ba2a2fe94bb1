// Stand-in for PDFTron's Square annotation: a filled rectangle.
package pdftron.PDF.Annots;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Square extends Markup {

	private Square(Rect rect) {
		super(rect);
	}

	public static Square create(PDFDoc doc, Rect rect) {
		return new Square(rect);
	}
}
