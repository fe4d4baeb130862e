/*
 * Mutable Jackson bean for a lot: identity, tag, creation date, name, project, location, current
 * weight, notes and blend profile, plus an ordered set of source transactions serialized in the
 * declared property order.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonPropertyOrder({"id", "idTag", "creationDate", "name", "project", "location", "weight", "sources", "notes", "blendProfile"})
public class Lot implements Identifiable {

	private Long _id;
	private String _idTag;
	private Date _creationDate;
	private String _name;
	private Project _project;
	private Measure _weight;
	private Location _location;
	// No setter exists, so callers change sources through getSources. LinkedHashSet keeps
	// insertion order and drops entries equal to one already present.
	private final Set<LotTransaction> _sources = new LinkedHashSet<>();
	private String _notes;
	private BlendProfile _blendProfile;

	public Lot() {
	}

	public Lot(Long id, String name) {
		this();
		_id = id;
		_name = name;
	}

	@Override
	public Long getId() {
		return _id;
	}

	public void setId(Long id) {
		_id = id;
	}

	public String getIdTag() {
		return _idTag;
	}

	public void setIdTag(String idTag) {
		_idTag = idTag;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Project getProject() {
		return _project;
	}

	public void setProject(Project project) {
		_project = project;
	}

	public Measure getWeight() {
		return _weight;
	}
	
	public void setWeight(Measure weight) {
		_weight = weight;
	}

	public Location getLocation() {
		return _location;
	}

	public void setLocation(Location location) {
		_location = location;
	}

	// NON_EMPTY leaves the sources property out of the JSON when the set is empty.
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Set<LotTransaction> getSources() {
		return _sources;
	}

	public String getNotes() {
		return _notes;
	}

	public void setNotes(String notes) {
		_notes = notes;
	}

	public BlendProfile getBlendProfile() {
		return _blendProfile;
	}

	public void setBlendProfile(BlendProfile blendProfile) {
		_blendProfile = blendProfile;
	}

	// A null weight counts as in stock. Only a known amount of zero or less counts as out of
	// stock. JsonIgnore keeps this derived flag out of the JSON.
	@JsonIgnore
	public boolean isOutOfStock() {
		return _weight != null && _weight.getAmount() <= 0;
	}

	@Override
	public String toString() {
		// The name gets a leading space only when present. Tag "L1" with name "Kenya" prints "[L1]
		// Kenya " followed by the weight's toString, and a null name gives "[L1] " followed by the
		// weight.
		return String.format("[%s]%s %s", _idTag, _name != null ? " " + _name : "", _weight);
	}
}
