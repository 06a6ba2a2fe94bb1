// Stand-in for PDFTron's Element: an image placed at a rectangle in page units.
package pdftron.PDF;

public class Element {

	public final Image image;
	public final Rect rect;

	Element(Image image, Rect rect) {
		this.image = image;
		this.rect = rect;
	}
}
