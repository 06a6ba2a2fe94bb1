/*
 * Backs one list that switches between two sources: editionMode chooses between the indexed map of
 * saved editions and the list of saved pages. The owner swaps data in through the setters. Row
 * buttons pass pause, resume and delete to the downloads module by guid. A row tap builds an
 * edition, either from the publication's list or from stored fields, and opens it through the
 * application with the downloads flag set. destroy drops every reference, and the adapter must not
 * draw rows after that.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.util.ArrayList;

/**
 * Rows of the downloads tab: saved editions (with progress, pause/resume and delete) or saved
 * pages (with delete). A tap on a complete edition or on a page opens it in the reader, which
 * reads the stored file, so it also opens with no network.
 */
public class PS_SavedAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Rows are read by position through getByIndex, so row n shows the map's nth entry.
	 */
	protected IndexedHashMap<String, PS_EditionModel> editions;
	protected ArrayList<PS_PageModel> savedPages;
	protected PS_Application application;
	protected PS_DownloadsModule module;
	protected PS_DownloadsModule.AdapterInteface adapterInterface;
	/**
	 * True shows editions and false shows saved pages. getCount and getView both branch on it.
	 */
	protected boolean editionMode = true;
	/**
	 * Both drawables must be set before rows are first inflated, because setBackground runs only
	 * on newly inflated rows.
	 */
	protected GradientDrawable buttonNormal;
	protected GradientDrawable buttonPressed;

	public PS_SavedAdapter(Context context, IndexedHashMap<String, PS_EditionModel> editions, ArrayList<PS_PageModel> savedPages, PS_Application application, PS_DownloadsModule module) {
		this.context = context;
		this.editions = editions;
		this.savedPages = savedPages;
		this.application = application;
		this.module = module;
	}

	public void setEditionMode(boolean editionMode) {
		this.editionMode = editionMode;
	}

	public void setEditions(IndexedHashMap<String, PS_EditionModel> editions) {
		this.editions = editions;
	}

	public void setSavedPages(ArrayList<PS_PageModel> savedPages) {
		this.savedPages = savedPages;
	}

	public void setButtonBackground(GradientDrawable normal, GradientDrawable pressed) {
		buttonNormal = normal;
		buttonPressed = pressed;
	}

	public void setAdapterInteface(PS_DownloadsModule.AdapterInteface adapterInterface) {
		this.adapterInterface = adapterInterface;
	}

	@Override
	public int getCount() {
		// Only the source for the current mode is read here.
		return editionMode ? editions.size() : savedPages.size();
	}

	/**
	 * The saved edition of the row, in edition mode.
	 */
	@Override
	public PS_EditionModel getItem(int position) {
		return editions.getByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_saved_item, parent, false);
			// Backgrounds are applied once per inflated row; recycled rows keep the ones they
			// already have.
			setBackground(convertView.findViewById(R.id.saved_item_pause));
			setBackground(convertView.findViewById(R.id.saved_item_delete));
		}
		TextView name = (TextView) convertView.findViewById(R.id.saved_item_name);
		TextView info = (TextView) convertView.findViewById(R.id.saved_item_info);
		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.saved_item_progress);
		Button pause = (Button) convertView.findViewById(R.id.saved_item_pause);
		Button delete = (Button) convertView.findViewById(R.id.saved_item_delete);
		String thumb;
		if (editionMode) {
			final PS_EditionModel edition = getItem(position);
			// Every state other than COMPLETE shows the progress bar and the pause button.
			boolean complete = edition.download_state == PS_DownloadManager.COMPLETE;
			name.setText(edition.name);
			info.setText(edition.date + "  " + getStateText(edition));
			progress.setVisibility(complete ? View.GONE : View.VISIBLE);
			progress.setProgress(edition.progress);
			pause.setVisibility(complete ? View.GONE : View.VISIBLE);
			// The label reads pause only while downloading; paused, failed or any other unfinished
			// state reads resume.
			pause.setText(edition.download_state == PS_DownloadManager.DOWNLOADING ? R.string.str_saved_pause : R.string.str_saved_resume);
			pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read at click time from the model this row was bound to. The
					// action therefore follows the model's state at that moment, not the label as
					// it was drawn.
					if (edition.download_state == PS_DownloadManager.DOWNLOADING) {
						module.pauseDownload(edition.editionguid);
					} else {
						module.resumeDownload(edition.editionguid);
					}
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					module.deleteEdition(edition.editionguid);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on unfinished editions do nothing.
					if (edition.download_state == PS_DownloadManager.COMPLETE) {
						openEdition(edition);
					}
				}
			});
			thumb = application.getThumbnailURL(edition.editionguid);
		} else {
			final PS_PageModel page = savedPages.get(position);
			name.setText(context.getString(R.string.str_search_page, page.page));
			info.setText(page.name);
			// Pages have no progress or pause. Hiding both also clears what a recycled edition row
			// showed.
			progress.setVisibility(View.GONE);
			pause.setVisibility(View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					module.deletePage(page.pageguid);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPage(page);
				}
			});
			// Page thumbnails reuse the edition's thumbnail URL with the page number appended;
			// page 4 adds &pnum=4.
			thumb = application.getThumbnailURL(page.editionguid) + "&pnum=" + page.page;
		}
		loadImage((ImageView) convertView.findViewById(R.id.saved_item_image), thumb);
		return convertView;
	}

	protected String getStateText(PS_EditionModel edition) {
		// Downloading and paused states show the progress percent. Any state that is not COMPLETE,
		// DOWNLOADING or PAUSED reads as failed.
		switch (edition.download_state) {
			case PS_DownloadManager.COMPLETE:
				return context.getString(R.string.str_saved_complete);
			case PS_DownloadManager.DOWNLOADING:
				return context.getString(R.string.str_saved_downloading, edition.progress);
			case PS_DownloadManager.PAUSED:
				return context.getString(R.string.str_saved_paused, edition.progress);
			default:
				return context.getString(R.string.str_saved_failed);
		}
	}

	private void setBackground(View button) {
		if (buttonNormal != null && buttonPressed != null) {
			// Each button gets fresh drawables from newDrawable, so no Drawable instance is shared
			// between views. The pressed entry comes first because StateListDrawable uses the
			// first match, and the wildcard matches every state.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[]{android.R.attr.state_pressed}, buttonPressed.getConstantState().newDrawable());
			background.addState(StateSet.WILD_CARD, buttonNormal.getConstantState().newDrawable());
			button.setBackgroundDrawable(background);
		}
	}

	protected void loadImage(ImageView iv, String thumb) {
		application.getImageManager().loadImage(iv, thumb, true);
	}

	protected void openEdition(PS_EditionModel model) {
		// Editions open at page 1 with no page guid.
		openInReader(getEdition(model.pubguid, model.editionguid, model.name, model.date, model.pages), null, 1);
		// The owner is told only if it set an interface, and only after the reader has been asked
		// to open.
		if (adapterInterface != null) {
			adapterInterface.finishedEdition(model.editionguid);
		}
	}

	/**
	 * Offline the reader opens the stored page itself; online it streams the page's edition at
	 * that page.
	 */
	protected void openPage(PS_PageModel page) {
		// The stored edition record supplies date and pages in case the publication's list lacks
		// the edition. When nothing was stored, both are passed as null.
		PS_EditionModel stored = application.getDownloadManager().getEditionDataSource().getEdition(page.editionguid);
		PS_Edition edition = getEdition(page.pubguid, page.editionguid, page.name, stored == null ? null : stored.date, stored == null ? null : stored.pages);
		openInReader(edition, page.pageguid, page.page);
		if (adapterInterface != null) {
			adapterInterface.finishedPage(page.editionguid, String.valueOf(page.page));
		}
	}

	/**
	 * The edition from the publication's list, or one made from what was stored when the list no
	 * longer holds it.
	 */
	private PS_Edition getEdition(String pubGuid, String editionGuid, String name, String date, String pages) {
		PS_Edition edition = application.getEdition(pubGuid, editionGuid);
		if (edition == null) {
			edition = new PS_Edition();
			edition.editionguid = editionGuid;
			edition.pubguid = pubGuid;
			edition.name = name;
			edition.date = date;
			edition.pages = pages;
		}
		return edition;
	}

	/**
	 * Stored files need no network, so launchEdition's offline check is skipped.
	 */
	private void openInReader(PS_Edition edition, String pageGuid, int page) {
		// Both values are set on the application before openInReader, so they are in place when
		// the reader opens. Edition rows pass a null page guid.
		application.setSelectedPageGuid(pageGuid);
		application.setFromDownloads(true);
		application.openInReader(edition, page);
	}

	public void destroy() {
		// After this, getCount and getView would hit null fields, so the owner must detach the
		// adapter first.
		context = null;
		editions = null;
		savedPages = null;
		application = null;
		module = null;
		adapterInterface = null;
	}
}
