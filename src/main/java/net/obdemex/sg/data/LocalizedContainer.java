/*
 * Holds one localized container record: an identity made of a LID (id plus language), a name,
 * boolean feature flags, geometry, map settings, related items and a list of excursion tracks.
 * Tracks can be set directly or built from a JSON array. The track helpers then pick default or
 * demo tracks from that list. Equality and hashing depend only on the LID, so instances with the
 * same LID match in hash-based collections whatever their other fields hold.
 */
package net.obdemex.sg.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedContainer {
	
	/**
	 * Identity key read by getId, getLang, equals and hashCode; getId and getLang throw
	 * NullPointerException while it is null.
	 */
	LID lid;
	Integer areaId;
	String name;
	Integer type;
	Integer pictureId;
	Point position;
	Geometry zone;
	boolean qrCodeEnabled;
	boolean numberEnabled;
	boolean mapEnabled;
	boolean gpsEnabled;
	String unlocode;
	/**
	 * May be null; the track helpers treat null as having no tracks.
	 */
	List<ExcursionTrack> tracks;
	List<String> preferencesNames;
	Geometry mapZone;
	MapDescription mapDescription;
	List<Relation> relations;
	List<Integer> containersList;
	String description;
	ContainerMetaInfo metaInfo;
	MLTSettings mltSettings;
	long persistDate;

	public MLTSettings getMltSettings() {
		return mltSettings;
	}

	public void setMltSettings(MLTSettings mltSettings) {
		this.mltSettings = mltSettings;
	}

	public ContainerMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(ContainerMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public List<Integer> getContainersList() {
		return containersList;
	}

	public void setContainersList(List<Integer> containersList) {
		this.containersList = containersList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getId(){ return lid.getId();}

	public String getLang(){ return lid.getLang();}

	public LID getLid() {
		return lid;
	}

	public void setLid(LID lid) {
		this.lid = lid;
	}

	public Integer getAreaId() {
		return areaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPictureId() {
		return pictureId;
	}

	public void setPictureId(Integer pictureId) {
		this.pictureId = pictureId;
	}

	public List<String> getPreferencesNames() {
		return preferencesNames;
	}

	public void setPreferencesNames(List<String> preferencesNames) {
		this.preferencesNames = preferencesNames;
	}
	
	public List<Relation> getRelations() {
		return relations;
	}

	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Geometry getZone() {
		return zone;
	}

	public void setZone(Geometry zone) {
		this.zone = zone;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public MapDescription getMapDescription() {
		return mapDescription;
	}

	public void setMapDescription(MapDescription mapDescription) {
		this.mapDescription = mapDescription;
	}

	public Geometry getMapZone() {
		return mapZone;
	}

	public void setMapZone(Geometry mapZone) {
		this.mapZone = mapZone;
	}

	/**
	 * Returns the first track in list order whose isDefault is true, or null when tracks is null
	 * or no track is flagged.
	 */
	public ExcursionTrack getDefaultTrack(){
		ExcursionTrack res = null;
		if (tracks != null) {
			for(ExcursionTrack track : tracks){
				if(track.isDefault()){
					return track;
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first track in list order whose isDemo is true, or null when tracks is null or
	 * no track is flagged.
	 */
	public ExcursionTrack getDemoTrack(){
		ExcursionTrack res = null;
		if (tracks != null) {
			for(ExcursionTrack track : tracks){
				if(track.isDemo()){
					return track;
				}
			}
		}
		return res;
	}

	/**
	 * Collects every demo track into a new list in list order. When tracks is null it returns the
	 * shared immutable empty list, so callers must not add to the result in that case.
	 */
	public List<ExcursionTrack> getDemoTracks(){
		List<ExcursionTrack> res;
		if (tracks != null) {
			res = new ArrayList<ExcursionTrack>();
			for(ExcursionTrack track : tracks){
				if(track.isDemo()){
					res.add(track);
				}
			}
		}else{
			res = Collections.emptyList();
		}
		return res;
	}

	public List<ExcursionTrack> getTracks() {
		return tracks;
	}

	public void setTracks(List<ExcursionTrack> tracks) {
		this.tracks = tracks;
	}

	/**
	 * Replaces tracks with one ExcursionTrack per array entry; json must not be null because its
	 * length is read at once.
	 */
	public void setTracks(JSONArray json){
		this.tracks = parseTracks(json);
	}

	/**
	 * The string is parsed as a JSON array before assignment, so text that is not an array throws
	 * JSONException and leaves tracks unchanged.
	 */
	public void setTracksJSON(String json) throws JSONException{
		this.tracks = parseTracks(new JSONArray(json));
	}
	
	private List<ExcursionTrack> parseTracks(JSONArray form){
		// Sized to the array length because exactly one track is added per index.
		List<ExcursionTrack> res = new ArrayList<ExcursionTrack>(form.length());
		for(int i = 0; i < form.length(); i++){
			// optJSONObject yields null for entries that are not objects, and that null is passed
			// to the ExcursionTrack constructor as it is.
			JSONObject trackJSON = form.optJSONObject(i);
			ExcursionTrack track = new ExcursionTrack(trackJSON);
			res.add(track);
		}
		return res;
	}

	public boolean isQrCodeEnabled() {
		return qrCodeEnabled;
	}

	public void setQrCodeEnabled(boolean qrCodeEnabled) {
		this.qrCodeEnabled = qrCodeEnabled;
	}

	public boolean isNumberEnabled() {
		return numberEnabled;
	}

	public void setNumberEnabled(boolean numberEnabled) {
		this.numberEnabled = numberEnabled;
	}

	public boolean isMapEnabled() {
		return mapEnabled;
	}

	public void setMapEnabled(boolean mapEnabled) {
		this.mapEnabled = mapEnabled;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public String getUnlocode() {
		return unlocode;
	}

	public void setUnlocode(String unlocode) {
		this.unlocode = unlocode;
	}

	public long getPersistDate() {
		return persistDate;
	}

	public void setPersistDate(long persistDate) {
		this.persistDate = persistDate;
	}

	/**
	 * Hashes only lid, to match equals; with a null lid the result is 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lid == null) ? 0 : lid.hashCode());
		return result;
	}

	/**
	 * Two containers are equal when they have the same class and their lids are equal or both
	 * null; name, tracks and every other field are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalizedContainer other = (LocalizedContainer) obj;
		if (lid == null) {
			if (other.lid != null)
				return false;
		} else if (!lid.equals(other.lid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LocalizedContainer [lid=" + lid + ", name=" + name + "]";
	}

	
}
