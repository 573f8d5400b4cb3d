/*
 * Drives startup as a chain of steps: onResume starts and binds ExcursiaService;
 * onServiceConnected or a resume with a cached digest leads to onDigestReady; a language choice
 * leads to langSelected, then startDigestDataLoading, onDigestDataReady, checkPayments and
 * startDigestActivity. The digest, the per-language data and both loader tasks live in static
 * fields, so a recreated activity reuses finished results or re-attaches to a running task instead
 * of loading again. The two nested tasks report back only to attached activity instances, and a
 * null result from either ends in the network-error dialog.
 */
package net.obdemex.sg.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obdemex.sg.AppState;
import net.obdemex.sg.DetachableAsyncTask;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.LocalizationHelper;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.PersistedAppState;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.log.SGLog.LogGroup;
import net.obdemex.sg.payments.util.IabHelper;
import net.obdemex.sg.payments.util.IabResult;
import net.obdemex.sg.payments.util.Inventory;
import net.obdemex.sg.payments.util.PaymentDataTools;
import net.obdemex.sg.ui.dialogs.LangSelectionDialogFragment;

/**
 * Splash screen that loads the digest, lets the user pick a language unless one is already
 * confirmed, loads that language's data, fetches payments and then opens DigestActivity. When the
 * main logic thread is started or suspended, it forwards to the main activity instead.
 */
public class DigestSplashActivity extends FragmentActivity implements ServiceConnection,LangSelectionDialogFragment.LangSelectionListener {
	private static final String TAG=DigestSplashActivity.class.getName();
	private ExcursiaService excursiaService=null;
	private AppState appState=null;
	private LinearLayout langList=null;
	private View progressBar=null;
	private View contentView=null;
	/**
	 * Becomes true once a language is stored in the app state, chosen from the list or the only
	 * one the digest offers; until then foregroundLang is only the device-locale default used to
	 * order the list.
	 */
	private boolean isUserLangConfirmed=false;
	/**
	 * Language code that drives sorting, data loading and the data provider's cache language; an
	 * empty value means no stored choice.
	 */
	private String foregroundLang="";

	public static final String EXTRA_FORCE_LANG_SELECT="EXTRA_FORCE_LANG_SELECT";
	private IabHelper mHelper;

	/**
	 * Static, so it outlives this activity instance; a non-null value lets later instances skip
	 * the server fetch.
	 */
	public static Digest digest=null;
	
    /**
     * Shared across activity instances so a recreated instance can re-attach to a digest load that
     * is still running.
     */
    private static DigestTask digestTask=null;

	

	/**
	 * Loads the digest off the UI thread and notifies whichever activity instances are attached
	 * when it finishes.
	 */
	private static class DigestTask extends DetachableAsyncTask<Void, Void, Digest, DigestSplashActivity>{
		private ExcursiaService excursiaService=null;

		public DigestTask(ExcursiaService excursiaService) {
			super();
			this.excursiaService = excursiaService;
		}

		@Override protected Digest doInBackground(Void... params) {
			// Starts from the cached digest, so a second run only repeats the login attempt.
			Digest result= digest;
			try {
				// The login attempt runs even when the digest is already cached; any exception is
				// logged and the cached value, possibly null, is returned.
				excursiaService.tryLoginToServer();
				if(result==null){
					result=excursiaService.getDataProvider().getDigest();
				}
			} catch (Exception e) {
				SGLog.error("DigestSplashActivity loading error", e);
			}
			return result;
		}
		@Override protected void onPostExecute(Digest result) {
			super.onPostExecute(result);
			// Stored even when null, so a failed load clears the cache and the next attempt
			// fetches again.
			digest=result;
			if(result!=null){
				for(DigestSplashActivity listener:attachedListeners()){
					listener.onDigestReady();
				}
			}else{
				for(DigestSplashActivity listener:attachedListeners()){
					listener.onNetworkError();
				}
			}
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// Only the first attached listener has its panes switched, because the loop breaks
			// after one pass.
			for(DigestSplashActivity listener:attachedListeners()){
				listener.progressBar.setVisibility(View.VISIBLE);
				listener.contentView.setVisibility(View.GONE);
				break;
			}
		}
		
		
	};

	/**
	 * Per-language data produced by DigestDataTask; lang records which language it belongs to so
	 * it can be discarded when the user switches.
	 */
	public static class DigestResult{
		public String lang;
		public List<LocalizedContainer> areas=null;
		public Map<Integer, LocalizedContainer> containers=null;
		public List<LocalizedContainer> myTours=null;
	}
	
	/**
	 * Cached across activity instances; startDigestDataLoading reuses it only while its lang
	 * equals foregroundLang.
	 */
	public static DigestResult digestData=null;
	
	private static DigestDataTask digestDataTask = null;
	/**
	 * Loads the areas and containers for one language; lang is read by startDigestDataLoading to
	 * decide whether a running task still matches the current choice.
	 */
	private static class DigestDataTask extends DetachableAsyncTask<Void, Void, DigestResult, DigestSplashActivity>{
		private ExcursiaService eService=null;
		private String lang="en";
		public DigestDataTask(ExcursiaService excursiaService,String lang) {
			super();
			this.eService = excursiaService;
			this.lang=lang;
		}

		@Override protected DigestResult doInBackground(Void... params) {
			DigestResult result=new DigestResult();
			try {
				DataProvider dp=eService.getDataProvider();
				// The provider's cache language is switched before anything is read, so the
				// lookups below are made for this task's language.
				dp.setCacheLanguage(lang);
				Digest localDigest = digest;
				// Without a digest there are no ids to resolve, so the task yields null and the
				// attached activity shows the network error.
				if(localDigest==null) return null;
				// Areas are copied out of the returned map and sorted by name, e.g. "Rome" before
				// "Venice", for display order.
				result.areas=new ArrayList<LocalizedContainer>(eService.getDataProvider().getAreas(localDigest.getAreasForLang(lang),lang).values());
				Collections.sort(result.areas,new Comparator<LocalizedContainer>() {
					@Override public int compare(LocalizedContainer first, LocalizedContainer second) {
						return first.getName().compareTo(second.getName());
					}
				});
				result.containers=eService.getDataProvider().getContainers(localDigest.getContainersForLang(lang),lang);
				// myTours is always an empty list here; it is set so the validity check below does
				// not reject the result.
				result.myTours=Collections.emptyList();
				result.lang=lang;
			} catch (Exception e) {
				SGLog.error("DigestSplashActivity loading error", e);
			}
			// Any exception leaves a field null, and an empty area or container set counts as
			// failure too; e.g. a language with areas but no containers yields null and then the
			// network error.
			if(result.areas==null || result.areas.isEmpty()
					|| result.containers==null || result.containers.isEmpty()
					|| result.myTours==null){
				result=null;
			}
			return result;
		}
		
		/**
		 * Caches the result statically, null included, then calls onDigestDataReady or
		 * onNetworkError on each attached activity.
		 */
		@Override protected void onPostExecute(DigestResult result) {
			super.onPostExecute(result);
			digestData=result;
			if(result!=null){
				for(DigestSplashActivity listener:attachedListeners()){
					listener.onDigestDataReady();
				}
			}else{
				for(DigestSplashActivity listener:attachedListeners()){
					listener.onNetworkError();
				}
			}
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();
			for(DigestSplashActivity listener:attachedListeners()){
				listener.progressBar.setVisibility(View.VISIBLE);
				listener.contentView.setVisibility(View.GONE);
				break;
			}
		}
	}
	

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.digest_splash);			
		langList=(LinearLayout)findViewById(R.id.langList);
		progressBar=findViewById(R.id.progress_pane);
		contentView=findViewById(R.id.contnet_pane);
	}
	
	/**
	 * Fetches the billing inventory for the digest and then always moves on to DigestActivity,
	 * whether fetching succeeds, fails or throws.
	 */
	private void checkPayments(){
		try {
			PaymentDataTools.fetchInventory(digest,
					getApplicationContext(), null,
					new PaymentDataTools.OnFetchInventoryListener() {
				
				@Override
				public void onFetchInventoryFinished(Inventory resultData, IabResult result) {
					
					try{
						// A successful fetch replaces any stored inventory; on failure an existing
						// inventory is kept and a dummy one is built only when none exists.
						if(result.isSuccess() && resultData!=null){
							appState.setPaymentsData(resultData);
						}else{
							if(appState.getPaymentsData()==null){
								appState.setPaymentsData(PaymentDataTools.createDummyInventory(digest));
							}
						}
					}catch(Exception e){
						SGLog.error("", e);
					}
					// Reached after the try/catch, so a failure while storing payment data still
					// opens DigestActivity.
					startDigestActivity();
				}
			});	
		} catch (Exception e) {
			// An exception thrown while starting the fetch skips the callback, so DigestActivity
			// is opened directly from here.
			SGLog.error("", e);
			startDigestActivity();
		}
	}
	
	@Override protected void onStart() {
		super.onStart();
		
	}
	
	@Override protected void onStop() {
		super.onStop();
		SGLog.log(LogGroup.NONE, TAG, "onStop");
	}
	
	/**
	 * Set after the language buttons are built, so later resumes leave the list and its visibility
	 * untouched while the user chooses.
	 */
	private boolean langListInited=false;
	@Override protected void onResume() {
		super.onResume();
		SGLog.log(LogGroup.NONE, TAG, "onResume");
		
		// Checked first so a running or suspended main logic thread sends the user straight to the
		// main activity.
		if(dispatchActivities()){
			return;
		}
		if(langListInited) return;
		
		// Before the service is bound the app state is read from persistent storage; once set,
		// only the stored language is re-read.
		if(appState==null){
			appState=PersistedAppState.readAppState(this);
			foregroundLang=appState.getUserLang();
			SGLog.UserKey=appState.getUserKey();
		}else{
			foregroundLang=appState.getUserLang();
		}
		
		// The extra forces the list to be shown by discarding the stored language.
		if(getIntent().hasExtra(EXTRA_FORCE_LANG_SELECT)){
			foregroundLang="";
		}
		// No stored language means the device locale is used only as a default that sorts first in
		// the list; it is not treated as a choice.
		if(!TextUtils.isEmpty(foregroundLang)){
			isUserLangConfirmed=true;
		}else{
			isUserLangConfirmed=false;
			foregroundLang=Locale.getDefault().getLanguage();
		}
		
		if(!isUserLangConfirmed){
			contentView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
		// startService keeps the service running beyond this activity's binding; bindService
		// delivers onServiceConnected, which continues the startup.
		if(excursiaService==null){
			Intent serviceIntent=new Intent(this, ExcursiaService.class);
			startService(new Intent(this, ExcursiaService.class));
			bindService(serviceIntent, this, BIND_AUTO_CREATE);
		}else{
			// With the service already bound, a digest cached by an earlier load is reused without
			// starting a new task.
			if(digest!=null){
				onDigestReady();
			}
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// unbindService throws when this instance never bound, e.g. if it finished before binding,
		// so the exception is ignored.
		try{
			unbindService(this);
		}catch(Exception ex){}
		if(mHelper!=null) {
			mHelper.dispose();
		}
		mHelper = null;
		
	}
	
	/**
	 * Continues startup once the service is bound: validate its initialisation, take over its app
	 * state, apply the stored UI locale, then either dispatch or load the digest.
	 */
	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		excursiaService = ((ExcursiaService.LocalBinder)service).getService();
		
		// On an initialisation error the dialog is shown and startup stops here.
		if(!checkServiceInitError()) return;

		
		// The service's app state replaces the one read in onResume, so later language changes are
		// written to the service's copy.
		appState=excursiaService.getAppState();
		
		if(appState.getUserLang()!=null && appState.getUserLang().length()>0){
			LocalizationHelper.setUILocale(appState.getUserLang(), this.getApplicationContext().getResources());
		}
		
		if(dispatchActivities()){
			return;
		}
		startDigestLoading();
	}

	/**
	 * Returns true when the service started without error; otherwise shows a non-cancelable dialog
	 * whose only button ends the process.
	 */
	private boolean checkServiceInitError() {
		boolean res=false;
		SGException initError=excursiaService.getInitError();
		if(initError!=null){
			String errorMessage=initError.getMessage(DigestSplashActivity.this);
			// build and show the dialog here
			AlertDialog ad = new AlertDialog.Builder(this)
										 .setTitle("Can't start application")
										 .setMessage(errorMessage)
										 .setCancelable(false)
										 .setPositiveButton("It's pity", new DialogInterface.OnClickListener() {
											 @Override public void onClick(DialogInterface dialog, int which) {
												SGLog.debug(LogGroup.UI, TAG, "Click on: "+"It's pity");
												System.exit(1);
											 }
										 })
										 .create();
			ad.show();
		}else{
			res=true;
		}
		return res;
	}

	/**
	 * Returns true after handing off to the configured main activity and finishing this one;
	 * callers stop their own work when it does.
	 */
	private boolean dispatchActivities() {
		//check activity to dispatch
		if(excursiaService!=null && excursiaService.getMLT()!=null &&
				(excursiaService.getMLT().getMLTState()==MainLogicThread.STATE_STARTED || excursiaService.getMLT().getMLTState()==MainLogicThread.STATE_SUSPENDED)){
			SGLog.log(LogGroup.NONE, TAG, "Dispatching to "+SGConstants.APP_CONFIG.getMainActivityClassName());
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, SGConstants.APP_CONFIG.getMainActivityClassName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the cached digest if present, otherwise re-attaches to a running task, and only starts
	 * a new task when neither applies.
	 */
	private void startDigestLoading(){
		if(digest!=null){
			onDigestReady();
		}else if(digestTask!=null && digestTask.attach(this, true, false)){
			progressBar.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}else{
			digestTask=new DigestTask(excursiaService);
			digestTask.attach(this, false);
			digestTask.execute((Void[])null);
		}
	}
	
	/**
	 * Like startDigestLoading, but results and tasks are tied to foregroundLang and are dropped
	 * when they belong to another language.
	 */
	private void startDigestDataLoading(){
		if(digest==null){
			SGLog.error("Null digest", null);
			return;
		}
		// E.g. data cached for "de" while foregroundLang is "en" is cleared so fresh data is
		// loaded.
		if(digestData!=null && !digestData.lang.equals(foregroundLang)){
			digestData=null;
		}
		if(digestData!=null){
			onDigestDataReady();
		}else{
			// A task for another language is cancelled without interrupting it and replaced by a
			// new one.
			if(digestDataTask!=null && !digestDataTask.lang.equals(foregroundLang)){
				digestDataTask.cancel(false);
				digestDataTask=null;
			}
			if(digestDataTask!=null && digestDataTask.attach(this, true,false)){
				progressBar.setVisibility(View.VISIBLE);
			}else if(excursiaService!=null){
				digestDataTask=new DigestDataTask(excursiaService,foregroundLang);
				digestDataTask.attach(this, false);
				digestDataTask.execute((Void[])null);
			}
			// Hidden in both branches, so the language list disappears while data loads.
			contentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Either continues with the confirmed language or builds the language buttons and waits for a
	 * tap.
	 */
	private void onDigestReady(){
		// A digest with a single language needs no choice, so that language is confirmed
		// automatically.
		if(!isUserLangConfirmed && digest.getLangs().size()==1){
			foregroundLang=digest.getLangs().iterator().next();
			isUserLangConfirmed=true;
		}
		if(isUserLangConfirmed){
			langSelected(foregroundLang);
		}else{
			final ArrayList<String> langs=new ArrayList<String>(digest.getLangs());
			// the current foreground language goes first, the rest alphabetically
			Collections.sort(langs, new Comparator<String>() {
				@Override public int compare(String lhs, String rhs) {
					if(!lhs.equals(rhs)){
						if(lhs.equals(foregroundLang)){
							return -1;
						}else if(rhs.equals(foregroundLang)){
							return 1;
						}
					}
					return lhs.compareTo(rhs);
				}
			});
			// The adapter only produces views; the buttons are added to langList directly below,
			// and each button's tag holds its language code for langItemListener.
			ArrayAdapter<String> langAdapter=new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, android.R.id.text1, langs){
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					Button buttonView =(Button)getLayoutInflater().inflate(R.layout.flag_button, null);

					LocalizationHelper.setupLangButton(buttonView,langs.get(position),getApplicationContext());
					// Converts 5 dp to pixels rounded to nearest; at density 2.0 this gives
					// (int)10.5 = 10.
					final int dpIn5 = (int) ((5*getContext().getResources().getDisplayMetrics().density) + 0.5f);
					buttonView.setCompoundDrawablePadding(dpIn5);
					buttonView.setTag(langs.get(position));
					return buttonView;
				}
			};
			final int diviederHeight=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.f, getResources().getDisplayMetrics()));
			// Cleared first so a rebuild does not duplicate buttons; each button is followed by a
			// transparent 5 dp spacer.
			langList.removeAllViews();
			for(int position=0;position<langAdapter.getCount();position++){
				View v=langAdapter.getView(position, null, null);
				v.setOnClickListener(langItemListener);
				langList.addView(v);
				if(position<langAdapter.getCount()){
					View divider=new View(this);
					LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, diviederHeight);
					divider.setLayoutParams(params);
					divider.setBackgroundColor(Color.TRANSPARENT);
					langList.addView(divider);
				}
			}
			
			contentView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			langListInited=true;
		}
	}
	
	private void onDigestDataReady(){
		if(isUserLangConfirmed){
			checkPayments();
		}
	}

	/**
	 * Reads the language code stored in the clicked button's tag.
	 */
	private final OnClickListener langItemListener=new OnClickListener() {
		@Override public void onClick(View v) {
			String lang=(String)v.getTag();
			langSelected(lang);
			SGLog.debug(LogGroup.UI, TAG, "Click on: lang="+lang);
		}
	};

	@Override
	public void onServiceDisconnected(ComponentName name) {
		excursiaService=null;
	}

	/**
	 * Fixes the provider's cache language to the chosen one before handing over; the flags and
	 * finish leave DigestActivity in place of this screen with no transition animation.
	 */
	private void startDigestActivity() {
		if(excursiaService!=null){
			excursiaService.getDataProvider().setCacheLanguage(foregroundLang);
		}
		Intent intent=new Intent(this, DigestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		overridePendingTransition(0,0);
	}

	/**
	 * Records the chosen language, applies it as UI locale and loads its data. When the service is
	 * bound and the language differs from the stored one, the current excursion is finished and
	 * active container downloads for other languages are cancelled on the provider's executor.
	 */
	@Override
	public void langSelected(final String lang) {
		if(excursiaService!=null){
			if(!lang.equals(appState.getUserLang())){
				excursiaService.finishExcursion(false);
				// The snapshot of active ids is taken here and iterated later on the executor
				// thread.
				final Collection<LID> activeLIDs = ContainerDownloadingTask.getActiveLIDs();
				if(!activeLIDs.isEmpty()){
					excursiaService.getDataProvider().getExecutor().execute(new Runnable() {
						@Override public void run() {
							for(LID lid:activeLIDs){
								if(!lang.equals(lid.getLang())){
									ContainerDownloadingTask.getTask(lid).cancel(true);
								}
							}
							
						}
					});
				}
			}
		}
		// Stored in the app state even when the service is not bound.
		foregroundLang=lang;
		appState.setUserLang(foregroundLang);
		
		isUserLangConfirmed=true;
		LocalizationHelper.setUILocale(lang, getApplicationContext().getResources());
		startDigestDataLoading();
	}
	/**
	 * Relaunches this screen with the same intent, so EXTRA_FORCE_LANG_SELECT is kept, and the new
	 * instance re-attaches to or reuses the static tasks and caches.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	/**
	 * Shown for a null result from either task; the user can only retry via restartActivity or end
	 * the process.
	 */
	private void onNetworkError(){
		new AlertDialog.Builder(this)
		               .setTitle("Network error")
		               .setMessage("Cant't communicate with server")
		               .setCancelable(false)
		               .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialogInterface, int i) {
								restartActivity();
							}
						})
		               .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialogInterface, int i) {
								System.exit(1);
							}
						})
		               .create()
		               .show();
	}
}
