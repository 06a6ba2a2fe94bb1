// Stand-in for PDFTron's PDFNetException: the checked error the PDF stand-in throws.
package pdftron.Common;

public class PDFNetException extends Exception {

	public PDFNetException(String message) {
		super(message);
	}
}
