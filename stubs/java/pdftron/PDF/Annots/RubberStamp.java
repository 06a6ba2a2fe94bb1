// Stand-in for PDFTron's RubberStamp annotation: a rectangle showing the appearance written for it.
package pdftron.PDF.Annots;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class RubberStamp extends Markup {

	private Obj appearance;

	private RubberStamp(Rect rect) {
		super(rect);
	}

	public static RubberStamp create(PDFDoc doc, Rect rect) {
		return new RubberStamp(rect);
	}

	public void setAppearance(Obj appearance) {
		this.appearance = appearance;
	}

	public Obj getAppearance() {
		return appearance;
	}
}
