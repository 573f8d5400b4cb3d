/*
 * Lists the guides for one place, named by an unlocode in the intent, with a search box that
 * filters the list. The activity binds the service in onStart. onServiceConnected installs the row
 * click handler and runs processIntent, which reads the unlocode, language and area, shows the
 * area name and a progress indicator, and starts LoadGuidesTask on the data provider's executor.
 * The task picks the provider and loads the guides in the background, storing the provider in a
 * field that row clicks later read. It then installs the adapter and swaps the progress indicator
 * for the list.
 */
package net.obdemex.sg.guides;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MyAsyncTask;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.Actions;
import net.obdemex.sg.ui.ImagesSizeHelper;

public class GuideListActivity extends FragmentActivity implements ServiceConnection {
	
	private ExcursiaService excursiaService;	
	private InputMethodManager inputMethodManager;
	/**
	 * Set by processIntent on the main thread before the task starts; doInBackground reads it and
	 * lang.
	 */
	private String unlocode;
	/**
	 * Written by LoadGuidesTask in the background and read by row clicks; rows exist only after
	 * the task has set its adapter.
	 */
	private GuidesProvider provider;
	private String lang;
	private Integer areaId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.guides_list);
				
		findViewById(R.id.guides_list_body).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the list still receives the touch and scrolls or clicks as
				// usual.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideVirtualKeyboard();
				}

				return false;
			}
		});
		
		((EditText)findViewById(R.id.guides_search_view)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				GuidesListAdapter adapter = (GuidesListAdapter) ((ListView)findViewById(R.id.guides_list_body)).getAdapter();
				// The adapter stays null until loading finishes, so typing before then filters
				// nothing.
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	
		findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTitlePane();
			}
		});
		
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSearchPane();
			}
		});
		
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Skips binding when a connection from an earlier start is still live.
		if (excursiaService == null) {
			bindService();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unbindService throws when no binding is held, and the empty catch absorbs that.
		try {
			unbindService(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (excursiaService != null) {
			processIntent(intent);
		} else {
			bindService();
		}
	}

	protected void processIntent(Intent intent) {
		// Intents without an unlocode, including the null left by setIntent(null), do nothing; the
		// rest need excursiaService for the user language and the data provider.
		if (intent != null && intent.hasExtra(SGConstants.UNLOCODE_INTENT_EXTRA)) {
			this.unlocode = intent.getStringExtra(SGConstants.UNLOCODE_INTENT_EXTRA);
			this.lang = intent.hasExtra(SGConstants.LANG_EXTRA) ? intent.getStringExtra(SGConstants.LANG_EXTRA) : excursiaService.getAppState().getUserLang(); 
			// A missing area id becomes -1; if the area lookup has nothing under that key, the
			// name is left unset.
			this.areaId = intent.getIntExtra(SGConstants.AREAID_INTENT_EXTRA, -1);
			
			LocalizedContainer c = excursiaService.getDataProvider().getAreas(lang, areaId).get(areaId);
			
			if (c != null) {
				((TextView)findViewById(R.id.containerName)).setText(c.getName());
			}

			findViewById(R.id.guides_list_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.guides_list_body).setVisibility(View.GONE);

			new LoadGuidesTask(excursiaService, intent, getApplicationContext()).
					executeOnExecutor(excursiaService.getDataProvider().getExecutor());
			
			// Clearing the intent keeps a later service connection from loading the same list
			// again.
			setIntent(null);
		}
	}
	
	private void bindService() {		
		Intent intent = new Intent(this, ExcursiaService.class);
		startService(new Intent(this, ExcursiaService.class));
		bindService(intent, this, Context.BIND_AUTO_CREATE);
		
	}
	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.excursiaService = ((ExcursiaService.LocalBinder) service).getService();
		((ListView)findViewById(R.id.guides_list_body)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Each click sizes the image URL to the same big image size that GuideActivity
					// uses for its picture, then opens that guide.
					Point sz = ImagesSizeHelper.getBigImageSize(getApplicationContext());
					GuidesListAdapter adapter = (GuidesListAdapter) parent.getAdapter();
					GuideItem gdi = adapter.getItem(position);
					String imgURL = provider.getImageURL(gdi, sz.x, sz.y);
					
					Actions.showGuideScreen(gdi, imgURL, getApplicationContext());
					
					SGLog.log(SGLog.LogGroup.USER, "VIEW_GUIDE", "id=%d;provider=%s", 
							gdi.getId(), gdi.getProviderName());
	
				} catch (Exception e) {
					SGLog.error("GDE.createView: ", e);
				}
			}
		});
		
		this.processIntent(getIntent());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing it makes the next onStart or onNewIntent bind again.
		this.excursiaService = null;
	}

	private void showVirtualKeyboard() {
		findViewById(R.id.guides_search_view).requestFocus();
		
		try {
			inputMethodManager.showSoftInput(findViewById(R.id.guides_search_view), InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			SGLog.error("", e);
		}
	}
	
	public void hideVirtualKeyboard() {
		try {
			// HIDE_NOT_ALWAYS leaves in place a keyboard that was shown with SHOW_FORCED.
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			SGLog.error("", e);
		}
	}
	
	/**
	 * Returning to the title clears both the filter and the search text, so the full list shows
	 * again.
	 */
	private void showTitlePane() {
		GuidesListAdapter adapter = (GuidesListAdapter) ((ListView)findViewById(R.id.guides_list_body)).getAdapter();
		if (adapter != null) {
			adapter.getFilter().filter(null);
		}
		
		((TextView)findViewById(R.id.guides_search_view)).setText(null);
		findViewById(R.id.cityname_toolbar).setVisibility(View.VISIBLE);
		findViewById(R.id.search_toolbar).setVisibility(View.GONE);
		
		hideVirtualKeyboard();
	}
	
	private void showSearchPane() {
		findViewById(R.id.cityname_toolbar).setVisibility(View.GONE);
		findViewById(R.id.search_toolbar).setVisibility(View.VISIBLE);
		
		showVirtualKeyboard();
	}
	
	/**
	 * Keeps the service, intent and context in its own fields and drops them in cleanUp on every
	 * completion or cancel path, so a finished task holds none of them.
	 */
	private class LoadGuidesTask extends MyAsyncTask {
		
		Intent intent;

		Context context;
		
		ExcursiaService eservice;

		public LoadGuidesTask(ExcursiaService eservice, Intent intent, Context context) {
			this.eservice = eservice;
			this.intent = intent;
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] objects) {
			Object result = null;
			try {
				// Without a provider extra, a built-in default provider name is used.
				String gproviderName = intent.hasExtra(SGConstants.GUIDESPROVIDER_INTENT_EXTRA) ? intent.getStringExtra(SGConstants.GUIDESPROVIDER_INTENT_EXTRA) : "getyourguide";
				provider = GuidesProvider.getProvider(gproviderName, eservice.getDataProvider());
				// Passes -1 as the count argument, where the digest passes DIGEST_GUIDE_ITEMS_NUM.
				SparseArray<GuideItem> gl = provider.getGuides(lang, unlocode, -1);
				
				// A null list or an exception yields null, and onPostExecute then leaves the
				// progress indicator showing.
				if (gl != null) {
					result = new GuidesListAdapter(context, gl, provider);
				}
			} catch (Exception e) {
				SGLog.error("GLA.loadingData: ", e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (result != null && result instanceof ListAdapter) {
				ListView lv = (ListView)findViewById(R.id.guides_list_body);				
				lv.setAdapter((ListAdapter) result);
				
				findViewById(R.id.guides_list_progress).setVisibility(View.GONE);
				findViewById(R.id.guides_list_body).setVisibility(View.VISIBLE);
			}
						
			cleanUp();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			cleanUp();
		}
		
		@Override
		protected void onCancelled(Object object) {
			super.onCancelled(object);
			
			cleanUp();
		}
		
		private void cleanUp() {
			this.eservice = null;
			this.intent = null;
			this.context = null;
		}
	}
}
