/*
 * Loads bitmaps in a background task from a queue that callers can keep filling while it runs. A
 * work item is either an ImageView whose tag holds a picture id, or a bare id. Integer ids above
 * zero go to getPicture, and String ids are cached through cacheURLContent and then decoded from
 * the file. Bitmaps loaded for views are published and set on those views, while bitmaps for bare
 * ids are discarded. Once the task stops polling, it refuses new items.
 */
package net.obdemex.sg.ui.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.ImageView;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.obdemex.sg.MyAsyncTask;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.log.SGLog;

public class ImagesLoadTask extends MyAsyncTask<Void, Pair<Pair<Object, ImageView>, Bitmap>, Void> {

	private static final String TAG = "ImagesLoadTask";

	private DataProvider dataProvider;
	private int width;
	private int height;
	/**
	 * Set to false, under queueSync, when the worker finds the queue empty. It is also set to
	 * false in the finally block and on cancellation.
	 */
	private boolean allowAdding = true;
	private String lang;
	private Integer containerId;

	private ConcurrentLinkedQueue<Object> workitems = new ConcurrentLinkedQueue<Object>();

	/**
	 * Makes two pairs of steps atomic: poll-then-close and check-then-add. The concurrent queue
	 * alone only makes single calls atomic.
	 */
	private final Object queueSync = new Object();

	public ImagesLoadTask(DataProvider dataProvider, int width, int height,
						  String lang, Integer containerId) {
		super();
		this.dataProvider = dataProvider;
		this.width = width;
		this.height = height;
		this.lang = lang;
		this.containerId = containerId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!isCancelled()) {
			try {
				Object workitem = null;
				synchronized (queueSync) {
					workitem = workitems.poll();
				}
				try {
					while (workitem != null) {
						Bitmap picture = null;
						if (!isCancelled()) {
							boolean loadToView = workitem instanceof ImageView;
							Object pictureId = loadToView ? ((ImageView) workitem)
									.getTag() : workitem;
							try {
								if (pictureId != null) {
									File pictureFile = null;
									// Integer ids of zero or below, and ids of other types, load
									// nothing.
									if (pictureId instanceof Integer
											&& ((Integer) pictureId) > 0) {
										picture = dataProvider.getPicture(
												(Integer) pictureId, width,
												height, lang, containerId);
									} else if (pictureId instanceof String) {
										System.out.println(this + "LIH: process " + workitem);
										pictureFile = dataProvider
												.cacheURLContent(
														(String) pictureId,
														false);
										try {
											picture = BitmapFactory
													.decodeFile(pictureFile
															.getAbsolutePath());
											if (picture == null) {
												throw new Exception(
														"Cannot build bitmap from file");
											}
										} catch (Exception e) {
											// A file that cannot be decoded is deleted. The
											// picture stays null, so nothing is published for this
											// item.
											SGLog.error("", e);
											if (pictureFile != null) {
												pictureFile.delete();
											}
										}
									}
									if (picture != null) {
										// If the view's tag changed during loading, the bitmap is
										// recycled and null is published, which clears that view's
										// image.
										if (loadToView
												&& !pictureId
														.equals(((ImageView) workitem)
																.getTag())) {
											picture.recycle();
											picture = null;
										}
										if (isCancelled()) {
											break;
										}
										if (loadToView) {
											publishProgress(new Pair<Pair<Object, ImageView>, Bitmap>(
													new Pair<Object, ImageView>(
															pictureId,
															(ImageView) workitem),
													picture));
										}
									}
									if (isCancelled()) {
										break;
									}
								}
							} catch (Exception e) {
								SGLog.error(TAG, e);
							}
						} else {
							break;
						}
						synchronized (queueSync) {
							workitem = workitems.poll();
							// Because this runs under the same lock as addItem, a racing add
							// either gets queued before this poll or is refused.
							if (workitem == null) {
								allowAdding = false;
							}
						}
					}
					if (workitem == null) {
						System.out.println(this + "LIH: empty finish ");
					}
				} catch (Exception e) {
					SGLog.error(TAG, e);
				}
			} finally {
				allowAdding = false;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(
			Pair<Pair<Object, ImageView>, Bitmap>... values) {
		for (Pair<Pair<Object, ImageView>, Bitmap> pair : values) {
			Pair<Object, ImageView> innerPair = pair.first;
			Bitmap picture = pair.second;
			setImageToView(innerPair.second, picture, pair.first.first);
		}
	}

	protected void setImageToView(ImageView view, Bitmap image,
								  Object pictureId) {
		view.setImageBitmap(image);
		view.invalidate();
		System.out.println(this + "LIH: set " + pictureId + " to " + view);
	}

	public boolean addItem(Object view) {
		synchronized (queueSync) {
			if (allowAdding && !isCancelled()
					&& !getStatus().equals(AsyncTask.Status.FINISHED)) {
				workitems.add(view);
				System.out.println("LIH: ImagesLoadingTask.added " + view);
				return true;
			}
			return false;
		}
	}

	/**
	 * Stops at the first refused item and returns false, while the items before it stay queued.
	 * Java locks are reentrant, so the nested lock in addItem does not block.
	 */
	public boolean addItems(Collection viewsCollection) {
		synchronized (queueSync) {
			boolean result = true;
			for (Object view : viewsCollection) {
				result &= addItem(view);
				if (!result) {
					break;
				}
			}
			return result;
		}
	}

	@Override
	protected void onCancelled() {
		// Clears pending items and blocks new ones in a single locked step.
		synchronized (queueSync) {
			super.onCancelled();
			allowAdding = false;
			workitems.clear();
		}
	}
}
