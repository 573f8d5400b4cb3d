/*
 * Deletes one container's stored data on a background thread and keeps the shared app state in
 * step. While it runs, the task is registered in a static map under the container's LID. It marks
 * the container as deleting, publishes that state, and deletes the data through the database
 * helper. It then always resets the state to not loaded and unregisters itself.
 */
package net.obdemex.sg.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.obdemex.sg.AppState;
import net.obdemex.sg.DetachableAsyncTask;
import net.obdemex.sg.ExcursiaService;

public class ContainerRemoveTask<Listener> extends DetachableAsyncTask<LID, ContainerState, Boolean, Listener> {

	/**
	 * Keyed by container LID, which compares by id and language. Each task is held only while its
	 * doInBackground runs.
	 */
	private static final Map<LID, ContainerRemoveTask> activeTasks = Collections.synchronizedMap(new HashMap<LID, ContainerRemoveTask>());
	
	/**
	 * Returns the map's live key view, so its content changes as removals start and finish.
	 */
	public static Collection<LID> getActiveLIDs () {
		return activeTasks.keySet();
	}
	
	public static ContainerRemoveTask getTask(final LID lid) {
		return activeTasks.get(lid);
	}
	
	ExcursiaService service = null;
	AppState appState = null; 
	
	public ContainerRemoveTask(ExcursiaService service) {
		this.service = service;
		this.appState = service.getAppState();
	}
	
	@Override
	protected Boolean doInBackground(LID... params) {
		LID containerLid = params[0];
		ContainerState state = appState.getContainerState(containerLid);
		boolean res = true;
		
		try {
			activeTasks.put(containerLid, this);
			
			state.setDiskState(ContainerState.DISK_STATE_DELETING);
			appState.putContainerState(state);
			publishProgress(state);
			
			service.getDataProvider().getDBHelper().deleteContainerData(containerLid.getId(), containerLid.getLang());
			
		} finally {
			// Runs even if the deletion throws, so the container never stays in the deleting state
			// and its map entry is always removed.
			state.setDiskState(ContainerState.DISK_STATE_NOT_LOADED);
			appState.putContainerState(state);
			publishProgress(state);
			activeTasks.remove(containerLid);
		}
		
		return res;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
