/*
 * Shows a horizontally paged digest: a welcome page first, then one page per area, each listing
 * that area's containers as ContainerViews that show their disk and lock state. The digest data is
 * read from static fields of DigestSplashActivity; onStart checks that it exists (or returns to
 * the splash screen) and binds ExcursiaService. onServiceConnected takes the AppState, rebuilds
 * the pages, restores the last page, previews and offers the local area a second later, and starts
 * a background task for the extra page content. Every action on a ContainerView goes through
 * containerViewListener, which runs a chain of warning dialogs before it downloads, removes,
 * starts or continues an excursion, and then refreshes views through updateContainerViews and
 * updateMyTours. The static fields lastKey, isLocalAreaOffered, isContainersShown, digestExtras
 * and extrasLang outlive a single instance of the activity.
 */
package net.obdemex.sg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.AppState;
import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.Connectivity;
import net.obdemex.sg.DetachableAsyncTask;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.LocalizationHelper;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.ContainerRemoveTask;
import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.data.DigestExtra;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.guides.GuidesDigestExtra;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.payments.util.IabHelper;
import net.obdemex.sg.payments.util.IabResult;
import net.obdemex.sg.payments.util.Inventory;
import net.obdemex.sg.payments.util.PaymentDataTools;
import net.obdemex.sg.payments.util.Purchase;
import net.obdemex.sg.tutor.TutorScenarios;
import net.obdemex.sg.tutor.TutorWizard;
import net.obdemex.sg.ui.dialogs.LangSelectionDialogFragment;
import net.obdemex.sg.ui.tasks.ImagesLoadTask;

/**
 * Acts as the ServiceConnection for ExcursiaService, as the listener for the language dialog, and
 * as the holder other code asks for the bound service.
 */
public class DigestActivity extends FragmentActivity 
				implements ServiceConnection, LangSelectionDialogFragment.LangSelectionListener, ExcursiaServiceHolder {
	
	private static final String TAG = DigestActivity.class.getName();
	private static final String KEY_WELCOME = "KEY_WELCOME";
	private static final String KEY_MYTOURS = "KEY_MYTOURS";

	/**
	 * Stays null until onServiceConnected and is set back to null in onServiceDisconnected. Many
	 * paths check it before using the service.
	 */
	ExcursiaService excursiaService = null;
	
	/**
	 * Maps a page key to a built page view. instantiateItem reuses an entry before building a
	 * page. updateMyTours and DigestExtrasTask drop entries so those pages are built again.
	 */
	Map<Object,View> viewCache = new HashMap<>();

	LayoutInflater inflater = null;
	/**
	 * Holds the most recently started image load. onStop cancels it only if it has not finished.
	 */
	private ImagesLoadTask imagesLoadTask = null;
	
	private MyPager2 pager = null;
	private Button langButton = null;
	private Button enterCodeButton = null;
	private View logoButton = null;
	/**
	 * Copied from the service in onServiceConnected and null before then. Page builders and the
	 * container actions read container states from it.
	 */
	private AppState appState = null;
	
	/**
	 * Both values are copied from DigestSplashActivity's statics each time
	 * checkDigestDataReadyOrGoToSplash runs.
	 */
	private Digest digest = null;
	private DigestSplashActivity.DigestResult digestData = null;

	/**
	 * Static, so it is shared by every instance of the activity. DigestExtrasTask.onPostExecute
	 * writes it, loadExtrasIfNeeded clears it before a reload, and addExtras reads it while
	 * building area pages.
	 */
	private static List<DigestExtra> digestExtras = null;
	/**
	 * Holds the language that the current extras load was started for. loadExtrasIfNeeded compares
	 * it with digestData.lang.
	 */
	private static String extrasLang;
	private DigestExtrasTask digestExtrasTask = null;
	
	/**
	 * Static flag set once an area has been offered or an excursion has been started, so that no
	 * later offer is made while the process lives.
	 */
	private static boolean isLocalAreaOffered = false;
	/**
	 * Static flag that makes the second-page preview run only once. langSelected clears it so the
	 * preview runs again after a language change.
	 */
	private static boolean isContainersShown = false;
	
	/**
	 * Key of the page to return to. onPause and updateMyTours write it, and restoreLastPosition
	 * reads it or fills it from the container state.
	 */
	private static Object lastKey = null;
	
	/**
	 * Target size for the big images, computed once in onCreate and passed to each ImagesLoadTask.
	 */
	private Point imageSize = null;
	
	/**
	 * Guards the check and start in loadExtrasIfNeeded so that a second task is not started while
	 * one is being set up.
	 */
	private final Object extrasLock = new Object();
	/**
	 * Becomes true once the pager holds area pages. It is cleared when the splash data's language
	 * changes, so that updateUIWithContent(false) rebuilds the pages.
	 */
	private boolean isUIInitedWithData = false;

	/**
	 * Created for each purchase in buyAndDownload. onActivityResult passes billing results to it.
	 */
	private IabHelper iabHelper = null;

	/**
	 * digestData is still null in a new instance, so the initial adapter holds only the welcome
	 * page until onServiceConnected rebuilds it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.digestlayout);
		// The page builders in DigestPagerAdapter use this inflater.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageSize = ImagesSizeHelper.getBigImageSize(this);
		
		logoButton = findViewById(R.id.logoButton);
		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logo jumps back to the welcome page with animation.
				showFirstPage(true);
				SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: " + DigestActivity.this.getResources().getResourceName(view.getId()));
			}
		});
		pager = (MyPager2)findViewById(R.id.myPager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Show the container view tutorial once the first area page has settled
				if ((state == ViewPager.SCROLL_STATE_IDLE) 
						&& (pager.getPosition() == 1) 
							&& TutorWizard.isActual(DigestActivity.this,
													"digestContainerView",
													TutorScenarios.digestContainerView)) {
					TutorWizard.startIfActual(DigestActivity.this,
											  "digestContainerView",
											  TutorScenarios.digestContainerView);
				}
			}
		});
		// An adapter must exist before onPause, setPosition or getCurrentKey read
		// pager.getAdapter().
		updateUIWithContent(true);
	}

	/**
	 * The service is bound only when the digest data exists. Otherwise the check has already
	 * started the splash screen and finished this activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (checkDigestDataReadyOrGoToSplash()) {
			Intent serviceIntent = new Intent(this, ExcursiaService.class);
			// BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
			// onServiceConnected.
			bindService(serviceIntent, this, 
						Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * A purchase started by buyAndDownload returns here. The IabHelper gets the result first, and
	 * super handles it only when there is no helper or the helper did not consume it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SGLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))  {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			SGLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}	
	
	/**
	 * Called from both onStart and onResume. The data is read again each time, because the splash
	 * screen may have reloaded it in another language.
	 */
	private boolean checkDigestDataReadyOrGoToSplash() {
		// When the previous data and the new splash data differ in language, the pages must be
		// rebuilt. Clearing the flag lets the next updateUIWithContent(false) do that.
		if (digestData != null && DigestSplashActivity.digestData != null
					&& !digestData.lang.equals(DigestSplashActivity.digestData.lang)) {
			isUIInitedWithData = false;
		}
		digest = DigestSplashActivity.digest;
		digestData = DigestSplashActivity.digestData;
		// If either value is missing, the splash screen is started with CLEAR_TOP and NEW_TASK,
		// this activity finishes, and false tells the caller to skip binding or button setup.
		if ((digest == null) || (digestData == null)) {
			SGLog.error("No digest data in DigestActivity", null);
			Intent intent = new Intent(this, DigestSplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SGLog.log(SGLog.LogGroup.NONE, TAG, "onResume");
		if (checkDigestDataReadyOrGoToSplash()) {
			// setupLangButton does nothing if the button is not built yet or already shows this
			// language.
			setupLangButton(digestData.lang);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SGLog.log(SGLog.LogGroup.NONE, TAG, "onPause");
		// Remembers the current page key in the static lastKey, so that a recreated activity can
		// return to the same page through restoreLastPosition.
		if (pager.getAdapter().getCount() > 0) {
			lastKey = ((DigestPagerAdapter)pager.getAdapter()).getPageKey(pager.getPosition());
		}
	}
	
	/**
	 * onStop already unbinds, so this second unbind can throw. The empty catch absorbs that, and
	 * any other exception in the body.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			SGLog.log(SGLog.LogGroup.NONE, TAG, "onDestroy");
			unbindService(this);
		} catch (Exception ex) { }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.digest_menu, menu);
	    return true;
	}

	/**
	 * Only change_lang is handled here. Any other item goes to the superclass, whose return value
	 * is passed back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
	    switch (item.getItemId()) {
	    	case R.id.change_lang:
	    		showLangSelection();
	    		break;	    	
	    		
	        default:
	            res = super.onOptionsItemSelected(item);
	    }
		return res;
	}

	/**
	 * Goes back to the splash screen with EXTRA_FORCE_LANG_SELECT set, so the language choice is
	 * shown again. This activity does not call finish here.
	 */
	private void showLangSelection() {
    	Intent intent = new Intent(this, DigestSplashActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra("EXTRA_FORCE_LANG_SELECT", true);
    	startActivity(intent);
	}

	/**
	 * The button's tag caches the language whose icon is shown, so the icon is set again only when
	 * the language changes. Example: tag "en" and lang "en" skips the update, while lang "de" sets
	 * the icon and the tag.
	 */
	private void setupLangButton(String lang) {
		if ((langButton != null) && (!lang.equals(langButton.getTag()))) {
			LocalizationHelper.setupLangButtonIcon(langButton, lang, getApplicationContext());
			langButton.setTag(lang);
		}		
	}
	/**
	 * Shows a text field and compares the trimmed input with a fixed code, ignoring case. On a
	 * match, every container id of the digest is unlocked in the current language, stored in
	 * appState, and each view showing that container is updated. This needs appState, which is set
	 * only after the service connects.
	 */
	private void showUnlockDialog() {
		final EditText input = new EditText(this);
		
		new AlertDialog.Builder(this)
					.setTitle("Enter your code")
					.setMessage("Enter your Acme client code")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if ("UNLOCK_CODE_PLACEHOLDER".equalsIgnoreCase(input.getText().toString().trim())) {
								// The ids come from the whole digest, not from the current page,
								// so one correct entry unlocks all containers for the current
								// language.
								List<Integer> ids = digest.getContainers();
								for (Integer id : ids) {
									LID lid = new LID(id, digestData.lang);
									ContainerState state = appState.getContainerState(lid);
									state.setLocked(false);
									appState.putContainerState(state);
									for (ContainerView view : ContainerView.getViewsForLid(lid)) {
										view.setContainerState(state, appState);
										view.invalidate();
									}
								}
								Toast.makeText(DigestActivity.this, "Done!", Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(DigestActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.show();
	}
	
	/**
	 * Choosing the language already in use does nothing.
	 */
	@Override
	public void langSelected(String lang) {
		if (!lang.equals(appState.getUserLang())) {

			appState.setUserLang(lang);
			// Cleared so that the second-page preview runs again after the reload in the new
			// language.
			isContainersShown = false;
			
			// The locale is applied before the splash screen starts, so its strings and the
			// rebuilt pages use the new language.
			LocalizationHelper.setUILocale(lang, getApplicationContext().getResources());
			
			Intent intent = new Intent(this, DigestSplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Position 0 is always the welcome page, because updateUIWithContent adds KEY_WELCOME first.
	 */
	public void showFirstPage(boolean animate) {
		pager.setPosition(0, animate);
	}
	
	@Override
	public void onBackPressed() {
		// Back returns to the first page only with a connected service and a stopped MLT.
		// Otherwise back behaves as usual.
		if ((pager.getPosition() != 0) 
				&& (excursiaService != null) 
				&& (excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED)) {
			pager.setPosition(0, true);
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns false and leaves the pager where it is when the key is not a page. indexOf gives -1
	 * for a missing key. The Yes button of the area offer uses this method.
	 */
	private boolean setPosition(Object key, boolean animate) {
		int position = ((DigestPagerAdapter)pager.getAdapter()).getPageIndex(key);
		boolean res = (position >= 0);
		if (res) {
			pager.setPosition(position, animate);
		}
		return res;
	}
	
	/**
	 * Returns null when the pager has no DigestPagerAdapter. tryOfferLocalArea compares an area
	 * against this value.
	 */
	private Object getCurrentKey() {
		PagerAdapter adapter = pager.getAdapter();
		Object res = (adapter instanceof DigestPagerAdapter) ? ((DigestPagerAdapter)adapter).getPageKey(pager.getPosition()) 
															: null;
		return res;
	}
	
	
	/**
	 * The binder is this process's LocalBinder, so the service object can be used directly.
	 * appState must be set before the pages are built, because the page builders read container
	 * states from it.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		excursiaService = ((ExcursiaService.LocalBinder) service).getService();
		appState = excursiaService.getAppState();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// false rebuilds the pages only if they do not yet hold area pages, so a
				// reconnection keeps the existing adapter.
				updateUIWithContent(false);
				restoreLastPosition();						
			}
		});
		
		// The preview and the area offer wait one second after connecting, so they come after the
		// restored page has been shown.
		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				showLoadedContainers();
				tryOfferLocalArea();
			}
		}, 1000);

		// Called last, after digestData has been checked and the service reference set, because
		// both are conditions for loading.
		loadExtrasIfNeeded();
	}
	
	/**
	 * Starts a DigestExtrasTask only when the service and the data exist, when the extras are
	 * missing or were loaded for another language, and when no task is running. The lock keeps two
	 * calls from both starting a task.
	 */
	private void loadExtrasIfNeeded() {
		synchronized (extrasLock) {

			try {
				if ((excursiaService != null) && (digestData != null) 
						&& ((digestExtras == null) || (extrasLang != digestData.lang))
						&& ((digestExtrasTask == null) || (digestExtrasTask.getStatus() == AsyncTask.Status.FINISHED))) {
					// Cleared first, so addExtras does not add the old language's extras while the
					// new ones load.
					digestExtras = null;
					digestExtrasTask = new DigestExtrasTask(digest, digestData.areas,
															digestData.lang,
															excursiaService.getDataProvider());
					// Attaching the activity lets onPostExecute reach it through attachedListeners
					// and rebuild its pages.
					digestExtrasTask.attach(this, false);
					digestExtrasTask.execute();
					// Set after execute(). If execute throws, the old language stays recorded and
					// a later call tries again.
					extrasLang = digestData.lang;
				}
			}
			catch (Exception ex) {
				SGLog.error("Error while preparing DigestExtras loading", ex);
			}
		}
	}

	/**
	 * Runs at most once per process while the flag stays set, and only when there is more than the
	 * welcome page. The preview of page 1 is shown only when the current page is the my-tours page
	 * at position 0.
	 */
	private void showLoadedContainers() {
		if (!isContainersShown && (pager.getAdapter().getCount() > 1)) {
			isContainersShown = true;
			Object currentKey = ((DigestPagerAdapter)pager.getAdapter()).getPageKey(pager.getPosition());
			
			if ((KEY_MYTOURS.equals(currentKey)) && (pager.getAdapter().getCount() > 1) && (pager.getPosition() == 0)) {
					pager.previewPage(1);
			}
		}
	}
	
	private void tryOfferLocalArea() {
		// The offer needs at least 10 areas, a stopped MLT and a known location. The first area
		// whose zone contains the location wins. The flag is set even when that area is already
		// shown, so no later offer is made.
		if (!isLocalAreaOffered && (excursiaService != null)
					&& (digestData != null) && (digestData.areas != null) && (digestData.areas.size() >= 10)
					&& (excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED)) {
			// A null location means no position is known yet, so no offer is made and the flag
			// stays clear for a later try.
			Location loc = excursiaService.getLocationProvider().getCurrentLocation();
			if (loc != null) {
				// The geometry point takes longitude as x and latitude as y. Areas without a zone
				// are skipped.
				final net.obdemex.sg.geom.Point locPt = new net.obdemex.sg.geom.Point(loc.getLongitude(),
																									loc.getLatitude());
				for (final LocalizedContainer area : digestData.areas) {
					if ((area.getZone() != null) && (IntersectionOp.intersects(area.getZone(), locPt))) {
						isLocalAreaOffered = true;
						if (!area.equals(getCurrentKey())) {
							// The dialog closes itself after 5000 ms unless the user answers
							// first.
							DialogFragment df = OfferAreaDialogFragment.newInstance(area, 5000);
							// The offer may come after the screen was left and its state saved.
							getSupportFragmentManager().beginTransaction().add(df, "offerlocalareadialog").commitAllowingStateLoss();
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the user whether they are in a given area. Only the area's LID string and the delay are
	 * kept in the arguments, so a recreated fragment can find the area again in the splash data.
	 */
	public static class OfferAreaDialogFragment extends DialogFragment {
		
		/**
		 * Created with the fragment, so it posts to the looper of the thread that builds the
		 * fragment. newInstance is called from a runnable the pager posts.
		 */
		private Handler mHandler = new Handler();

		public static OfferAreaDialogFragment newInstance(LocalizedContainer area, long delayms) {
			OfferAreaDialogFragment frag = new OfferAreaDialogFragment();
	        Bundle args = new Bundle();
	        // The LID goes through its string form and comes back in onCreateDialog through the
	        // LID(String) constructor.
	        args.putString("area_lid", area.getLid().toString());
	        args.putLong("delay", delayms);
	        frag.setArguments(args);
	        return frag;
	    }
		
		@Override
		public void onStart() {
			// Dismiss the offer automatically after the given delay
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The dialog may already be closed by a button or by the user. The check keeps
					// dismiss from running on a closed dialog.
					Dialog d = getDialog();
					if ((d != null) && d.isShowing()) {
						d.dismiss();
					}
				}
			}, getArguments().getLong("delay"));
			super.onStart();
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Looks the area up by LID in the splash screen's current areas. The area stays null
			// if the list no longer holds that LID, for example after a language change.
			final LID areaLid = new LID(getArguments().getString("area_lid"));
			final LocalizedContainer area = CollectionsExt.findFirst(DigestSplashActivity.digestData.areas, 
																	new CollectionsExt.Predicate<LocalizedContainer>() {
				@Override
				public boolean matches(LocalizedContainer value) {
					return value.getLid().equals(areaLid);
				}
			});
	        // When the area is not found, the title has an empty name and the Yes button does
	        // nothing.
	        String title = String.format("Are you in %s?", area == null ? "" : area.getName());
	        
	        AlertDialog dialog = new AlertDialog.Builder(getActivity())
								        .setCancelable(true)
								        .setNegativeButton("No", 
		        									new DialogInterface.OnClickListener() {
             				               public void onClick(DialogInterface dialog, 
             				            				int whichButton) {
             				            	   dismiss();
             				            	   SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: No");
             				               }
             				         })
             				    .setTitle(title)
	                            .setPositiveButton("Yes", 
	                            							new DialogInterface.OnClickListener() {
             				               public void onClick(DialogInterface dialog, 
             				            		   				int whichButton) {
             				            	   if (area != null) {
             				            		   ((DigestActivity)getActivity()).setPosition(area, true);
             				            	   }
             				            	   SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Yes");
             				               }
             				            })
             				    .create();
	        // Touches outside the dialog reach the pager, so the user can keep scrolling while the
	        // offer is shown.
	        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	        
	        // The screen behind the dialog is not dimmed, and the dialog sits at the bottom of the
	        // window.
	        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        dialog.getWindow().setGravity(Gravity.BOTTOM);
	        return dialog;

	    }
		
	}

	
	
	/**
	 * cancel(false) lets a running image load finish its current step instead of interrupting it.
	 * The service is unbound on each stop and bound again in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if ((imagesLoadTask != null) && (imagesLoadTask.getStatus() != AsyncTask.Status.FINISHED)) {
				imagesLoadTask.cancel(false);
				imagesLoadTask = null;
			}
			// A normal unbind does not call onServiceDisconnected, so excursiaService keeps its
			// value after this.
			unbindService(this);
		} catch (Exception ex) { }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Called when the service's process goes away. appState is kept, so pages built later still
	 * read the last known states.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		excursiaService = null;
	}
	
	/**
	 * true forces a rebuild. false rebuilds only until area pages have been added once. Example:
	 * with three areas and a non-empty containers map, the order is welcome plus three areas (4
	 * pages) and the flag is set. With an empty containers map, only the welcome page is added and
	 * the flag stays false, so the next connection tries again.
	 */
	private void updateUIWithContent(boolean inUiThread) {
		if (!isUIInitedWithData || inUiThread) {
			List<Object> newPagesOrder = new ArrayList<Object>();
			if ((digestData != null) && (digestData.myTours != null)) {
				
			}
			newPagesOrder.add(KEY_WELCOME);
			if ((digestData != null) && (digestData.areas != null) && !digestData.areas.isEmpty() && (digestData.containers != null) && !digestData.containers.isEmpty()) {
				newPagesOrder.addAll(digestData.areas);
				isUIInitedWithData = true;
			}
			// A new adapter is made on each rebuild. viewCache is kept, so a cached page for a key
			// is reused.
			pager.setAdapter(new DigestPagerAdapter(newPagesOrder));
			pager.notifyDataSetChanged();
		}
	}
	
	/**
	 * Picks the page to show after the service connects, in this order: the key saved by onPause
	 * or updateMyTours, then the area that holds the current container, then the first area whose
	 * container is loading or loaded. The container-based fallbacks run only when appState is set
	 * and the current container is not LID.EMPTY.
	 */
	private void restoreLastPosition() {
		// The adapter must already hold the pages built in onServiceConnected, because positions
		// are looked up in it.
		DigestPagerAdapter adapter = (DigestPagerAdapter)pager.getAdapter();
		
		if (lastKey == null && appState != null){
			final LID currentContainerLID = appState.getCurrentContainer();
			
			if (!LID.EMPTY.equals(currentContainerLID)) {
				// Takes the first area whose container list, for that area and language, contains
				// the id of the current container.
				lastKey = CollectionsExt.findFirst(digestData.areas, new CollectionsExt.Predicate<LocalizedContainer>() {

					@Override
					public boolean matches(LocalizedContainer value) {
						return digest.getContainersForAreaAndLang(value.getId(), value.getLang()).contains(currentContainerLID.getId());
					}
				});
			}			
		}
		
		if (lastKey == null && appState != null){
			final LID currentContainerLID = appState.getCurrentContainer();
			
			if (!LID.EMPTY.equals(currentContainerLID)) {
				// Reached only when no area holds the current container. The LID check still
				// requires a current container, but the match itself uses each area's own disk
				// state.
				lastKey = CollectionsExt.findFirst(digestData.areas, new CollectionsExt.Predicate<LocalizedContainer>() {

					@Override
					public boolean matches(LocalizedContainer value) {
						ContainerState cs = appState.getContainerState(value.getLid());
						return cs.getDiskState() == ContainerState.DISK_STATE_LOADED ||
								cs.getDiskState() == ContainerState.DISK_STATE_LOADING;
					}
				});
			}			
			
		}
		
		if (lastKey != null) {
			int index = -1;
			if (lastKey instanceof String) {
				index = adapter.getPageIndex(lastKey);
			}
			else {
				index = adapter.getPageIndex(lastKey);
			}
			// An area key from before a rebuild may not be equal to any new page, for example
			// after a language change. The area with the same id in the new list is used instead.
			if ((index < 0) && (lastKey instanceof LocalizedContainer)) {
				final LID previousLid = ((LocalizedContainer) lastKey).getLid();
				LocalizedContainer nextKey = CollectionsExt.findFirst(digestData.areas, new CollectionsExt.Predicate<LocalizedContainer>(){
		
					@Override
					public boolean matches(LocalizedContainer value) {
						return value.getId().equals(previousLid.getId());
					}
					
				});
				if (nextKey != null) {
					index = adapter.getPageIndex(nextKey);
				} 
				
			}
			if (index >= 0) {
				// Jumps without animation, so the page appears already in place.
				pager.setPosition(index, false);
			}
		}
	}
	
	/**
	 * With a null state, the stored state is read from appState. Every ContainerView showing that
	 * LID is updated, since the same container can appear on more than one page.
	 */
	private void updateContainerViews(LID containerLid, ContainerState setState) {
		ContainerState state = setState == null ? appState.getContainerState(containerLid) : setState;
		Collection<ContainerView> cvs = ContainerView.getViewsForLid(containerLid);
		for (ContainerView view : cvs) {
			view.setContainerState(state, appState);
			view.invalidate();
		}
	}
	
	/**
	 * Shared by every ContainerView built by the page builders. Each callback runs on the main
	 * thread and uses excursiaService and appState, so it expects the service to be bound.
	 */
	private final ContainerView.ContainerViewListener containerViewListener = new ContainerView.ContainerViewListener() {
		
		@Override
		public void start(ContainerView containerView) {
			// A normal start is a start with trial set to false.
			start(containerView, false);
		}
		
		private void startAfterWarnings(ContainerView containerView, boolean startTrial) {
			// Any running excursion is finished before the new one starts.
			excursiaService.finishExcursion(false);
			LocalizedContainer cnt = containerView.getContainer();
			excursiaService.startExcursion(cnt, startTrial);
			
			Intent intent = new Intent();
			// The main activity class comes from the app configuration. NEW_MAP_ACTION tells it a
			// new excursion has started.
			intent.setComponent(new ComponentName(containerView.getContext(), SGConstants.APP_CONFIG.getMainActivityClassName()));
			intent.setAction(SGConstants.NEW_MAP_ACTION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			updateMyTours();
			// No local-area offer is made after an excursion has started, and this activity
			// finishes.
			isLocalAreaOffered = true;
			finish();					        			
		}

		// Only one download may run at a time: any active download LID blocks a new one with a
		// warning. Otherwise the connectivity check runs, then the speed check, and the download
		// starts only if both pass.
		@Override
		public void download(final ContainerView containerView) {
			Collection<LID> activeLIDs = ContainerDownloadingTask.getActiveLIDs();
			if (activeLIDs.isEmpty()) {
				showConnectivityWarningIfNeeded(new Runnable() {
					@Override
					public void run() {
						showNetworkSpeedWarningIfNeeded(new Runnable() {
				
							@Override
							public void run() {
								downloadAfterWarnings(containerView);
							}
						});
					}
				});
			}
			else {
				showWarning("Can't start download now", "Please wait current downloading is finished");
			}
		}
		
		// Runs a ContainerDownloadingTask whose callbacks keep every view of the container up to
		// date. The task asks for consent after it has computed the data size.
		private void downloadAfterWarnings(final ContainerView containerView) {
			LocalizedContainer cnt = containerView.getContainer();
			final LocalizedContainer fc = cnt;
			final ContainerDownloadingTask dTask = new ContainerDownloadingTask(excursiaService, cnt.getLid()) {
				@Override
				protected void onProgressUpdate(Object... text) {
					super.onProgressUpdate(text);
					Collection<ContainerView> cvs = ContainerView.getViewsForLid(fc.getLid());
					for (ContainerView view : cvs) {
						if (text.length > 1) {
							int val = (Integer) text[1];
							String t = (String)text[0];
							ProgressBar progressBar = view.getProgressBar();
							if (val >= 0) {
								progressBar.setIndeterminate(false);
								progressBar.setProgress(val);
							}
							else {
								progressBar.setIndeterminate(true);
							}
						}
						if (text.length > 2) {
							view.setContainerState((ContainerState)text[2], appState);
							view.invalidate();
						}
					}
				}

				@Override
				public void onDataSizeCalculated(final long dataSize) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDataSizeWarning(dataSize, 
												new Runnable() {
													@Override
													public void run() {
														agreeWithDataSize();
													}
												},
												new Runnable() {
													@Override
					       							public void run() {
														disagreeWithDataSize();
													}
												});
						}
					});
				}
				
				@Override
				protected void onError(final Exception ex) {
					super.onError(ex);
					runOnUiThread(new Runnable() {
						@Override public void run() {
							updateContainerViews(getContainerLID(), null);					
							updateMyTours();
							showErrorNotification("Some error occured", "We can't fully download excursion", "So sad!");
						}
					});
				}
				
				@Override
				protected void onTaskCancelled() {
					super.onTaskCancelled();
					updateContainerViews(getContainerLID(), null);
					updateMyTours();
				}

				// After a download, the views and the my-tours list are refreshed, and the service
				// is asked to send its logs through ACTION_SEND_LOGS.
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					updateContainerViews(getContainerLID(), null);					
					updateMyTours();
					
					Intent intent = new Intent(excursiaService, ExcursiaService.class);
					intent.setAction(ExcursiaService.ACTION_SEND_LOGS);
					excursiaService.startService(intent);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					updateContainerViews(getContainerLID(), null);					
					updateMyTours();
				}
				
			};
			// The task takes no real input. One null parameter is passed.
			dTask.execute(new Void[] { null });
		}

		@Override
		public void cancelDownload(ContainerView containerView) {
			LocalizedContainer cnt = containerView.getContainer();
			ContainerDownloadingTask task = ContainerDownloadingTask.getTask(cnt.getLid());
			// cancel(true) may interrupt the download. The deleting state is stored and shown at once
			// rather than waiting for the task's cancel callback.
			if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
				task.cancel(true);
				// This branch has an empty body, so the SDK check has no effect.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
				}
				
				ContainerState containerState = appState.getContainerState(cnt.getLid());
				containerState.setDiskState(ContainerState.DISK_STATE_DELETING);
				appState.putContainerState(containerState);
				containerView.setContainerState(containerState, appState);
				
			}
			// The adapter is notified after a cancel request even when no running task was found.
			pager.getAdapter().notifyDataSetChanged();
		}
		
		@Override
		public void remove(ContainerView containerView) {
			final LocalizedContainer cnt = containerView.getContainer();
			ContainerRemoveTask<ContainerView> task = new ContainerRemoveTask<ContainerView>(excursiaService) {
				
				@Override
				protected void onProgressUpdate(ContainerState... progress) {
					ContainerState state = progress[0];
					Collection<ContainerView> cvs = ContainerView.getViewsForLid(cnt.getLid());
					for (ContainerView cv : cvs) {
						cv.setContainerState(state, appState);
						switch (state.getDiskState()) {
							// Every disk state leads to the same redraw.
							default:
								cv.invalidate();
						}
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					updateMyTours();
				}
				
				@Override
				protected void onCancelled() {
					super.onCancelled();
					updateMyTours();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					updateMyTours();
				}
				
			};
			task.execute(cnt.getLid());
		
		}
		
		// finishExcursion(true) ends the current excursion. The view is then refreshed from the
		// stored state.
		@Override
		public void stop(ContainerView containerView) {
			excursiaService.finishExcursion(true);
			updateContainerViews(containerView.getContainer().getLid(), null);
			updateMyTours();
		}
		
		@Override
		public void continueExcursion(final ContainerView containerView) {
			Collection<LID> activeLIDs = ContainerDownloadingTask.getActiveLIDs();
			if (activeLIDs.isEmpty()) {
				// A loaded container skips the network checks. Any other state must pass the
				// connectivity check and then the roaming check before continuing.
				final ContainerState state = appState.getContainerState(containerView.getContainer().getLid());
				// showGPSWarningIfNeeded runs its continuation at once, so the chain effectively
				// starts with the disk-state check.
				showGPSWarningIfNeeded(new Runnable() {
					@Override
					public void run() {
						if (state.getDiskState() != ContainerState.DISK_STATE_LOADED) {
							showConnectivityWarningIfNeeded(new Runnable() {
								@Override
								public void run() {
									showRoamingWarningIfNeeded(new Runnable() {
										@Override
										public void run() {
											continueExcursionAfterWarnings(containerView);
										}
									});
								}
							});
						}
						else {
							continueExcursionAfterWarnings(containerView);
						}
					}
				});
			}
			else {
				showWarning("Can't start excursion now", "Please wait current downloading is finished");
			}
		}
		
		@Override
		public void startTrial(ContainerView containerView) {
			start(containerView, true);
		}
		
		// Same gate and chain as continueExcursion. The state is read once before the chain, so a
		// loaded container skips the network dialogs.
		private void start(final ContainerView containerView, final boolean startTrial) {
			Collection<LID> activeLIDs = ContainerDownloadingTask.getActiveLIDs();
			if (activeLIDs.isEmpty()) {
				final ContainerState state = appState.getContainerState(containerView.getContainer().getLid());
				showGPSWarningIfNeeded(new Runnable() {
					@Override
					public void run() {
						if (state.getDiskState() != ContainerState.DISK_STATE_LOADED) {
							showConnectivityWarningIfNeeded(new Runnable() {
								@Override
								public void run() {
									showRoamingWarningIfNeeded(new Runnable() {
										@Override
										public void run() {
											startAfterWarnings(containerView, startTrial);
										}
									});
								}
							});
						}
						else {
							startAfterWarnings(containerView, startTrial);
						}
					}
				});
			}
			else {
				showWarning("Can't start excursion now", "Please wait current downloading is finished");
			}
		}

		@Override
		public void buyAndDownload(final ContainerView containerView) {
			iabHelper = new IabHelper(getApplicationContext());
			iabHelper.buy(containerView.getContainer().getAreaId().toString(),
						  DigestActivity.this,
						  new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								if (result.isSuccess()) {
									new SweetAlertDialog(DigestActivity.this, SweetAlertDialog.SUCCESS_TYPE)
										.setTitleText(getString(R.string.main_activity_payment_success_title))
										.setContentText(getString(R.string.main_activity_payment_success))
										.setConfirmText(getString(R.string.dialog_ok))
										.show();
								}
								else {
									new SweetAlertDialog(DigestActivity.this, SweetAlertDialog.ERROR_TYPE)
										.setTitleText(getString(R.string.main_activity_payment_failure_title))
										.setContentText(getString(R.string.main_activity_payment_failure))
										.setConfirmText(getString(R.string.dialog_ok))
										.show();
								}

								PaymentDataTools.fetchInventory(DigestSplashActivity.digest,
																getApplicationContext(),
																iabHelper,
																new PaymentDataTools.OnFetchInventoryListener() {
																	@Override
																	public void onFetchInventoryFinished(Inventory resultData, IabResult result) {
																		if (result.isSuccess() && resultData != null) {
																			excursiaService.getAppState().setPaymentsData(resultData);
																		}
																		containerView.setContainerState(appState.getContainerState(containerView.getContainer().getLid()), appState);
																		iabHelper.dispose();
																	}
																});
							}
						});
		}

		// Public inside the anonymous class, but only reached through the warning chain in
		// continueExcursion.
		public void continueExcursionAfterWarnings(ContainerView containerView) {
			final LocalizedContainer cnt = containerView.getContainer();
			// A paused or suspended excursion is resumed only if it can resume; a started one is
			// only logged. In all three branches the main activity is opened next and this one
			// finishes.
			if (((excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_PAUSED)
						|| (excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_SUSPENDED))
					&& (excursiaService.getMLT().canResume())) {
				excursiaService.getMLT().resume();
			}
			else if (excursiaService.getMLT().getMLTState() == MainLogicThread.STATE_STARTED) {
				SGLog.debug(SGLog.LogGroup.UI, TAG, "Warning. DigestActivity during MainLogicThread.STATE_STARTED");
			}
			else {
				// Start as trial unless the area is purchased or has no payment details
				boolean startTrial = true;
				Inventory paymentsData = appState.getPaymentsData();
				if (paymentsData != null) {
					// Example: with details and no purchase for area "12", the excursion starts as
					// a trial. With a purchase, or with no details for that area, it starts as a
					// full one. With no payment data at all, it starts as a trial.
					startTrial = paymentsData.hasDetails(cnt.getAreaId().toString())
										&& !paymentsData.hasPurchase(cnt.getAreaId().toString());
				}
				excursiaService.startExcursion(cnt, startTrial);
			}
			// Unlike startAfterWarnings, no map action is set, so the main activity opens without
			// being told a new excursion started.
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(containerView.getContext(), SGConstants.APP_CONFIG.getMainActivityClassName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			updateMyTours();
			finish();
		}
		
	};
	
	/**
	 * Pages are keyed by the objects in pagesOrder: the KEY_WELCOME and KEY_MYTOURS strings, or a
	 * LocalizedContainer for an area. A page's position is its key's index in that list.
	 */
	private class DigestPagerAdapter extends PagerAdapter {
		
		List<Object> pagesOrder = null;
		
		public DigestPagerAdapter(List<Object> pages) {
			this.pagesOrder = pages;
		}
		
		public Object getPageKey(int page) {
			return pagesOrder.get(page);
		}
		
		/**
		 * Uses equals on the keys and returns -1 when the key is absent. Callers check for that
		 * before moving the pager.
		 */
		public int getPageIndex(Object key) {
			return pagesOrder.indexOf(key);
		}
		
		public View getCachedView(Object key) {
			return viewCache.get(key);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object key = pagesOrder.get(position);
			View res = null;
			if (viewCache.containsKey(key)) {
				res = viewCache.get(key);
				container.addView(res);
			}
			else if (KEY_MYTOURS.equals(key)) {
				res = instantiateMyToursPage(container);
			}
			else if (KEY_WELCOME.equals(key)) {
				res = instantiateWelcomePage(container);
			}
			else if (key instanceof LocalizedContainer) {
				res = instantiateAreaPage(container, (LocalizedContainer)key);
			}
			return res;
		}

		/**
		 * Reads the overscroll constants and calls setOverScrollMode by reflection, turning off
		 * the overscroll glow on the list. Any failure is ignored and the default mode stays.
		 */
		private void disableOverscroll(View view) {
			try {
				Field overscrollField = view.getClass().getField("OVER_SCROLL_IF_CONTENT_SCROLLS");
				int OVER_SCROLL_IF_CONTENT_SCROLLS = overscrollField.getInt(view);
				overscrollField = view.getClass().getField("OVER_SCROLL_NEVER");
				int OVER_SCROLL_NEVER = overscrollField.getInt(view);
				Method method = view.getClass().getMethod("setOverScrollMode", Integer.TYPE);
				method.invoke(view, OVER_SCROLL_NEVER);
			}
			catch (Exception ex) { }
		}
		
		/**
		 * Builds one ContainerView for each container id of the area in the area's language,
		 * skipping ids not found in digestData.containers, then appends the extras and starts a
		 * single image load for the page. It reads appState, so it expects the service to be
		 * connected.
		 */
		private ViewGroup instantiateAreaPage(ViewGroup parent, LocalizedContainer area) {

			ViewGroup res = null;

			res = (ViewGroup)inflater.inflate(R.layout.containerslist, null);
			res.setTag(area);
			ViewGroup scroller = (ViewGroup)res.findViewById(R.id.containerlistbody);
			
			disableOverscroll(scroller);
			
			List<View> viewsToSetupImages = new ArrayList<View>();
			
			List<Integer> containerIds = digest.getContainersForAreaAndLang(area.getId(), area.getLang());
			for (Integer id : containerIds) {
				LocalizedContainer container = digestData.containers.get(id);
				if (container != null) {
					ContainerState state = appState.getContainerState(container.getLid());
				
					// The rate-us row is placed just above the user's current container, and only
					// while the app is unrated.
					if (appState.getCurrentContainer().equals(container.getLid()) && !appState.isAppRated()) {
						scroller.addView(new RateUsDigestView(parent.getContext(), DigestActivity.this));
					}
					
					final ContainerView containerView = new ContainerView(getApplicationContext());
					// The LID tag and the listener tie the view to this container's state and
					// actions.
					containerView.setTag(container.getLid());
					containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					containerView.setContainer(container);
					containerView.setContainerViewListener(containerViewListener);
					containerView.setContainerState(state, appState);
					
					scroller.addView(containerView);
					// A running download publishes its last progress again, so the new view shows
					// the current progress at once.
					ContainerDownloadingTask task = ContainerDownloadingTask.getTask(container.getLid());
					if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
						task.repeatLastPublish();
					}

					ImageView im = containerView.getImageView();
					// Image views get the picture id as a tag, and ImagesLoadTask loads images for
					// the queued views. A view without a picture is tagged NO_ID and is not
					// queued.
					if (container.getPictureId() != SGConstants.NO_ID) {
						im.setTag(container.getPictureId());
						viewsToSetupImages.add(im);
					}
					else {
						im.setTag(SGConstants.NO_ID);
					}
				}
			}

			addExtras(area, scroller);
			
			if (!viewsToSetupImages.isEmpty() && (excursiaService!=null)) {
				// Replaces the field, so onStop can cancel only the most recent image load.
				imagesLoadTask = new ImagesLoadTask(excursiaService.getDataProvider(), imageSize.x, imageSize.y, "", SGConstants.NO_ID);
				imagesLoadTask.addItems(viewsToSetupImages);
				imagesLoadTask.executeOnExecutor(excursiaService.getDataProvider().getExecutor());
			}
			
			parent.addView(res);
			
			return res;
		}
		
		/**
		 * Adds one view for each extra that has data for this area, after the container list. An
		 * exception is logged and skips the remaining extras.
		 */
		private void addExtras(LocalizedContainer area, ViewGroup scroller) {
			try {
				// Add extras
				if (digestExtras != null) {
					for (DigestExtra extra : digestExtras) {
						Object extraData = extra.getData(area);
						if (extraData != null) {
							View view = extra.createView(area, getApplicationContext());
							scroller.addView(view);
						}
					}
				}
			}
			catch (Exception ex) {
				SGLog.e(getClass().getName(), "Error during creating DigestExtra views", ex);
			}
		}
		
		/**
		 * Builds the welcome page with the language and code buttons. A rate-us row is shown above
		 * it only when the service is bound, no container is current, the database holds a last
		 * walk and the app is unrated.
		 */
		private ViewGroup instantiateWelcomePage(ViewGroup parent) {
			ViewGroup res = null;
			res = (ViewGroup)inflater.inflate(R.layout.containerslist,
					null);
			
			res.setTag("My Tours");
			ViewGroup scroller = (ViewGroup)res.findViewById(R.id.containerlistbody);
			
			disableOverscroll(scroller);
		
			ViewGroup view = null;
			
			view = (ViewGroup)inflater.inflate(R.layout.digest_welcome, null);
			
			if (excursiaService != null && appState.getCurrentContainer().equals(LID.EMPTY) && excursiaService.getDataProvider().getDBHelper().hasLastWalk() && !appState.isAppRated()) {
				scroller.addView(new RateUsDigestView(parent.getContext(), DigestActivity.this));
			}
			
			scroller.addView(view);
			parent.addView(res);
			// The button is kept in a field so onResume can update its icon. It is hidden when the
			// digest has only one language.
			langButton = (Button)view.findViewById(R.id.languageButton);
			langButton.setVisibility(digest.getLangs().size() > 1 ? View.VISIBLE : View.GONE);
			langButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLangSelection();
					SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: " + view.getId());
				}
			});
			setupLangButton(digestData.lang);
			
			enterCodeButton = (Button)view.findViewById(R.id.enterCodeButton);
			// The code button appears only when the app configuration enables container locks.
			enterCodeButton.setVisibility((!SGConstants.APP_CONFIG.isEnableContainerLock()) ? View.GONE : View.VISIBLE);
			enterCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showUnlockDialog();
					SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: " + view.getId());
				}
			});
			
			return res;
		}
		
		/**
		 * The list is a RelativeLayout chain. Each row gets the next id, starting at 1, and each
		 * container row is placed below the row whose id is the current counter, or at the top
		 * when the counter is still 0. Example: header row id 1, then the first container sits
		 * below 1 and gets id 2. With no tours, a placeholder gets id 1 at the top.
		 */
		private ViewGroup instantiateMyToursPage(ViewGroup parent) {
			int lastElementId = 0;
			ViewGroup res = null;
			res = (ViewGroup)inflater.inflate(R.layout.containerslist, null);
			res.setTag("My Tours");
			ViewGroup scroller = (ViewGroup)res.findViewById(R.id.containerlistbody);
			
			disableOverscroll(scroller);
			
			List<View> viewsToSetupImages = new ArrayList<View>();
			
			View view = null;
			if ((digestData.myTours != null) && !digestData.myTours.isEmpty()) {
				for (LocalizedContainer container : digestData.myTours) {
					// An entry whose area id is NO_ID is shown as a header row with only the name.
					if (SGConstants.NO_ID.equals(container.getAreaId())) {
						view = inflater.inflate(R.layout.digest_area_item, null);
						((TextView)view.findViewById(R.id.areaName)).setText(container.getName());
						view.setTag(container.getLid());
						lastElementId++;
						view.setId(lastElementId);
						scroller.addView(view);
					}
					else {
						ContainerState state = appState.getContainerState(container.getLid());
						final ContainerView containerView = new ContainerView(getApplicationContext());
						containerView.setTag(container.getLid());
						containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						containerView.setContainer(container);
						containerView.setContainerViewListener(containerViewListener);
						containerView.setContainerState(state, appState);
					
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
		
						if (lastElementId != 0) {
							lp.addRule(RelativeLayout.BELOW, lastElementId);
						}
						else {
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
						lastElementId++;
						containerView.setId(lastElementId);
						scroller.addView(containerView, lp);
						// Keeps the container row above other children it may overlap in the
						// RelativeLayout.
						scroller.bringChildToFront(containerView);
						
						ContainerDownloadingTask task = ContainerDownloadingTask.getTask(container.getLid());
						// A running download publishes its last progress again, so the new view
						// shows the current state.
						if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
							task.repeatLastPublish();
						}

						ImageView im = containerView.getImageView();
						if (container.getPictureId() != SGConstants.NO_ID) {
							im.setTag(container.getPictureId());
							viewsToSetupImages.add(im);
						}
						else {
							im.setTag(SGConstants.NO_ID);
						}
						if (!viewsToSetupImages.isEmpty() && (excursiaService!=null)) {
							imagesLoadTask = new ImagesLoadTask(excursiaService.getDataProvider(), imageSize.x, imageSize.y, "", SGConstants.NO_ID);
							imagesLoadTask.addItem(viewsToSetupImages);
							imagesLoadTask.executeOnExecutor(excursiaService.getDataProvider().getExecutor());
						}
					}
				}
			}
			else {
				view = inflater.inflate(R.layout.digest_placeholder, null);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lastElementId++;
				view.setId(lastElementId);
				scroller.addView(view, lp);
			}
			
			if (!viewsToSetupImages.isEmpty() && (excursiaService!=null)) {
				imagesLoadTask = new ImagesLoadTask(excursiaService.getDataProvider(), imageSize.x, imageSize.y, "", SGConstants.NO_ID);
				imagesLoadTask.addItem(viewsToSetupImages);
				imagesLoadTask.executeOnExecutor(excursiaService.getDataProvider().getExecutor());
			}
			
			parent.addView(res);
			
			return res;
		}
		
		/**
		 * The welcome and my-tours pages get fixed titles and an area page gets its name. Any
		 * other key gives null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Object key = pagesOrder.get(position);
			String res = null;
			if (KEY_MYTOURS.equals(key)) {
				res = "My Tours";
			}
			if (KEY_WELCOME.equals(key)) {
				res = "Welcome";
			}
			else if (key instanceof LocalizedContainer) {
				res = ((LocalizedContainer)key).getName();
			}
			return res;
		}

		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
		
		@Override
		public float getPageWidth(int position) {
			return 1;
		}


		@Override
		public int getCount() {
			return pagesOrder.size();
		}
		
		/**
		 * Only removes the view from the pager. Any entry in viewCache for the key stays.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		/**
		 * Adds every descendant of the parent to res, depth first, each child before its own
		 * children.
		 */
		private void getDescentViews(Collection<View> res, ViewGroup parent) {
			
			int cCount = parent.getChildCount(); 
			for (int i = 0; i < cCount; i++) {
				View view = parent.getChildAt(i);
				res.add(view);
				if (view instanceof ViewGroup) {
					getDescentViews(res, (ViewGroup)view);
				}
			}
		}

	}
	
	/**
	 * Reloads the my-tours list in the background, but only when the pager has a my-tours page.
	 * When the result differs from the current list, the cached page is dropped, the current key
	 * is saved in lastKey and the pages are rebuilt.
	 */
	private void updateMyTours() {
		if (((DigestPagerAdapter)pager.getAdapter()).getPageIndex(KEY_MYTOURS) >= 0) {
			new MyToursTask(excursiaService, appState.getUserLang()) {
				@Override
				protected void onPostExecute(List<LocalizedContainer> result) {
					if (!result.equals(digestData.myTours)) {
						digestData.myTours = result;
						viewCache.remove(KEY_MYTOURS);
						lastKey = ((DigestPagerAdapter)pager.getAdapter()).getPageKey(pager.getPosition());
						updateUIWithContent(true);
					}
				}
			}.execute((Void[]) null);
		}
	}
	
	/**
	 * A fast connection continues at once. Otherwise a non-cancelable dialog asks first, and Don't
	 * download ends the chain without running the continuation.
	 */
	private void showNetworkSpeedWarningIfNeeded(final Runnable onPositive) {
		if (Connectivity.isConnectedFast(this)) {
			onPositive.run();
		}
		else {
			AlertDialog alert = new AlertDialog.Builder(this)
								.setTitle("Going to download excursion")
								.setMessage("Your connection is not very fast.\nDownloading may take a while!")
								.setCancelable(false)
								.setPositiveButton("Download anyway", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										onPositive.run();
										SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Download anyway");
									}
								})
								.setNegativeButton("Don't download", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) {
										SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Don't download");
									}
								})
								.create();
			showDialogSafely(alert);
		}
	}

	/**
	 * Runs the continuation at once. Callers still chain through it.
	 */
	private void showGPSWarningIfNeeded(Runnable onContinue) {
		onContinue.run();
	}

	/**
	 * When offline, only an OK dialog appears and the continuation never runs, so the action has
	 * to be started again.
	 */
	private void showConnectivityWarningIfNeeded(Runnable onContinue) {
		if (!Connectivity.isConnected(this)) {
			AlertDialog alert = new AlertDialog.Builder(this)
								.setTitle("Connectivity problem")
								.setMessage("Please, check your internet connection!")
								.setCancelable(true)
								.setPositiveButton("OK", null)
								.create();
			showDialogSafely(alert);
		}
		else {
			onContinue.run();
		}
	}
	
	/**
	 * In roaming, the continuation runs only after Start anyway. Otherwise it runs at once.
	 */
	private void showRoamingWarningIfNeeded(final Runnable onPositive) {
		if (Connectivity.isInRoaming(this)) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle("Going to start excursion")
					.setMessage("Your haven't download excursion.\nOnline mode in roaming could be very expensive!")
					.setCancelable(false)
					.setPositiveButton("Start anyway", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onPositive.run();
							SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Start anyway");
							}
						})
					.setNegativeButton("Don't download", new DialogInterface.OnClickListener() 
						{
						public void onClick(DialogInterface dialog, int id) {
							SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Don't download");
							}
						})
					.create();
			showDialogSafely(alert);
			}
		else {
			onPositive.run();
			}
		}
	
	/**
	 * The size is shown in whole megabytes, rounded. Example: 15728640 bytes divided by 1048576 is
	 * 15.0, shown as 15Mb, and 1572864 bytes is 1.5, which rounds to 2Mb.
	 */
	private void showDataSizeWarning(final long dataSize, final Runnable onPositive, final Runnable onNegative) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setTitle("Going to download excursion")
			.setMessage("We are going to download about "+ Math.round(dataSize/(1024f*1024f)) +"Mb of data. Please check possible operator charges!")
			.setCancelable(false)
			.setPositiveButton("I got it! Download", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onPositive.run();
					SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: I got it!...");
				}
			})
			.setNegativeButton("Don't download", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					onNegative.run();
					SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: Don't dowload");
				}
			})
			.create();
		showDialogSafely(alert);
	}
	
	private void showErrorNotification(String title, String text, String positiveCaption) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(positiveCaption, null)
				.create();
		showDialogSafely(alert);
	}
	
	private void showWarning(String title, String text) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(text)
				.setCancelable(true)
				.setPositiveButton("OK", null)
				.create();
		showDialogSafely(alert);
	}

	/**
	 * Any exception thrown by show(), for example when the activity's window is already gone, is
	 * logged instead of ending the app.
	 */
	private void showDialogSafely(AlertDialog dlg) {
		try {
			dlg.show();
		}
		catch (Exception ex) {
			SGLog.error("DA.showDialog", ex);
		}
	}
	
	/**
	 * An inner class, so it can reach the activity's fields. DetachableAsyncTask lets activities
	 * attach, and onPostExecute reaches them through attachedListeners.
	 */
	private class DigestExtrasTask extends DetachableAsyncTask<Void,Void,List<DigestExtra>,DigestActivity> {
		DataProvider dp = null;
		Digest digest;
		List<LocalizedContainer> areas;
		String lang;
		
		public DigestExtrasTask(Digest digest, List<LocalizedContainer> areas, String lang, DataProvider dp) {
			this.digest = digest;
			this.areas = areas;
			this.lang = lang;
			this.dp = dp;
		}
		
		@Override
		protected List<DigestExtra> doInBackground(Void... unused) {
			List<DigestExtra> res = new ArrayList<DigestExtra>();
			try {
				res.add(new GuidesDigestExtra(lang, digest, dp));
			}
			catch (Exception ex) {
				SGLog.error("Cannot add DigestExtra: ", ex);
			}
			
			try {
				for (DigestExtra extra : res) {

					for (LocalizedContainer area : areas) {
						if (!extra.isLazyLoading() && (extra.getData(area) == null)) {
							extra.loadData(area);
						}
					}
					
				}
			}
			catch (Exception e) {
				SGLog.error("Digest extras loading error", e);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(List<DigestExtra> result) {
			super.onPostExecute(result);
			digestExtras = result;
			if ((digestExtras != null) && (digestExtras.size() > 0)) {
				for (DigestActivity da : attachedListeners()) {
					boolean notEmpty = false;
					for (DigestExtra extra : digestExtras) {
						notEmpty |= !extra.isEmpty();
					}
					if (notEmpty) {
						final DigestActivity finalDigestAct = da;
						finalDigestAct.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The cache is cleared so cached pages without extras are not
								// reused. Setting the adapter again makes the pager build its
								// pages anew, and the saved position keeps the user on the same
								// page.
								finalDigestAct.viewCache.clear();
								finalDigestAct.pager.notifyDataSetChanged();
								int position = finalDigestAct.pager.getPosition();
								finalDigestAct.pager.setAdapter(pager.getAdapter());
								finalDigestAct.pager.setPosition(position, false);
							}
						});
					}
				}
			}
		}
	}


	/**
	 * Returns null while the service is not connected.
	 */
	@Override
	public ExcursiaService getExcursiaService() {
		return excursiaService;
	}
	
}
