// Stand-in for PDFTron's ElementWriter: collects written elements and returns them as one Obj.
package pdftron.PDF;

import pdftron.SDF.Obj;

public class ElementWriter {

	private Obj obj;

	public void begin(Page page) {
		obj = new Obj();
	}

	public void writeElement(Element element) {
		obj.elements.add(element);
	}

	public Obj end() {
		Obj result = obj;
		obj = null;
		return result;
	}

	public void destroy() {
	}
}
