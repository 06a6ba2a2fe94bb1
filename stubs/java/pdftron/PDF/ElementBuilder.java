// Stand-in for PDFTron's ElementBuilder: makes image elements.
package pdftron.PDF;

public class ElementBuilder {

	public Element createImage(Image image, double x, double y, double width, double height) {
		return new Element(image, new Rect(x, y, x + width, y + height));
	}

	public void destroy() {
	}
}
