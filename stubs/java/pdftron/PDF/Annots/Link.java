// Stand-in for PDFTron's Link annotation: a tappable rectangle holding its action.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Link extends Annot {

	private final Action action;
	private BorderStyle borderStyle = new BorderStyle();

	private Link(Rect rect, Action action) {
		super(rect);
		this.action = action;
	}

	public static Link create(PDFDoc doc, Rect rect, Action action) throws PDFNetException {
		return new Link(rect, action);
	}

	public Action getAction() {
		return action;
	}

	public BorderStyle getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(BorderStyle borderStyle) {
		this.borderStyle = borderStyle;
	}
}
