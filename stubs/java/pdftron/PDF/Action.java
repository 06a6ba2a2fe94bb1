// Stand-in for PDFTron's Action: a URI action kept as its URI.
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Action {

	private final String uri;

	private Action(String uri) {
		this.uri = uri;
	}

	public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
		return new Action(uri);
	}

	public String getURI() {
		return uri;
	}
}
