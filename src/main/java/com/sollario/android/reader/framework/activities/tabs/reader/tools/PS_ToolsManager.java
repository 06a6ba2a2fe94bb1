/*
 * Looks up the annotation under a confirmed tap through the viewer and sends a link's URI to
 * openLink, which picks the in-app dialog or an outside app from the URI's text. The pinch
 * callbacks go on to a listener that is optional and set after construction.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

/**
 * Tool manager of the reader's viewer: passes pinch zooms to the scale change listener and opens
 * a tapped link. Web pages open in the app's web dialog; videos, mail and other addresses go to
 * whatever app handles them.
 */
public class PS_ToolsManager implements PDFViewCtrl.ToolManager {

	protected PDFViewCtrl pdfView;
	protected PS_Sollario.ScaleChangeToolListener scaleChangeListener;

	public PS_ToolsManager(PDFViewCtrl pdfView) {
		this.pdfView = pdfView;
	}

	public void setScaleChangeListener(PS_Sollario.ScaleChangeToolListener scaleChangeListener) {
		this.scaleChangeListener = scaleChangeListener;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Touch coordinates are truncated to whole pixels for the lookup. A tap on empty space or
		// on an annotation that is not a link falls through to false.
		Annot annot = pdfView.getAnnotationAt((int) e.getX(), (int) e.getY());
		if (annot instanceof Link) {
			openLink(((Link) annot).getAction().getURI());
			return true;
		}
		return false;
	}

	protected void openLink(String uri) {
		Context context = pdfView.getContext();
		if (uri.startsWith("http") && !uri.contains("youtube.") && !uri.contains("youtu.be") && !uri.contains("vimeo.com")) {
			((PS_Application) context.getApplicationContext()).showWebDialog(context, uri, uri);
		} else {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
	}

	@Override
	public boolean onScaleBegin(float x, float y) {
		// Until setScaleChangeListener is called, pinch events are dropped here. All three scale
		// callbacks return false whether or not a listener is set.
		if (scaleChangeListener != null) {
			scaleChangeListener.scaleBegin(x, y);
		}
		return false;
	}

	@Override
	public boolean onScale(float x, float y) {
		if (scaleChangeListener != null) {
			scaleChangeListener.scaleChanged(x, y);
		}
		return false;
	}

	@Override
	public boolean onScaleEnd(float x, float y) {
		if (scaleChangeListener != null) {
			scaleChangeListener.scaleEnd(x, y);
		}
		return false;
	}
}
