/*
 * Displays a manga one chapter at a time. The chapter list, chapter index and page come in through
 * the intent, ImagesLoadTask fetches the chapter's images, and onImagesLoaded builds an
 * ImagePagerAdapter and opens the matching page. Page and chapter moves come from the bottom
 * buttons, pull-to-refresh at either end of the pager and callbacks such as onNextPage, and they
 * work through the shared imagePos, chapterPos and goingBackward fields. In the horizontal layout
 * with rightToLeft false the adapter's images are reversed, so imagePos is mirrored whenever it is
 * saved, returned or shown as a label. The bars hide 5 seconds after being shown, and orientation,
 * zoom and direction changes each show a short notification.
 */
package com.obdarix.manga.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.obdarix.manga.adapters.ImagePagerAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.OrientationLock;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.async.TapGestureHandler;
import com.obdarix.manga.download.ImageDownloader;
import com.obdarix.manga.loaders.ImagesLoadTask;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.models.MangaRecent;
import com.obdarix.manga.ui.ChapterHeader;
import com.obdarix.manga.ui.ExtendedFrameLayout;
import com.obdarix.manga.ui.ImageCache;
import com.obdarix.manga.ui.PagerNotifier;
import com.obdarix.manga.ui.PullRefreshable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lordalia.mangahere.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class content_Activity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener,
    ImagePagerAdapter.PageCallback, ImagesLoadTask.ImagesCallback, ImageDownloader.ProgressListener,
    PullRefreshable.PullRefreshListener, PagerNotifier.NotifierListener {

  /**
   * Anything registered through addScaleListener receives each value passed to setScale.
   */
  public static interface ScaleListener {
    public void onScaleRequested(double scale);
  }

  /**
   * A set, so registering the same listener twice still gives one call per setScale, and the call
   * order is unspecified.
   */
  private final Set<ScaleListener> scaleListeners = new HashSet<ScaleListener>();

  public void addScaleListener(ScaleListener listener) {
    if (listener != null) {
      scaleListeners.add(listener);
    }
  }

  /**
   * The last value given to setScale, or 0.0 if none has been given yet.
   */
  public double getCurrentScale() {
    return this.scale;
  }

  /**
   * Builds the custom action bar, the bottom controls and the pager, and wires their listeners. It
   * reads prefs, mangaName and activity, so onCreate must set those first. The rotation button
   * uses lockController, which is created further down, but it only uses it on click.
   */
  @SuppressLint("InlinedApi")
  public void initActionBar() {
    // Inflated with no parent, so the layout's root parameters are dropped and the action bar
    // decides the view's size.
    this.actionBarView = LayoutInflater.from(this).inflate(R.layout.photoview_actionbar, null);

    getSupportActionBar().setCustomView(this.actionBarView);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.photoviewer_actionbar));

    this.chapterTitleView = (TextView) this.actionBarView.findViewById(R.id.photoview_top_chapter_title);

    this.barTitleView = (TextView) this.actionBarView.findViewById(R.id.photoviewer_bar_title);
    this.lockZoomButton = (ImageButton) this.actionBarView.findViewById(R.id.photoviewer_btnLockZoom);
    this.backButton = (ImageButton) this.actionBarView.findViewById(R.id.photoviewer_btn_back);
    this.refreshButton = (ImageButton) this.actionBarView.findViewById(R.id.photoviewer_btn_refresh);

    this.notifier = new PagerNotifier(getLayoutInflater(), this);
    this.progressBar = ((ProgressBar) findViewById(R.id.photoviewer_progress_bar));
    this.lockButton = ((ImageButton) findViewById(R.id.photoviewer_btn_lock));

    this.refreshButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Reloads the current chapter; the result arrives through onImagesLoaded or onError, which
        // takes imagePos in unreversed order and opens the first page when it is 0.
        imagePos = unreversedImagePos();
        goingBackward = true;
        ImagesLoadTask.execute(appContext, content_Activity.this,
            chapterList.get(chapterPos).getID(), mangaId);
      }
    });

    this.backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finishWithResult();
      }
    });

    // Toggles synced zoom, which isScaleSyncEnabled reports. On locking, the adapter is told its
    // data changed so the pager asks for its pages again.
    this.lockZoomButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        zoomLocked = !zoomLocked;
        if (zoomLocked) {
          lockZoomButton.setImageResource(R.drawable.chozoom);
          showNotification(R.drawable.photoviewer_notification_lock_zoom);
          if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
          }
        } else {
          lockZoomButton.setImageResource(R.drawable.khoazoom);
          showNotification(R.drawable.photoviewer_notification_unlock_zoom);
        }
      }
    });

    this.lockButton.setClickable(!screenLocked);

    // Here a true screenLocked goes with an unlocked orientation. A click while it is true locks
    // rotation and shows the unlock icon. The flag then flips and is stored, so onCreate restores
    // the same state on the next launch.
    this.lockButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (screenLocked) {
          lockController.lockOrientation();
          lockButton.setImageResource(R.drawable.btn_photo_viewer_unlock_normal);
          showNotification(R.drawable.photoviewer_notification_locked_rotation);
        } else {
          lockController.unlockOrientation();
          lockButton.setImageResource(R.drawable.btn_photo_viewer_lock_normal);
          showNotification(R.drawable.photoviewer_notification_unlocked_rotation);
        }
        screenLocked = !screenLocked;
        prefs.setLockScreen(screenLocked);
      }
    });

    this.barTitleView.setText(mangaName);
    this.barTitleView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finishWithResult();
      }
    });

    this.prevButton = ((ImageButton) findViewById(R.id.photopage_bottom_control_prev));
    this.prevButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goPrevChapter();
      }
    });

    this.nextButton = ((ImageButton) findViewById(R.id.photopage_bottom_control_next));
    this.nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goNextChapter();
      }
    });

    this.pageLabel = ((TextView) findViewById(R.id.photopage_bottom_label));

    this.bottomBar = ((RelativeLayout) findViewById(R.id.bottombar));

    ViewGroup container = (ViewGroup) findViewById(R.id.pager_container);
    // This preference chooses the pager layout. singlePageMode in onCreate is its negation, so the
    // vertical layout always runs with rightToLeft forced to true.
    if (this.prefs.isReadingDirectionVh()) {
      View.inflate(this, R.layout.image_pager, container);
    } else {
      View.inflate(this, R.layout.image_pager_vertical, container);
    }

    // Both pull directions are enabled. A pull from the start reaches onPullFromStart (previous
    // chapter) and a pull from the end reaches onPullFromEnd (next chapter).
    this.pagerView = ((PullRefreshable) findViewById(R.id.image_pager));
    this.pagerView.setMode(PullToRefreshBase.Mode.BOTH);
    this.pagerView.setRefreshListener(this);
    this.pager = this.pagerView.getRefreshableView();

    this.pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));
    this.pager.setOnPageChangeListener(this);
    this.lockController = new OrientationLock(this);
    this.viewerContainer = ((ExtendedFrameLayout) findViewById(R.id.viewer_container));
    ViewTreeObserver vto = this.viewerContainer.getViewTreeObserver();
    // Runs on every layout pass of the container, not just the first, so viewWidth and viewHeight
    // follow rotation. Before the first pass both are 0.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        viewWidth = viewerContainer.getWidth();
        viewHeight = viewerContainer.getHeight();
      }
    });
    // Created from activity, which onCreate sets beforehand. showNotification depends on it.
    this.imageCache = new ImageCache(activity);
  }

  /**
   * Needs a loaded chapter, because pagerAdapter stays null until onImagesLoaded.
   */
  public void refreshAdapter() {
    pagerAdapter.notifyDataSetChanged();
  }

  /**
   * True while the zoom button or setZoomLocked has turned syncing on.
   */
  public boolean isScaleSyncEnabled() {
    return zoomLocked;
  }

  /**
   * Called by a page that applied the synced scale; the scale itself is already kept here.
   */
  public void notifyScaleApplied() {
  }

  /**
   * Last measured size of the viewer container. Both getters return 0 until it has been laid out.
   */
  public int getViewerWidth() {
    return viewWidth;
  }

  public int getViewerHeight() {
    return viewHeight;
  }

  private ImagePagerAdapter pagerAdapter;
  /**
   * Item index in the adapter's current order, which is mirrored when the adapter is reversed. A
   * value of 0 also means no saved page, so onImagesLoaded then opens one end of the chapter.
   */
  private int imagePos = 0;
  /**
   * Index into chapterList. Whether a move goes up or down depends on rightToLeft (see
   * goPrevChapter).
   */
  private int chapterPos;

  private List<MangaChapter> chapterList;
  /**
   * Chooses which end of a chapter opens when imagePos is 0. The chapter methods set it, and the
   * refresh button sets it to true.
   */
  private boolean goingBackward = true;
  /**
   * Can only be false in the horizontal layout. There it makes onImagesLoaded reverse the adapter,
   * and every saved or displayed position is mirrored.
   */
  private boolean rightToLeft = true;
  /**
   * True when the vertical pager layout is in use, in which case onCreate forces rightToLeft to
   * true.
   */
  private boolean singlePageMode = true;
  private String mangaName;
  private String mangaId;
  private String sourceId;
  private ImageDownloader downloader;
  private ChapterHeader pager;
  private PullRefreshable pagerView;
  private TextView pageLabel;
  private ImageButton nextButton;
  private ImageButton prevButton;
  private TextView barTitleView;
  private TextView chapterTitleView;
  private View actionBarView;
  private RelativeLayout bottomBar;
  private ProgressBar progressBar;
  private ImageButton lockZoomButton;
  private ImageButton lockButton;
  private ImageButton backButton;
  private ImageButton refreshButton;
  private PagerNotifier notifier;
  private Context appContext;
  private AppPreferences prefs;
  private OrientationLock lockController;
  private boolean screenLocked = true;
  /**
   * Passed to each new adapter in onImagesLoaded.
   */
  private boolean tileViewer;
  private ImageCache imageCache;
  private ProgressDialog progressDialog;
  /**
   * Created with the activity on the main thread, so the runnables it posts run there.
   */
  Handler handler = new Handler();
  private Activity activity;
  private TapGestureHandler touchHandler;
  private ExtendedFrameLayout viewerContainer;
  private boolean zoomLocked = false;
  /**
   * Kept current by the global layout listener in initActionBar.
   */
  private int viewWidth;
  private int viewHeight;
  private com.facebook.ads.AdView facebookAdView;
  private double scale;
  /**
   * Hides the action bar and fades out the bottom bar.
   */
  private final Runnable hideBarsRunnable = new Runnable() {
    public void run() {
      getSupportActionBar().hide();
      Animation fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
      bottomBar.setAnimation(fadeOut);
      bottomBar.setVisibility(View.GONE);
    }
  };

  /**
   * A background thread calls this, but postDelayed runs hideBarsRunnable on the main looper 5
   * seconds later. Each call replaces the hide still pending.
   */
  private final Runnable hideBarsDelayRunnable = new Runnable() {
    public void run() {
      handler.removeCallbacks(hideBarsRunnable);
      handler.postDelayed(hideBarsRunnable, 5000L);
    }
  };

  /**
   * Static, so it lasts across instances for the life of the process. Once an AdMob banner has
   * been opened, later instances go straight to the Facebook banner. A failed AdMob load does not
   * set it, so the next instance tries AdMob again.
   */
  private static Boolean adShown = false;

  @Override
  public void onBackPressed() {
    finishWithResult();
  }

  /**
   * Reapplies the fullscreen flags each time the window regains focus, for example after the
   * progress dialog closes.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemUi();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Fullscreen window with the action bar overlaying the content
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Both must be set before super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

    super.onCreate(savedInstanceState);

    // init things
    StringUtils.noOp(getApplicationContext());

    setContentView(R.layout.ac_image_pager);
    RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

    // The AdMob banner is tried first. When it is opened or fails to load, it is hidden, destroyed
    // and replaced by a Facebook banner in the same container, and onDestroy destroys that one.
    if (!adShown) {
      final com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");

      final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
      AdRequest adRequest = adRequestBuilder.build();

      adView.loadAd(adRequest);
      adViewContainer.addView(adView);

      adView.setAdListener(new AdListener() {
        public void onAdOpened() {
          adView.setVisibility(View.INVISIBLE);
          adView.destroy();

          content_Activity.this.facebookAdView = new com.facebook.ads.AdView(content_Activity.this,
              "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_320_50);
          adViewContainer.addView(content_Activity.this.facebookAdView);
          content_Activity.this.facebookAdView.loadAd();

          content_Activity.adShown = true;
        }

        public void onAdFailedToLoad(int errorCode) {
          adView.setVisibility(View.INVISIBLE);
          adView.destroy();

          content_Activity.this.facebookAdView = new com.facebook.ads.AdView(content_Activity.this,
              "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_320_50);
          adViewContainer.addView(content_Activity.this.facebookAdView);
          content_Activity.this.facebookAdView.loadAd();
        }
      });

    } else {
      this.facebookAdView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID",
          com.facebook.ads.AdSize.BANNER_320_50);
      adViewContainer.addView(this.facebookAdView);
      this.facebookAdView.loadAd();
    }
    this.appContext = getApplicationContext();

    this.prefs = new AppPreferences(this.appContext);
    // Must be set before initActionBar, which builds ImageCache from it.
    this.activity = this;

    // Retrieve data
    Intent data = getIntent();
    // Extras supplied by the caller: the chapter list, the chapter index, the manga's name and
    // IDs, and the page. Missing int extras default to 0.
    this.chapterList = data.getParcelableArrayListExtra("MANGA_CHAPTER_ARRAY");
    this.chapterPos = data.getIntExtra("CHAPTER_POS", 0);
    this.mangaName = data.getStringExtra("MANGA_NAME");
    this.mangaId = data.getStringExtra("MANGA_ID");
    this.sourceId = data.getStringExtra("MSID");
    this.imagePos = data.getIntExtra("IMAGES_POS", 0);

    // Override with the saved state if there is one
    if (savedInstanceState != null) {
      // The saved page is in unreversed order, as onSaveInstanceState writes it, and
      // onImagesLoaded mirrors it again if the adapter is reversed.
      this.imagePos = savedInstanceState.getInt("IMAGES_POS");
      this.chapterPos = savedInstanceState.getInt("CHAPTER_POS");
    }

    // The downloader reports back through onProgress, which drives progressBar.
    this.downloader = new ImageDownloader(this.appContext, this);

    // Prepare the action bar and pager
    initActionBar();

    // Keep screen on
    if (this.prefs.isKeepScreen()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    this.tileViewer = this.prefs.isViewer();
    this.screenLocked = this.prefs.isLockScreen();
    // Applies the stored flag with the same meaning as the lock button: true leaves rotation
    // unlocked and shows the lock icon.
    if (this.screenLocked) {
      this.lockController.unlockOrientation();
      this.lockButton.setImageResource(R.drawable.btn_photo_viewer_lock_normal);
    } else {
      this.lockController.lockOrientation();
      this.lockButton.setImageResource(R.drawable.btn_photo_viewer_unlock_normal);
    }

    // isReadingDirection only matters in the horizontal layout. In vertical mode rightToLeft is
    // forced to true so positions are never mirrored.
    this.rightToLeft = this.prefs.isReadingDirection();
    this.singlePageMode = (!this.prefs.isReadingDirectionVh());
    if (this.singlePageMode) {
      this.rightToLeft = true;
    }

    this.notifier.setRightToLeft(this.rightToLeft);
    updateDirection();

    // Starts loading the opening chapter. Results come back through onImagesLoadStart,
    // onImagesLoaded or onError.
    ImagesLoadTask.execute(this.appContext, this, this.chapterList.get(this.chapterPos).getID(),
        this.mangaId);

    // Touches on the viewer container go to the tap handler, and onImagesLoaded later sets the
    // adapter as its tap listener.
    this.touchHandler = new TapGestureHandler(this.viewerContainer);
    this.viewerContainer.setOnDispatchTouchEventListener(this.touchHandler);
  }

  @Override
  public void onImagesLoaded(List<ImageItem> images) {
    this.downloader.download(images, 0);

    startHideBarsTimer();

    // Item 0 fires no onPageSelected; in reversed order it is the last page.
    pageLabel.setText(formatPageLabel(rightToLeft ? 0 : images.size() - 1, images.size()));

    // Each loaded chapter gets a new adapter, which replaces the previous one at setAdapter below.
    this.pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), images, this);
    this.pagerAdapter.setTileViewer(tileViewer);
    this.pagerAdapter.notifyDataSetChanged();
    this.touchHandler.setTapListener(this.pagerAdapter);
    this.touchHandler.setVertical(singlePageMode);

    // In vertical mode imagePos is used as it is. When imagePos is 0, goingBackward false opens
    // the last item and true opens the first.
    if (this.singlePageMode) {
      // Vertical direction
      this.pager.setAdapter(this.pagerAdapter);
      if (imagePos != 0) {
        this.pager.setCurrentItem(imagePos, false);
      } else if (!goingBackward) {
        this.pager.setCurrentItem(this.pagerAdapter.getCount() - 1, false);
      } else {
        this.pager.setCurrentItem(0, false);
      }
    } else {
      // Horizontal direction
      if (!this.rightToLeft) {
        this.pagerAdapter.reverseImages();
      }
      this.pager.setAdapter(this.pagerAdapter);
      // With rightToLeft true the adapter is in reading order, so imagePos is used directly.
      if (imagePos != 0 && this.rightToLeft) {
        this.pager.setCurrentItem(imagePos, false);
      } else if (imagePos != 0 && !this.rightToLeft) {
        // imagePos is kept in unreversed order, so it is mirrored for the reversed adapter. For
        // example, with 20 pages, imagePos 3 maps to item 16, which imagePos then holds.
        this.imagePos = pagerAdapter.getCount() - imagePos - 1;
        this.pager.setCurrentItem(imagePos, false);
      } else if (goingBackward != this.rightToLeft) {
        this.pager.setCurrentItem(this.pagerAdapter.getCount() - 1, false);
      } else {
        this.pager.setCurrentItem(0, false);
      }
    }

    notifier.hide();

    // Ends any pull-to-refresh animation that started this load.
    this.pagerView.finishRefresh();
    // progressDialog is only set in onImagesLoadStart, and only when the activity is not finishing. If it
    // was never created, this throws NullPointerException.
    if (this.progressDialog.isShowing())
      StringUtils.dismissQuietly(this.progressDialog);

    // Lets hide the navigation bar after load
    hideSystemUi();

  }

  /**
   * Shows the error but leaves the current adapter and positions as they are. If a chapter change
   * started the load, chapterPos has already moved.
   */
  @Override
  public void onError(String error) {
    Toast.makeText(this.appContext, error, Toast.LENGTH_LONG).show();
    this.pagerView.finishRefresh();

    if (this.progressDialog.isShowing()) {
      StringUtils.dismissQuietly(this.progressDialog);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * The label always counts in reading order. For example, with a reversed adapter of 20 items,
   * selecting item 0 shows 20/20.
   */
  @Override
  public void onPageSelected(int pos) {
    this.imagePos = pos;
    if (this.rightToLeft || this.singlePageMode) {
      this.pageLabel.setText(formatPageLabel(pos, this.pagerAdapter.getCount()));
    } else {
      this.pageLabel.setText(formatPageLabel(this.pagerAdapter.getCount() - pos - 1, this.pagerAdapter.getCount()));
    }
  }

  /**
   * Takes the title from chapterPos, which the chapter methods change before starting a load. Each
   * call opens a new progress dialog unless the activity is finishing.
   */
  @Override
  public void onImagesLoadStart() {
    this.chapterTitleView.setText(this.chapterList.get(this.chapterPos).getNAME());

    if ((this.activity != null) && (!this.activity.isFinishing())) {
      this.progressDialog = ProgressDialog.show(this, "",
          getString(R.string.download_mangas));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Steps one item back in adapter order with animation and does nothing at item 0. onPageSelected
   * then stores the same index again.
   */
  @Override
  public void onPreviousPage() {
    if (this.imagePos > 0) {
      this.pager.setCurrentItem(--imagePos, true);
    }
  }

  @Override
  public void onProgress(int progress) {
    this.progressBar.setProgress(progress);
  }

  /**
   * Stops at the last item. Because it moves in adapter order, on a reversed adapter it goes back
   * a page in reading order.
   */
  @Override
  public void onNextPage() {
    if (imagePos < pagerAdapter.getCount() - 1) {
      this.pager.setCurrentItem(++imagePos, true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only these two values are saved, the page in unreversed order. super is not called, so the
    // view hierarchy state is not stored.
    outState.putInt("IMAGES_POS", unreversedImagePos());
    outState.putInt("CHAPTER_POS", this.chapterPos);
  }

  /**
   * Shows both bars and restarts the hide timer, so they disappear 5 seconds after the last call.
   */
  @Override
  public void onShowBars() {
    showBars();
    startHideBarsTimer();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Overrides the keep-screen preference applied in onCreate for this window.
   */
  @Override
  public void setKeepScreenOn(boolean keepScreenOn) {
    if (keepScreenOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Ignored before a chapter has loaded. Unlike the zoom button, it leaves the button icon and the
   * adapter untouched.
   */
  @Override
  public void setZoomLocked(boolean locked) {
    if (this.pagerAdapter != null) {
      this.zoomLocked = locked;
      if (locked)
        showNotification(R.drawable.photoviewer_notification_lock_zoom);
      else
        showNotification(R.drawable.photoviewer_notification_unlock_zoom);
    }
  }

  /**
   * Only the horizontal layout can change direction. The adapter is reversed and imagePos mirrored
   * so the same page stays open: with 10 items, item 2 becomes item 7.
   */
  @Override
  public void setReadingDirection(boolean rightToLeft) {
    if (!this.singlePageMode) {
      this.rightToLeft = rightToLeft;
      this.prefs.setReadingDirection(this.rightToLeft);
      updateDirection();
      this.pagerAdapter.reverseImages();
      this.imagePos = (this.pagerAdapter.getCount() - this.imagePos - 1);
      this.pager.setCurrentItem(this.imagePos, false);
    }
  }

  /**
   * Destroys the Facebook banner if one was made, cancels downloads still running and dismisses a
   * showing dialog so its window is not leaked.
   */
  @Override
  protected void onDestroy() {
    if (this.facebookAdView != null)
      this.facebookAdView.destroy();
    this.imageCache.release();
    this.notifier.release();
    this.downloader.cancel();
    if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
      StringUtils.dismissQuietly(this.progressDialog);
    }
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    if (this.pagerAdapter != null) {
      // Saves the position in unreversed order. Integer.parseInt throws if sourceId or mangaId is
      // not numeric.
      MangaRecent.save(this.appContext, Integer.parseInt(this.sourceId), Integer.parseInt(this.mangaId),
          this.chapterList.get(this.chapterPos).getID().hashCode(), unreversedImagePos());
    }
    this.notifier.pause();
    super.onStop();
  }

  /**
   * The current page in unreversed order; before a chapter has loaded, imagePos as it is.
   */
  private int unreversedImagePos() {
    // For example, with rightToLeft false and 20 items, item 16 gives page 3.
    return this.rightToLeft || this.pagerAdapter == null ? this.imagePos
        : this.pagerAdapter.getCount() - this.imagePos - 1;
  }

  /**
   * Called on every chapter change.
   */
  private void clearSavedPosition() {
    this.prefs.clearSavedPosition();
  }

  /**
   * The thread exits right after posting. The hide itself runs on the main thread through handler.
   */
  private void startHideBarsTimer() {
    new Thread(this.hideBarsDelayRunnable).start();
  }

  @Override
  public void onPullFromStart() {
    goPrevChapter();
  }

  @Override
  public void onPullFromEnd() {
    goNextChapter();
  }

  @Override
  public void goPrevChapter() {
    // With rightToLeft true the previous chapter is the next index, otherwise it is the index
    // before. For example, with 10 chapters and rightToLeft true, chapterPos 9 only shows the
    // no-previous toast. Otherwise chapterPos moves to the next index, and goingBackward false
    // makes onImagesLoaded open that chapter's last item.
    if (((this.chapterPos == 0) && (!this.rightToLeft))
        || ((this.chapterPos == this.chapterList.size() - 1) && (this.rightToLeft))) {
      if (this.rightToLeft) {
        Toast.makeText(this.appContext, R.string.photoviewer_no_prev_chapter, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this.appContext, R.string.photoviewer_no_next_chapter, Toast.LENGTH_SHORT).show();
      }
      this.pagerView.finishRefresh();
    } else {
      if (this.rightToLeft) {
        ImagesLoadTask.execute(this.appContext, this, this.chapterList.get(++this.chapterPos).getID(),
            this.mangaId);
        this.goingBackward = false;
      } else {
        ImagesLoadTask.execute(this.appContext, this, this.chapterList.get(--this.chapterPos).getID(),
            this.mangaId);
        this.goingBackward = true;
      }
      // Reset so that onImagesLoaded opens an end of the new chapter instead of the old page
      // index.
      this.imagePos = 0;
      clearSavedPosition();
    }
  }

  @Override
  public void goNextChapter() {
    if (((this.chapterPos == this.chapterList.size() - 1) && (!this.rightToLeft))
        || ((this.chapterPos == 0) && (this.rightToLeft))) {
      if (this.rightToLeft) {
        Toast.makeText(this.appContext, R.string.photoviewer_no_next_chapter, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this.appContext, R.string.photoviewer_no_prev_chapter, Toast.LENGTH_SHORT).show();
      }
      this.pagerView.finishRefresh();
    } else {
      // Mirrors goPrevChapter. With rightToLeft true it moves to the lower index, and
      // goingBackward true then opens item 0. With 10 chapters and rightToLeft false, chapterPos 9
      // only shows a toast.
      this.imagePos = 0;
      if (this.rightToLeft) {
        ImagesLoadTask.execute(this.appContext, this, this.chapterList.get(--this.chapterPos).getID(),
            this.mangaId);
        this.goingBackward = true;
      } else {
        ImagesLoadTask.execute(this.appContext, this, this.chapterList.get(++this.chapterPos).getID(),
            this.mangaId);
        this.goingBackward = false;
      }
      clearSavedPosition();
    }
  }

  /**
   * Returns the chapter and page to the caller, with the page in unreversed order as in
   * unreversedImagePos. With no chapter loaded, the page is imagePos when rightToLeft is true and
   * 0 otherwise.
   */
  private void finishWithResult() {
    Intent data = new Intent();
    data.putExtra("CHAPTER_POS", this.chapterPos);
    int reversePos = 0;
    if (this.pagerAdapter != null) {
      reversePos = this.pagerAdapter.getCount() - this.imagePos - 1;
    }
    data.putExtra("IMAGES_POS", this.rightToLeft ? this.imagePos : reversePos);
    setResult(List_Chapter_Activity.expectedResultCode, data);
    finish();
  }

  private void showNotification(final int drawableResourceId) {
    // Posting to the pager view runs the call on the UI thread after work already queued. If that
    // view is absent, no notification appears.
    View v = findViewById(R.id.pager);
    if (v != null)
      v.post(new Runnable() {
        public void run() {
          content_Activity.this.imageCache.show(drawableResourceId);
        }
      });
  }

  private void showBars() {
    getSupportActionBar().show();
    Animation fadeIn = AnimationUtils.loadAnimation(this.appContext, R.anim.fade_in);
    this.bottomBar.setAnimation(fadeIn);
    this.bottomBar.setVisibility(View.VISIBLE);
  }

  /**
   * Turns a 0-based item into a 1-based label: pos 0 of 12 gives 1/12.
   */
  private String formatPageLabel(int pos, int count) {
    return String.valueOf(pos + 1) + "/" + String.valueOf(count);
  }

  /**
   * Picks one of two direction notifications from rightToLeft. It is called at start and on each
   * direction change.
   */
  private void updateDirection() {
    if (rightToLeft) {
      showNotification(R.drawable.photoviewer_notification_ltr);
    } else {
      showNotification(R.drawable.photoviewer_notification_rtl);
    }
  }

  /**
   * Applies only with the fullscreen preference on. The sticky immersive flags keep the navigation
   * bar hidden until the user swipes, and it hides again by itself afterwards.
   */
  @SuppressLint("InlinedApi")
  private void hideSystemUi() {
    if (this.prefs.isFullScreen()) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  }

  /**
   * Stores the scale, then calls each listener synchronously on the calling thread.
   */
  public void setScale(double scale) {
    this.scale = scale;
    for (ScaleListener listener : this.scaleListeners)
      listener.onScaleRequested(scale);
  }

  public void removeScaleListener(ScaleListener listener) {
    if (listener != null)
      this.scaleListeners.remove(listener);
  }
}
