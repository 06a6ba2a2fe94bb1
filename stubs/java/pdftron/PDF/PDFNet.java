// Stand-in for PDFTron's PDFNet library entry point: nothing to load, reports a fixed version.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

	public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
	}

	/**
	 * Fixed here; PDFNet reports the version of the loaded library.
	 */
	public static double getVersion() {
		return 6.0;
	}

	public static void terminate() {
	}
}
