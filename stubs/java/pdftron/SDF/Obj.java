// Stand-in for PDFTron's SDF Obj: the content written by an ElementWriter, kept as its elements.
package pdftron.SDF;

import java.util.ArrayList;
import java.util.List;

import pdftron.PDF.Element;

public class Obj {

	public final List<Element> elements = new ArrayList<Element>();
}
