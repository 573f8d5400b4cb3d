/*
 * Main-screen page that lists points of interest for the service's current container and offers an
 * inline search. The list starts on a sectioned adapter; typing in the search field swaps in a
 * search adapter, which is created on the first character and filtered on later ones. Clearing the
 * text restores the sectioned adapter. Tapping an item opens the POI screen, touching the list or
 * pressing Enter hides the soft keyboard, and the search button and clear action toggle between
 * the button and the field. Most page and player callbacks are empty; finished tracks and onShow
 * refresh the list, and freeBottomSpace pads whichever adapter is showing.
 */
package net.obdemex.sg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.R;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.ui.wigets.ClearableEditText;

@SuppressLint("ViewConstructor")
public class POIListPage extends RelativeLayout  implements IMainScreenPage {

	private final LayoutInflater inflater;
	private IMainScreen mainScreen;
	private ExcursiaService excursiaService;
	/**
	 * Read once in the constructor and never reassigned here; search adapters take their language
	 * and id from it.
	 */
	private LocalizedContainer container;
	private ListView poiListView;
	private SectionedPOIListAdapter poiListAdapter;
	/**
	 * Non-null only while the search text is non-empty; reset to null on clearing, so the next
	 * query builds a fresh adapter.
	 */
	private SearchPOIListAdapter searchPoiListAdapter;
	private InputMethodManager inputMethodManager;

	public static final int pageId = CompatibleIdGenerator.generate();

	/**
	 * hideVirtualKeyboard only works when mainScreen is also an Activity; otherwise its cast fails
	 * and the error is logged.
	 */
	public POIListPage(IMainScreen mainScreen) {
		super(mainScreen.getContext());
		Context context = mainScreen.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mainScreen = mainScreen;
		this.excursiaService = mainScreen.getExcursiaService();
		// Inflates the layout into this view; every findViewById call below depends on it.
		inflater.inflate(R.layout.listscreen, this);
		container = excursiaService.getCurrentContainer();
		poiListView = (ListView) findViewById(R.id.list_screen_body);
		poiListAdapter = new MainPOIListAdapter(excursiaService, context);
		poiListView.setAdapter(poiListAdapter);
		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows tagged with a LocalizedPOI react; rows tagged otherwise are ignored.
				Object tag = view.getTag();
				if(tag != null && tag instanceof LocalizedPOI) {
					final LocalizedPOI poi = (LocalizedPOI) tag;

					Actions.showPOIScreen(
							poi.getLid(),
							poi.getTitle(),
							poi.getDescription(),
							excursiaService.getApplicationContext());
					SGLog.log(SGLog.LogGroup.UI, "CLICK", "POI list item clicked: " + poi);
				}
			}
		});
		poiListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					mainScreen.minimizeControls();
					hideVirtualKeyboard();
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work after controls are minimized.
				return false;
			}
		});
		final View searchButton = findViewById(R.id.list_screen_search_button);
        final ClearableEditText searchPOIsView = (ClearableEditText) findViewById(R.id.list_screen_search_text);
        searchPOIsView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // For a non-empty query, the first character builds the search adapter with that
                // text and later changes only filter it. The main adapter's padding element is
                // dropped when it is swapped out.
                if(cs != null && cs.length() > 0) {
                    if(searchPoiListAdapter == null) {
                        searchPoiListAdapter = new SearchPOIListAdapter(cs.toString(),
                                container.getLang(),
                                container.getId(),
                                excursiaService.getDataProvider(),
                                getContext());

                        poiListView.setAdapter(searchPoiListAdapter);
                        poiListAdapter.removeEmptyElement();
                    }
                    else {
                        searchPoiListAdapter.filter(cs);
                    }
                    searchPOIsView.setCursorVisible(true);
                } else {
                    // With empty text, padding is dropped from the search adapter before the main
                    // adapter is restored.
                    if (searchPoiListAdapter != null) {
                        searchPoiListAdapter.removeEmptyElement();
                    }
                    poiListView.setAdapter(poiListAdapter);
                    searchPoiListAdapter = null;
                    searchPOIsView.setCursorVisible(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        searchPOIsView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only closes the keyboard; returning true consumes the key so the field
                // does not receive it.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideVirtualKeyboard();
                    return true;
                }
                return false;
            }
        });
        searchPOIsView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    mainScreen.minimizeControls();
            }
        });

        // The clear control hides the field and brings back the search button, reversing the
        // search button's click handler below.
        searchPOIsView.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                hideVirtualKeyboard();
                searchPOIsView.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });

        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		findViewById(R.id.list_screen_search_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Shows the field in place of the button and requests focus before asking for the
				// keyboard, since showSoftInput acts on the focused view.
				searchPOIsView.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.GONE);
                searchPOIsView.requestFocus();
                showVirtualKeyboardForView(searchPOIsView);
			}
		});

        // set via reflection so it works on platforms without over-scroll support
        try {
            // Reads the constant from the list's class and passes it to setOverScrollMode; any
            // failure leaves the default mode in place.
            Field overScrollModeField = poiListView.getClass().getField("OVER_SCROLL_IF_CONTENT_SCROLLS");
            int value = overScrollModeField.getInt(poiListView);
            Method m = poiListView.getClass().getMethod("setOverScrollMode", int.class);
            m.invoke(poiListView, value);
        } catch (Exception e) {}	}

    private void showVirtualKeyboardForView(View v) {
        try {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            SGLog.error("", e);
        }
    }

    /**
     * Hides the keyboard only while the input method is active, using the decor view's window
     * token; errors are logged and ignored.
     */
    public void hideVirtualKeyboard() {
        try {
            if(inputMethodManager.isActive()) {
                View toggleInputView = ((Activity)mainScreen).getWindow().getDecorView(); // get the top view AKA your main view
                inputMethodManager.hideSoftInputFromWindow(
                        toggleInputView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            SGLog.error("", e);
        }
    }


	public LocalizedContainer getContainer() {
		return container;
	}

	/**
	 * postInvalidate may be called from a non-UI thread, so location callbacks can trigger a
	 * redraw directly.
	 */
	public void locationUpdated(String provider, Location currentLocation) {
		this.postInvalidate();
	}

	public void gpsStateChanged(String locationProviderTag,
			SGLocationListener.SGGPSState state) {
	}

	/**
	 *  Clears the adapter caches so that data structures that
	 *  grew up during work do not stay in memory.
	 */
	public void onDestroy() {
		poiListAdapter.clearCache();
	}

	@Override
	public void cleanUpMemory() {
		if(poiListAdapter != null)
			poiListAdapter.clearCache();
	}

	@Override
	public void onStartHiding() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void trackStarted(LocalizedPOI poi, int startTime, int playbackTime, String trigger) {}

	@Override
	public void trackFinished(LocalizedPOI poi, final boolean wasForcedToPlay) {
		// Posted to the UI thread, where the main adapter drops its padding and reloads; padding
		// is added back only by a later freeBottomSpace call.
		post(new Runnable() {

			@Override
			public void run() {
				if(!(poiListAdapter == null)) {
					poiListAdapter.removeEmptyElement();
					poiListAdapter.updateList();
				}
			}
		});
	}

	@Override
	public void trackPaused(LocalizedPOI poi, int pauseTime) {}

	@Override
	public void playerIdle() {}

	@Override
	public void playbackError(LocalizedPOI idToTrack, Throwable e) {}

	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public boolean onSearch() {
		return false;
	}

	@Override
	public void reset() {}

	@Override
	public void freeBottomSpace(int bottomSpaceHeight) {
		// Acts on whichever adapter is set, search or main, so both must be
		// SectionedPOIListAdapter instances. A positive height adds a spacer of that height; zero
		// or less removes it.
		SectionedPOIListAdapter adapter = (SectionedPOIListAdapter) poiListView.getAdapter();
		if(adapter != null) {
			if(bottomSpaceHeight > 0)
				adapter.addEmptyElement(bottomSpaceHeight);
			else
				adapter.removeEmptyElement();
		}
	}

	@Override
	public void onShow() {
		// Example: a focused section at position 5 selects row 4, one row above it, while
		// positions 0 and -1 select nothing. The result is also checked against the list's current
		// count.
		int current = poiListAdapter.getFocusedSectionListPosition();
		if(current>=0)
			current--;
		if(current>=0 && current < poiListView.getCount())
			poiListView.setSelection(current);
		poiListAdapter.updateList();
	}

	@Override
	public void onHide() {
		hideVirtualKeyboard();
	}

	@Override
	public int getPageIcon() {
		return R.drawable.poilist_icon;
	}

	@Override
	public int getPageId() {
		return POIListPage.pageId;
	}

	@Override
	public void MLTStateChanged(int oldState, int newState) {}
}
