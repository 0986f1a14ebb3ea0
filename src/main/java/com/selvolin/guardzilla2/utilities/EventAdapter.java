package com.selvolin.guardzilla2.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.rendering.GZSurfaceViewRenderer;
import com.selvolin.guardzilla2.rendering.GzGLSurfaceView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Activity log rows. An event row shows its snapshot, message, camera name, date and time; the
 * selected "Video Received" row also plays its clip inline when the user is subscribed. A
 * "marketing" row shows the bundled event-history page named by its UID, with the activity's
 * JavaScript methods exposed to the page as "Guardzilla".
 */
public class EventAdapter extends BaseAdapter implements MediaController.MediaPlayerControl {

	/**
	 * View types must run from 0 to getViewTypeCount() - 1; separate types keep a marketing row
	 * from being recycled into an event row.
	 */
	private static final int TYPE_EVENT = 0;
	private static final int TYPE_MARKETING = 1;

	Activity context;
	private LayoutInflater mInflater;
	private ArrayList<EventItem> eventList;
	private Guardzilla application;
	public boolean Subscribed = false;
	public ListView ParentListView = null;
	public SwipeRefreshLayout ParentSwipeRefresh = null;
	/**
	 * -1 means no row is selected.
	 */
	public int selectedItem = -1;
	public MediaController mediaController = null;
	public MediaPlayer mMediaPlayer = null;
	public GzGLSurfaceView mSurfaceView = null;
	private GZSurfaceViewRenderer mSurfaceRenderer = null;
	/**
	 * EventId of the clip in mSurfaceView, so redrawing the selected row does not restart it.
	 */
	private long mPlayingEventId = -1;

	public EventAdapter(Activity context, ArrayList<EventItem> events, Guardzilla app) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		eventList = events;
		application = app;
	}

	/**
	 * Choosing another row stops the clip that is playing; the new row starts its own clip when
	 * the list redraws it.
	 */
	public void setSelectedItem(int position) {
		// Selecting the same row again leaves its clip playing.
		if (position != selectedItem) {
			stopVideo();
		}
		selectedItem = position;
	}

	@Override
	public int getCount() {
		return eventList.size();
	}

	@Override
	public EventItem getItem(int position) {
		return eventList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return eventList.get(position).EventId;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isMarketing(eventList.get(position)) ? TYPE_MARKETING : TYPE_EVENT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Must be false because isEnabled differs from row to row.
		return false;
	}

	/**
	 * Marketing rows are not list items: taps on them belong to the page.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !isMarketing(eventList.get(position));
	}

	private boolean isMarketing(EventItem item) {
		// Comparing from the literal also handles a null Message.
		return "marketing".equals(item.Message);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventItem item = eventList.get(position);
		if (isMarketing(item)) {
			return getMarketingView(item, convertView);
		}
		return getEventView(position, item, convertView);
	}

	private View getMarketingView(EventItem item, View convertView) {
		LinearLayout marketingView;
		WebView wvMarketing;
		if (convertView == null) {
			marketingView = new LinearLayout(context);
			mInflater.inflate(R.layout.event_marketing_layout, marketingView, true);
			wvMarketing = (WebView) marketingView.findViewById(R.id.wvEventMarketing);
			wvMarketing.getSettings().setJavaScriptEnabled(true);
			// The page can call the activity's @JavascriptInterface methods. The interface is
			// added only when the WebView is created, and recycled rows keep it.
			wvMarketing.addJavascriptInterface(context, "Guardzilla");
		} else {
			marketingView = (LinearLayout) convertView;
			wvMarketing = (WebView) marketingView.findViewById(R.id.wvEventMarketing);
		}

		// The page is loaded only when the row shows a different one, so scrolling does not
		// reload it.
		if (!item.UID.equals(wvMarketing.getTag())) {
			wvMarketing.setTag(item.UID);
			wvMarketing.loadUrl("file:///android_asset/" + item.UID);
		}
		return marketingView;
	}

	private View getEventView(int position, final EventItem item, View convertView) {
		LinearLayout eventView;
		if (convertView == null) {
			eventView = new LinearLayout(context);
			mInflater.inflate(R.layout.event_item_layout, eventView, true);
		} else {
			eventView = (LinearLayout) convertView;
		}

		final ImageView imgSnapshot = (ImageView) eventView.findViewById(R.id.imgEventSnapshot);
		TextView txtMessage = (TextView) eventView.findViewById(R.id.lblEventMessage);
		TextView txtCamera = (TextView) eventView.findViewById(R.id.lblEventCamera);
		TextView txtDate = (TextView) eventView.findViewById(R.id.lblEventDate);
		TextView txtTime = (TextView) eventView.findViewById(R.id.lblEventTime);
		RelativeLayout rlVideo = (RelativeLayout) eventView.findViewById(R.id.rlEventVideo);

		txtMessage.setText(item.Message);
		txtCamera.setText(item.Name);
		txtDate.setText(item.Date);
		txtTime.setText(item.Time);

		// Cleared first so a recycled row does not show the old snapshot while the new one
		// loads. The tag names the event the row now shows, so a load that finishes after the
		// row was reused is dropped.
		imgSnapshot.setImageResource(R.color.transparent_white);
		imgSnapshot.setTag(item.EventId);
		// Every bind starts a thread that opens the database, so fast scrolling starts many loads.
		new Thread(new Runnable() {
			public void run() {
				try {
					final Bitmap snapshot = loadSnapshot(item.EventId);
					if (snapshot != null) {
						context.runOnUiThread(new Runnable() {
							public void run() {
								// The tag is a boxed Long, so the id is boxed for equals.
								if (Long.valueOf(item.EventId).equals(imgSnapshot.getTag())) {
									imgSnapshot.setImageBitmap(snapshot);
								}
							}
						});
					}
				} catch (Exception e) {
					// On failure the row keeps its blank image.
					Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), EventAdapter.class.getSimpleName());
				}
			}
		}).start();

		// Only the selected row, for a subscribed user, with a "Video Received" message plays
		// inline.
		boolean playInline = position == selectedItem && Subscribed && "Video Received".equals(item.Message);
		if (playInline) {
			// The clip already playing in this row keeps playing; anything else playing stops.
			if (mSurfaceView == null || mSurfaceView.getParent() != rlVideo || mPlayingEventId != item.EventId) {
				stopVideo();
				// stopVideo has taken the player's view out; this clears anything else left in the
				// container.
				rlVideo.removeAllViews();
				startVideo(rlVideo, item);
			}
			rlVideo.setVisibility(View.VISIBLE);
		} else {
			// A recycled row may still hold the player's view from the row it showed before.
			if (mSurfaceView != null && mSurfaceView.getParent() == rlVideo) {
				stopVideo();
			}
			// Rows that do not play keep the container empty and take no space.
			rlVideo.removeAllViews();
			rlVideo.setVisibility(View.GONE);
		}

		return eventView;
	}

	/**
	 * The first file slot holds the event's camera image, when there is one.
	 */
	private Bitmap loadSnapshot(long eventId) {
		// Called on the loader thread; each call opens and closes its own data source.
		EventDataSource eventsource = new EventDataSource(context);
		eventsource.open();
		DeviceEvent event = eventsource.getEventById(eventId);
		eventsource.close();
		if (event == null) {
			return null;
		}
		String file = event.getFile(1);
		if (file == null || file.length() == 0) {
			return null;
		}
		File imgFile = new File(file);
		if (!imgFile.exists()) {
			return null;
		}
		// BitmapFactory returns null for a file it cannot decode, and the row then keeps its blank
		// image.
		return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	/**
	 * Streams the event's clip into a GL view added to the row. The player starts preparing at
	 * once and is given the renderer's surface when the GL side has made it; playback and the
	 * controls start once the clip is prepared.
	 */
	private void startVideo(RelativeLayout rlVideo, EventItem item) {
		// Set first so the next redraw of this row sees the clip as already playing.
		mPlayingEventId = item.EventId;

		mSurfaceView = new GzGLSurfaceView(context);
		mSurfaceView.ParentActivity = context;
		mSurfaceRenderer = new GZSurfaceViewRenderer(context);
		mSurfaceView.setRenderer(mSurfaceRenderer);
		rlVideo.addView(mSurfaceView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		final MediaPlayer player = new MediaPlayer();
		// mMediaPlayer marks the current player; callbacks compare against it and ignore a player
		// that stopVideo released.
		mMediaPlayer = player;
		mediaController = new MediaController(context);

		final GZSurfaceViewRenderer renderer = mSurfaceRenderer;
		mSurfaceRenderer.setRenderListener(new GZSurfaceViewRenderer.RenderListener() {
			@Override
			public void SurfaceCreateFinish() {
				// Runs on the GL thread; the player may have been released in the meantime.
				if (player == mMediaPlayer) {
					Surface surface = new Surface(renderer.getSurfaceTexture());
					player.setSurface(surface);
					surface.release();
				}
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A stale player, or a view already taken out, must not start playing or anchor
				// the controls.
				if (mp != mMediaPlayer || mSurfaceView == null) {
					return;
				}
				// The controller drives playback through this adapter's MediaPlayerControl
				// methods, which act on mMediaPlayer.
				mediaController.setMediaPlayer(EventAdapter.this);
				mediaController.setAnchorView(mSurfaceView);
				mediaController.setEnabled(true);
				mediaController.show();
				mp.start();
			}
		});
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setLooping(false);

		// A drag on the video belongs to the video: the list may not scroll and the swipe may not
		// refresh until the finger lifts.
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// ParentListView and ParentSwipeRefresh must be set before a clip plays,
						// or touching the video throws.
						ParentListView.requestDisallowInterceptTouchEvent(true);
						ParentSwipeRefresh.setEnabled(false);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						ParentListView.requestDisallowInterceptTouchEvent(false);
						ParentSwipeRefresh.setEnabled(true);
						break;
				}
				// Returning false lets the GL view go on to receive the touches for its own
				// gestures.
				return false;
			}
		});

		// A tap on the video brings the playback controls back.
		mSurfaceView.setGestureListener(new GzGLSurfaceView.GestureListener() {
			@Override
			public void onRotate(float angleX, float angleY) {
			}

			@Override
			public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			}

			@Override
			public void onSingleTapConfirmed(MotionEvent e) {
				// The controller is shown from the UI thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mediaController != null) {
							mediaController.show();
						}
					}
				});
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public void onDoubleTap(MotionEvent e) {
			}

			@Override
			public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			}

			@Override
			public void onScale(float scaleFactor) {
			}
		});

		try {
			// The clip is named by the alarm id in file slot 2, as on the event details screens.
			EventDataSource eventsource = new EventDataSource(context);
			eventsource.open();
			DeviceEvent event = eventsource.getEventById(item.EventId);
			eventsource.close();
			// If the event is missing, the exception is logged below and the player is never
			// prepared, so nothing plays.
			String videoURL = buildVideoURL(event.getFile(2));
			player.setDataSource(context.getApplicationContext(), Uri.parse(videoURL));
			// prepareAsync returns at once; playback starts in onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
		}
	}

	/**
	 * Releases the player, hides the controls and takes the GL view out of its row.
	 */
	private void stopVideo() {
		// The player field is cleared here, so any callback from the old player fails the
		// current-player check.
		if (mediaController != null) {
			mediaController.hide();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurfaceView != null) {
			// Pausing the GL view stops its rendering before the view leaves the row.
			mSurfaceView.onPause();
			ViewGroup parent = (ViewGroup) mSurfaceView.getParent();
			if (parent != null) {
				parent.removeView(mSurfaceView);
			}
			mSurfaceView = null;
		}
		mSurfaceRenderer = null;
		mPlayingEventId = -1;
	}

	/**
	 * Same token as the event details screen: the encrypted credentials payload, Base64-encoded
	 * and then URL-encoded. Returns an empty string if encoding fails.
	 */
	private String buildVideoURL(String alarmID) {
		String jsonFormat = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\" }";
		// UserID falls back to 0 when the sign-up preferences hold none.
		String jsonData = String.format(Locale.getDefault(), jsonFormat, "YOUR_API_USER", "YOUR_API_PASSWORD", application.signupPrefs.getInt("UserID", 0));

		String videoURL = "";
		byte[] bs = RestHandler.encryptPostData(jsonData);

		try {
			String token = URLEncoder.encode(Base64.encodeToString(bs, Base64.DEFAULT), "utf-8");
			videoURL = String.format("https://apps.vendor.example/api/activitylog/%s.mp4?token=%s", alarmID, token);
		} catch (UnsupportedEncodingException e) {
			Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
		}

		// An empty string when URL encoding fails.
		return videoURL;
	}

	@Override
	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public int getDuration() {
		// With no player, the controls see a zero-length clip.
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering is not tracked, so the controls show no buffered part.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}
}
