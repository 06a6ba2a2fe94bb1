// Stand-in for PDFTron's Markup annotation: adds interior colour and opacity.
package pdftron.PDF.Annots;

import pdftron.PDF.Annot;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Rect;

public class Markup extends Annot {

	private ColorPt interiorColor;
	private double opacity = 1;

	protected Markup(Rect rect) {
		super(rect);
	}

	/**
	 * Ignores numComponents, which PDFTron uses for the colour space.
	 */
	public void setInteriorColor(ColorPt color, int numComponents) {
		interiorColor = color;
	}

	public ColorPt getInteriorColor() {
		return interiorColor;
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	public double getOpacity() {
		return opacity;
	}
}
