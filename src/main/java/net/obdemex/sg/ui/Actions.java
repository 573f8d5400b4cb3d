/*
 * Static helpers that open the app's screens through explicit Intents and coordinate ending or
 * pausing an excursion with the audio player. The show and focus methods target either the main
 * activity class named by the app config or a guide activity, put extras on the Intent and start
 * it from any Context. showPOIScreenOnActivity is the receiving side, turning the extras written
 * by showPOIScreen into a POI dialog. softFinishExcursion and softPauseExcursion run their action
 * at once when no POI is current, or else wait for the audio player to pause, finish, go idle or
 * fail. Each of the two uses a static flag, read and written under the class lock, that its post
 * action checks and clears.
 */
package net.obdemex.sg.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.guides.GuideActivity;
import net.obdemex.sg.guides.GuideItem;
import net.obdemex.sg.guides.GuideListActivity;
import net.obdemex.sg.ui.dialogs.POIViewDialogFragment;

public class Actions {

    /**
     * Fragment tag that showPOIScreenOnActivity uses both to find the previous POI dialog and to
     * show the new one.
     */
    public static final String POI_DIALOG_TAG = "POI_DIALOG_TAG";

    public static final String END_WALK_DIALOG_TAG = "end_walk_dialog";

    public static final String GPS_STATUS_DIALOG_TAG = "gps_status_dialog";

    /**
     * Sends the LID in its string form, which showPOIScreenOnActivity parses back with
     * LID.parseLID; FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the service start
     * the activity.
     */
    public static void showPOIScreen(LID poiLID, String title, String text, Context context) {
        Intent showPOIScreenIntent = new Intent(SGConstants.SHOW_POISCREEN_ACTION);
        showPOIScreenIntent.setComponent(new ComponentName(context, SGConstants.APP_CONFIG.getMainActivityClassName()));
        showPOIScreenIntent.putExtra(SGConstants.POILID_INTENT_EXTRA, poiLID.toString());
        showPOIScreenIntent.putExtra(SGConstants.POINAME_INTENT_EXTRA, title);
        showPOIScreenIntent.putExtra(SGConstants.POITEXT_INTENT_EXTRA, text);
        showPOIScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(showPOIScreenIntent);
    }

    public static void focusOnPOI(Integer poiId, Context context) {
        Intent focusOnPOIIntent = new Intent(SGConstants.SHOW_POI_ON_MAP_ACTION);
        focusOnPOIIntent.setComponent(new ComponentName(context, SGConstants.APP_CONFIG.getMainActivityClassName()));
        // Overload resolution gives an Integer the Serializable putExtra, so the id travels boxed
        // and a null id does not throw here.
        focusOnPOIIntent.putExtra(SGConstants.POIID_INTENT_EXTRA, poiId);
        focusOnPOIIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP finishes any activities stacked above an existing instance of the target in
        // its task, instead of adding another copy on top.
        focusOnPOIIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(focusOnPOIIntent);
    }

    public static void showEndWalkDialog(long walkid, Context context) {
    }

    public static void showGuidesList(String unlocode, String lang, Integer areaId, String providerName, Context context) {
        Intent showGuidesListIntent = new Intent();
        showGuidesListIntent.setComponent(new ComponentName(context, GuideListActivity.class));
        showGuidesListIntent.putExtra(SGConstants.LANG_EXTRA, lang);
        showGuidesListIntent.putExtra(SGConstants.GUIDESPROVIDER_INTENT_EXTRA, providerName);
        showGuidesListIntent.putExtra(SGConstants.UNLOCODE_INTENT_EXTRA, unlocode);
        // areaId is boxed as well, so it also goes in as a Serializable extra and may be null.
        showGuidesListIntent.putExtra(SGConstants.AREAID_INTENT_EXTRA, areaId);
        showGuidesListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showGuidesListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showGuidesListIntent);
    }

    public static void showGuideScreen(GuideItem guideItem, String imageURL, Context context) {
        Intent showGuideIntent = new Intent();
        showGuideIntent.setComponent(new ComponentName(context, GuideActivity.class));
        showGuideIntent.putExtra(SGConstants.GUIDE_INTENT_EXTRA, guideItem);
        showGuideIntent.putExtra(SGConstants.IMAGE_URL_INTENT_EXTRA, imageURL);
        showGuideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showGuideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showGuideIntent);
    }

    /**
     * Acts only when the intent carries a POI LID, and reads the same three extras that
     * showPOIScreen writes.
     */
    public static void showPOIScreenOnActivity(Intent intent, FragmentActivity activity) {
        // Show POI screen, if required
        if (intent.hasExtra(SGConstants.POILID_INTENT_EXTRA)) {
            DialogFragment poiDialog = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(Actions.POI_DIALOG_TAG);
            // The shown POI dialog is dismissed first, so a new POI replaces the old one instead
            // of stacking on it.
            if (poiDialog != null) {
                poiDialog.dismiss();
            }
            poiDialog = POIViewDialogFragment.newInstance(
                    LID.parseLID(intent.getStringExtra(SGConstants.POILID_INTENT_EXTRA)), intent.getStringExtra(SGConstants.POINAME_INTENT_EXTRA),
                    intent.getStringExtra(SGConstants.POITEXT_INTENT_EXTRA));
            poiDialog.show(activity.getSupportFragmentManager(), Actions.POI_DIALOG_TAG);
        }
    }

    /**
     * True while a finish waits for the audio to settle; it is only touched inside the
     * synchronized static methods below, which all share the Actions class lock.
     */
    private static boolean softFinishingInProgess = false;

    /**
     * Does nothing when the MLT is already stopped. While a deferred finish is pending, a further
     * call made with a POI current does nothing, so the first caller's userInited and
     * executeIntent are the ones used.
     */
    public static synchronized void softFinishExcursion(final ExcursiaService service,
            final boolean userInited, final Intent executeIntent) {

        if (service.getMLT().getMLTState() != MainLogicThread.STATE_STOPPED) {
            if (service.getAudioManager().getCurrentPOI() == null) {
                // Nothing to wait for: the flag is set so the post action finishes at once.
                softFinishingInProgess = true;
                softFinishingPostAction(service, userInited, null, executeIntent);
            } else if (!softFinishingInProgess) {
                softFinishingInProgess = true;
                // Any of the four player events ends the wait; the post action removes this
                // listener, and later events find the flag cleared.
                service.getAudioManager().addListener(new SGAudioPlayerAdapter() {

                    @Override
                    public void trackPaused(LocalizedPOI id, int pauseTime) {
                        softFinishingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void trackFinished(LocalizedPOI id, boolean goesToAudioHistory) {
                        softFinishingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void playerIdle() {
                        softFinishingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void playbackError(LocalizedPOI id, Throwable e) {
                        softFinishingPostAction(service, userInited, this, executeIntent);
                    }

                });
            }
        }
    }

    /**
     * The flag check makes late or repeated calls do nothing once a finish has run. The listener
     * is null on the immediate path. The flag is cleared before executeIntent starts, so a new
     * soft finish can begin afterwards.
     */
    private static synchronized void softFinishingPostAction(ExcursiaService service,
            boolean userInited, SGAudioPlayerListener listener, Intent executeIntent) {
        if (softFinishingInProgess) {
            service.getAudioManager().removeListener(listener);
            service.finishExcursion(userInited);
            softFinishingInProgess = false;
            if (executeIntent != null) {
                service.startActivity(executeIntent);
            }
        }
    }

    /**
     * Same role as softFinishingInProgess, for pausing.
     */
    private static boolean softPausingProgess = false;

    /**
     * Pausing counterpart of softFinishExcursion, with the same immediate and deferred paths and
     * the same rule that the first pending caller's arguments win.
     */
    public static synchronized void softPauseExcursion(final ExcursiaService service,
            final boolean userInited, final Intent executeIntent) {

        // Pausing is skipped while the MLT is stopped or paused.
        if (service.getMLT().getMLTState() != MainLogicThread.STATE_STOPPED
                && service.getMLT().getMLTState() != MainLogicThread.STATE_PAUSED) {
            if (service.getAudioManager().getCurrentPOI() == null) {
                softPausingProgess = true;
                softPausingPostAction(service, userInited, null, executeIntent);
            } else if (!softPausingProgess) {
                softPausingProgess = true;
                service.getAudioManager().addListener(new SGAudioPlayerAdapter() {

                    @Override
                    public void trackPaused(LocalizedPOI id, int pauseTime) {
                        softPausingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void trackFinished(LocalizedPOI id, boolean goesToAudioHistory) {
                        softPausingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void playerIdle() {
                        softPausingPostAction(service, userInited, this, executeIntent);
                    }

                    @Override
                    public void playbackError(LocalizedPOI id, Throwable e) {
                        softPausingPostAction(service, userInited, this, executeIntent);
                    }

                });
            }
        }
    }

    /**
     * Unlike the finish path, this also needs canPause(); when that is false the flag stays set
     * and the listener stays registered, so the next player event tries again and calls made
     * meanwhile with a POI current register nothing.
     */
    private static synchronized void softPausingPostAction(ExcursiaService service,
            boolean userInited, SGAudioPlayerListener listener, Intent executeIntent) {
        if (softPausingProgess && service.getMLT().canPause()) {
            service.getAudioManager().removeListener(listener);
            service.getMLT().pause();
            softPausingProgess = false;
            if (executeIntent != null) {
                service.startActivity(executeIntent);
            }
        }
    }

}
