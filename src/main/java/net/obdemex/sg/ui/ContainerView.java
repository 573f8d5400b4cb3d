/*
 * A LinearLayout card that inflates the container layout, shows a LocalizedContainer's name,
 * description and meta info, and turns taps on its nine buttons into calls on a
 * ContainerViewListener. Each instance adds itself to a static set when built, so getViewsForLid
 * can find the views bound to a given LID. setContainer binds the data and enables the buttons.
 * setContainerState then picks which section is shown, from payments data, the app's current
 * container and the disk state. setContainerState reads the bound container's area id and LID, so
 * it is meant to run after setContainer has been given a non-null container.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collection;
import java.util.Set;

import net.obdemex.sg.AppState;
import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.WeakSet;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.ContainerMetaInfo;
import net.obdemex.sg.data.ContainerRemoveTask;
import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.payments.util.Inventory;

public class ContainerView extends LinearLayout implements View.OnClickListener {
	/**
	 * Used as the tag of the click debug log in onClick.
	 */
	private static final String TAG = ContainerView.class.getName();

	private LocalizedContainer container;

	// Views
	private TextView containerName;
	private TextView containerDescription;
	private TextView containerPrice;
	private ImageView containerImage;

	private View containerStartedStatus;
	private View containerDiskStatus;
	private View containerPaidStatus;
	private View startSection;
	private View purchaseSection;
	private View downloadSection;
	private View continueSection;
	private View lockedWarning;

	private ViewGroup containerMetaInfo;

	private View removeButton;
	private View startOnlineButton;
	private View startOfflineButton;
	private View downloadButton;
	private View cancelButton;
	private View buyButton;
	private View trialButton;

	private View stopButton;
	private View continueButton;

	private ProgressBar progressBar;

	/**
	 * Package-private and possibly null; while it is null, clicks are only logged.
	 */
	ContainerViewListener containerViewListener;

	/**
	 * Static registry of constructed views; it is read and written only under the ContainerView
	 * class lock, in initialize and getViewsForLid.
	 */
	private static final Set<ContainerView> dispatcher = new WeakSet<ContainerView>();

	/**
	 * Collects the registered views whose bound container has the given LID, skipping views with
	 * no container. The class lock is held while CollectionsExt.findAll walks the set, so a view
	 * registering on another thread cannot change it mid-scan.
	 */
	public static Collection<ContainerView> getViewsForLid(final LID lid) {
		synchronized (ContainerView.class) {
			return CollectionsExt.findAll(dispatcher, new CollectionsExt.Predicate<ContainerView>() {

				@Override
				public boolean matches(ContainerView value) {
					return value.container != null && lid.equals(value.container.getLid());
				}

			});
		}
	}
	
	/**
	 * Each callback receives the view itself; the listener reaches the data through getContainer
	 * and the progress bar or image through their getters.
	 */
	public interface ContainerViewListener {
		void startTrial(ContainerView container);

		void start(ContainerView container);

		void stop(ContainerView container);

		void download(ContainerView container);

		void cancelDownload(ContainerView container);

		void remove(ContainerView container);

		void continueExcursion(ContainerView container);

		void buyAndDownload(ContainerView container);
	}

	public ContainerView(Context context) {
		super(context);

		initialize(context);
	}

	public ContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(context);
	}

	/**
	 * Inflating with attachToRoot true makes the layout's children children of this LinearLayout,
	 * which is why the findViewById lookups below succeed on this view. Every button shares
	 * onClick. The final setContainer(null) leaves the action buttons disabled until a container
	 * is bound.
	 */
	private void initialize(Context context) {
		synchronized (ContainerView.class) {
			dispatcher.add(this);
		}
		setOrientation(VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.containerview, this, true);

		containerName = (TextView) findViewById(R.id.containerName);
		containerDescription = (TextView) findViewById(R.id.containerDescription);
		containerImage = (ImageView) findViewById(R.id.containerImage);
		containerImage.setImageResource(R.drawable.image_placeholder);
		containerStartedStatus = findViewById(R.id.containerStatus);
		containerDiskStatus = findViewById(R.id.containerDiskStatus);
		containerPaidStatus = findViewById(R.id.containerPaid);
		containerPrice = (TextView) findViewById(R.id.containerPrice);

		containerMetaInfo = (ViewGroup) findViewById(R.id.metaInfo);

		startSection = findViewById(R.id.startSection);
		downloadButton = findViewById(R.id.downloadButton);
		removeButton = findViewById(R.id.removeButton);
		startOnlineButton = findViewById(R.id.startButtonOnline);
		startOfflineButton = findViewById(R.id.startButtonOffline);

		purchaseSection = findViewById(R.id.purchaseSection);
		buyButton = findViewById(R.id.buyButton);
		trialButton = findViewById(R.id.trialButton);

		downloadSection = findViewById(R.id.downloadSection);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		cancelButton = findViewById(R.id.cancelButton);

		continueSection = findViewById(R.id.continueSection);
		stopButton = findViewById(R.id.stopButton);
		continueButton = findViewById(R.id.continueButton);

		lockedWarning = findViewById(R.id.lockedWarningText);

		startOnlineButton.setOnClickListener(this);
		startOfflineButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		trialButton.setOnClickListener(this);

		setContainer(null);
	}

	public LocalizedContainer getContainer() {
		return container;
	}

	/**
	 * Passing null disables the start, download, cancel, buy and trial buttons and hides the meta info.
	 * The name and description text from the previous container stays, and remove, stop and
	 * continue are not touched.
	 */
	public void setContainer(LocalizedContainer container) {
		this.container = container;
		if (container != null) {
			startOnlineButton.setEnabled(true);
			startOfflineButton.setEnabled(true);
			downloadButton.setEnabled(true);
			cancelButton.setEnabled(true);
			buyButton.setEnabled(true);
			trialButton.setEnabled(true);
			containerName.setText(container.getName());
			containerDescription.setText(container.getDescription());
			
			// setupMetaInfo reads the field rather than the parameter, so the assignment at the
			// top of this method must come first.
			setupMetaInfo();
		} else {
			startOnlineButton.setEnabled(false);
			startOfflineButton.setEnabled(false);
			downloadButton.setEnabled(false);
			cancelButton.setEnabled(false);
			containerMetaInfo.setVisibility(View.GONE);
			buyButton.setEnabled(false);
			trialButton.setEnabled(false);
		}
	}

	/**
	 * Each of the five meta keys fills one TextView, with "" as the default. An empty value makes
	 * that view INVISIBLE rather than GONE, so the row keeps its space. The text is set either
	 * way, e.g. distanceKm "12" shows "12 km", and a missing value leaves the hidden view holding
	 * " km". Called only from setContainer's non-null branch.
	 */
	private void setupMetaInfo() {
		ContainerMetaInfo metaInfo = container.getMetaInfo();
		// A null or empty meta info hides the whole group, including the rows filled for a
		// previous container.
		if (metaInfo == null || metaInfo.isEmpty()) {
			containerMetaInfo.setVisibility(View.GONE);
		} else {
			containerMetaInfo.setVisibility(View.VISIBLE);
			
			String text = metaInfo
					.getValue("distanceKm", "");
			TextView textView = (TextView) findViewById(R.id.meta_info_distance);
			textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
					: View.VISIBLE);
			textView.setText(text + " km");
			
			text = metaInfo
					.getValue("authoredBy", "");
			textView = (TextView) findViewById(R.id.meta_info_autor);
			textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
					: View.VISIBLE);
			textView.setText("Authored by " + text);
			
			text = metaInfo
					.getValue("storiesNumber", "");
			textView = (TextView) findViewById(R.id.meta_info_poinum);
			textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
					: View.VISIBLE);
			textView.setText(text + " stories");
			
			text = metaInfo
					.getValue("tracksNumber", "");
			textView = (TextView) findViewById(R.id.meta_info_tracks);
			textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
					: View.VISIBLE);
			textView.setText(text + " routes");
			
			text = metaInfo
					.getValue("durationHours", "");
			textView = (TextView) findViewById(R.id.meta_info_time);
			textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
					: View.VISIBLE);
			textView.setText(text + " hours");
		}
	}

	@Override
	public void onClick(View v) {
		// Online and offline start both go to the same start callback; which of the two is visible
		// is decided in setContainerState.
		if (v == startOnlineButton || v == startOfflineButton) {
			if (containerViewListener != null) {
				containerViewListener.start(this);
			}

		} else if (v == downloadButton) {
			if (containerViewListener != null) {
				containerViewListener.download(this);
			}
		} else if (v == cancelButton) {
			// The button disables itself before notifying the listener, so a second tap cannot
			// send another cancel. setContainerState enables it again only while a download task
			// is active.
			cancelButton.setEnabled(false);
			if (containerViewListener != null) {
				containerViewListener.cancelDownload(this);
			}
		} else if (v == removeButton) {
			if (containerViewListener != null) {
				containerViewListener.remove(this);
			}
		} else if (v == continueButton) {
			if (containerViewListener != null) {
				containerViewListener.continueExcursion(this);
			}
		} else if (v == stopButton) {
			if (containerViewListener != null) {
				containerViewListener.stop(this);
			}
		} else if (v == buyButton) {
			if (containerViewListener != null) {
				containerViewListener.buyAndDownload(this);
			}
		} else if (v == trialButton) {
			if (containerViewListener != null) {
				containerViewListener.startTrial(this);
			}
		}

		SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: " + getResources().getResourceName(v.getId()));
	}

	public void setContainerViewListener(ContainerViewListener containerViewListener) {
		this.containerViewListener = containerViewListener;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageView getImageView() {
		return containerImage;
	}

	/**
	 * Every call first hides the seven views below, so each branch only has to turn on what it
	 * needs. The locked warning is shown only when the state is locked and the app config enables
	 * container locking. A null appState gives null payments data, which skips both payment
	 * branches and the continue section.
	 */
	public void setContainerState(ContainerState state, AppState appState) {
		Inventory paymentsData = appState != null ? appState.getPaymentsData() : null;

		downloadSection.setVisibility(View.GONE);
		continueSection.setVisibility(View.GONE);
		startSection.setVisibility(View.GONE);
		purchaseSection.setVisibility(View.GONE);
		containerPrice.setVisibility(View.GONE);
		containerPaidStatus.setVisibility(View.GONE);
		containerDiskStatus.setVisibility(View.GONE);
		
		lockedWarning.setVisibility((state.isLocked() && SGConstants.APP_CONFIG.isEnableContainerLock()) ? View.VISIBLE : View.GONE);

		// Not yet bought but with known SKU details: show the price and purchase section and hide
		// the started marker. The start, download and continue sections stay hidden, and the
		// online and offline buttons are left as they were.
		if (paymentsData != null && paymentsData.hasDetails(container.getAreaId().toString())
				&& !paymentsData.hasPurchase(container.getAreaId().toString())) {
			containerPrice.setVisibility(View.VISIBLE);
			containerPrice.setText(paymentsData.getSkuDetails(container.getAreaId().toString())
					.getPrice());



			purchaseSection.setVisibility(View.VISIBLE);

			setVisibilityWithAlphaAmination(containerStartedStatus, View.GONE);
		} else {

			// The paid marker needs both the SKU details and a purchase for the area id; a
			// purchase without details shows no marker.
			if (paymentsData != null && paymentsData.hasDetails(container.getAreaId().toString())
					&& paymentsData.hasPurchase(container.getAreaId().toString())) {
				containerPaidStatus.setVisibility(View.VISIBLE);
			}

			// When the app's current container is this LID, only the continue section and started
			// marker are shown, whatever the disk state.
			if (container != null && (appState != null)
					&& appState.getCurrentContainer().equals(container.getLid())) {
				continueSection.setVisibility(View.VISIBLE);

				setVisibilityWithAlphaAmination(containerStartedStatus, View.VISIBLE);

			} else {

				setVisibilityWithAlphaAmination(containerStartedStatus, View.GONE);

				// Any other disk state leaves the start, download and continue
				// sections hidden.
				switch (state.getDiskState()) {
					case ContainerState.DISK_STATE_NOT_LOADED:
						startSection.setVisibility(View.VISIBLE);
						downloadButton.setVisibility(View.VISIBLE);
						removeButton.setVisibility(View.GONE);
						break;
					case ContainerState.DISK_STATE_LOADING:
						// An active download task for this LID shows the progress section with a
						// working cancel button.
						if (ContainerDownloadingTask.getActiveLIDs().contains(container.getLid())) {
							downloadSection.setVisibility(View.VISIBLE);
							startSection.setVisibility(View.GONE);
							cancelButton.setEnabled(true);
							break;
						}
						// no active download task: handled like DISK_STATE_DELETING
					case ContainerState.DISK_STATE_DELETING:
						// Reached for DELETING, or for LOADING without a download task. While a
						// download or remove task is active, progress is indeterminate and cancel
						// is disabled. Otherwise the card looks like NOT_LOADED: e.g. a LOADING
						// state whose task has ended shows the download button again.
						if (ContainerDownloadingTask.getActiveLIDs().contains(container.getLid())
								|| ContainerRemoveTask.getActiveLIDs().contains(container.getLid())) {
							downloadSection.setVisibility(View.VISIBLE);
							startSection.setVisibility(View.GONE);
							cancelButton.setEnabled(false);
							progressBar.setIndeterminate(true);
						} else {
							startSection.setVisibility(View.VISIBLE);
							downloadButton.setVisibility(View.VISIBLE);
							removeButton.setVisibility(View.GONE);
						}
						break;
					// Loaded content offers remove in place of download.
					case ContainerState.DISK_STATE_LOADED:
						startSection.setVisibility(View.VISIBLE);
						downloadButton.setVisibility(View.GONE);
						removeButton.setVisibility(View.VISIBLE);
						break;
				}
			}

			// Runs after the section choice, including when the continue section is shown. Only
			// a loaded state switches to the offline start button and the disk marker.
			if (state.getDiskState() == ContainerState.DISK_STATE_LOADED) {
				startOnlineButton.setVisibility(View.GONE);
				startOfflineButton.setVisibility(View.VISIBLE);

				setVisibilityWithAlphaAmination(containerDiskStatus, View.VISIBLE);
			} else {
				startOnlineButton.setVisibility(View.VISIBLE);
				startOfflineButton.setVisibility(View.GONE);

				setVisibilityWithAlphaAmination(containerDiskStatus, View.GONE);
			}


		}
	}
	
	/**
	 * Applies the visibility at once; no animation is run here.
	 */
	private void setVisibilityWithAlphaAmination(View view, int visibility) {
		view.setVisibility(visibility);
	}
}
