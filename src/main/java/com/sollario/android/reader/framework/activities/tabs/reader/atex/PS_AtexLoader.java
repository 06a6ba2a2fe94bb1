package com.sollario.android.reader.framework.activities.tabs.reader.atex;

import android.content.Context;

import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import pdftron.PDF.PDFViewCtrl;

/**
 * Atex overlays for an edition open in the reader, made only when R.bool.ps_use_atex is set. The
 * reader reports each page as it arrives and each page shown. No Atex service is known to this
 * build, so the loader adds nothing to the pages.
 */
public class PS_AtexLoader {

	/**
	 * Every method is empty, so the reader's calls have no effect and accept any arguments, null
	 * included.
	 */
	public PS_AtexLoader(Context context, PS_Edition edition, PDFViewCtrl pdfView, int pageCount) {
	}

	public void pageDownloaded(int page) {
	}

	public void pageChange(int page) {
	}

	public void destroy() {
	}
}
