/*
 * Feeds archive editions to the cover carousel base class and sets the cover size for the device.
 * The constructor stores the editions list and then calls startInit, which runs initialize to
 * choose coverWidth and coverHeight from the device class, the orientation and the
 * carouselLandscape resource flag. getThumbUrl then builds each cover's image URL from that
 * coverHeight. getCount and getItem read straight from the same list, and checkIfEditionPurchased
 * returns false for every position.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;

public class PS_ArchiveCoverAdapter extends CoverAdapter {

	protected ArrayList<PS_Edition> editions;

	public PS_ArchiveCoverAdapter(Context context, PS_Application repliApplication, ArrayList<PS_Edition> editions, PS_SubscriptionManager subsManager) {
		super(context, repliApplication, subsManager);
		this.editions = editions;
		// Runs last in the constructor; if a subclass overrides startInit, its override runs
		// before that subclass's own field initializers.
		startInit();
	}

	protected void startInit() {
		initialize();
	}

	@Override
	public void initialize() {
		boolean isLand = false;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLand = true;
		}
		// Example: an XLarge tab in landscape with carouselLandscape true gets 400 wide by 299
		// high, and false swaps them to 299 by 400. Portrait gives 500 by 374 or 374 by 500 on
		// every device class, and mid-size tablets share the same landscape sizes as all other
		// devices.
		if (replicApplication.isXLargeTab) {
			if (isLand) {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 299;
					coverWidth = 400;
				} else {
					coverHeight = 400;
					coverWidth = 299;
				}
			} else {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 374;
					coverWidth = 500;
				} else {
					coverHeight = 500;
					coverWidth = 374;
				}
			}
		} else if (replicApplication.isMidTab) {
			if (isLand) {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 175;
					coverWidth = 235;
				} else {
					coverHeight = 235;
					coverWidth = 175;
				}
			} else {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 374;
					coverWidth = 500;
				} else {
					coverHeight = 500;
					coverWidth = 374;
				}
			}
		} else {
			if (isLand) {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 175;
					coverWidth = 235;
				} else {
					coverHeight = 235;
					coverWidth = 175;
				}
			} else {
				if (context.getResources().getBoolean(R.bool.carouselLandscape)) {
					coverHeight = 374;
					coverWidth = 500;
				} else {
					coverHeight = 500;
					coverWidth = 374;
				}
			}
		}
	}

	public void destroy() {
		super.destroy();
		editions = null;
	}

	protected String getThumbUrl(int position) {
		// Adds the edition's page count as pnum only when the reverseReader setting equals yes,
		// ignoring case; the h value is the coverHeight chosen in initialize.
		if (replicApplication.getAppSettingsManager().getAppSettings().reverseReader.equalsIgnoreCase("yes")) {
			return "http://covers.example/get_image.aspx?h=" + coverHeight + "&eid=" + editions.get(position).editionguid
					+ "&pnum=" + editions.get(position).pages;
		} else {
			return "http://covers.example/get_image.aspx?h=" + coverHeight + "&eid=" + editions.get(position).editionguid;
		}
	}

	@Override
	public int getCount() {
		return editions.size();
	}

	@Override
	public PS_Edition getItem(int position) {
		return editions.get(position);
	}

	@Override
	protected boolean checkIfEditionPurchased(int position) {
		return false;
	}

	@Override
	protected void loadImage(ImageView thumb, String thumbUrl) {
		super.loadImage(thumb,thumbUrl);
	}

}
