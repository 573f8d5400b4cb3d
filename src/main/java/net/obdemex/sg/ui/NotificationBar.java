/*
 * Shows one notification at a time in a bar, backed by a list of pending notifications that holds
 * at most one notification per group. publishNotification replaces any pending notification of the
 * same group and re-sorts the list by type order. It then posts a UI-thread step that inflates a
 * view for the new notification and makes the bar visible. unpublishNotification drops a group's
 * notification, then either hides the bar or republishes the last list element. Tapping a view
 * runs a per-type action; by default the tap dismisses that group and suppresses the type for five
 * minutes, so later publishes of it are ignored.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.obdemex.sg.R;
import net.obdemex.sg.log.SGLog;

public class NotificationBar extends LinearLayout {
	/**
	 * Layout used for any type absent from type2layout; getView looks up textViewId in whichever
	 * layout it inflates.
	 */
	private static final int defaultLayout = R.layout.notification_textview;
	private static final int textViewId = R.id.notification_text;

    /**
     * Per-type tap actions, filled by initActions; types without an entry fall back to
     * defaultAction.
     */
    private Map<NotificationType,OnClickListener> type2action = new HashMap<NotificationType, OnClickListener>();

    /**
     * Default tap action: removes the tapped notification's group and records the tap time, so
     * notSuppressed rejects that type for DEFAULT_SUPPRESS_TIME milliseconds.
     */
    private final OnClickListener defaultAction = new OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
            // The tapped view is tagged with the type of the notification it shows, which need
            // not be the last stack element.
            NotificationType currentType = (NotificationType) view.getTag();
            unpublishNotification(currentType);
            suppressedNotifications.put(currentType, System.currentTimeMillis());
            } catch (Exception e) {
            	SGLog.error("Cannot unpublish notification:  ", e);
            }
        }
    };
    
    private static final Long DEFAULT_SUPPRESS_TIME = 300000l; // DEFAULT SUPPRESS TIME: 5 minutes
    /**
     * Pending notifications, sorted ascending by type order after every add, so the last element
     * is the one republished after an unpublish. The list is changed on the calling thread, while
     * view changes are posted.
     */
    private ArrayList<Notification> notificationStack = new ArrayList<Notification>();
    /**
     * Type to time in milliseconds of its last tap dismissal; entries are overwritten and never
     * removed here.
     */
    private Map<NotificationType,Long> suppressedNotifications = new HashMap<NotificationType, Long>(1);

    public static enum NotificationGroup { GPS, MLT, NETWORK, NO_GROUP};

    /**
     * Static lookups shared by all bars: message resource, custom layout and group per type.
     * HIGH_PRIORITY and LOW_PRIORITY have no entries, so their group resolves to null and they
     * need an explicit message to be shown.
     */
    private static Map<NotificationType, Integer> type2message = new HashMap<NotificationType, Integer>();
    private static Map<NotificationType, Integer> type2layout = new HashMap<NotificationType, Integer>();
    private static Map<NotificationType, NotificationGroup> type2group = new HashMap<NotificationType, NotificationGroup>();
    static {

        type2message.put(NotificationType.NO_NETWORK, R.string.notification_bad_network);
        type2message.put(NotificationType.GPS_DISABLED, R.string.notification_gps_disabled);
        type2message.put(NotificationType.NO_GPS, R.string.notification_no_location);
        type2message.put(NotificationType.LOW_GPS, R.string.notification_no_location);
        type2message.put(NotificationType.OUT_OF_AREA, R.string.notification_outside_excursion_area);
        type2message.put(NotificationType.LOADING, R.string.notification_loading);


        type2layout.put(NotificationType.LOADING, R.layout.notification_loading);


        type2group.put(NotificationType.NO_NETWORK, NotificationGroup.NETWORK);
        type2group.put(NotificationType.GPS_DISABLED, NotificationGroup.GPS);
        type2group.put(NotificationType.NO_GPS, NotificationGroup.GPS);
        type2group.put(NotificationType.LOW_GPS, NotificationGroup.GPS);
        type2group.put(NotificationType.OUT_OF_AREA, NotificationGroup.GPS);
        type2group.put(NotificationType.LOADING, NotificationGroup.NETWORK);


    }

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActions(context);
    }

    /**
     * Declaration order sets the sort order: HIGH_PRIORITY sorts first and LOW_PRIORITY last.
     */
    public static enum NotificationType {HIGH_PRIORITY, NO_NETWORK, LOADING, GPS_DISABLED, NO_GPS, LOW_GPS, OUT_OF_AREA, LOW_PRIORITY};

    /**
     * The group comes from type2group unless passed in; a null message makes getView use the
     * type's resource string.
     */
    public static class Notification implements Comparable {
        private NotificationType type;
        private NotificationGroup group;

        private String message;

        public Notification(NotificationType type) {
            this.type = type;
            this.group = type2group.get(type);
        }

        public Notification(NotificationType type, String message) {
            this.type = type;
            this.group = type2group.get(type);
            this.message = message;
        }

        public Notification(NotificationType type, NotificationGroup group, String message) {
            this.type = type;
            this.group = group;
            this.message = message;
        }

        /**
         * Orders by type ordinal; a null or non-Notification argument sorts this after it, and a
         * null own type sorts this before anything.
         */
        @Override
        public int compareTo(Object another) {
            if(another == null || !(another instanceof Notification))
                return 1;
            else
                if(type != null)
                    return type.compareTo(((Notification)another).type);
                return -1;
        }
    }

    public void publishNotification(NotificationType type) {
        publishNotification(new Notification(type));
    }

    /**
     * The view shown is always the one just published, not necessarily the list's last element.
     * For example, publishing NO_NETWORK while OUT_OF_AREA is shown switches the bar to
     * NO_NETWORK, even though OUT_OF_AREA sorts later.
     */
    public void publishNotification(final Notification notification) {
    	if (notSuppressed(notification)){
    		// Keeps one notification per group; for example, a new OUT_OF_AREA replaces a pending
    		// NO_GPS, since both are in GPS.
    		if(stackContainsGroup(notification.group)){
    			removeFromStack(notification.group);
    		}
    		notificationStack.add(notification);
    		Collections.sort(notificationStack);
    		post(new Runnable() {
    			public void run() {

    				// Runs on the UI thread; clearing first leaves a single child view in the bar.
    				removeAllViews();
    				View toAdd = getView(notification);
    				if(toAdd != null) {
    					addView(toAdd);
    					if(!isNotificationShown()) {
    						setVisibility(View.VISIBLE);
    					}
    				} else {
    					// No text is available for this notification, so its group is removed
    					// again instead of an empty view being shown.
    					unpublishNotification(notification.type);
    				}
    			}
    		});
    	}
    }

    /**
     * Example: dismissed at time t, a publish at t+200000 ms is dropped and one at t+300001 ms
     * goes through. Suppression is per type, though a dismissal removes the whole group.
     */
    private boolean notSuppressed(Notification notification) {
        Long time = suppressedNotifications.get(notification.type);
        return time == null || System.currentTimeMillis() - time > DEFAULT_SUPPRESS_TIME;

    }

    /**
     * Removes by the type's group, so whatever notification holds that group goes, not only one of
     * this exact type.
     */
    public void unpublishNotification(NotificationType type){
        unpublishNotification(type2group.get(type));
    }

    /**
     * Does nothing if no notification of the group is pending. Otherwise the posted step hides the
     * bar or hands the last element back to publishNotification, which removes and re-adds it.
     */
    public void unpublishNotification(NotificationGroup group) {
        if(stackContainsGroup(group)) {
            removeFromStack(group);
            post(new Runnable() {
                @Override
                public void run() {
                    if(notificationStack.isEmpty()) {
                        setVisibility(View.GONE);
                    } else {
                        // show next notification from stack
                        publishNotification(notificationStack.get(notificationStack.size() - 1));
                    }
                }
            });
        }
    }

    public boolean isNotificationShown() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Inflates the type's layout, attaches its tap action and tags the view with the type for
     * defaultAction. Returns null only when the layout has the text view, the notification has no
     * message and the type has no resource string. A layout without that text view is returned
     * with no text set.
     */
    private View getView(Notification notification) {

    	int layoutId = defaultLayout;
    	if(type2layout.containsKey(notification.type)) {
    		layoutId = type2layout.get(notification.type);
    	}
    	View result = inflate(getContext(),layoutId, null);

    	TextView text = (TextView) result.findViewById(textViewId);

    	OnClickListener action = defaultAction;
    	if(type2action.containsKey(notification.type))
    		action = type2action.get(notification.type);
    	result.setOnClickListener(action);

    	if(text != null) {
    		if(notification.message == null) {
    			if(type2message.containsKey(notification.type))
    				text.setText(type2message.get(notification.type));
    			else
    				return null;
    		} else {
    			text.setText(notification.message);
    		}
    	}

    	result.setTag(notification.type);

    	return result;
    }

    /**
     * GPS_DISABLED taps open the system location settings instead of dismissing, so that
     * notification stays until it is unpublished.
     */
    private void initActions(final Context context) {
        type2action.put(NotificationType.GPS_DISABLED, new OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        });
    }

    /**
     * Compares by identity, so a null group matches notifications whose group is null.
     */
    private boolean stackContainsGroup(NotificationGroup group) {
        for(Notification n : notificationStack) {
            if(n.group == group)
                return true;
        }
        return false;
    }

    /**
     * Removes only the first match and returns at once, which also stops iterating the list right
     * after it changes.
     */
    private void removeFromStack(NotificationGroup group) {
        for(Notification n : notificationStack) {
            if(n.group == group) {
                notificationStack.remove(n);
                return;
            }
        }
    }
}
