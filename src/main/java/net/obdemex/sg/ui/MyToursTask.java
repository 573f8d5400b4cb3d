/*
 * Background task that builds a list of containers for one language. It gathers container IDs from
 * four sources: fully downloaded containers also stored in the database, used containers from app
 * state, downloads in progress and the current container. It keeps those in the task's language
 * and loads them and their areas. The result is a flat list in which each area is followed by its
 * containers, or an empty list when no container or no area loads.
 */
package net.obdemex.sg.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdemex.sg.AppState;
import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MyAsyncTask;
import net.obdemex.sg.ParseHelper;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;

public class MyToursTask extends MyAsyncTask<Void, Void, List<LocalizedContainer>> {
	ExcursiaService service = null;
	String lang = null;
	AppState appState = null;
	
	public MyToursTask(ExcursiaService service, String lang) {
		this.service = service;
		this.lang = lang;
		// App state is captured here; the sort in orderContainers reads the current container from
		// it.
		this.appState = service.getAppState();
	}

	@Override
	protected List<LocalizedContainer> doInBackground(Void... params) {
		LID currentContainer = service.getAppState().getCurrentContainer();
		List<LID> loadedContainers = getLoadedContainers();
		List<LID> usedContainers = ParseHelper.extractLids(service.getAppState().getUsedContainers());
		List<LID> loadingContainers = new ArrayList<LID>(ContainerDownloadingTask.getActiveLIDs());
		
		// A set, so a container found in several sources is requested only once.
		Set<LID> containersLids = new HashSet<LID>();
		containersLids.addAll(loadedContainers);
		containersLids.addAll(usedContainers);
		containersLids.addAll(loadingContainers);
		
		if (!LID.EMPTY.equals(currentContainer))
		{
			containersLids.add(currentContainer);
		}
		
		List<Integer> containersReq = new ArrayList<Integer>();

		// lang must be non-null; containers in other languages are dropped before loading.
		for (LID containerLID: containersLids)
		{
			if (lang.equals(containerLID.getLang()))
			{
				containersReq.add(containerLID.getId());
			}
		}
		
		Map<Integer, LocalizedContainer> containers = service.getDataProvider().getContainers(containersReq, lang);
		// Both lookups must return something; if either map is empty, the result is empty.
		if (!containers.isEmpty()) {
			List<Integer> areasReq = new ArrayList<Integer>();
			
			for (LocalizedContainer container: containers.values())
			{
				areasReq.add(container.getAreaId());
			}
			
			Map<Integer, LocalizedContainer> areas = service.getDataProvider().getAreas(areasReq, lang);
			if (!areas.isEmpty())
			{
				return orderContainers(containers, areas);
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns only containers that app state marks as loaded and that the database helper also
	 * reports on disk; retainAll keeps the app-state order.
	 */
	private List<LID> getLoadedContainers()
	{
		// disk state 2: fully downloaded
		List<LID> cachedContainers = ParseHelper.extractLids(service.getAppState().getContainersWithDiskState(ContainerState.DISK_STATE_LOADED));
		List<LID> containersOnDisk = service.getDataProvider().getDBHelper().getStoredOnDiskContainers();
		
		cachedContainers.retainAll(containersOnDisk);
		
		return cachedContainers;
	}
	
	private List<LocalizedContainer> orderContainers(Map<Integer, LocalizedContainer> containers, Map<Integer, LocalizedContainer> areas)
	{
		List<LocalizedContainer> result = new ArrayList<LocalizedContainer>();
		
		List<LocalizedContainer> source = new LinkedList<LocalizedContainer>(containers.values()); 
		
		final LID currentContainerLID = appState.getCurrentContainer();
		
		// The current container sorts first, then containers sort by name when both names are
		// non-empty, otherwise by ID. E.g. unnamed containers with IDs 3 and 7 sort as 3, 7.
		Collections.sort(source, new Comparator<LocalizedContainer>() {

			@Override
			public int compare(LocalizedContainer lhs, LocalizedContainer rhs) {
				if (lhs.equals(rhs))
				{
					return 0;
				}
				else
				{
					if (lhs.getLid().equals(currentContainerLID))
		    			return -1;
		    		else if (rhs.getLid().equals(currentContainerLID))
		    			return 1;
		    		else
		    		{
			    		appState.getContainerState(lhs.getLid());
			    		appState.getContainerState(rhs.getLid());
			    		
			    		if (!TextUtils.isEmpty(lhs.getName()) && !TextUtils.isEmpty(rhs.getName()))
			    		{
			    			return lhs.getName().compareTo(rhs.getName());
			    		}
			    		else
				    		return lhs.getId() >= rhs.getId() ? 1 : -1;
		    		}
				}
			}
		});
		
		// Takes the first remaining container as leader, emits its area and then the leader, then
		// appends what findAndRemoveAll returns for that area. E.g. sorted A (area 1), B (area 2),
		// C (area 1) gives area 1, A, C, area 2, B. A leader whose area did not load is dropped.
		while (!source.isEmpty())
		{
			LocalizedContainer leader = source.get(0);
			source.remove(0);
			
			final LocalizedContainer area = areas.get(leader.getAreaId());
			
			if (area != null)
			{
				result.add(area);
				result.add(leader);
				
				result.addAll(CollectionsExt.findAndRemoveAll(source, new CollectionsExt.Predicate<LocalizedContainer>() {
					@Override
					public boolean matches(LocalizedContainer value) {
						return value.getAreaId().equals(area.getId());
					}
				}));
			}
		}
		
		return result;
	}
}
