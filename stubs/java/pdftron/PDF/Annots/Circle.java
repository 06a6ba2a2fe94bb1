// Stand-in for PDFTron's Circle annotation: a filled ellipse in its rectangle.
package pdftron.PDF.Annots;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Circle extends Markup {

	private Circle(Rect rect) {
		super(rect);
	}

	public static Circle create(PDFDoc doc, Rect rect) {
		return new Circle(rect);
	}
}
