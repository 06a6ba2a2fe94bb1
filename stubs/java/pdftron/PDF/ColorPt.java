// Stand-in for PDFTron's ColorPt: an RGB colour with components 0..1.
package pdftron.PDF;

public class ColorPt {

	private final double[] c;

	public ColorPt(double r, double g, double b) {
		c = new double[] { r, g, b };
	}

	public double get(int index) {
		// Index 3 throws here, since only three components are kept; PDFTron's ColorPt holds four.
		return c[index];
	}
}
