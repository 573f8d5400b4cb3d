/*
 * Runs the main screen of an excursion: it binds to ExcursiaService, builds a swipeable pager of
 * pages, and keeps one bottom control plus a set of audio buttons in step with the service.
 * Binding starts in onResume. onServiceConnected then registers three dispatchers and a network
 * listener with the service and runs init(), which builds the UI and only then checks the
 * container and network. The activity and every page are added to the dispatchers, so service
 * events reach them. All control switching goes through showControl and the shared currentControl
 * field. updateButtonsState then picks the main control and sets which button panel is visible.
 * Subclasses supply the pages, the controls, the main-control choice, the digest intent and intent
 * handling.
 */
package net.obdemex.sg.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.DetachableAsyncTask;
import net.obdemex.sg.Dispatcher;
import net.obdemex.sg.Dispatcher.IDispatcher;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.ExcursiaService.LocalBinder;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.MainLogicThread.MLTListener;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.network.ProtocolHelper;
import net.obdemex.sg.data.network.ProtocolHelper.NetworkStatusListener;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.SGAndroidLPHelper;
import net.obdemex.sg.positioning2.SGAndroidLocationProvider;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.positioning2.SGLocationManager;
import net.obdemex.sg.ui.NotificationBar.Notification;
import net.obdemex.sg.ui.NotificationBar.NotificationGroup;
import net.obdemex.sg.ui.NotificationBar.NotificationType;
import net.obdemex.sg.ui.map.IMainScreenControlView;
import net.obdemex.sg.ui.map.MainScreenViewPager;
import net.obdemex.sg.ui.map.SimpleArrayListAdapter;

/**
 * Subclasses must provide the pages, the controls, the dialog dismissal and the navigation
 * targets. This class owns the lifecycle, the service binding, paging and control switching.
 */
public abstract class ExcursiaMainActivity extends FragmentActivity implements ServiceConnection, ExcursiaServiceHolder,
		SGLocationListener, IMainScreen, SGAudioPlayerListener,
		OnClickListener, MLTListener {

	private static final String TAG = ExcursiaMainActivity.class.getName();

	protected ExcursiaService excursiaService = null;

	/**
	 * Each dispatcher is also cast to its listener interface and registered with the service in
	 * onServiceConnected. The activity (in initUI) and each page (in addPage) are added to it. The
	 * raw casts are unchecked.
	 */
	protected final IDispatcher<SGAudioPlayerListener> audioDispatcher = (IDispatcher) Dispatcher.createDispatcher(SGAudioPlayerListener.class);
	protected final IDispatcher<MLTListener> mltDispatcher = (IDispatcher) Dispatcher.createDispatcher(MLTListener.class);
	protected final IDispatcher<SGLocationListener> locationDispatcher = (IDispatcher) Dispatcher.createDispatcher(SGLocationListener.class);

	/**
	 * Becomes true only at the end of initUI. It stops onServiceConnected from registering
	 * listeners and building the UI a second time. It also keeps locationUpdated from touching
	 * views that do not exist yet.
	 */
	protected boolean uiInited = false;

	/**
	 * When false, showControl runs its hide and show callbacks at once instead of posting them
	 * after the animation duration.
	 */
	protected boolean isControlsAnimationEnabled = true;

	private RelativeLayout controlsHolderPane;
	private NotificationBar notificationBar;

	private MainScreenViewPager pager;

	/**
	 * The page that last got onShow from a pager selection. It lets onHide be sent to the previous
	 * page once per real change.
	 */
	private IMainScreenPage lastPage = null;
	/**
	 * Kept across clicks so a running POI load can be re-attached by playPOI instead of starting a
	 * second one.
	 */
	private DetachableAsyncTask<LID, LocalizedPOI, LocalizedPOI, ExcursiaMainActivity> loadPOITask;

	// ================= LIFECYCLE START =====================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the window and layout are set up here. Everything that needs the service waits for
		// onServiceConnected.
		SGLog.d("EMA", "---------------------------- onCreate()");
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this call has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainscreen);
	}

	@Override
	protected void onDestroy() {
		SGLog.d("EMA", "---------------------------- onDestroy()");

		super.onDestroy();

		// The inner catch keeps a failure while releasing listeners or pages from skipping the
		// unbindService in the finally block. If initUI never ran, pager is null and the loop
		// throws; that is logged here and unbinding still happens.
		try {
			try {
				if (excursiaService != null) {
					// These removals mirror the registrations made in onServiceConnected, using
					// the same dispatcher and listener objects.
					excursiaService.getAudioManager().removeListener((SGAudioPlayerListener) audioDispatcher);

					excursiaService.getDataProvider().getProtocolHelper().removeNetworkStatusListener(networkStatusListener);
					excursiaService.getLocationProvider().removeLocationListener((SGLocationListener) locationDispatcher);
					excursiaService.getMLT().removeListener((MLTListener) mltDispatcher);
				} else {
					SGLog.d(TAG, "WARNING: excursiaService==null during .onDestroy(); Possible memory leak");
				}
				// Adapter items are PageWrapper views. Only the wrapped views that implement
				// IMainScreenPage receive onDestroy.
				for (View p : ((SimpleArrayListAdapter) pager.getAdapter()).getItems()) {
					View pageView = ((PageWrapper) p).getPage();

					if (pageView instanceof IMainScreenPage) {
						((IMainScreenPage) pageView).onDestroy();
					}
				}
			} catch (Exception ex) {
				SGLog.error("Error during releasing map resources", ex);
			}
		} finally {
			try {
				// unbindService throws if the activity was never bound, for example when the
				// service never connected. That case is ignored on purpose.
				unbindService(this);
			} catch (Exception exx) {
				// silent
			}
		}
	}

	@Override
	protected void onStop() {
		SGLog.d("EMA", "---------------------------- onStop()");
		super.onStop();
		// Dialogs are dismissed whenever the activity leaves the screen, and again in onStart.
		dismissDialogs();
	}

	/**
	 * Looks up the dialog fragment by tag and dismisses it allowing state loss, so it also works
	 * after the state has been saved. The parameter hides the class TAG field, so errors are
	 * logged under the dialog tag.
	 */
	protected void dismissDialog(String TAG) {
		try {
			DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG);
			if (f != null)
				f.dismissAllowingStateLoss();
		} catch (Exception ex) {
			SGLog.e(TAG, "Error during dismissDialogs()", ex);
		}
	}

	@Override
	protected void onPause() {
		// getCurrentPage returns null until initUI has created the pager. Pause and resume before
		// that skip the page.
		if (getCurrentPage() != null)
			getCurrentPage().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			if (getCurrentPage() != null)
				getCurrentPage().onResume();

			// Binding happens only while no service reference is held. onServiceDisconnected
			// clears the reference, so the next resume binds again. BIND_AUTO_CREATE starts the
			// service if it is not running.
			if (excursiaService == null) {
				Intent intent = new Intent(this, ExcursiaService.class);
				bindService(intent, this, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			handleBigException(e);
		}
	}

	@Override
	protected void onStart() {
		try {
			SGLog.d("EMA", "---------------------------- onStart()");

			super.onStart();

			dismissDialogs();
			// The intent that launched the activity is handled here. processIntent then clears it,
			// so a later onStart does not handle it again.
			processIntent(getIntent());
		} catch (Exception e) {
			handleBigException(e);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		SGLog.d("EMA", "---------------------------- onNewIntent(): " + intent.getAction());
		super.onNewIntent(intent);
		// Activity.onNewIntent does not replace getIntent(), so the new intent is passed on
		// directly instead of through onStart.
		processIntent(intent);
	}

	protected void processIntent(Intent intent) {
		SGLog.d("EMA", "---------------------------- processIntent()");

		try {
			if (intent != null) {
				onProcessIntent(intent);
			}
			// Clearing the activity intent makes the next onStart see null and skip
			// onProcessIntent.
			setIntent(null);
		} catch (Exception e) {
			handleBigException(e);
		}
	}

	// ================= LIFECYCLE END =====================

	private void initUI() {
		// Nothing is built until the service is connected. Pages and controls read state from it.
		if (excursiaService != null) {

			notificationBar = (NotificationBar) findViewById(R.id.main_screen_notification_bar);
			notificationBar.setVisibility(View.INVISIBLE);
			// Checks the built-in GPS once at startup, so the disabled warning shows without
			// waiting for a gpsStateChanged callback.
			if (SGAndroidLPHelper.getGpsStatus(excursiaService.getLocationProvider(), SGAndroidLPHelper.TAG_BUILT_IN_PROVIDER) == SGAndroidLocationProvider.DISABLED_BY_USER) {
				notificationBar.publishNotification(NotificationType.GPS_DISABLED);
			}

			controlsHolderPane = (RelativeLayout) findViewById(R.id.screencontrolsholder);

			pager = (MainScreenViewPager) findViewById(R.id.main_screen_pager);

			SimpleArrayListAdapter adapter = new SimpleArrayListAdapter();
			pager.setAdapter(adapter);
			// On every selection the chosen page gets onShow and a fresh bottom inset, even when
			// it is the same page. onHide goes only to a different previous page.
			pager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					PageWrapper pageWrapper = (PageWrapper) ((SimpleArrayListAdapter) pager.getAdapter()).getItem(position);
					IMainScreenPage page = (IMainScreenPage) pageWrapper.getPage();
					page.onShow();
					// The inset comes from the current control, or 0 when no control is shown.
					page.freeBottomSpace(getRecommendedPageBottom());
					if (lastPage != page) {

						if (lastPage != null && lastPage != page) {
							lastPage.onHide();
						}
						lastPage = page;
					}

					if (currentControl != null) {
						// A control bound to another page is closed when the user leaves that
						// page. A control whose bound tag is null never matches, so a non-primary
						// one closes on any page change.
						if (!pageWrapper.getTag().equals(((IMainScreenControlView) currentControl).getBindedPageTag())) {
							hideSecondaryControl();
						}
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			// Pages must all be added before the default page is selected and before the switch
			// buttons are set up. The switch setup needs each page's neighbours.
			onAddPages();

			setCurrentPage(getDefaultPageTag(), false);

			setPageSwitchActions();

			// This also adds the controls and posts the first updateButtonsState.
			initExAudioButtonsController();

			// Pages were already added to the dispatchers in addPage. The activity joins them only
			// now, after the views its callbacks touch exist.
			mltDispatcher.add(this);
			audioDispatcher.add(this);

			// Measures the control pane with unspecified size specs, so it has measured sizes
			// before the first layout pass.
			controlsHolderPane.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			locationDispatcher.add(this);
			uiInited = true;

			// uiInited is already true here, so the subclass hook sees a fully built screen.
			onUIInited();
		}
	}

	/**
	 * Empty hook called once at the end of initUI. Subclasses may override it to act on the built
	 * UI.
	 */
	protected void onUIInited() {

	}

	private void initNonUI() {

		if (excursiaService != null) {
			// Without a current container the excursion cannot run, so the activity finishes and
			// returns to the digest.
			if (excursiaService.getCurrentContainer() == null) {
				gotoDigest(true);
			} else {
				excursiaService.getMLT().unsuspend();
				// network status 3 means no network
				if (!excursiaService.getDataProvider().isOffline()
						&& excursiaService.getDataProvider().getProtocolHelper().getNetworkStatus() == ProtocolHelper.NETWORK_STATUS_NETWORK_ERROR) {
					notificationBar.publishNotification(NotificationType.NO_NETWORK);
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

		SGLog.d(TAG, "---------------------------- onServiceConnected()");

		try {
			// The LocalBinder cast assumes the service runs in this process and returns a
			// LocalBinder.
			excursiaService = ((LocalBinder) service).getService();

			if (excursiaService == null) {
				SGLog.error("excursiaService == null", null);
				gotoDigest(true);
			} else if (excursiaService.getCurrentContainer() == null) {
				SGLog.error("Container is not set. Returning to digest.", null);
				gotoDigest(true);
			} else {
				// On a rebind after the UI exists, only the new service reference is stored.
				// Listeners are not registered again and the UI is not rebuilt.
				if (!uiInited) {
					excursiaService.getAudioManager().addListener((SGAudioPlayerListener) audioDispatcher);
					excursiaService.getLocationProvider().addLocationListener((SGLocationListener) locationDispatcher);
					excursiaService.getMLT().addListener((MLTListener) mltDispatcher);
					excursiaService.getDataProvider().getProtocolHelper().addNetworkStatusListener(networkStatusListener);

					// Exceptions from init are caught inside the runnable, because an exception
					// thrown there would not reach the outer catch.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								init();
							} catch (Exception e) {
								handleBigException(e);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			handleBigException(e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Clearing the reference makes onResume bind again and makes the guarded methods skip
		// their service calls.
		excursiaService = null;
		SGLog.d("EMA", "---------------------------- onServiceDisconnected()");
	}

	/**
	 * With finish true, the subclass hook runs, the service finishes the excursion and the
	 * activity ends. With false, the main logic thread is paused if it can be and the activity
	 * stays. In both cases the digest intent is started when the subclass supplies one, even if
	 * the service is null or the steps above threw.
	 */
	protected void gotoDigest(boolean finish) {
		try {
			if (excursiaService != null) {
				if (finish) {
					onFinishExcursion();
					excursiaService.finishExcursion(true);
					finish();
				} else {
					if (excursiaService.getMLT().canPause())
						excursiaService.getMLT().pause();
				}
			}
		} catch (Exception e) {
			// Failures while ending or pausing are only logged, so navigating to the digest still
			// happens.
			Log.e("EMA", "Exception handled:", e);
		}

		Intent intent = getDigestActivityIntent();
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * Empty hook that runs before the service finishes the excursion when gotoDigest(true) is
	 * used.
	 */
	protected void onFinishExcursion() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed, in this order, by closing a secondary control, by the current page, or
		// by returning to the default page. Only otherwise, or before the pages are built, does
		// it reach the toast and the superclass.
		boolean z = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && getCurrentPage() != null) {
			if (onControlBackAction() || getCurrentPage().onBack()) {
				return z;
			}
			if (!isCurrentPage(getDefaultPageTag())) {
				setCurrentPage(getDefaultPageTag(), true);
				return z;
			}
		}

		// Reached only when back was not consumed above, or for the home key.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			dismissDialogs();

			// Warns that leaving the screen does not stop an excursion that is still running.
			if (excursiaService != null && excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_STARTED) {
				Toast.makeText(getApplicationContext(), R.string.excursiaisrunning, Toast.LENGTH_SHORT).show();
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "EMA - Back");
			} else if (keyCode == KeyEvent.KEYCODE_HOME) {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "EMA - Home");
			}
		}
		// The superclass decides the final result, so default back handling, finishing the
		// activity, still applies here.
		z = super.onKeyUp(keyCode, event);
		return z;
	}

	/**
	 * Called from onStart, onStop and on back or home, so implementations must tolerate dialogs
	 * that are not showing.
	 */
	protected abstract void dismissDialogs();

	@Override
	public ExcursiaService getExcursiaService() {
		return excursiaService;
	}

	/**
	 * The fallback for lifecycle and service errors: it ends the excursion and returns to the
	 * digest.
	 */
	protected void handleBigException(Exception exx) {
		SGLog.error("Global exception in MapActivity. Probably inconsistent service state.", exx);
		gotoDigest(true);
	}

	/**
	 * notificationBar is set in initUI. Calling this before the UI is built fails.
	 */
	public void publishNotification(NotificationType notification) {
		notificationBar.publishNotification(notification);
	}

	public void unpublishNotification(NotificationType notification) {
		notificationBar.unpublishNotification(notification);
	}

	// ========================== INIT ======================================

	protected void init() {

		// initUI must run first, because initNonUI publishes to the notificationBar that initUI
		// looks up.
		initUI();

		initNonUI();
	}

	// =============== LISTENERS START ============================

	private NetworkStatusListener networkStatusListener = new NetworkStatusListener() {

		@Override
		public void networkStatusChanged(int oldStatus, int newStatus) {
			// In offline mode network status is ignored. Statuses other than the two handled leave
			// the notification as it is.
			if (excursiaService != null && !excursiaService.getDataProvider().isOffline()) {
				// status 3 - no network, status 1 - network available
				if (newStatus == ProtocolHelper.NETWORK_STATUS_NETWORK_ERROR) {
					notificationBar.publishNotification(NotificationType.NO_NETWORK);
				} else if (newStatus == ProtocolHelper.NETWORK_STATUS_ONLINE) {
					notificationBar.unpublishNotification(NotificationType.NO_NETWORK);
				}
			}
		}
	};

	@Override
	public void locationUpdated(String incomingTag, Location location) {
		// The area check publishes to notificationBar, so it waits until the UI is built.
		if (uiInited) {
			checkOutOfAreaStatus();
		}
	}

	@Override
	public void gpsStateChanged(String locationProviderTag, SGLocationListener.SGGPSState state) {
		if (state.fixed) {
			// when status is fixed - reset the warning views
			notificationBar.unpublishNotification(NotificationGroup.GPS);
		} else {
			// when status is not fixed - check for the error type.

			// If we have enabled GPS module, we have specific info - that it is disabled
			// We can not make such assertions with other tags - so - we just show "Low GPS
			// signal" message
			if (SGAndroidLPHelper.TAG_BUILT_IN_PROVIDER.equals(locationProviderTag) && state.providerState == SGAndroidLocationProvider.DISABLED_BY_USER) {
				// The disabled case uses the plain type. The low-signal case builds a Notification
				// that carries the localized message.
				publishNotification(NotificationType.GPS_DISABLED);
			} else {
				String message = getResources().getString(R.string.low_gps_notification);
				notificationBar.publishNotification(new Notification(NotificationType.LOW_GPS, message));
			}
		}
	}

	/**
	 * Long.MAX_VALUE means the user is inside the zone or has no fix. Otherwise it holds the time
	 * the user was first seen outside.
	 */
	private long outOfAreaStartTime = Long.MAX_VALUE;

	/**
	 * Example: the first fix outside arrives at t=1,000,000 ms. t minus MAX_VALUE is negative, so
	 * the start time becomes 1,000,000. At 1,030,000 the gap is 30,000, so nothing happens. At
	 * 1,070,000 the gap is 70,000 > 60,000, so the warning is published, and again on each later
	 * outside fix. A fix inside, or no location, resets the start time and removes the warning. A
	 * null map zone counts as inside; a null container changes nothing.
	 */
	private void checkOutOfAreaStatus() {
		SGLocationManager locationProvider = excursiaService.getLocationProvider();
		Location lastlocation = locationProvider.getCurrentLocation();
		if (lastlocation != null) {
			LocalizedContainer container = excursiaService.getCurrentContainer();
			if (container != null) {

				Geometry g = container.getMapZone();
				if (g != null && !IntersectionOp.intersects(g, lastlocation)) {
					// notify only after staying out of the zone for a minute
					if (System.currentTimeMillis() - outOfAreaStartTime > 60000L) {
						notificationBar.publishNotification(NotificationType.OUT_OF_AREA);
					} else if (outOfAreaStartTime == Long.MAX_VALUE) {
						outOfAreaStartTime = System.currentTimeMillis();
					}
				} else {
					if (outOfAreaStartTime != Long.MAX_VALUE) {
						outOfAreaStartTime = Long.MAX_VALUE;
						notificationBar.unpublishNotification(NotificationType.OUT_OF_AREA);
					}
				}
			}
		} else {
			if (outOfAreaStartTime != Long.MAX_VALUE) {
				outOfAreaStartTime = Long.MAX_VALUE;
				notificationBar.unpublishNotification(NotificationType.OUT_OF_AREA);
			}
		}
	}



	// =============== LISTENERS END ============================

	// ----------------- PAGER ACTIONS START ------------------------

	private OnClickListener switchPagerToLeft = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The first page has no left neighbour, so the click is ignored there. The current
			// page is told it is hiding before the animated switch.
			if (pager.getCurrentItem() > 0) {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "Switch to left from " + getCurrentPageTag());
				getCurrentPage().onStartHiding();
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		}
	};

	private OnClickListener switchPagerToRight = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mirrors the left switch. The last page has no right neighbour.
			if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "Switch to right from " + getCurrentPageTag());
				getCurrentPage().onStartHiding();
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);

			}
		}
	};

	@Override
	public void setCurrentPage(Object pageTag, boolean smooth) {
		// Linear search on wrapper tags with equals. An unknown tag changes nothing, and a null
		// tag throws. It needs the pager, so it is valid only after initUI.
		List<View> pageWrappers = ((SimpleArrayListAdapter) pager.getAdapter()).getItems();

		for (int i = 0; i < pageWrappers.size(); i++) {
			if (pageTag.equals(pageWrappers.get(i).getTag())) {
				pager.setCurrentItem(i, smooth);
				break;
			}
		}
	}

	@Override
	public Object getCurrentPageTag() {
		// Returns null before initUI creates the pager and adapter.
		if (pager != null && pager.getAdapter() != null)
			return ((SimpleArrayListAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getTag();
		return null;
	}

	@Override
	public boolean isCurrentPage(Object pageTag) {
		// False before the pager exists, because equals(null) is false. pageTag must not be null.
		return pageTag.equals(getCurrentPageTag());
	}

	@Override
	public IMainScreenPage getCurrentPage() {
		if (pager != null && pager.getAdapter() != null)
			return (IMainScreenPage) ((PageWrapper) ((SimpleArrayListAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getPage();
		return null;
	}

	PageWrapper getCurrentPageWrapper() {
		if (pager != null && pager.getAdapter() != null)
			return (PageWrapper) ((SimpleArrayListAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		return null;
	}

	@Override
	public IMainScreenPage getPageByTag(Object pageTag) {
		// Same tag search as setCurrentPage, but returns null when no page matches.
		List<View> pageWrappers = ((SimpleArrayListAdapter) pager.getAdapter()).getItems();

		for (int i = 0; i < pageWrappers.size(); i++) {
			if (pageTag.equals(pageWrappers.get(i).getTag())) {
				return (IMainScreenPage) ((PageWrapper) pageWrappers.get(i)).getPage();
			}
		}
		return null;
	}

	@Override
	public List<IMainScreenPage> getPages() {
		// A new list in pager order, so callers may change it without touching the adapter.
		ArrayList<IMainScreenPage> result = new ArrayList<IMainScreenPage>();
		for (PageWrapper pageWrapper : getPageWrappers()) {
			result.add((IMainScreenPage) pageWrapper.getPage());
		}
		return result;
	}

	List<PageWrapper> getPageWrappers() {
		// The double cast is unchecked. It holds because every item this class adds to the adapter
		// is a PageWrapper made in addPage.
		return (List<PageWrapper>) (List<? extends View>) ((SimpleArrayListAdapter) pager.getAdapter()).getItems();
	}

	/**
	 * The tag is set on both the wrapper and the page view, and lookups compare the wrapper tag.
	 * Pages join the audio and location dispatchers but not the MLT dispatcher. Call this only
	 * from onAddPages, after the adapter exists.
	 */
	protected void addPage(IMainScreenPage page, Object tag) {
		View v = (View) page;
		PageWrapper wrapper = new PageWrapper(this, v);
		wrapper.setTag(tag);
		v.setTag(tag);
		((SimpleArrayListAdapter) pager.getAdapter()).addItem(wrapper);
		for (View view : wrapper.getActiveControls()) {
			pager.addActiveView(view);
		}
		audioDispatcher.add(page);
		locationDispatcher.add(page);
	}

	/**
	 * Called once from initUI, after the adapter is set and before the default page is selected.
	 */
	protected abstract void onAddPages();

	public abstract Object getDefaultPageTag();

	/**
	 * With three pages: page 0 hides its left button and shows page 1's icon on the right. Page 1
	 * shows both neighbours. Page 2 hides its right button. A hidden button gets a null listener
	 * and -1 for icon and id.
	 */
	protected void setPageSwitchActions() {
		List<PageWrapper> pageWrappers = getPageWrappers();
		for (int i = 0; i < pageWrappers.size(); i++) {
			PageWrapper wrapper = pageWrappers.get(i);

			IMainScreenPage leftPage = i > 0 ? (IMainScreenPage) pageWrappers.get(i - 1).getPage() : null;
			IMainScreenPage rightPage = i + 1 < pageWrappers.size() ? (IMainScreenPage) pageWrappers.get(i + 1).getPage() : null;
			if (i > 0) {
				wrapper.setSwitchToLeft(View.VISIBLE, switchPagerToLeft, leftPage == null ? -1 : leftPage.getPageIcon(), leftPage == null ? -1 : leftPage.getPageId()

				);
			} else
				wrapper.setSwitchToLeft(View.GONE, null, -1, -1);

			if (i < pageWrappers.size() - 1) {
				wrapper.setSwitchToRight(View.VISIBLE, switchPagerToRight, rightPage == null ? -1 : rightPage.getPageIcon(),
						rightPage == null ? -1 : rightPage.getPageId());
			} else
				wrapper.setSwitchToRight(View.GONE, null, -1, -1);

		}
	}

	// ----------------- PAGER ACTIONS END------------------------

	// =========================== UI CONTROLS START ================

	@Override
	public void minimizeControls() {
		// Only the current control is minimized. Other added controls are already hidden.
		IMainScreenControlView currentControl = getCurrentControl();
		if (currentControl != null) {
			currentControl.minimize();
		}
	}

	/**
	 * The one control shown in the bottom pane, or null. showControl changes it, and back
	 * handling, the page listener and button setup all read it.
	 */
	private View currentControl = null;

	/**
	 * While true, showControl refuses any non-null control and only allows hiding the current one.
	 */
	private boolean hideAllControls = false;

	/**
	 * Asked by updateButtonsState for the primary control to show when no secondary control is
	 * open. A null result hides the current primary control.
	 */
	protected abstract IMainScreenControlView chooseMainControl();

	/**
	 * Every control added through addControl, in insertion order. getControls returns this live
	 * list.
	 */
	private List<IMainScreenControlView> mainScreenControls = new ArrayList<IMainScreenControlView>();

	@Override
	public void onControlSizeChanged(final IMainScreenControlView control) {
	}

	// =========================== UI CONTROLS END ================

	// =========================== EXCURSIA AUDIO BUTTONS CONTROLLER START

	private View buttonsPanel;
	/**
	 * setupButtons keeps exactly one of the three panels visible: playing buttons, paused buttons,
	 * or actions supplied by the current control.
	 */
	private View pausedButtonsPanel;
	private ViewGroup overridedButtonsPanel;

	private ToggleButton onOffButton;

	private View replay;

	private View skip;

	private View finishButton;

	private View goToDigestButton;

	protected abstract Intent getDigestActivityIntent();

	protected abstract void onProcessIntent(Intent intent);

	/**
	 * Replay and skip live inside the playing panel, while finish and digest live inside the
	 * paused panel. The bottom buttons and controls are added before the first button update so it
	 * can choose among them.
	 */
	private void initExAudioButtonsController() {
		buttonsPanel = findViewById(R.id.playerpane_buttons);
		pausedButtonsPanel = findViewById(R.id.playerpane_paused_buttons);
		overridedButtonsPanel = (ViewGroup) findViewById(R.id.overridedButtonsPanel);

		onOffButton = (ToggleButton) findViewById(R.id.bigonoffbutton);
		onOffButton.setOnClickListener(this);

		replay = buttonsPanel.findViewById(R.id.prevTrackButton);
		skip = buttonsPanel.findViewById(R.id.skipTrackButton);

		finishButton = pausedButtonsPanel.findViewById(R.id.finishButton);

		goToDigestButton = pausedButtonsPanel.findViewById(R.id.gotoDigest);

		replay.setOnClickListener(this);
		skip.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		goToDigestButton.setOnClickListener(this);

		initBottomButtons();

		onAddControls();

		updateButtonsState();
	}

	@Override
	public void addControl(IMainScreenControlView control) {
		// Every control is anchored to the bottom of the pane and starts GONE. Only showControl
		// makes one visible.
		View v = (View) control;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		controlsHolderPane.addView(v, lp);
		v.setVisibility(View.GONE);
		mainScreenControls.add(control);

	}

	protected abstract void onAddControls();

	public List<IMainScreenControlView> getControls() {
		return mainScreenControls;
	}

	protected abstract void initBottomButtons();

	@Override
	public abstract boolean isPrimaryControl(View control);

	public IMainScreenControlView getCurrentControl() {
		return (IMainScreenControlView) currentControl;
	}

	public boolean onControlBackAction() {

		boolean isProcessed = false;
		// Back closes only a secondary control. A primary control stays and the key goes on to the
		// page.
		if (currentControl != null && !isPrimaryControl(currentControl)) {
			if (currentControl != null) {

				hideSecondaryControl();
				isProcessed = true;
			}
		}
		return isProcessed;
	}

	@Override
	public void showControl(IMainScreenControlView control) {
		showControl((View) control);
	}

	@Override
	public boolean isHideAllControls() {
		return hideAllControls;
	}

	@Override
	public void setHideAllControls(boolean hideAllControls) {

		// Acts only on a real change. Turning it on hides the current control, and turning it off
		// lets updateButtonsState choose the main control again.
		if (this.hideAllControls != hideAllControls) {
			this.hideAllControls = hideAllControls;
			if (hideAllControls) {
				showControl((View) null);
			} else {
				updateButtonsState();
			}
		}
	}

	/**
	 * Example: with hideAllControls true, showControl(x) is ignored, while showControl(null) with
	 * a control open still hides it. currentControl changes at once. The hide and show callbacks
	 * run later, after their animations.
	 */
	protected synchronized void showControl(final View nextView) {

		if (!hideAllControls || (nextView == null && currentControl != null)) {
			SGLog.d(TAG, "Next control is: " + nextView);
			final View previous = currentControl;
			currentControl = nextView;

			// Showing the control that is already current does nothing except log its visibility.
			if (previous != currentControl) {

				if (previous != null) {

					if (previous instanceof IMainScreenControlView) {
						((IMainScreenControlView) previous).onStartHiding();
					}

					Runnable onHideControl = new Runnable() {

						@Override
						public void run() {
							// If the same view became current again before this delayed hide ran,
							// it is left visible.
							if (previous != currentControl)
								previous.setVisibility(View.GONE);
							controlsHolderPane.requestLayout();

							if (previous instanceof IMainScreenControlView) {
								((IMainScreenControlView) previous).onFinishedHiding();
							}

							SGLog.d(TAG, "Next control onHideControl");
						}
					};

					if (isControlsAnimationEnabled) {
						Animation out = AnimationUtils.loadAnimation(this, R.anim.mappoiitem_out);

						// This only logs that a running animation is being replaced.
						// clearAnimation below does the cancelling.
						if (previous.getAnimation() != null && !previous.getAnimation().hasEnded()) {
							SGLog.d(TAG, "Next control is: CANCELLING");
						}

						previous.clearAnimation();
						previous.startAnimation(out);

						// The outgoing control is not clickable while it animates out.
						out.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								previous.setClickable(false);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								previous.setClickable(true);
							}
						});

						// The hide runs after the out-animation's duration, so the view is gone
						// only once the animation has finished.
						controlsHolderPane.postDelayed(onHideControl, out.getDuration());
					} else {
						onHideControl.run();
					}

				}

				if (nextView != null) {
					if (nextView instanceof IMainScreenControlView) {
						((IMainScreenControlView) nextView).onStartShowing(0);

						if (((IMainScreenControlView) nextView).getBindedPageTag() != null) {
							// Switching to the bound page fires onPageSelected. Its tag matches
							// this control, so the control is not closed there.
							setCurrentPage(((IMainScreenControlView) nextView).getBindedPageTag(), true);
						}

					}
					// The incoming view becomes visible at once so the in-animation can be seen.
					// onFinishedShowing waits for the animation to end.
					nextView.setVisibility(View.VISIBLE);
					Runnable onShowControl = new Runnable() {

						@Override
						public void run() {
							controlsHolderPane.requestLayout();
							if (nextView instanceof IMainScreenControlView) {
								((IMainScreenControlView) nextView).onFinishedShowing();
							}

							// The page's bottom inset is recomputed only once the new control has
							// fully appeared.
							getCurrentPage().freeBottomSpace(getRecommendedPageBottom());

							if (currentControl != null) {
								currentControl.clearAnimation();
								controlsHolderPane.invalidate();
								SGLog.d(TAG, "Next control size A: " + currentControl.getTop() + " | " + currentControl.getBottom());
							}

						}
					};

					if (isControlsAnimationEnabled) {
						Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mappoiitem_in);

						nextView.clearAnimation();
						nextView.startAnimation(in);
						controlsHolderPane.postDelayed(onShowControl, in.getDuration());
					} else {
						onShowControl.run();
					}
				}

				if (currentControl != null) {
					SGLog.d(TAG, "Next control size E: " + currentControl.getTop() + " | " + currentControl.getBottom());
				}

				// This posts a refresh that may ask chooseMainControl again. When a secondary
				// control is current it only updates the buttons.
				updateButtonsState();
			} else {
				SGLog.d(TAG, "Next control is the same -> return ");
				if (currentControl != null)
					SGLog.d(TAG, "Next control is visible = " + (currentControl.getVisibility() == View.VISIBLE));
			}
		}
	}

	@Override
	public void hideSecondaryControl() {
		// A primary control stays. The button refresh that follows may still replace it with a new
		// main control.
		if (!isPrimaryControl(currentControl))
			showControl((View) null);

		updateButtonsState();
	}

	public void updateButtonsState() {
		if (excursiaService != null) {
			// View.post runs the body on the UI thread, whichever thread delivered the audio or
			// MLT event. The service check is repeated only here, before posting.
			controlsHolderPane.post(new Runnable() {

				@Override
				public void run() {

					IMainScreenControlView nextControl = chooseMainControl();
					// A primary control, or none, is replaced by the current main choice. An open
					// secondary control is left as it is.
					if (currentControl == null || isPrimaryControl(currentControl))
						showControl((View) nextControl);

					setupButtons();
				}
			});
		}
	}

	// =========================== EXCURSIA AUDIO BUTTONS CONTROLLER END

	// =========================== SGAudioPlayer listener - START

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void trackStarted(LocalizedPOI poi, int startTime, int playbackTime, String triggerTag) {
		// Every player event just refreshes the control and buttons, which read the state straight
		// from the service.
		updateButtonsState();
	}

	@Override
	public void trackPaused(LocalizedPOI poi, int position) {
		updateButtonsState();
	}

	@Override
	public void trackFinished(LocalizedPOI poi, boolean wasForcedToPlay) {
		updateButtonsState();
	}

	@Override
	public void playerIdle() {
		updateButtonsState();
	}

	@Override
	public void playbackError(LocalizedPOI poi, Throwable ex) {
		updateButtonsState();
	}

	// =========================== SGAudioPlayer listener - END

	// ============= on click listener for audio buttons of Excursia - START

	@Override
	public void onClick(View v) {
		// Click listeners are set only in initUI, which runs only with a service, so the service
		// is used directly.
		MainLogicThread mlt = excursiaService.getMLT();
		SGAudioManager audioManager = excursiaService.getAudioManager();

		if (v == onOffButton) {
			// A ToggleButton flips its checked state before calling the click listener, so
			// isChecked is the state the user just chose.
			if (onOffButton.isChecked()) {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "AudioButtons - Turn ON");

				if (mlt.canResume())
					mlt.resume();
			} else {
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "AudioButtons - Turn OFF");
				if (mlt.canPause())
					mlt.pause();
			}
		} else if (v == skip) {
			SGLog.log(SGLog.LogGroup.UI, "CLICK", "AudioButtons - Skip");
			if (audioManager.canSkip()) {
				audioManager.skip();
			}
		} else if (v == replay) {
			SGLog.log(SGLog.LogGroup.UI, "CLICK", "AudioButtons - Replay");
			if (audioManager.canRepeat()) {
				audioManager.repeat();
			} else if (excursiaService != null && audioManager.canForcePlay() && !mlt.getAudioHistory().isEmpty()) {
				// When the player cannot repeat, the last id in the audio history is loaded in the
				// user's language and force-played.
				playPOI(new LID(mlt.getAudioHistory().get(mlt.getAudioHistory().size() - 1), excursiaService.getAppState().getUserLang()));
			}
		} else if (v == finishButton) {
			SGLog.log(SGLog.LogGroup.UI, "CLICK", "Finish");
			// Cancel, which only pauses, leaves the excursion open through gotoDigest(false).
			// Confirm finishes it.
			new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
					.setTitleText(getString(R.string.confirm_finish_excursion))
					.setContentText(getString(R.string.finish_excursion_explanation))
					.setCancelText(getString(R.string.just_pause))
					.setConfirmText(getString(R.string.playerpane_finish))
					.showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							gotoDigest(false);
						}
					})
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							gotoDigest(true);
						}
					})
					.show();
		} else if (v == goToDigestButton) {
			SGLog.log(SGLog.LogGroup.UI, "CLICK", "Menu");
			gotoDigest(false);
		}
	}

	private void playPOI(LID poiId) {
		// When there is no previous task, or attach returns false, a new task is created.
		// Otherwise the existing task keeps running for this activity.
		if (loadPOITask == null || !loadPOITask.attach(this, true, true)) {
			loadPOITask = new DetachableAsyncTask<LID, LocalizedPOI, LocalizedPOI, ExcursiaMainActivity>() {

				@Override
				protected LocalizedPOI doInBackground(LID... params) {
					List<Integer> pois = new ArrayList<Integer>();
					pois.add(params[0].getId());
					// A single-id request. The result is looked up by the same id.
					LocalizedPOI poi = excursiaService.getDataProvider().getPOIs(pois, params[0].getLang()).get(params[0].getId());
					publishProgress(poi);
					return poi;
				}

				@Override
				protected void onProgressUpdate(LocalizedPOI... values) {
					super.onProgressUpdate(values);
					// Playback is started from the progress callback rather than from the
					// background method, with a manual trigger type.
					if (values != null && values.length > 0)
						excursiaService.getAudioManager().forcePlay(values[0], SGConstants.TRIGGER_TYPE_MANUAL);
				}

			};
			loadPOITask.execute(poiId);

		}
	}

	// ============= on click listener for audio buttons of Excursia - END

	// ============= some helper methods START ================

	private int getRecommendedPageBottom() {
		// 0 when no control is shown. Otherwise the control decides how much bottom space the page
		// should leave.
		return currentControl == null ? 0 : ((IMainScreenControlView) currentControl).getRecommendedPageBottom();
	}

	protected void setupButtons() {
		MainLogicThread mlt = excursiaService.getMLT();
		SGAudioManager audioManager = excursiaService.getAudioManager();

		// A control that hides the buttons or supplies its own actions takes over the bottom bar.
		// The override panel is rebuilt from scratch on each call.
		if (currentControl != null && (((IMainScreenControlView) currentControl).shouldHideButtons() || ((IMainScreenControlView) currentControl).overrideActions() != null)) {
			buttonsPanel.setVisibility(View.GONE);
			pausedButtonsPanel.setVisibility(View.GONE);
			overridedButtonsPanel.setVisibility(View.VISIBLE);
			overridedButtonsPanel.removeAllViews();
			Action[] overrActions = ((IMainScreenControlView) currentControl).overrideActions();
			if (overrActions != null && overrActions.length > 0) {
				for (int i = 0; i < overrActions.length; i++) {
					Action action = overrActions[i];
					Button b = (Button) LayoutInflater.from(this).inflate(R.layout.actionbutton, null);
					// A positive textId is taken as a string resource. Otherwise the literal text
					// is used.
					if (action.getTextId() > 0)
						b.setText(action.getTextId());
					else
						b.setText(action.getText());
					// Each button carries its Action as a tag. The click reads it back and runs
					// the callback only when both exist.
					b.setTag(action);
					b.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag() != null && ((Action) v.getTag()).getCallback() != null) {
								((Action) v.getTag()).getCallback().run();
							}
						}
					});
					overridedButtonsPanel.addView(b);
					// Separators go only between buttons, so three actions give button, separator,
					// button, separator, button.
					if (i + 1 < overrActions.length)
						LayoutInflater.from(this).inflate(R.layout.actionbutton_separator, overridedButtonsPanel);

				}
			}

		} else {
			if (mlt.getMLTState() == MainLogicThread.STATE_STARTED) {
				buttonsPanel.setVisibility(View.VISIBLE);
				pausedButtonsPanel.setVisibility(View.GONE);
				overridedButtonsPanel.setVisibility(View.GONE);
			} else {
				buttonsPanel.setVisibility(View.GONE);
				pausedButtonsPanel.setVisibility(View.VISIBLE);
				overridedButtonsPanel.setVisibility(View.GONE);
			}
		}

		// setChecked does not fire the click listener, so syncing the toggle here does not pause
		// or resume the thread.
		onOffButton.setChecked(mlt.getMLTState() == MainLogicThread.STATE_STARTED);

		// Replay stays enabled while history is not empty, matching the fallback to the last
		// history entry in onClick.
		replay.setEnabled((audioManager.canRepeat() || !mlt.getAudioHistory().isEmpty()));
		skip.setEnabled(audioManager.canSkip());
	}

	@Override
	public void MLTStateChanged(int oldState, int newState) {
		// A state change of the main logic thread, such as a pause or resume, decides between the
		// playing and paused panels.
		updateButtonsState();
	}

	public boolean isControlsAnimationEnabled() {
		return isControlsAnimationEnabled;
	}

	// ============= some helper methods END ================

	public void setControlsAnimationEnabled(boolean isControlsAnimationEnabled) {
		// Takes effect on the next showControl. Animations already running are not affected.
		this.isControlsAnimationEnabled = isControlsAnimationEnabled;
	}

	/**
	 * A RelativeLayout that wraps one page together with left and right switch buttons inflated
	 * from page_wrapper. The page is inserted at index 0, so it is drawn beneath the buttons and
	 * fills the wrapper.
	 */
	class PageWrapper extends RelativeLayout {
		ImageButton switchToLeft = null;
		View switchToLeftWrapper = null;
		ImageButton switchToRight = null;
		View switchToRightWrapper = null;
		List<View> activeViews = new ArrayList<View>();
		View page = null;

		public PageWrapper(Context context, View page) {
			super(context);

			this.page = page;
			LayoutInflater.from(context).inflate(R.layout.page_wrapper, this, true);

			switchToLeft = (ImageButton) findViewById(R.id.switchtoleft);
			switchToLeftWrapper = findViewById(R.id.switchtoleftwrapper);
			switchToRight = (ImageButton) findViewById(R.id.switchtoright);
			switchToRightWrapper = findViewById(R.id.switchtorightwrapper);

			// These four switch views are passed to pager.addActiveView in addPage.
			activeViews.add(switchToLeft);
			activeViews.add(switchToLeftWrapper);
			activeViews.add(switchToRight);
			activeViews.add(switchToRightWrapper);

			addView(page, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		}

		/**
		 * An icon of -1 keeps the current image. The page id becomes the button's view id, and -1
		 * equals View.NO_ID.
		 */
		void setSwitchToLeft(int visibility, OnClickListener click, int icon, int pageid) {
			switchToLeft.setVisibility(visibility);
			switchToLeft.setOnClickListener(click);
			if (icon != -1)
				switchToLeft.setImageResource(icon);

			switchToLeft.setId(pageid);
		}

		/**
		 * Same rules as setSwitchToLeft, applied to the right button.
		 */
		void setSwitchToRight(int visibility, OnClickListener click, int icon, int pageid) {
			switchToRight.setVisibility(visibility);
			switchToRight.setOnClickListener(click);
			if (icon != -1)
				switchToRight.setImageResource(icon);

			switchToRight.setId(pageid);
		}

		List<View> getActiveControls() {
			return activeViews;
		}

		/**
		 * Returns the wrapped view as given to the constructor. Callers cast it to
		 * IMainScreenPage.
		 */
		View getPage() {
			return page;
		}

	}

}
