/*
 * Holds one language's version of a POI: its text, ranking values, media ids, position, and the
 * relations and triggers that link and start it. The LID carries both the id and the language.
 * getId, getLang, equals and hashCode all read it, so lid must be set before any of them is used
 * or they throw NullPointerException.
 */
package net.obdemex.sg.data;

import java.util.List;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.geom.Point;

/**
 * A POI in one language. Identity is the LID alone, as for LocalizedContainer.
 */
public class LocalizedPOI {

	LID lid;
	String title;
	String description;
	int type;
	int priority;
	/**
	 * weight and containerId stay null until set, so their getters can return null even though the
	 * setters take an int.
	 */
	Integer weight;
	int preferences;
	/**
	 * Media ids start as SGConstants.NO_ID rather than null; wikiId unboxes it once, while audioId
	 * and pictureId keep the boxed value.
	 */
	int wikiId = SGConstants.NO_ID.intValue();
	Integer audioId = SGConstants.NO_ID;
	Integer pictureId = SGConstants.NO_ID;
	Integer containerId;
	Point position;
	List<Relation> relations;
	List<Trigger> triggers;
	List<Trigger> stringTriggers;

	/** The POI this one was heard in the context of; set at run time from a POI_CONTEXT relation. */
	public LocalizedPOI contextPOI;

	public LID getLid() {
		return lid;
	}

	public void setLid(LID lid) {
		this.lid = lid;
	}

	public Integer getId() {
		return lid.getId();
	}

	public String getLang() {
		return lid.getLang();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getPreferences() {
		return preferences;
	}

	public void setPreferences(int preferences) {
		this.preferences = preferences;
	}

	public int getWikiId() {
		return wikiId;
	}

	public void setWikiId(int wikiId) {
		this.wikiId = wikiId;
	}

	public Integer getAudioId() {
		return audioId;
	}

	public void setAudioId(int audioId) {
		this.audioId = audioId;
	}

	public Integer getPictureId() {
		return pictureId;
	}

	public void setPictureId(Integer pictureId) {
		this.pictureId = pictureId;
	}

	public Integer getContainerId() {
		return containerId;
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public List<Relation> getRelations() {
		return relations;
	}

	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<Trigger> triggers) {
		this.triggers = triggers;
	}

	public List<Trigger> getStringTriggers() {
		return stringTriggers;
	}

	public void setStringTriggers(List<Trigger> stringTriggers) {
		this.stringTriggers = stringTriggers;
	}

	@Override
	public boolean equals(Object o) {
		// Two instances with the same LID are equal even if their titles or triggers differ, so a
		// reloaded copy matches the one already held in a set or map.
		return o instanceof LocalizedPOI && lid.equals(((LocalizedPOI) o).lid);
	}

	@Override
	public int hashCode() {
		return lid.hashCode();
	}

	@Override
	public String toString() {
		return "POI" + lid + " " + title;
	}
}
