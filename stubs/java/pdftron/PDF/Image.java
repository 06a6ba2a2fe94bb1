// Stand-in for PDFTron's Image: a bitmap to be placed on a page.
package pdftron.PDF;

import android.graphics.Bitmap;

import pdftron.Common.PDFNetException;

public class Image {

	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
		return new Image(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
