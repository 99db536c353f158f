/*
 * Shows a swipeable series of coaching pages, each with a title, a message, a still image and a
 * video, all read from resource arrays when the activity is created. loadCoachingConfiguration
 * builds the list of CoachingDetailsHolder entries, and CoachingPagerAdapter inflates each page
 * and stores its views in the matching holder. onNewPageLoading runs from the page-change listener
 * and from onResume; it picks a video source for the selected page and starts it, and its error
 * listener falls back to the low-res video. prevCDH and videoUrl carry state between these steps.
 * Leaving the screen logs the time spent and returns RESULT_OK only if the last page was reached.
 */
package com.jalnovia.brownie.ui.coaching;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.util.Utils;

import java.io.File;
import java.util.ArrayList;

import logi.BrownieButton;
import logi.BrownieTextView;
import logi.CarouselView;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingActivity extends BrownieActivity {

	public static final String COACHING_CALLED_FROM = "CoachingCalledFrom";
	private static String INTRO = "Intro";
	private static String HELP = "Help";

	/**
	 * Shared by all instances and filled lazily, once, by getCoachingStartList.
	 */
	static ArrayList<String> coachingStartList = new ArrayList<>();

	/**
	 * Fills the list with INTRO then HELP only on the first call, while it is empty; every later
	 * call returns that same list object.
	 */
	public static ArrayList<String> getCoachingStartList() {
		//List of coaching that can be launched
		if(coachingStartList.isEmpty()) {
			coachingStartList.add(INTRO);
			coachingStartList.add(HELP);
		}
		return coachingStartList;
	}

	/**
	 * The appear value is stored under COACHING_CALLED_FROM; onCreate reads it back, and only
	 * INTRO makes the ready button appear after the last video.
	 */
	public static Intent getStartIntent(Context context, String appear) {
		Intent intent = new Intent(context, CoachingActivity.class);
		intent.putExtra(COACHING_CALLED_FROM, appear);
		return intent;
	}

	private static final String TAG = CoachingActivity.class.getSimpleName();
	/**
	 * Converted to pixels once, when the class loads.
	 */
	private static final int VIDEO_CONTAINER_TOP_MARGIN = Utils.dpToPixels(181);
	private static final int VIDEO_CONTAINER_PADDING_TOP_PADDING = Utils.dpToPixels(29);
	private static final int VIDEO_CONTAINER_PADDING_SIDE = Utils.dpToPixels(7);

	private long pageCreateTime;
	private ViewPager viewPager;
	private CarouselView carousel;

	private ArrayList<CoachingDetailsHolder> coachingLst;
	private MediaController mediaController;
	/**
	 * Holder of the page whose video was last shown; onPause and the next onNewPageLoading use it
	 * to hide that video again.
	 */
	private CoachingDetailsHolder prevCDH = null;
	/**
	 * Stays false until the first onNewPageLoading; until then onPageScrolled loads page 0 and
	 * onResume skips the reload.
	 */
	private boolean isInitialized = false;
	/**
	 * Once the last page has been selected this stays true, and it decides the result returned by
	 * onBackPressed.
	 */
	private boolean isLastPageViewed = false;

	// The url of a cached video that is currently being played, null when streaming
	private String videoUrl = null;
	private String coachingCalledFrom = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showTitleBar = false;
		super.onCreate(savedInstanceState);
		handleEventsInBaseActivity = false;
		setContentView(R.layout.coaching_activity);
		pageCreateTime = System.currentTimeMillis();
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// If the extra is missing, the value stays "", so the ready button is never offered.
			coachingCalledFrom = extras.getString(COACHING_CALLED_FROM,"");
		}
		carousel = (CarouselView)findViewById(R.id.coaching_carousel);
		viewPager = (ViewPager)findViewById(R.id.coaching_pager);
		LAP.log(TAG, "onCreate", "viewPager=%s", viewPager);
		carousel.setImageIds(R.drawable.carousel_active, R.drawable.carousel_inactive);
		carousel.setMargin(getResources().getDimensionPixelSize(R.dimen.coaching_carousel_margin));

		// The title bar button leaves the coaching screen
		findViewById(R.id.left_resource_layout).setOnClickListener(onReady);
		mediaController = new MediaController(this);
		mediaController.setVisibility(View.GONE);
		// Must run before setPageCount and setAdapter, because both of them read coachingLst.
		loadCoachingConfiguration();
		// One carousel dot per page, with page 0 active.
		carousel.setPageCount(coachingLst.size(), 0);
		viewPager.setAdapter(new CoachingPagerAdapter());
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	@Override
	protected void onResume() {
		LAP.log(TAG, "onResume", "in");
		// On later resumes this reloads the current page; onPause has already hidden its video and
		// cleared prevCDH, so the video restarts.
		if(isInitialized) {
			onNewPageLoading(viewPager.getCurrentItem());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		LAP.log(TAG, "onPause", "prevCDH=%s", prevCDH);
		// Puts the still image back and hides the video and the ready button; clearing prevCDH
		// keeps the next onNewPageLoading from touching this holder.
		if(prevCDH != null && prevCDH.videoView != null) {
			prevCDH.coachingImg.setVisibility(View.VISIBLE);
			prevCDH.videoView.setVisibility(View.INVISIBLE);
			prevCDH.ready.setVisibility(View.INVISIBLE);
			prevCDH = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		JSONObject params = new JSONObject();

		try {
			// Elapsed milliseconds since onCreate.
			params.put("timeInScreenMS", (System.currentTimeMillis() - pageCreateTime));
			params.put("allPagesViewed", isLastPageViewed);
			params.put("calledFrom", coachingCalledFrom);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LAP.event(TAG, "onBackPressed", getString(R.string.event_coaching), params);
		LAP.log(TAG, "onBackPressed", "Coaching related event params=%s", params.toString());

		// Depends only on whether the last page was ever selected, not on whether its video
		// finished.
		if(isLastPageViewed) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	/**
	 * Sets the page's video source and listeners; playback begins only in onPrepared. A local page
	 * never sets sourceFound, so its high-res raw resource goes through the streaming branch with
	 * videoUrl null. Example: for a remote page whose high-res copy is not cached but whose
	 * low-res copy is cached and below the failure threshold, videoUrl ends as the low-res URL and
	 * that cached file is played.
	 */
	private void onNewPageLoading(final int position) {

		isInitialized = true;
		carousel.setActivePage(position);

		final CoachingDetailsHolder cdh = coachingLst.get(position);
		boolean sourceFound = false;

		LAP.log(TAG, "onNewPageLoading", "position=%d", position);

		// If another video is already in play, stop it
		if(prevCDH != null && prevCDH.videoView != null) {
			prevCDH.coachingImg.setVisibility(View.VISIBLE);
			prevCDH.videoView.setVisibility(View.INVISIBLE);
		}
		prevCDH = cdh;
		// Reset so that the error listener treats any non-cached source as streamed.
		videoUrl = null;

		if(cdh != null && cdh.videoView != null) {
			cdh.videoView.setVisibility(View.VISIBLE); // Show the video player

			if(!cdh.isLocal) {
				// Look for the  high resolution file
				videoUrl = cdh.videoURI.toString();
				// A cached copy is used only while its failure count, raised by
				// setVideoFailedCount in the error listener, is below VideoCacher's threshold.
				if(VideoCacher.hasVideoInCache(videoUrl) && !VideoCacher.hasReachedFailureThreshold(videoUrl)) {
					// Found the file in cache. Play it
					LAP.log(TAG, "onNewPageLoading", "Trying High res video for position=%d", position);
					sourceFound = true;
				} else {
					// look for the low resolution file
					LAP.log(TAG, "onNewPageLoading", "Trying Low res video for position=%d", position);
					videoUrl = cdh.videoURIlow.toString();
					if(VideoCacher.hasVideoInCache(videoUrl) && !VideoCacher.hasReachedFailureThreshold(videoUrl)) {
						// Found the file in cache. Play it
						sourceFound = true;
					}
				}
			}
			if(sourceFound) {
				String videoLoc = VideoCacher.getVideoLocation(videoUrl);
				File file = new File(videoLoc);
				String filePath = "file://" + getFilesDir() + file.getAbsolutePath();
				LAP.log(TAG, "onNewPageLoading", "videoUrl=%s; filePath=%s", videoUrl, filePath);
				cdh.videoView.setVideoURI(Uri.parse(filePath));
			} else {
				LAP.log(TAG, "onNewPageLoading", "Downloaded video not available for position=%d. Trying high res video by streaming", position);
				// A null videoUrl marks the source as streamed or as a local resource.
				videoUrl = null;
				cdh.videoView.setVideoURI(cdh.videoURI);
			}
			cdh.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					cdh.videoView.start();
				}
			});

			// Every branch returns true, marking the error as handled, so VideoView shows no error
			// dialog and does not call the completion listener.
			cdh.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					LAP.error(TAG, "onError", "E0026", "Media player failed with what=" + what + " ;extra=" + extra + "; position=" + position + "; videoUrl=" + videoUrl);
					boolean tryLow = false;

					// Was the video streamed? If so try the lowres one
					if(videoUrl == null) {
						tryLow = true;
					} else {
						// Have we tried the low resource yet. If not, try that
						VideoCacher.setVideoFailedCount(videoUrl);
						if(!videoUrl.equalsIgnoreCase(cdh.videoURIlow.toString())) {
							// The Url did not match the low resolution URL, meaning we have not tried it
							tryLow = true;
						}
					}
					// Reached when the low-res source itself failed, for example a local page
					// whose low-res resource also errors; the still image then stays in place.
					if(!tryLow) {
						// We've tried all of the content and we still failed.
						LAP.log(TAG, "onError", "Low res also failed for position=%d", position);
						return true;
					} else {
						if(cdh.isLocal) {
							videoUrl = cdh.videoURIlow.toString();
							cdh.videoView.setVideoURI(cdh.videoURIlow);
						} else {
							boolean alternativeSourceFound = VideoCacher.hasVideoInCache(cdh.videoURIlow.toString())
									&& !VideoCacher.hasReachedFailureThreshold(cdh.videoURIlow.toString());
							if(alternativeSourceFound){
								String videoLoc = VideoCacher.getVideoLocation(cdh.videoURIlow.toString());
								File file = new File(videoLoc);
								String filePath = "file://" + getFilesDir() + file.getAbsolutePath();
								LAP.log(TAG, "onNewPageLoading:setOnErrorListener", "load alternate videoUrl=%s; filePath=%s", cdh.videoURIlow.toString(), filePath);
								videoUrl = cdh.videoURIlow.toString();
								cdh.videoView.setVideoURI(Uri.parse(filePath));
							}
						}
						return true;
					}
				}
			});

		}

		// Selecting the last page is enough; its video need not play.
		if(position == (coachingLst.size() - 1)) {
			isLastPageViewed = true;
		}
	}

	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			LAP.log(TAG, "onPageSelected", "position=%d", position);
			onNewPageLoading(position);
			super.onPageSelected(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			LAP.log(TAG, "onPageScrolled", "position=%d; positionOffsetPixels=%d", position, positionOffsetPixels);
			// When we go back to the beginning, onPageSelected is not
			// reliably called.
			// But onPageScrolled is.
			// so check for the first scroll so we can play the first video
			if(!isInitialized) {
				// Only page 0 can be shown without a selection event, so no other position is
				// loaded here.
				if(position == 0) {
					onNewPageLoading(position);
				}
			}
		}
	};

	/**
	 * Each entry of R.array.coaching names one page's typed array: index 0 is the context text, 1
	 * the message, 2 the image, 3 the isLocal flag, and 4 and 5 the high-res and low-res videos.
	 * Local videos are raw resource ids and missing ids fall back to the coaching_2 defaults.
	 * Remote videos are file names joined to coaching_base_url, e.g. "<base>" and "a.mp4" give
	 * "<base>/a.mp4".
	 */
	private void loadCoachingConfiguration() {
		LAP.log(TAG, "loadCoachingConfiguration", "in");
		CoachingDetailsHolder cdh;
		coachingLst = new ArrayList<>();
		Resources res = getResources();
		TypedArray pagesArray = res.obtainTypedArray(R.array.coaching);
		for(int i = 0; i < pagesArray.length(); i++) {
			int resourceId = pagesArray.getResourceId(i, R.array.coaching_page_2);
			TypedArray coachingPair = res.obtainTypedArray(resourceId);
			cdh = new CoachingDetailsHolder();
			cdh.context = coachingPair.getString(0);
			cdh.msg = coachingPair.getString(1);
			cdh.imgId = coachingPair.getResourceId(2, R.drawable.coaching_2);
			cdh.isLocal = coachingPair.getBoolean(3, false);
			if(cdh.isLocal) {
				cdh.videoURI = Uri.parse(String.format("android.resource://%s/%d", getPackageName(), coachingPair.getResourceId(4, R.raw.coaching_2)));
				cdh.videoURIlow = Uri.parse(String.format("android.resource://%s/%d", getPackageName(), coachingPair.getResourceId(5, R.raw.coaching_2_low)));
			} else {
				// Remote videos are located under the configured base URL
				cdh.videoURI = Uri.parse(String.format("%s/%s", getString(R.string.coaching_base_url), coachingPair
						.getString(4)));
				cdh.videoURIlow = Uri.parse(String.format("%s/%s", getString(R.string.coaching_base_url), coachingPair
						.getString(5)));
			}
			// The values are already copied into the holder, so the typed array can be released.
			coachingPair.recycle();
			coachingLst.add(cdh);
		}
		pagesArray.recycle();
		LAP.log(TAG, "loadCoachingConfiguration", "out");
	}

	/**
	 * The first fields come from loadCoachingConfiguration; coachingImg, videoView and ready stay
	 * null until instantiateItem builds the page, which is why callers check videoView for null.
	 */
	public class CoachingDetailsHolder {
		String context;
		String msg;
		int imgId;
		ImageView coachingImg;
		VideoView videoView;
		Uri videoURI;
		Uri videoURIlow; // A low res version of the video
		boolean isLocal;
		BrownieButton ready;
	}

	// ------------------------------------------------------------------
	// private member classes
	// ------------------------------------------------------------------
	private class CoachingPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public int getCount() {
			return coachingLst.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LAP.log(TAG, "instantiateItem", "position=%d", position);

			LayoutInflater inflater = LayoutInflater.from(CoachingActivity.this);
			final CoachingDetailsHolder cdh = coachingLst.get(position);

			ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.coaching_video_item, container, false);
			BrownieTextView tv = (BrownieTextView)layout.findViewById(R.id.coaching_video_context);
			tv.setText(cdh.context);
			tv = (BrownieTextView)layout.findViewById(R.id.coaching_video_msg);
			tv.setText(cdh.msg);

			RelativeLayout videoContainer = (RelativeLayout)layout.findViewById(R.id.video_container);
			// For example, with screenHeight 2000 and 420 px of top margin plus padding, height is
			// 1580 and width is round(1580 / 1.7777778) = 889, so the container is 889 plus twice
			// the side padding wide and 1580 plus the top padding high.
			int height = Math.round(screenHeight - (VIDEO_CONTAINER_TOP_MARGIN + VIDEO_CONTAINER_PADDING_TOP_PADDING));
			// 16:9 aspect ratio
			int width = Math.round(height / 1.7777778F);

			RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();
			videoParams.topMargin = 0;
			videoParams.width = Math.round(width + (VIDEO_CONTAINER_PADDING_SIDE * 2));
			videoParams.height = Math.round(height + VIDEO_CONTAINER_PADDING_TOP_PADDING);
			videoContainer.setLayoutParams(videoParams);

			VideoView vv = new VideoView(CoachingActivity.this);
			vv.setZOrderOnTop(true);
			vv.setBackgroundResource(cdh.imgId); //show the still image while the video loads

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_END);
			videoContainer.addView(vv, params);

			// Added after the VideoView; onPause and the completion listener make it visible
			// again.
			ImageView coachImage = new ImageView(CoachingActivity.this);
			coachImage.setImageResource(cdh.imgId);
			coachImage.setScaleType(ImageView.ScaleType.FIT_START);
			videoContainer.addView(coachImage,
					new RelativeLayout.LayoutParams(width, height));

			vv.setMediaController(null);
			cdh.coachingImg = coachImage;
			cdh.videoView = vv;
			cdh.ready = (BrownieButton)layout.findViewById(R.id.coaching_video_ready);

			// Only the last page reacts: it returns to the still image, and when opened as INTRO
			// it shows the ready button, which closes the screen through onBackPressed.
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(position == coachingLst.size() - 1) {
						vv.setVisibility(View.INVISIBLE);
						coachImage.setVisibility(View.VISIBLE);

						if (!TextUtils.isEmpty(coachingCalledFrom) &&
								coachingCalledFrom.equalsIgnoreCase(INTRO)) {
							cdh.ready.setVisibility(View.VISIBLE);
							cdh.ready.setOnClickListener(onReady);
						}
					}
				}
			});

			// The returned layout is the key that isViewFromObject and destroyItem receive.
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// The holder still references the removed views until instantiateItem builds this page
			// again and overwrites them.
			container.removeView((View)view);
		}
	}

	@Override
	public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception error) {
		super.onEventReceived(event, eventStatus, request, response, error);
	}

	/**
	 * Shared by the title bar and the ready button, so both send the analytics event and set the
	 * result through onBackPressed.
	 */
	private View.OnClickListener onReady = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onBackPressed();
		}
	};
}
