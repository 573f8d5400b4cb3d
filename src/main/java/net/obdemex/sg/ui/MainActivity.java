/*
 * Abstract base activity for the main excursion screen, built around a bound ExcursiaService.
 * onResume binds the service when no reference is held. When the connection arrives, three
 * dispatcher proxies and a network listener are registered with the service's audio manager,
 * location provider, main logic thread and protocol helper, and init then runs on the UI thread.
 * Each dispatcher fans its events out to the activity and to every page passed to addPage.
 * Lifecycle calls are forwarded to the pages, and any serious exception finishes the excursion and
 * opens the digest screen from the subclass.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.obdemex.sg.DetachableAsyncTask;
import net.obdemex.sg.Dispatcher;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.network.ProtocolHelper;
import net.obdemex.sg.events.TrialLimitReached;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.injections.Injector;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.positioning2.SGLocationManager;
import net.obdemex.sg.ui.map.IMainScreenControlView;

public abstract class MainActivity extends FragmentActivity implements ServiceConnection, ExcursiaServiceHolder, SGLocationListener, IMainScreen, SGAudioPlayerListener, View.OnClickListener, MainLogicThread.MLTListener
{

  private static final String TAG = MainActivity.class.getName();
  
  
  
  protected ExcursiaService excursiaService = null;
  /**
   * Each dispatcher is cast to its listener interface when registered with the service, so a
   * single object serves both as the service-side listener and as the list that add() fills.
   */
  protected final Dispatcher.IDispatcher<SGAudioPlayerListener> audioDispatcher = (Dispatcher.IDispatcher) Dispatcher.createDispatcher(SGAudioPlayerListener.class);
  protected final Dispatcher.IDispatcher<MainLogicThread.MLTListener> mltDispatcher = (Dispatcher.IDispatcher) Dispatcher.createDispatcher(MainLogicThread.MLTListener.class);
  protected final Dispatcher.IDispatcher<SGLocationListener> locationDispatcher = (Dispatcher.IDispatcher) Dispatcher.createDispatcher(SGLocationListener.class);
  
  /**
   * Set by initUI. It stops a later reconnection from registering the dispatchers a second time,
   * and it gates out-of-area checks until pages exist.
   */
  protected boolean uiInited = false;

  
  /**
   * Acts only while the service is bound and the data provider is online. A network error shows
   * NO_NETWORK and ONLINE hides it, while any other status is ignored.
   */
  private ProtocolHelper.NetworkStatusListener networkStatusListener = new ProtocolHelper.NetworkStatusListener()
  {
    public void networkStatusChanged(int oldNetworkStatus, int newNetworkStatus)
    {
      if (excursiaService != null)
      {
        if (!excursiaService.getDataProvider().isOffline())
        {
          if (newNetworkStatus == ProtocolHelper.NETWORK_STATUS_NETWORK_ERROR)
            publishNotification(NotificationBar.NotificationType.NO_NETWORK);
          else if (newNetworkStatus == ProtocolHelper.NETWORK_STATUS_ONLINE)
            unpublishNotification(NotificationBar.NotificationType.NO_NETWORK);
        }
      }
    }
  };

  /**
   * Null until Injector.inject runs in onCreate.
   */
  @Inject
  Bus eventBus ;
  
  /**
   * Otto delivers this only while the activity is registered, which is between onCreate and
   * onDestroy.
   */
  @Subscribe
  public void connectionFailed(TrialLimitReached event) {
    Toast.makeText(this, "Trial is over", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    SGLog.d("EMA", "---------------------------- onCreate()");
    super.onCreate(savedInstanceState);

    // Injection must come before register, since eventBus is assigned here.
    Injector.inject(this);
    
    
    
    eventBus.register(this);
    
  }

  @Override
  protected void onDestroy()
  {
    SGLog.d("EMA", "---------------------------- onDestroy()");
    super.onDestroy();
    eventBus.unregister(this);
    // Pages are destroyed before the service listeners are removed.
    if(getPages() != null)
      for(IMainScreenPage page : getPages()){
        page.onDestroy();
      }
    // Listener removal failures are only logged. The finally block still unbinds, and any
    // exception from unbindService is ignored, as when the service was never bound.
    try
    {
      if (excursiaService != null)
      {
        excursiaService.getAudioManager().removeListener((SGAudioPlayerListener) audioDispatcher);
        excursiaService.getDataProvider().getProtocolHelper().removeNetworkStatusListener(networkStatusListener); 
        excursiaService.getLocationProvider().removeLocationListener((SGLocationListener) locationDispatcher);
        excursiaService.getMLT().removeListener((MainLogicThread.MLTListener) mltDispatcher);
      }
      else
        SGLog.d(TAG, "WARNING: excursiaService==null during .onDestroy(); Possible memory leak");
    }
    catch (Exception ex)
    {
      SGLog.error("Error during releasing map resources", ex);
    }
    finally
    {
      try
      {
        unbindService(this);
      }
      catch (Exception ex)
      {
      }
    }
  }

  protected abstract void onProcessIntent(Intent intent);
  
  @Override
  protected void onStop()
  {
    SGLog.d("EMA", "---------------------------- onStop()");
    super.onStop();
    // Dialogs are dismissed on stop and again on start, so none survives a trip to the background.
    dismissDialogs();
  }

  protected abstract void dismissDialogs();

  /**
   * dismissAllowingStateLoss is used because this runs from onStop, after state may have been
   * saved. The parameter hides the class TAG, so the error log is tagged with the dialog tag.
   */
  protected void dismissDialog(String TAG)
  {
    try
    {
      DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG);
      if (dialogFragment != null)
        dialogFragment.dismissAllowingStateLoss();
    }
    catch (Exception ex)
    {
      SGLog.e(TAG, "Error during dismissDialogs()" , ex);
    }
  }

  @Override
  protected void onPause()
  {
    if(getPages() != null)
      for(IMainScreenPage page : getPages()){
        page.onPause();
      }
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    try
    {
      super.onResume();
      // On first resume the service is bound, with BIND_AUTO_CREATE starting it if needed, and
      // pages are resumed later through onUIInited. Pages are resumed here only when the service
      // is already connected.
      if (excursiaService == null)
      {
        Intent serviceIntent = new Intent(this, ExcursiaService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
      }
      else
        if(getPages() != null)
          for(IMainScreenPage page : getPages()){
            page.onResume();
          }
    }
    catch (Exception ex)
    {
      handleBigException(ex);
    }
  }

  @Override
  protected void onStart()
  {
    try
    {
      SGLog.d("EMA", "---------------------------- onStart()");
      super.onStart();
      dismissDialogs();
      if(getPages() != null)
        for(IMainScreenPage page : getPages()){
          page.onShow();
        }
      // processIntent clears the activity intent afterwards, so a later onStart receives null and
      // does not handle the same intent twice.
      processIntent(getIntent());
    }
    catch (Exception ex)
    {
      handleBigException(ex);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // The new intent is handled directly without setIntent, so getIntent in a later onStart does
    // not return it.
    processIntent(intent);
  }

  protected void processIntent(Intent intent)
  {
    SGLog.d("EMA", "---------------------------- processIntent()");
    try
    {
      if (intent != null)
        onProcessIntent(intent);
      // Runs after each call, even when the intent was null.
      setIntent(null);
    }
    catch (Exception ex)
    {
      handleBigException(ex);
    }
  }

  /**
   * The order matters. Subclass elements and pages come first, with addPage putting pages into the
   * dispatchers. The activity itself is added next, then uiInited is set, and finally pages are
   * resumed. Without a bound service nothing happens.
   */
  protected void initUI()
  {
    if (excursiaService != null)
    {
      onCreateMainElements();
      onAddPages();
      mltDispatcher.add(this);
      audioDispatcher.add(this);
      locationDispatcher.add(this);
      uiInited = true;
      onUIInited();
    }
  }

  protected void onUIInited()
  {
    if(getPages() != null)
      for(IMainScreenPage page : getPages()){
        page.onResume();
      }
  }

  /**
   * With no current container the excursion is finished and the digest opened. Otherwise the main
   * logic thread is unsuspended, and NO_NETWORK is shown when online mode already has a network
   * error, because the listener reports only later changes.
   */
  private void initNonUI()
  {
    if (excursiaService != null)
    {
      if (excursiaService.getCurrentContainer() == null)
        gotoDigest(true);
      else
      {
        excursiaService.getMLT().unsuspend();
        if (!excursiaService.getDataProvider().isOffline() && excursiaService.getDataProvider().getProtocolHelper().getNetworkStatus() == ProtocolHelper.NETWORK_STATUS_NETWORK_ERROR)
          publishNotification(NotificationBar.NotificationType.NO_NETWORK);
      }
    }
  }

  /**
   * A null service or a missing container sends the user to the digest. Listeners are registered
   * only while uiInited is false, so reconnecting after the UI was built does not add them twice.
   * init is posted to the UI thread.
   */
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    SGLog.d(TAG, "---------------------------- onServiceConnected()");
    try
    {
      excursiaService = ((ExcursiaService.LocalBinder) service).getService();
      if (excursiaService == null)
      {
        SGLog.error("excursiaService == null", null);
        gotoDigest(true);
      }
      else if (excursiaService.getCurrentContainer() == null)
      {
        SGLog.error("Container is not set. Returning to digest.", null);
        gotoDigest(true);
      }
      else
      {
        if (!uiInited)
        {
          excursiaService.getAudioManager().addListener((SGAudioPlayerListener) audioDispatcher);
          excursiaService.getLocationProvider().addLocationListener((SGLocationListener) locationDispatcher);
          excursiaService.getMLT().addListener((MainLogicThread.MLTListener) mltDispatcher);
          excursiaService.getDataProvider().getProtocolHelper().addNetworkStatusListener(networkStatusListener);
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                init();
              }
              catch (Exception ex)
              {
                handleBigException(ex);
              }
            }
          });
        }
      }
    }
    catch (Exception ex)
    {
      handleBigException(ex);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
    // Only the reference is cleared, so the next onResume binds again.
    excursiaService = null;
    SGLog.d("EMA", "---------------------------- onServiceDisconnected()");
  }

  /**
   * With finish true, the subclass hook runs, the service finishes the excursion and the activity
   * closes. With false, the main logic thread is paused if it allows it. Exceptions are only
   * logged, so the digest intent is still started unless the subclass returns null.
   */
  private void gotoDigest(boolean finish)
  {
    try
    {
      if (excursiaService != null)
      {
        if (finish)
        {
          onFinishExcursion();
          excursiaService.finishExcursion(true);
          finish();
        }
        else
        {
          if (excursiaService.getMLT().canPause())
            excursiaService.getMLT().pause();
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("EMA", "Exception handled:", ex);
    }
    Intent intent = getDigestActivityIntent();
    if (intent != null)
      startActivity(intent);
  }

  protected abstract Intent getDigestActivityIntent();

  protected void onFinishExcursion()
  {

  }

  /**
   * Back is offered to the current page first. If the page does not consume it and the default
   * page is not showing, the default page is selected and the key is consumed. Back or Home
   * otherwise dismisses dialogs, shows a toast while the thread is STARTED, logs the click and
   * falls through to the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (getCurrentPage() != null)
        if (getCurrentPage().onBack())
          return true;
      if (!isCurrentPage(getDefaultPageTag()))
      {
        setCurrentPage(getDefaultPageTag(), true);
        return true;
      }
    }
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
    {
      dismissDialogs();
      if (excursiaService != null && excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_STARTED)
        Toast.makeText(getApplicationContext(), R.string.excursiaisrunning, Toast.LENGTH_SHORT).show();
      if (keyCode == KeyEvent.KEYCODE_BACK)
        SGLog.log(SGLog.LogGroup.UI, "CLICK", "EMA - Back");
      else if (keyCode == KeyEvent.KEYCODE_HOME)
        SGLog.log(SGLog.LogGroup.UI, "CLICK", "EMA - Home");
    }
    return super.onKeyUp(keyCode, event);
  }

  public ExcursiaService getExcursiaService()
  {
    return excursiaService;
  }

  /**
   * Every caught exception in the lifecycle and connection paths ends here, which finishes the
   * excursion and leaves the screen.
   */
  protected void handleBigException(Exception exception)
  {
    SGLog.error("Global exception in MapActivity. Probably inconsistent service state.", exception);
    gotoDigest(true /* finish */);
  }

  public abstract Object getDefaultPageTag();

  /**
   * The base versions of these notification hooks do nothing. Subclasses that show a notification
   * bar override them.
   */
  public void publishNotification(NotificationBar.NotificationType notification)
  {
    
  }

  public void publishNotification(NotificationBar.Notification notification)
  {
    
  }

  public void unpublishNotification(NotificationBar.NotificationType notification)
  {
    
  }

  public void unpublishNotification(NotificationBar.Notification notification)
  {
    
  }
  
  public void unpublishNotification(NotificationBar.NotificationGroup notification)
  {

  }

  protected abstract void onCreateMainElements();

  protected abstract void onAddPages();
  
  /**
   * The UI is built first, so pages are registered before the logic thread is unsuspended and
   * before any notification is published.
   */
  protected void init(){
    initUI();
    initNonUI();
  }

  @Override
  public void locationUpdated(String locationProviderTag, Location currentLocation)
  {
    if (uiInited)
      checkOutOfAreaStatus();
  }

  /**
   * A fix clears the whole GPS notification group. Without one, LOW_GPS shows the counts, for
   * example satFixed 3 and satTotal 8 append ": 3/8".
   */
  @Override
  public void gpsStateChanged(String locationProviderTag, SGGPSState gpsState)
  {
    if (gpsState.fixed)
      unpublishNotification(NotificationBar.NotificationGroup.GPS);
    else
    {
      String message = getResources().getString(R.string.satellite_status_notification);
      publishNotification(new NotificationBar.Notification(NotificationBar.NotificationType.LOW_GPS, message + ": " + gpsState.satFixed + "/" + gpsState.satTotal));
    }
  }

  /**
   * Long.MAX_VALUE means inside the zone. The first fix outside makes now minus MAX_VALUE
   * negative, so only the start time is set. With a start at 1,000,000 ms, an update at 1,030,000
   * gives 30,000 and no notification. One at 1,061,000 gives 61,000, which is over 60000, so
   * OUT_OF_AREA is published on that update and each later one. A missing location or a fix back
   * inside resets the start and unpublishes. A null map zone counts as inside.
   */
  private void checkOutOfAreaStatus()
  {
    SGLocationManager locationManager = excursiaService.getLocationProvider();
    Location currentLocation = locationManager.getCurrentLocation();
    if (currentLocation != null)
    {
      LocalizedContainer container = excursiaService.getCurrentContainer();
      if (container != null)
      {
        Geometry mapZone = container.getMapZone();
        if (mapZone != null && !IntersectionOp.intersects(mapZone, currentLocation))
        {
          if (System.currentTimeMillis() - outOfAreaStartTime > 60000)
            publishNotification(NotificationBar.NotificationType.OUT_OF_AREA);
          else if (outOfAreaStartTime == Long.MAX_VALUE)
            outOfAreaStartTime = System.currentTimeMillis();
        }
        else if (outOfAreaStartTime != Long.MAX_VALUE)
        {
          outOfAreaStartTime = Long.MAX_VALUE;
          unpublishNotification(NotificationBar.NotificationType.OUT_OF_AREA);
        }
      }
    }
    else
    {
      if (outOfAreaStartTime != Long.MAX_VALUE)
      {
        outOfAreaStartTime = Long.MAX_VALUE;
        unpublishNotification(NotificationBar.NotificationType.OUT_OF_AREA);
      }
    }
  }

  private long outOfAreaStartTime = Long.MAX_VALUE;
  
  /**
   * Subclasses call this from onAddPages, so each page receives audio, location and logic-thread
   * events alongside the activity.
   */
  protected void addPage(IMainScreenPage page, Object tag){
    audioDispatcher.add(page);
    locationDispatcher.add(page);
    mltDispatcher.add(page);
  }

  @Override
  public void onControlSizeChanged(IMainScreenControlView control){}

  @Override
  public Context getContext()
  {
    return this;
  }
  /**
   * These audio callbacks are empty here. They arrive through audioDispatcher, and subclasses
   * override them to react.
   */
  @Override
  public void trackStarted(LocalizedPOI locPOI, int playbackTime, int size, String type)
  {
  }
  @Override
  public void trackPaused(LocalizedPOI locPOI, int playbackTime)
  {
  }
  @Override
  public void trackFinished(LocalizedPOI locPOI, boolean trackFinishedSuccesfully)
  {
  }
  @Override
  public void playerIdle()
  {
  }
  @Override
  public void playbackError(LocalizedPOI pointOfInterest, Throwable ex)
  {
  }

  @Override
  public void onClick(View v){}
  
  /**
   * Reused when attach(this, true, true) succeeds. Otherwise a new task is started.
   */
  private DetachableAsyncTask<LID, LocalizedPOI, LocalizedPOI, MainActivity> loadPOITask;
  private void playPOI(LID poiId)
  {
    if (loadPOITask == null || !loadPOITask.attach(this, true, true))
    {
      loadPOITask = new DetachableAsyncTask<LID, LocalizedPOI, LocalizedPOI, MainActivity>()
      {
        // Loads the single POI for the id and language, then publishes it so onProgressUpdate
        // starts manual playback on the UI thread.
        protected LocalizedPOI doInBackground(LID... params)
        {
          List<Integer> poiIds = new ArrayList<Integer>();
          poiIds.add(params[0].getId());
          LocalizedPOI poi = excursiaService.getDataProvider().getPOIs(poiIds, params[0].getLang()).get(params[0].getId());
          publishProgress(poi);
          return poi;
        }

        protected void onProgressUpdate(LocalizedPOI... values)
        {
          super.onProgressUpdate(values);
          if (values != null && values.length > 0)
            excursiaService.getAudioManager().forcePlay(values[0], SGConstants.TRIGGER_TYPE_MANUAL);
        }
      };
      loadPOITask.execute(poiId);
    }
  }

}
