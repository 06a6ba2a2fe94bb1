// Stand-in for PDFTron's Annot: an annotation kept as a plain object (its rectangle) on its page.
package pdftron.PDF;

public class Annot {

	public static class BorderStyle {
		public void setWidth(double width) {
		}
	}

	private final Rect rect;

	protected Annot(Rect rect) {
		this.rect = rect;
	}

	public Rect getRect() {
		return rect;
	}

	/**
	 * The colour is ignored here; PDFTron sets it on the annotation.
	 */
	public void setColor(ColorPt color, int numComponents) {
	}
}
