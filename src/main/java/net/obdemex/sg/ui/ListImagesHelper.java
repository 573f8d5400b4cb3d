/*
 * Keeps decoded bitmaps in a map keyed by picture id and fills ImageViews from it. A scaled
 * placeholder is shown while a background ImagesLoadTask fetches any missing image. One loading
 * task is shared. New requests are added to it while its status is not FINISHED, and a fresh task
 * is started otherwise. Results from loadImage's task go into the map and reach a view only if the
 * view's tag still names the same id. clear and setDataProvider cancel the shared task.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.obdemex.sg.R;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.tasks.ImagesLoadTask;

public class ListImagesHelper
{
  private DataProvider dataProvider;
  private int imageWidth;
  private Bitmap imageStub;
  private int imageHeight;
  private BaseAdapter listener;
  /**
   * containerId and lang stay null when the five-argument constructor is used, and are passed
   * unchanged to each new ImagesLoadTask.
   */
  private Integer containerId;
  private String lang;
  /**
   * The task currently accepting work. It is replaced once it reports FINISHED or refuses new
   * items, and it is set to null after cancel.
   */
  private ImagesLoadTask imagesLoadingTask = null;
  /**
   * Bitmaps in this map are recycled by removeImage and clear, so a view still showing one must be
   * rebound before it is drawn again.
   */
  private Map<Object, Bitmap> bitmapCache = new HashMap<Object, Bitmap>();

  /**
   * buildImageStub reads imageWidth and imageHeight, so it must run after they are assigned. Both
   * must be positive, because Bitmap.createScaledBitmap rejects a zero or negative size.
   */
  public ListImagesHelper(Context ctx, DataProvider dataProvider, Integer containerId, String lang, int imageWidth, int imageHeight, BaseAdapter listener)
  {
    this.dataProvider = dataProvider;
    this.containerId = containerId;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.lang = lang;
    this.listener = listener;
    buildImageStub(ctx);
  }

  public ListImagesHelper(Context context, DataProvider dataProvider, int imageWidth, int imageHeight, BaseAdapter listener)
  {
    this(context, dataProvider, null, null, imageWidth, imageHeight, listener);
  }

  public Bitmap getImageStub()
  {
    return imageStub;
  }
  
  /**
   * Returns null when the id was never cached or was removed, and it may return a bitmap that has
   * already been recycled.
   */
  public Bitmap getImage(Object pictureId){
    return bitmapCache.get(pictureId);
  }
  
  /**
   * A null id leaves the view untouched. Otherwise the width is forced to imageWidth and the
   * height fills the parent, and one of three cases follows: not cached, cached but recycled, or
   * usable.
   */
  public void setImageToView(ImageView view, Object imageId)
  {
    if (imageId != null)
    {
      Bitmap picture = getImage(imageId);
      // Setting the tag first makes loadImage's tag guard pass for this id, and lets the async
      // result check that the view was not reused for another row.
      view.setTag(imageId);
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      lp.width = imageWidth;
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
      view.setLayoutParams(lp);
      if (picture == null)
      {
        view.setImageBitmap(getImageStub());
        loadImage(imageId, view);
      }
      else if (picture.isRecycled())
      {
        // A recycled entry cannot be drawn, so the placeholder is shown, the stale entry is
        // dropped and the image is requested again.
        view.setImageBitmap(getImageStub());
        removeImage(imageId);
        loadImage(imageId, view);
      }
      else
      {
        view.setImageBitmap(picture);
      }
    }
  }
  
  /**
   * Does nothing for an unknown id. A found bitmap is removed before it is recycled, so later
   * lookups miss it.
   */
  public void removeImage(Object pictureId)
  {
    Bitmap bitmap = bitmapCache.get(pictureId);
    if (bitmap != null)
    {
      bitmapCache.remove(pictureId);
      bitmap.recycle();
    }
  }
  
  /**
   * Queues a batch of ids. Any exception from addItems on a running task is swallowed and treated
   * as a refusal, which starts a new task. notifyMe is told at once, not when the images arrive.
   */
  @SuppressWarnings("rawtypes")
  public void cacheImages(BaseAdapter notifyMe, Collection pictureIds)
  {
    boolean added = false;
    if (imagesLoadingTask != null && imagesLoadingTask.getStatus() != AsyncTask.Status.FINISHED)
    {
      try
      {
        added = imagesLoadingTask.addItems(pictureIds);
      }
      catch (Exception ise)
      {
      }
    }
    if (!added)
    {
      imagesLoadingTask = new ImagesLoadTask(dataProvider, imageWidth, imageHeight, lang, containerId);
      imagesLoadingTask.addItems(pictureIds);
      imagesLoadingTask.executeOnExecutor(dataProvider.getExecutor());
    }
    if (notifyMe != null)
      notifyMe.notifyDataSetChanged();
  }
  
  /**
   * A view whose tag already names a different id is skipped. For example, a view tagged "A" and
   * asked for "B" returns with no load. A null tag is claimed for pictureId.
   */
  public void loadImage(final Object pictureId, ImageView view)
  {
    if (view.getTag() != null && !pictureId.equals(view.getTag()))
      return;
    view.setTag(pictureId);
    Bitmap bitmap = bitmapCache.get(pictureId);
    if (bitmap != null)
    {
      view.setImageBitmap(bitmap);
    }
    else
    {
      boolean added = false;
      if (imagesLoadingTask != null && imagesLoadingTask.getStatus() != AsyncTask.Status.FINISHED)
      {
        try
        {
          added = imagesLoadingTask.addItem(view);
        }
        catch (Exception ise)
        {
          SGLog.e("ListImageHelper", "", ise);
        }
      }
      if (!added)
      {
        SGLog.d("ListImageHelper", "new ImagesLoadingTask started for " + pictureId);
        // Override of the result callback. A non-null image is cached under its id. It is drawn
        // only if the view still carries that id, and then the adapter is asked to refresh. A null
        // image is not cached, so a later call retries it.
        imagesLoadingTask = new ImagesLoadTask(dataProvider, imageWidth, imageHeight, lang, containerId)
        {
          protected void setImageToView(ImageView iview, Bitmap image, Object pid)
          {
            if (image != null)
            {
              bitmapCache.put(pid, image);
              if (pid.equals(iview.getTag())){
                super.setImageToView(iview, image, pid);
              }
              if (listener != null)
                listener.notifyDataSetChanged();
            }
          }
        };
        imagesLoadingTask.addItem(view);
        imagesLoadingTask.executeOnExecutor(dataProvider.getExecutor());
      }
    }
  }
  
  private void buildImageStub(Context context)
  {
    // Decodes the placeholder resource and scales it to the image size without filtering.
    imageStub = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.image_placeholder), imageWidth, imageHeight, false);
  }

  /**
   * Cancelling the running task keeps pending loads from using the old provider, while already
   * cached bitmaps are kept.
   */
  public void setDataProvider(DataProvider provider)
  {
    this.dataProvider = provider;
    if(imagesLoadingTask!=null){
      imagesLoadingTask.cancel(true);
      imagesLoadingTask = null;
    }
  }

  /**
   * Cancels loading first, so the map is not refilled while it is being recycled and emptied.
   */
  public void clear()
  {
    if(imagesLoadingTask!=null){
      imagesLoadingTask.cancel(true);
      imagesLoadingTask = null;
    }
    for(Bitmap bitmap: bitmapCache.values()){
      bitmap.recycle();   
    }
    bitmapCache.clear();
  }

}
