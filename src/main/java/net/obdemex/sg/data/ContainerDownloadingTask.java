/*
 * Downloads one container's offline content (map tiles, POI lists, POIs, picture and audio
 * packages) on a background thread and records its disk state in AppState. doInBackground
 * registers the task in a static map keyed by LID and estimates the download size. It then blocks
 * until agreeWithDataSize or disagreeWithDataSize wakes it, and fetches each package in turn,
 * checking for cancellation between steps. A runnable on the data provider's executor publishes
 * percent progress from the traffic counter while the task runs. Cancellation, errors and a
 * missing container or area delete the container's stored data; success marks it loaded and posts
 * a notification.
 */
package net.obdemex.sg.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.AppState;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.FileUtils;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.SGExceptions;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.TileUtility;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.DigestActivity;
import net.obdemex.sg.ui.ImagesSizeHelper;

/**
 * AsyncTask for downloading container.
 */
public class ContainerDownloadingTask extends AsyncTask<Void, Object, Boolean> implements DataProvider.Cancelable {

	/**
	 * Synchronized because doInBackground adds and removes entries on a worker thread while other
	 * threads read them; an entry exists only while doInBackground runs, since the finally block
	 * removes it.
	 */
	private static final Map<LID, ContainerDownloadingTask> activeTasks = Collections.synchronizedMap(new HashMap<LID, ContainerDownloadingTask>());

	private static final String TAG = ContainerDownloadingTask.class.getName();

	private LID containerLID;

	private ExcursiaService service = null;
	private DataProvider dataProvider = null;

	private AppState appState = null;
	private Handler handler = null;

	/**
	 * Read both by calculateContentSize and by doInBackground, so the size estimate covers exactly
	 * the packages that are downloaded.
	 */
	boolean loadMap = true;
	boolean loadPictures = true;
	boolean loadAudio = true;
	boolean loadWiki = false;

	/**
	 * Replaced only when the container has a map zone and loadMap is set; each bound is then the
	 * description's zoom capped at MAX_OFFLINE_ZOOM, so a range of 12 to 18 with a cap of, say, 16
	 * becomes 12 to 16.
	 */
	int minZoom = 14;
	int maxZoom = 14;
	MapDescription mapDescription = MapDescription.DEFAULT;

	/**
	 * Traffic counter value at start; progress and the logged total are differences from it, and
	 * estimatedTrafficValue is the progress denominator.
	 */
	long initalTrafficValue = 0;
	long estimatedTrafficValue = 0;

	/**
	 * Handshake between the background thread waiting for size confirmation and the caller of
	 * agreeWithDataSize or disagreeWithDataSize.
	 */
	final Object waitObject = new Object();
	boolean agreeWithDataSize = false;

	private ContainerState containerState = null;
	/**
	 * Kept so repeatLastPublish can send the same values again.
	 */
	private Object[] lastProgressUpdate = null;

	private Point bigImageSize = null;
	private Point smallImageSize = null;

	/**
	 * Container id of the last success notification, or NO_ID after cancelNotification; written
	 * from worker threads.
	 */
	public static Integer lastShownNotification = SGConstants.NO_ID;

	/**
	 * Returns the synchronized map's live key view, which must be iterated while synchronized on
	 * that map.
	 */
	public static Collection<LID> getActiveLIDs() {
		return activeTasks.keySet();
	}

	public static ContainerDownloadingTask getTask(LID lid) {
		return activeTasks.get(lid);
	}
	
	// constructors
	public ContainerDownloadingTask(final ExcursiaService service_, LID containerId) {
		this.containerLID = containerId;
		this.service = service_;
		this.dataProvider = service_.getDataProvider();
		this.appState = service_.getAppState();
	}

	public LID getContainerLID(){
		return containerLID;
	}

	public Object[] getLastProgressUpdate(){
		return lastProgressUpdate;
	}

	/**
	 * Turns cancellation into TaskCancelledException so doInBackground unwinds into its cancel
	 * catch, which deletes partial data.
	 */
	private void checkCancelled(){
		if (isCancelled()){
			throw new TaskCancelledException();
		}
	}

	@Override
	protected void onPreExecute() {
		// handler
		super.onPreExecute();
		// Created on the thread running onPreExecute, so Runnables posted from doInBackground's
		// finally block run on that thread.
		handler = new Handler();
	}

	protected void onProgressUpdate(Object... values){
		// Stored before anything else so repeatLastPublish always has the newest values.
		lastProgressUpdate = values;
		super.onProgressUpdate(values);
	}

	public void repeatLastPublish(){
		if (lastProgressUpdate != null){
			// Does nothing until the first progress update has been published.
			publishProgress(lastProgressUpdate);
		}
	}

	/**
	 * Hook for subclasses; doInBackground calls it only for errors that happen while the task is
	 * not cancelled.
	 */
	protected void onError(Exception ex){
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			activeTasks.put(containerLID, this);
			SGLog.log(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Started; Container lid = " + containerLID);

			initalTrafficValue = dataProvider.getProtocolHelper().getTrafficCounter();
			this.bigImageSize = ImagesSizeHelper.getBigImageSize(service);
			this.smallImageSize = ImagesSizeHelper.getSmallImageSize(service);
			final long startTime = System.currentTimeMillis();

			// Initialization
			if (dataProvider.isOffline()){
				// Returns before containerState is loaded, so no data is deleted and the stored
				// disk state stays as it was.
				publishProgress("Error", 0);
				return Boolean.FALSE;
			}
			this.containerState = appState.getContainerState(containerLID);
			// Stored at once so other readers of AppState see the container as loading.
			this.containerState.setDiskState(ContainerState.DISK_STATE_LOADING);
			appState.putContainerState(containerState);

			checkCancelled();

			publishProgress("Loading", 0, containerState);
			//Prepare everything
			dataProvider.getDBHelper().deleteContainerData(containerLID.getId(), containerLID.getLang());
			// cacheContainers returns a map keyed by container id; a null entry means the
			// container was not found and the download stops.
			LocalizedContainer container = dataProvider.cacheContainers(containerLID.getLang(), containerLID.getId()).get(containerLID.getId());
			if (container == null){
				deleteLoadedData();
				publishProgress("Error", 0);
				return Boolean.FALSE;
			}
			checkCancelled();

			//use map description from container, not from app config
			mapDescription = container.getMapDescription();
			if (mapDescription == null){ 
				mapDescription = MapDescription.DEFAULT;
			}
			if (container.getMapZone() != null && loadMap){
				minZoom = Math.min(SGConstants.MAX_OFFLINE_ZOOM, mapDescription.getMinZoom());
				maxZoom = Math.min(SGConstants.MAX_OFFLINE_ZOOM, mapDescription.getMaxZoom());
			}

			//Calculate content size
			estimatedTrafficValue = calculateContentSize();
			// The default implementation agrees at once; an override can ask first and later call
			// agreeWithDataSize or disagreeWithDataSize.
			onDataSizeCalculated(estimatedTrafficValue);

			//Waiting for data size confirmation
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Waiting for size confirmation");
			// Wakes on notify or after one second, so cancellation is noticed even if no one ever
			// answers.
			do {
				synchronized(waitObject){
					waitObject.wait(1000);
				}
			}
			while( !isCancelled() && !agreeWithDataSize );

			checkCancelled();
			if (!agreeWithDataSize){
				throw new TaskCancelledException();
			}
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Continue loading");

			//Periodic progress notification
			dataProvider.getExecutor().execute(progressNotificationRunnable);
			checkCancelled();

			//Load map package and poi lists of the container zone
			if (container.getMapZone() != null){
				// map content
				if (loadMap){
					SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start loading map package");
					System.gc();
					// Passing this lets the data provider poll cancellation; a false result during
					// cancellation is left to the next checkCancelled.
					boolean result = dataProvider.cacheMapPackage(mapDescription.getNameForScreenDensity(service), containerLID.getId(), minZoom, maxZoom, this);
					if (!result && !this.isCancelled()){
						throw new SGException("Can't load map package");
					}
					SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done loading map package");
				}
				checkCancelled();

				// poi lists
				for (int zoom = Math.min(SGConstants.BASE_ZOOM, mapDescription.getMinZoom()); zoom <= Math.min(SGConstants.BASE_ZOOM, mapDescription.getMaxZoom()); zoom++){
					// The tile rectangle covering the container's zone at this zoom gives the tile
					// bounds passed to loadPOILists.
					Rect area = TileUtility.PolygonToTileRect((Polygon) container.getZone(), zoom);
					SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start loading poi lists");
					dataProvider.loadPOILists(area.top, area.left, area.bottom, area.right, zoom, container.getId());
					// Drops cached data after each zoom so the lists are not kept in memory across
					// the loop.
					dataProvider.clearCache();
					checkCancelled();
					SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done loading poi lists");
				}
				System.gc();
			}
			checkCancelled();

			//Load the area of this container
			LocalizedContainer area = dataProvider.getAreas(containerLID.getLang(), container.getAreaId()).get(container.getAreaId());
			if (area == null){
				deleteLoadedData();
				publishProgress("Error", 0);
				return Boolean.FALSE;
			}

			//Load content of this container (pois)
			checkCancelled();
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start loading pois");
			// Called for its caching effect; the returned POIs are not used here.
			dataProvider.getPOIs(containerLID.getId(), containerLID.getLang());
			dataProvider.clearCache();
			checkCancelled();
			System.gc();
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done loading pois");

			// pictures
			if (loadPictures){
				SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start loading picture package");
				System.gc();
				File pictures = dataProvider.getDBHelper().getPictureDirectory(containerLID.getLang(), containerLID.getId());
				// The old directory is removed so scalePictureDirectory only sees freshly
				// downloaded files.
				FileUtils.deleteRecursive(pictures);
				boolean result = dataProvider.cachePicturePackage(containerLID.getId(), bigImageSize.x, bigImageSize.y, containerLID.getLang(), this);
				SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done loading picture package");
				if (!result){
					if (!this.isCancelled()){
						throw new SGException("Can't load picture package");
					}
				}
				else{
					// Scaling runs only on success; on failure during cancellation the next
					// checkCancelled ends the task.
					scalePictureDirectory(pictures);
				}
			}
			checkCancelled();

			// audio
			if (loadAudio){ 
				SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start loading audio package");
				System.gc();
				boolean result = dataProvider.cacheAudioPackage(containerLID.getId(), containerLID.getLang(), SGConstants.APP_CONFIG.getAudioFormat(), this);
				if (!result && !this.isCancelled()){
					throw new SGException("Can't load audio package");
				}
				SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done loading audio package");
			}
			System.gc();
			checkCancelled();

			publishProgress("Done", 100);
			SGLog.log(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER_DONE", "Container lid = " + containerLID);
			SGLog.debug(SGLog.LogGroup.NETWORK, "Total traffic: " + 
					(dataProvider.getProtocolHelper().getTrafficCounter() - initalTrafficValue) / 1048576L + "Mb");
			SGLog.debug(SGLog.LogGroup.NETWORK, "Total time: " + (System.currentTimeMillis() - startTime) / 60000 + "min");

			// The container counts as loaded only after every selected step has finished.
			containerState.setDiskState(ContainerState.DISK_STATE_LOADED);
			appState.putContainerState(containerState);
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Container state now is: " + appState.getContainerState(containerLID).toString());
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "AppState: " + appState.toString());
			showNotification(container);
		} 
		catch (TaskCancelledException ex){
			// Reached through checkCancelled or the explicit throw after the wait loop.
			deleteLoadedData();
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Task cancelled");
			return Boolean.FALSE;
		}
		catch (Exception e) {
			SGLog.error(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Error loading container", e);
			deleteLoadedData();
			// Errors raised while the task is cancelled are only logged, not passed to onError.
			if (!this.isCancelled()){
				onError(e);
			}
			return Boolean.FALSE;
		}
		finally {
			// Runs on every exit path, including the early returns, so the task never stays listed
			// as active.
			activeTasks.remove(containerLID);
			if(android.os.Build.VERSION.SDK_INT <= 10 && isCancelled()){
				// Posts to the thread that ran onPreExecute.
				handler.post(new Runnable() {
					public void run() {
						onTaskCancelled();
					}
				});
			}
		} 
		return Boolean.TRUE;
	}

	public void onDataSizeCalculated(long dataSize_){
		agreeWithDataSize();
	}

	public void agreeWithDataSize(){
		SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "agreeWithDataSize");
		// The flag is set before notify so the woken thread leaves the wait loop.
		agreeWithDataSize = true;
		synchronized(waitObject){
			waitObject.notify();
		}
	}

	public void disagreeWithDataSize(){
		SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "disagreeWithDataSize");
		agreeWithDataSize = false;
		// cancel(false) only marks the task cancelled; the wait loop then exits and checkCancelled
		// throws.
		cancel(false);
		synchronized(waitObject){
			waitObject.notify();
		}
	}

	/**
	 * Publishes download progress from the traffic counter every few seconds.
	 */
	private final Runnable progressNotificationRunnable = new Runnable() {
		public void run() {
			// Polls every five seconds until the task finishes or is cancelled.
			while (getStatus() != AsyncTask.Status.FINISHED && !isCancelled()) {
				long currentTraffic = dataProvider.getProtocolHelper().getTrafficCounter();
				// Percent of the estimate already transferred, e.g. 30 MB of a 120 MB estimate
				// gives 25; it can exceed 100 because POI traffic is not in the estimate.
				int progress = Math.round((currentTraffic - initalTrafficValue) * 100.0f / estimatedTrafficValue);
				publishProgress("Loading", progress);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
			}
		}
	};

	/**
	 * Posts the notification at once without a picture; when the container has a picture, a second
	 * post with the same builder and id adds it as the large icon.
	 */
	private void showNotification(final LocalizedContainer container){
		if (container != null){
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Publishing success notification");

			final NotificationManager notificationManager =  service.getNotificationManager();

			String title = "Excursion downloaded";
			String description = "You can start '" + container.getName() + "' excursion now!";
			final Integer pictureId = container.getPictureId();
			Intent intent = new Intent(service, DigestActivity.class);
			intent.setComponent(new ComponentName(service, DigestActivity.class.getName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = null;
			if (intent != null) {
				pendingIntent = PendingIntent.getActivity(service, 0, intent, 0);
			}

			final NotificationCompat.Builder nb = new NotificationCompat.Builder(service)
			.setSmallIcon(R.drawable.statusbar)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setOnlyAlertOnce(true)
			.setOngoing(false);

			nb.setContentTitle(title);
			nb.setContentText(description);

			nb.setStyle(new NotificationCompat.BigTextStyle().bigText(description).setBigContentTitle(title));

			if (pictureId != null && !SGConstants.NO_ID.equals(pictureId)){
				//go async
				final int pictureIdCopy = pictureId;
				// The picture is fetched on the executor so the first notification is not held
				// back by it.
				dataProvider.getExecutor().execute(new Runnable(){
					public void run(){

						Bitmap bm = dataProvider.getPicture(pictureIdCopy, smallImageSize.x, smallImageSize.y, null, SGConstants.NO_ID);
						nb.setLargeIcon(bm);

						// The id is shared by all containers, so each success notification replaces
						// the previous one.
						notificationManager.notify(SGConstants.NOTIFICATION_ID_CONTAINER_STATE, nb.build());
						lastShownNotification = container.getId();
					}
				});
			}

			notificationManager.notify(SGConstants.NOTIFICATION_ID_CONTAINER_STATE, nb.build());
			lastShownNotification = container.getId();
			SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Done publishing success notification");
		}
	}

	/**
	 * This resets lastShownNotification and removes the shared container notification.
	 */
	public static void cancelNotification(NotificationManager manager){
		lastShownNotification = SGConstants.NO_ID;
		manager.cancel(SGConstants.NOTIFICATION_ID_CONTAINER_STATE);
	}

	/**
	 * Estimates count of bytes to download in full configuration.
	 * 
	 * @return
	 * Count of bytes.
	 * @throws SGExceptions.SGNetworkException 
	 */
	private long calculateContentSize() throws SGExceptions.SGNetworkException{
		// Sums the sizes of the selected packages; a non-positive size for any of them aborts the
		// whole estimate, and with no package selected the result is 0.
		long result = 0;
		//Network operation
		//Map package
		if (loadMap){
			long mapSize = dataProvider.sizeOfMapPackage(
					mapDescription.getNameForScreenDensity(service),
					containerLID.getId(),
					minZoom,
					maxZoom);
			if (mapSize <= 0){
				throw new SGExceptions.SGNetworkException("Can't estimate map package size");
			}
			result += mapSize;
			// Logged rounded to megabytes, e.g. 3,670,016 bytes is 3.5 MB and logs as 4Mb.
			SGLog.d(TAG, "Map package size = " + Math.round(mapSize / 1048576f) + "Mb");
		}
		//Picture package
		if (loadPictures){
			long picturesSize = dataProvider.sizeOfPicturePackage(containerLID.getId(), bigImageSize.x, bigImageSize.y, containerLID.getLang());
			if (picturesSize <= 0){
				throw new SGExceptions.SGNetworkException("Can't estimate picture package size");
			}
			result += picturesSize;
			SGLog.d(TAG, "Picture package size = " + Math.round(picturesSize / 1048576f) + "Mb");
		}
		//Audio package
		if (loadAudio){
			long audioSize = dataProvider.sizeOfAudioPackage(containerLID.getId(), containerLID.getLang(), SGConstants.APP_CONFIG.getAudioFormat());
			if (audioSize <= 0){
				throw new SGExceptions.SGNetworkException("Can't estimate audio package size");
			}
			result += audioSize;
			SGLog.d(TAG, "Audio package size = " + Math.round(audioSize / 1048576f) + "Mb");
		}
		//TODO: wiki package????
		return result;
	}

	@Override 
	protected final void onCancelled() {
		// This pairs with the SDK check in doInBackground's finally block, so onTaskCancelled runs
		// once per cancellation whatever the API level.
		if(android.os.Build.VERSION.SDK_INT > 10){
			onTaskCancelled();
		}
	}

	protected void onTaskCancelled(){
		// A task cancelled before doInBackground loaded the state has none yet. This runs on the
		// UI thread, where the progress is handed on directly, as publishProgress drops it once
		// the task is cancelled.
		if (containerState == null) {
			containerState = appState.getContainerState(containerLID);
		}
		containerState.setDiskState(ContainerState.DISK_STATE_NOT_LOADED);
		appState.putContainerState(containerState);
		onProgressUpdate("Cancelled", -1, containerState);
		super.onCancelled();
		SGLog.log(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER_CANCELLED", "Container lid = " + containerLID);
	}

	private void deleteLoadedData(){
		dataProvider.getDBHelper().deleteContainerData(containerLID.getId(), containerLID.getLang());
		// Relies on containerState having been loaded in doInBackground.
		containerState.setDiskState(ContainerState.DISK_STATE_NOT_LOADED);
		appState.putContainerState(containerState);
		publishProgress("Done", 100, containerState);
	}

	/**
	 * Expects each file to be named by its integer picture id; each is decoded, written at the
	 * small size, then either renamed into the big-size path or rescaled there.
	 */
	private void scalePictureDirectory(final File directory){
		SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "Start scaling pictures");
		List<File> childs = FileUtils.listRecursive(directory, new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});
		for (File each : childs){
			Bitmap bitmap = null;
			try {
				// Names that are not integers throw here and are skipped before any decoding.
				Integer id = Integer.valueOf(each.getName());

				// A null from decodeFile ends in the general catch below when its width is read.
				bitmap = BitmapFactory.decodeFile(each.getPath());

				// generate small pic
				File output = dataProvider.getDBHelper().getPictureFile(id, containerLID.getLang(), containerLID.getId(), smallImageSize.x, smallImageSize.y);
				scaleBitmap(bitmap, smallImageSize.x, smallImageSize.y, output);


				output = dataProvider.getDBHelper().getPictureFile(id, containerLID.getLang(), containerLID.getId(), bigImageSize.x, bigImageSize.y);
				// Renamed only when the downloaded image already has the exact big size; if the
				// rename fails, it is rescaled and the original deleted instead.
				if (bitmap.getWidth() == bigImageSize.x
						&& bitmap.getHeight() == bigImageSize.y
						&& each.renameTo(output)){
					// works well
				}
				else{
					scaleBitmap(bitmap, bigImageSize.x, bigImageSize.y, output);
					each.delete();
				}
			}
			catch (NumberFormatException e){
				// not a picture file, skip it
			}
			catch (OutOfMemoryError err){
				SGLog.e(TAG, "Error in scalePictureDirectory", err);
			}
			catch (Exception ex){
				SGLog.e(TAG, "Error in scalePictureDirectory", ex);
			}
			finally {
				// Frees the decoded pixels before the next file is decoded.
				if (bitmap != null) bitmap.recycle();
			}
		}
		SGLog.debug(SGLog.LogGroup.NETWORK, "LOADING_CONTAINER", "DOne scaling pictures");
	}

	private void scaleBitmap(Bitmap from, int width, int height, File output){
		Bitmap scaled = null;
		FileOutputStream fos = null;
		try {
			// Stretches to exactly width by height without filtering, so aspect ratio is not kept;
			// the result is written as JPEG at quality 90.
			scaled = Bitmap.createScaledBitmap(from, width, height, false);
			fos = new FileOutputStream(output); 
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		catch (OutOfMemoryError err){
			SGLog.e(TAG, "Error in scaleBitmap", err);
		}
		catch (IOException ioerr){
			SGLog.e(TAG, "Error in scaleBitmap", ioerr);
		}
		catch (Exception ex){
			SGLog.e(TAG, "Error in scaleBitmap", ex);
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					SGLog.e(TAG, "Error in scaleBitmap", e);
				}
			}
			if (scaled != null) scaled.recycle();
		}
	}

}
