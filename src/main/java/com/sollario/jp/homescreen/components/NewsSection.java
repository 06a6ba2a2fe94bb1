/*
 * Builds a home-screen strip that shows one news feed as a horizontally scrolling list of
 * articles. init inflates the layout, copies the headline and lead-in styles from the
 * application's JSONValues and wires the touch and edge listeners. loadSection then styles the
 * header and fetches the feed. Once the feed parses, it stores the article array, fills the list
 * through generateScrollerContent and clears the spinners with endLoading. A tapped row goes
 * through clickInterface to the ArticleClickInterface passed to setArticleClickInterface, and grey
 * boxes at each end show or hide as the list reaches its edges.
 */
package com.sollario.jp.homescreen.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.HorizontalListView;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.homescreen.adapters.NewsListAdapter;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.sollario.jpbase.R;
import com.sollario.utils.TypeFaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Produces a news section for the home screen
 * 
 */
public class NewsSection extends LinearLayout
{

	/**
	 * Headline and lead-in styles are copied once from JSONValues in init and handed to every
	 * adapter that generateScrollerContent builds; colours stay as hex strings.
	 */
	protected Typeface sectionHeadlineTypeFace;
	protected float sectionHeadlineSize;
	protected String sectionHeadlineColour;
	protected Typeface sectionLeadInTypeFace;
	protected float sectionLeadInTextSize;
	protected String sectionLeadInColour;
	protected JP_Application application;
	protected JSONValues values;

	protected LinearLayout newsSectionStrip;
	protected TextView newsSectionHeader;
	private FrameLayout leftGreyBox;
	private FrameLayout rightGreyBox;

	protected ProgressBar progressSpinner;
	protected HorizontalListView newsList;

	/**
	 * Passed unchanged with every article click; it is null until setCoremetricsCatID is called.
	 */
	private String coremetricsCatID;
	private TaggingRequest request;

	public NewsSection(Context context)
	{
		super(context);

		init();
	}

	public NewsSection(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	/**
	 * Shared by both constructors; the application context must be a JP_Application, or the cast
	 * below throws ClassCastException.
	 */
	private void init()
	{
		//Coremetrics preparation
		if (this.getResources().getBoolean(R.bool.jp_use_coremetrics))
		{
			request = TaggingHttpClient.getInstance().createRequest();
		}

		// Inflated with attachToRoot false and then added, so the inflated layout becomes a child
		// of this view and keeps its own layout parameters.
		LinearLayout newsSection = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.news_section, this, false);
		this.addView(newsSection);

		//Set up the view elements we'll need
		application = (JP_Application) getContext().getApplicationContext();
		values = application.getJsonVals();

		sectionHeadlineColour = values.sectionHeadlineColour;
		sectionHeadlineSize = values.sectionHeadlineSize;
		sectionHeadlineTypeFace = TypeFaces.get(getContext(), "fonts/" + values.sectionHeadlineType);
		sectionLeadInColour = values.sectionParaColour;
		sectionLeadInTextSize = values.sectionParaSize;
		sectionLeadInTypeFace = TypeFaces.get(getContext(), "fonts/" + values.sectionParaType);

		newsSectionStrip = (LinearLayout) newsSection.findViewById(R.id.news_section_strip);
		newsSectionHeader = (TextView) newsSection.findViewById(R.id.news_section_headerText);
		// The left box starts hidden because the list begins at its first item; detectList shows
		// it again once the list moves away from the start.
		leftGreyBox = (FrameLayout) newsSection.findViewById(R.id.classifieds_left_container);
		leftGreyBox.setVisibility(View.GONE);

		rightGreyBox = (FrameLayout) newsSection.findViewById(R.id.classifieds_right_container);
		progressSpinner = (ProgressBar) newsSection.findViewById(R.id.news_section_progressbar);
		newsList = (HorizontalListView) newsSection.findViewById(R.id.news_section_horizontalListView);

		// listTouch never consumes events, so the list still scrolls and reports item clicks.
		newsList.setOnTouchListener(listTouch);
		newsList.setDetectListener(detectList);
		//Prepare the click interface
		setUpClickInterface();
	}

	/**
	 * Protected so a subclass can route clicks differently. The handler casts articlesList to
	 * JSONArray and forwards the section title, the clicked position, the array and the category
	 * ID; articleClickInterface must be set before the first click or the click throws
	 * NullPointerException.
	 */
	protected void setUpClickInterface()
	{
		clickInterface = new ClickInterface()
		{
			@Override
			public void clickedItem(int itemID)
			{
				JSONArray al = (JSONArray) articlesList;
				articleClickInterface.selectedArticle(sectionTitle, itemID, al, coremetricsCatID);
			}
		};
	}

	/**
	 * Call to load the news article section
	 * 
	 * @param sectionHeaderText
	 * @param sectionLink
	 * @param sectionHexColour
	 */
	public void loadSection(final String sectionHeaderText, String sectionLink, String sectionHexColour)
	{
		// Stored before the fetch so that clicks report the title of this section.
		sectionTitle = sectionHeaderText;

		newsSectionHeader.setText(sectionHeaderText);
		// The header takes the date and weather style, not the section styles; Color.parseColor
		// throws IllegalArgumentException for a colour string it cannot read.
		newsSectionHeader.setTextColor(Color.parseColor(values.dateWeatherColour));
		newsSectionHeader.setTextSize(values.dateWeatherSize);
		newsSectionHeader.setTypeface(TypeFaces.get(getContext(), "fonts/" + values.dateWeatherType));
		newsSectionStrip.setBackgroundColor(Color.parseColor(sectionHexColour));

		// The feed must be JSON shaped as JP[0].NewsSection.Articles.articlesList. If any key is
		// missing, nothing happens and the spinners stay visible; a parse error is printed and
		// ends the spinners and the refresh dialog.
		PS_HttpRetriever retriever = new PS_HttpRetriever(getContext(), sectionLink, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String xML)
			{
				try
				{
					JSONObject feed = new JSONObject(xML);
					if (feed.has("JP"))
					{
						// Only the first element of the JP array is read.
						feed = feed.getJSONArray("JP").getJSONObject(0);
						if (feed.has("NewsSection"))
						{
							JSONObject article = feed.getJSONObject("NewsSection");
							if (article.has("Articles"))
							{
								article = article.getJSONObject("Articles");
								if (article.has("articlesList"))
								{
									JSONArray arrs = article.getJSONArray("articlesList");
									articlesList = arrs;
									articlesLength = arrs.length();
									generateScrollerContent();
									endLoading();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					endLoading();
				}
			}

			@Override
			public void cancelled()
			{
			}
		});
		retriever.execute();
	}

	/**
	 * Hides the tab bar's progress bar, the refresh dialog and this section's spinner, once the
	 * section has loaded or its feed could not be read.
	 */
	private void endLoading()
	{
		// Assumes this view sits in a HomeScreen whose parent activity is a JP_TabHostActivity;
		// any other host makes these casts throw ClassCastException.
		View progressBar = ((JP_TabHostActivity) ((HomeScreen) getContext()).getParent()).getProgressBar();
		Dialog refreshDialog = ((HomeScreen) getContext()).getRefreshDialog();
		// The isShown check keeps the fade-out from replaying when the shared progress bar is
		// already hidden, for example by an earlier call.
		if (progressBar.isShown())
		{
			progressBar.setVisibility(View.GONE);
			progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));
		}
		if (refreshDialog != null && refreshDialog.isShowing())
		{
			refreshDialog.dismiss();
		}

		progressSpinner.setVisibility(View.GONE);
		progressSpinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));
	}

	/**
	 * Override to use another list type
	 * 
	 * @return
	 */
	protected NewsListAdapter getNewsListAdapter()
	{
		// Called each time the list is filled; a subclass may return a NewsListAdapter subtype,
		// and the styles and articles are applied to whatever it returns.
		return new NewsListAdapter(getContext());
	}

	/**
	 * Builds an adapter from the stored styles, values.hexColour as background and the whole
	 * articlesList, then sets it on newsList and maps each item click position to clickInterface.
	 * Exceptions are printed and not rethrown, so the caller still goes on to endLoading.
	 */
	protected void generateScrollerContent()
	{
		try
		{
			for (int c = 0; c < articlesLength; c++)
			{
				final NewsListAdapter newsListAdapter = getNewsListAdapter();
				newsListAdapter.setHeadlineTextColour(sectionHeadlineColour);
				newsListAdapter.setHeadlineTypeFace(sectionHeadlineTypeFace);
				newsListAdapter.setHeadlineTextSize(sectionHeadlineSize);
				newsListAdapter.setLeadInTextColour(sectionLeadInColour);
				newsListAdapter.setLeadInTypeFace(sectionLeadInTypeFace);
				newsListAdapter.setLeadInTextSize(sectionLeadInTextSize);
				newsListAdapter.setViewBackground(values.hexColour);
				//Set the JSONarray
				newsListAdapter.setArticles(articlesList);
				newsList.setAdapter(newsListAdapter);
				newsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						clickInterface.clickedItem(position);
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Horizontal drift in pixels beyond which the list claims the gesture; protected so a subclass
	 * can change the bounds.
	 */
	protected int diffXMax = 30, diffXMin = -30;
	/**
	 * On ACTION_DOWN the x position is remembered. On a later ACTION_MOVE, a drift past either
	 * bound asks the list's ancestors not to intercept the rest of the gesture. Starting at x 100,
	 * a move to 135 gives 35, which is above 30, so the list claims the gesture; a move to 120
	 * gives 20 and changes nothing.
	 */
	View.OnTouchListener listTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int evAction = event.getAction();
			switch (evAction & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				float diffX = event.getX() - startX;
				if (diffX > diffXMax || diffX < diffXMin)
				{
					newsList.requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			return false;
		}

	};
	/**
	 * Any value other than start or end means the list is between its edges, so both boxes are
	 * shown.
	 */
	HorizontalListView.DetectStartEndListener detectList = new HorizontalListView.DetectStartEndListener()
	{

		@Override
		public void detectPosition(String position) //position is "start" or "end" at either edge of the list
		{
			if (position.equals("start"))
			{
				hideLeftBox();
			}
			else if (position.equals("end"))
			{
				hideRightBox();
			}
			else
			{
				showLeftBox();
				showRightBox();
			}
		}
	};

	/**
	 * Set on each ACTION_DOWN and read on ACTION_MOVE in listTouch.
	 */
	private float startX;

	protected int articlesLength;
	/**
	 * Typed Object but only ever set to a JSONArray in loadSection; clickInterface casts it back.
	 */
	protected Object articlesList;
	protected ClickInterface clickInterface;
	protected String sectionTitle;
	private ArticleClickInterface articleClickInterface;

	/**
	 * Each show and hide helper checks isShown first, so repeated edge reports do not replay the
	 * slide animation.
	 */
	private void hideLeftBox()
	{
		if (leftGreyBox.isShown())
		{
			leftGreyBox.setVisibility(View.GONE);
			leftGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_left));
		}
	}

	private void showLeftBox()
	{
		if (!leftGreyBox.isShown())
		{
			leftGreyBox.setVisibility(View.VISIBLE);
			leftGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_left));
		}
	}

	private void hideRightBox()
	{
		if (rightGreyBox.isShown())
		{
			rightGreyBox.setVisibility(View.GONE);
			rightGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_right));
		}
	}

	private void showRightBox()
	{
		if (!rightGreyBox.isShown())
		{
			rightGreyBox.setVisibility(View.VISIBLE);
			rightGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_right));
		}
	}

	/**
	 * Pass it a callback so you know what item has been selected
	 * 
	 * @param clickInterface
	 */
	public void setArticleClickInterface(ArticleClickInterface clickInterface)
	{
		this.articleClickInterface = clickInterface;
	}

	public String getCoremetricsCatID()
	{
		return coremetricsCatID;
	}

	public void setCoremetricsCatID(String coremetricsCatID)
	{
		this.coremetricsCatID = coremetricsCatID;
	}
}
