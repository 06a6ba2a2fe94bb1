// Stand-in for PDFTron's PDFViewCtrl: a View that downloads openURL to its cache file, counts the pages, fires the load, download and page-change events, and draws the current page (its annotations and number).
package pdftron.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Markup;
import pdftron.PDF.Annots.RubberStamp;

public class PDFViewCtrl extends View {

	public interface DocumentLoadListener {
		void onDocumentLoaded();
	}

	public interface PageChangeListener {
		void onPageChange(int oldPage, int curPage, int state);
	}

	public interface DocumentDownloadListener {
		void onDownloadEvent(int type, int pageNum, int pagesDownloaded, int pageCount, String message);
	}

	public interface ToolManager {
		boolean onSingleTapConfirmed(MotionEvent e);
		boolean onScaleBegin(float x, float y);
		boolean onScale(float x, float y);
		boolean onScaleEnd(float x, float y);
	}

	public static final int DOWNLOAD_PAGE = 0, DOWNLOAD_FAILED = 5;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;
	private PDFDoc doc;
	private int currentPage, generation;
	private double zoom = 1, minZoom = 1, maxZoom = 6;
	private ToolManager toolManager;
	private DocumentLoadListener loadListener;
	private PageChangeListener pageListener;
	private DocumentDownloadListener downloadListener;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return toolManager != null && toolManager.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				return vx < 0 ? gotoNextPage() : gotoPreviousPage();
			}
		});
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				if (toolManager != null) toolManager.onScaleBegin(d.getFocusX(), d.getFocusY());
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoom = Math.max(minZoom, Math.min(maxZoom, zoom * d.getScaleFactor()));
				if (toolManager != null) toolManager.onScale(d.getFocusX(), d.getFocusY());
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				if (toolManager != null) toolManager.onScaleEnd(d.getFocusX(), d.getFocusY());
			}
		});
	}

	/**
	 * This and the other empty settings below do nothing in this stub, while PDFTron applies each
	 * to the view.
	 */
	public void setRightToLeftLanguage(boolean rightToLeft) {
	}

	public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache, int maxSideSize, long maxAbsoluteCacheSize, double maxPercentageCacheSize) throws PDFNetException {
	}

	public void setPageSpacing(int horizontalColumn, int verticalColumn, int horizontalPad, int verticalPad) {
	}

	/**
	 * mode is ignored; min and max only clamp the pinch zoom in onScale.
	 */
	public void setZoomLimits(int mode, double min, double max) {
		minZoom = min;
		maxZoom = max;
	}

	public void setBuiltInPageSlidingSpeed(int duration, int distance) {
	}

	public void setAntiAliasing(boolean antiAliasing) {
	}

	public void setImageSmoothing(boolean smoothing) {
	}

	public void setCaching(boolean caching) {
	}

	public void setPageViewMode(int mode) {
	}

	public void setPagePresentationMode(int mode) {
	}

	public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
		setBackgroundColor(Color.rgb(r, g, b));
	}

	public void setToolManager(ToolManager toolManager) {
		this.toolManager = toolManager;
	}

	public void setDocumentLoadListener(DocumentLoadListener listener) {
		loadListener = listener;
	}

	public void setPageChangeListener(PageChangeListener listener) {
		pageListener = listener;
	}

	public void setDocumentDownloadListener(DocumentDownloadListener listener) {
		downloadListener = listener;
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * True as soon as a document is set, because this stub renders nothing in the background.
	 */
	public boolean isFinishedRendering(boolean checkThumbnails) {
		return doc != null;
	}

	public PDFDoc getDoc() {
		return doc;
	}

	public void setDoc(PDFDoc doc) throws PDFNetException {
		generation++;
		this.doc = doc;
		currentPage = 1;
		invalidate();
		if (loadListener != null) loadListener.onDocumentLoaded();
	}

	/** Downloads url to cacheFile on a background thread, then opens it and reports each page as downloaded (or one failure). */
	public void openURL(final String url, final String cacheFile, String password, Object options) {
		// password and options are ignored. Pages are reported only after the whole file has
		// downloaded, and then all at once, unlike PDFTron's page-by-page loading.
		final int gen = ++generation;
		new Thread(new Runnable() {
			public void run() {
				PDFDoc loaded = null;
				String error = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					if (con.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + con.getResponseCode());
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(cacheFile);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					out.close();
					in.close();
					loaded = new PDFDoc(cacheFile);
				} catch (Exception e) {
					error = e.toString();
				}
				final PDFDoc result = loaded;
				final String message = error;
				handler.post(new Runnable() {
					public void run() {
						if (gen != generation) return;
						if (result == null) {
							if (downloadListener != null) downloadListener.onDownloadEvent(DOWNLOAD_FAILED, 1, 0, 0, message);
							return;
						}
						try {
							setDoc(result);
						} catch (PDFNetException e) {
							return;
						}
						int count = result.getPageCount();
						for (int p = 1; p <= count && doc == result; p++) {
							if (downloadListener != null) downloadListener.onDownloadEvent(DOWNLOAD_PAGE, p, p, count, "");
						}
					}
				});
			}
		}).start();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public boolean setCurrentPage(int page) {
		if (doc == null || page < 1 || page > doc.getPageCount()) return false;
		int old = currentPage;
		currentPage = page;
		invalidate();
		if (pageListener != null) {
			pageListener.onPageChange(old, page, -1);
			pageListener.onPageChange(old, page, 0);
			pageListener.onPageChange(old, page, 1);
		}
		return true;
	}

	public boolean gotoFirstPage() {
		return setCurrentPage(1);
	}

	public boolean gotoLastPage() {
		return doc != null && setCurrentPage(doc.getPageCount());
	}

	public boolean gotoNextPage() {
		return setCurrentPage(currentPage + 1);
	}

	public boolean gotoPreviousPage() {
		return setCurrentPage(currentPage - 1);
	}

	/** Topmost annotation of the current page under the view point (x, y), or null. */
	public Annot getAnnotationAt(int x, int y) {
		Page page = shownPage();
		if (page == null) return null;
		double[] pt = toPage(page, x, y);
		for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
			if (page.getAnnot(i).getRect().contains(pt[0], pt[1])) return page.getAnnot(i);
		}
		return null;
	}

	/**
	 * pause, resume and purgeMemory do nothing here.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void purgeMemory() {
	}

	public void closeDoc() {
		generation++;
		doc = null;
		currentPage = 0;
		invalidate();
	}

	public void destroy() {
		closeDoc();
		toolManager = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}

	private Page shownPage() {
		try {
			return doc == null ? null : doc.getPage(currentPage);
		} catch (PDFNetException e) {
			return null;
		}
	}

	private double[] frame(Page page) {
		double w = 612, h = 792;
		try {
			w = page.getPageWidth();
			h = page.getPageHeight();
		} catch (PDFNetException e) {
		}
		double scale = Math.min(getWidth() / w, getHeight() / h) * zoom;
		return new double[] { (getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2, scale, h };
	}

	private double[] toPage(Page page, int x, int y) {
		double[] f = frame(page);
		return new double[] { (x - f[0]) / f[2], f[3] - (y - f[1]) / f[2] };
	}

	private RectF toView(double[] f, Rect r) {
		return new RectF((float) (f[0] + r.getX1() * f[2]), (float) (f[1] + (f[3] - r.getY2()) * f[2]),
				(float) (f[0] + r.getX2() * f[2]), (float) (f[1] + (f[3] - r.getY1()) * f[2]));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws only the page outline, filled markups, stamp images and the page number, never the
		// PDF's own content, unlike PDFTron.
		super.onDraw(canvas);
		Page page = shownPage();
		if (page == null) return;
		double[] f = frame(page);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect((float) f[0], (float) f[1], (float) (getWidth() - f[0]), (float) (getHeight() - f[1]), paint);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < page.getNumAnnots(); i++) {
			Annot a = page.getAnnot(i);
			RectF r = toView(f, a.getRect());
			if (a instanceof RubberStamp && ((RubberStamp) a).getAppearance() != null) {
				for (Element e : ((RubberStamp) a).getAppearance().elements) canvas.drawBitmap(e.image.getBitmap(), null, toView(f, e.rect), null);
			} else if (a instanceof Markup && ((Markup) a).getInteriorColor() != null) {
				ColorPt c = ((Markup) a).getInteriorColor();
				paint.setColor(Color.argb((int) (255 * ((Markup) a).getOpacity()), (int) (255 * c.get(0)), (int) (255 * c.get(1)), (int) (255 * c.get(2))));
				if (a instanceof Circle) canvas.drawOval(r, paint);
				else canvas.drawRect(r, paint);
			}
		}
		paint.setColor(Color.BLACK);
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(currentPage + "/" + doc.getPageCount(), getWidth() / 2f, getHeight() / 2f, paint);
	}
}
