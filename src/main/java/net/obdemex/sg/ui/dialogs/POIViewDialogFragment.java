/*
 * Shows one point of interest in a dialog and lets the user play or stop its audio, or jump to it
 * on the map. The name and text passed to newInstance are shown at once. On each resume, the
 * service is taken from the host activity, an audio listener is registered, and the full POI and
 * its picture are loaded on the data provider's executor. The loader and the audio callbacks run
 * off the UI thread, so they post view changes through runOnUiThread. The poi field is written by
 * the loader and read by the click handlers and the button state logic. The listener is removed
 * and the service cleared in onDestroyView.
 */
package net.obdemex.sg.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.log.SGLog.LogGroup;
import net.obdemex.sg.ui.Actions;
import net.obdemex.sg.ui.ExcursiaServiceHolder;
import net.obdemex.sg.ui.ImagesSizeHelper;

public class POIViewDialogFragment extends DialogFragment {
	private static final String TAG = POIViewDialogFragment.class.getName();
	
	private LID poiLID;
	private LocalizedPOI poi;
	private ExcursiaService excursiaService;
	
	private TextView poiName;
	private TextView poiText;
	private ImageView poiImage;
	private Point imageSize;
	private View progressView;
	private Button playButton;
	private Button stopButton;
	private View loadingAudioProgress;
	private Button showOnMapButton;
	
	/**
	 * The LID is stored as a string and parsed again in onCreate, so poiLID must not be null here.
	 */
	public static POIViewDialogFragment newInstance(LID poiLID, String poiName, String poiText) {
		POIViewDialogFragment f = new POIViewDialogFragment();
		Bundle args = new Bundle();
		args.putString("poi_lid", poiLID.toString());
		args.putString("poi_name", poiName);
		args.putString("poi_text", poiText);
		f.setArguments(args);
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.poidialog);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		poiLID = LID.parseLID(getArguments().getString("poi_lid"));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the dialog's content is set, which is why it
		// is done here and not in onCreateView.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setCanceledOnTouchOutside(true);
		return d;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.poiview, container, false);
		init(v);
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering stops playback callbacks from touching views that no longer exist.
		// Clearing the service makes the click handlers do nothing.
		if(excursiaService != null) {
			excursiaService.getAudioManager().removeListener(audioPlayerListener);
		}
		excursiaService = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Activity activity = getActivity();
		// If the host is not a service holder, or has no service yet, nothing is loaded and the
		// progress indicator stays visible.
		if (activity instanceof ExcursiaServiceHolder) {
        	excursiaService = ((ExcursiaServiceHolder) activity).getExcursiaService();
			if (excursiaService != null) {
				excursiaService.getAudioManager().addListener(audioPlayerListener);
				// imageSize must be set before the loader is queued, because the loader reads
				// imageSize.x and imageSize.y.
				imageSize = ImagesSizeHelper.getBigImageSize(excursiaService);
				excursiaService.getDataProvider().getExecutor().execute(loadPOIDataRunnable);
				updateButtonsState();
			}
		}
	}

	private void init(View poiView) {
		poiName = (TextView) poiView.findViewById(R.id.poiname);
		poiText = (TextView) poiView.findViewById(R.id.poitext);
		poiImage = (ImageView) poiView.findViewById(R.id.poiimage);
		progressView = poiView.findViewById(R.id.poiviewprogressindicator);
		playButton = (Button)poiView.findViewById(R.id.poiviewplay);
		stopButton = (Button)poiView.findViewById(R.id.poiviewpause);
		loadingAudioProgress = poiView.findViewById(R.id.poiviewloadingaudioprogress);		
		showOnMapButton = (Button) poiView.findViewById(R.id.poiviewshowonmap);
		// This stays disabled until a loaded POI turns out to have a position.
		showOnMapButton.setEnabled(false);
		
		poiImage.setImageResource(R.drawable.image_placeholder);

		playButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (excursiaService != null && poi != null) {
					SGLog.log(LogGroup.UI, "CLICK", "POI screen - Play : " + String.valueOf(poi));
					// Playback starts only when no POI, or a different POI, is current, and the
					// audio manager allows a forced play. The current POI is matched to this one
					// by id.
					if (excursiaService.getAudioManager().getCurrentPOI() != null && excursiaService.getAudioManager().getCurrentPOI().getId().equals(poi.getId())) {
						
					} else {
						if (excursiaService.getAudioManager().canForcePlay()) {
							SGLog.log(LogGroup.USER, "PLAY", "id=%d;type=%d", poi.getId(), poi.getType());
							excursiaService.getAudioManager().forcePlay(poi, SGConstants.TRIGGER_TYPE_MANUAL);
							updateButtonsState();
						}
					}
				}
				
				SGLog.debug(LogGroup.UI , TAG , "Click on: " + getResources().getResourceName(v.getId()));
			}
		});
		
		stopButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (excursiaService != null && poi != null) {
					SGLog.log(LogGroup.UI, "CLICK", "POI screen - Stop : " + String.valueOf(poi));
					if (excursiaService.getAudioManager().getCurrentPOI() != null && excursiaService.getAudioManager().getCurrentPOI().getId().equals(poi.getId())) {
						// Stop acts only while this POI is the one playing, and only when the
						// audio manager allows a skip.
						if (excursiaService.getAudioManager().canSkip()) {
							excursiaService.getAudioManager().skip();
						}
					}
				}
				
				SGLog.debug(LogGroup.UI , TAG , "Click on: " + getResources().getResourceName(v.getId()));
			}
		});
		
		showOnMapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (excursiaService != null && poi != null) {
					SGLog.log(LogGroup.UI, "CLICK", "POI screen - Show on map : " + String.valueOf(poi));
					// The dialog is dismissed before the map is focused on the POI.
					dismiss();
					Actions.focusOnPOI(poi.getId(), excursiaService);
				}
				
				SGLog.debug(LogGroup.UI , TAG , "Click on: " + getResources().getResourceName(v.getId()));
			}
		});
		
		poiView.findViewById(R.id.poiview_body_wrapper).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.poiview_body_wrapper) {
					dismiss();
				}
			}
		});
		
		poiName.setText(getArguments().getString("poi_name"));
		poiText.setText(getArguments().getString("poi_text"));
	}

	/**
	 * Audio callbacks and the loader arrive on other threads, so the update is posted to the UI
	 * thread. It is skipped once the fragment is detached, and any exception is logged rather than
	 * thrown.
	 */
	private void updateButtonsStateInUIThread() {
		Activity activity = getActivity();
		if( activity != null ) {
			getActivity().runOnUiThread(new Runnable() {
			
				public void run() {
				
					try{
						POIViewDialogFragment.this.updateButtonsState();
					}catch(Exception ex){
						SGLog.e(getClass().getSimpleName(), "EXCEPTION IS CAUGHT AND PROCESSED: ", ex);
					}		
				}
			});
		}
	}
	
	/**
	 * There are three visible states: play (not the current POI), loading spinner (current POI and
	 * state WAITING) and stop (current and playing). For example, when a loaded POI with a valid
	 * audio id is current and the manager is WAITING, both buttons are hidden and only the spinner
	 * shows. When the service is null but a POI is loaded, the views are left unchanged.
	 */
	private void updateButtonsState() {
		if (poi == null) {
			
			playButton.setEnabled(false);
			playButton.setVisibility(View.VISIBLE);
			stopButton.setEnabled(false);
			stopButton.setVisibility(View.GONE);

		} else if (excursiaService != null) {
			
			// Audio counts as usable only if the id is not NO_ID and the data provider has not
			// flagged it as bad. This flag enables play or stop.
			boolean goodAudio = poi.getAudioId().intValue() != SGConstants.NO_ID.intValue() && !excursiaService.getDataProvider().isBadObject(poi.getAudioId());
			
			// Here the current POI is matched with equals, while the click handlers compare ids.
			if (!poi.equals(excursiaService.getAudioManager().getCurrentPOI())) {
				
				playButton.setEnabled(goodAudio);
				playButton.setVisibility(View.VISIBLE);
				stopButton.setEnabled(false);
				stopButton.setVisibility(View.GONE);
				loadingAudioProgress.setVisibility(View.GONE);
				
			} else if (excursiaService.getAudioManager().getState() == SGAudioManager.WAITING) {
				
				playButton.setEnabled(false);
				playButton.setVisibility(View.GONE);
				stopButton.setEnabled(false);
				stopButton.setVisibility(View.GONE);
				loadingAudioProgress.setVisibility(View.VISIBLE);
				
			} else {
				
				playButton.setEnabled(false);
				playButton.setVisibility(View.GONE);
				stopButton.setEnabled(goodAudio);
				stopButton.setVisibility(View.VISIBLE);
				loadingAudioProgress.setVisibility(View.GONE);
				
			}
		}
	}
	
	/**
	 * Every playback event except playerIdle refreshes the buttons, because any of them can change
	 * which POI is current or the player's state.
	 */
	final SGAudioPlayerListener audioPlayerListener = new SGAudioPlayerListener() {
		@Override
		public void trackStarted(LocalizedPOI id, int startTime, int playbackTime, String trigger) {
			updateButtonsStateInUIThread();
		}

		@Override
		public void trackPaused(LocalizedPOI id, int pauseTime) {
			updateButtonsStateInUIThread();
		}

		@Override
		public void trackFinished(LocalizedPOI id, boolean wasForcedToPlay) {
			updateButtonsStateInUIThread();
		}

		@Override
		public void playerIdle() {

		}

		@Override
		public void playbackError(LocalizedPOI id, Throwable e) {
			updateButtonsStateInUIThread();
		}
	};

	/**
	 * Runs on the data provider's executor. It fetches the single POI for the LID's id and
	 * language, and on success posts the button update, the picture and the loaded texts as
	 * separate UI tasks. An id of -1 is logged as invalid.
	 */
	private final Runnable loadPOIDataRunnable = new Runnable() {

		@Override
		public void run() {
			try {

				if (poiLID != null && poiLID.getId() != -1) {
					DataProvider dp = excursiaService.getDataProvider();
					ArrayList<Integer> poiIds = new ArrayList<Integer>();
					poiIds.add(poiLID.getId());
					// The result is looked up by the POI id. A null result leads to the not-found
					// branch below.
					poi = dp.getPOIs(poiIds, poiLID.getLang()).get(poiLID.getId());
					if (poi != null) {
						updateButtonsStateInUIThread();
						Activity activity = getActivity();
						if (!SGConstants.NO_ID.equals(poi.getPictureId())) {
							SGLog.d(TAG, "Starting img load");
							// The picture is decoded on this worker thread at the size computed in
							// onResume, and only the finished bitmap is passed to the UI thread.
							final Bitmap picture = dp.getPicture(poi.getPictureId(), imageSize.x, imageSize.y, poi.getLang(), poi.getContainerId());
							SGLog.d(TAG, "Image loaded; Picture = " + picture);
							// The activity is read once; if the fragment was detached by then, the
							// UI updates are dropped.
							if (picture != null && activity != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										SGLog.d(TAG, "Setting bitmap");
										poiImage.setImageBitmap(picture);
									}

								});
							}
						}

						if (activity != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The loaded title and description replace the texts from the
									// arguments. Show on map is enabled only when the POI has a
									// position.
									progressView.setVisibility(View.GONE);
									poiName.setText(poi.getTitle());
									poiText.setText(poi.getDescription());
									showOnMapButton.setEnabled(poi.getPosition() != null);
								}

							});
						}
					} else {
						// When the POI is not found, a toast is shown and the dialog closes.
						getActivity().runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								Toast.makeText(getActivity(), R.string.cant_find_poi, Toast.LENGTH_SHORT).show();
								dismiss();
							}
						});
						SGLog.e(TAG, "POI(id = " + poiLID + ") not found.", null);
					}
				} else {
					SGLog.e("POIView", "Invalid poiId.", null);
				}
			} catch (Exception e) {
			}

		}

	};
}
