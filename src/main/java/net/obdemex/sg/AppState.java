/*
 * Declares the state an application keeps across restarts: user key and language, container states
 * keyed by LID, visited and current containers, notification and wake-up bookkeeping, the
 * referrer, the rating flag and the payments inventory. BaseBroadcastReceiver obtains an instance
 * through PersistedAppState.readAppState and reads only getUserKey from it.
 */
package net.obdemex.sg;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.payments.util.Inventory;

/**
 * This interface represents information that needs to be persisted for proper working of an application during next startup.
 */
public interface AppState {

    /**
     * BaseBroadcastReceiver copies this into SGLog.UserKey before starting a log upload; a null or
     * empty value leaves the logger's key unset.
     */
    String getUserKey();

    String getUserLang();

    void setUserKey(String userKey);

    void setUserLang(String lang);

    // get containers state
    Collection<ContainerState> getUsedContainers();

    List<Integer> getVisitedContainers();

    void addVisitedContainer(Integer container);

    ContainerState getContainerState(LID containerLid);

    void putContainerState(ContainerState cState);

    Collection<ContainerState> getContainersStates();

    Map<LID, ContainerState> getContainersStatesMap();

    /**
     * Takes the same CollectionsExt.Predicate type that CollectionsExt.findAll uses, whose matches
     * method decides per element.
     */
    Collection<ContainerState> getContainersStates(CollectionsExt.Predicate<ContainerState> pred);

    /**
     * diskState is a plain int code; this interface defines no constants for it.
     */
    Collection<ContainerState> getContainersWithDiskState(int diskState);

    LID getCurrentContainer();

    void setCurrentContainer(LID currentContainer);

    long getLastWeAreInNotificationTime();

    void setLastWeAreInNotificationTime(long lastWeAreInNotificationTime);

    boolean isThereWalkToSend();

    void setThereIsWalkToSend(boolean thereIsWalkToSend);

    String getReferrer();

    boolean isAppRated();

    void setAppIsRated(boolean appRated);

    Point getLastWakeUpLocation();

    void setLastWakeUpLocation(Point wakeUpLocation);

    Inventory getPaymentsData();

    void setPaymentsData(Inventory inventory);

    void setReferrer(String referrer);
}
