/*
 * Holds one MARC record as a leader plus two ordered lists, control fields and data fields, and
 * adds record-level helpers for scoring, comparing and filtering. Tag lookups go through
 * getIterator, which picks the control list for tags 001 to 009 and the data list for 010 to 999,
 * so most queries scan only one list. getScore and isRDA feed isPreferredTo, which decides which
 * of two records to prefer. The two filter methods remove fields, test what remains, and put the
 * removed fields back when the test fails. addVariableField places a 001 field at index 0 of the
 * control list.
 */
package com.soldano.marc.impl;

import com.soldano.config.RecordType;
import com.soldano.tools.Date;
import com.soldano.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

public class RecordImpl implements Record {
	private static final long serialVersionUID = -387982694156410171L;
	private Long id;
	private Leader leader;
	protected List<ControlField> controlFields;
	protected List<DataField> dataFields;
	private String type;

	/**
	 * Each entry reads tags:subfield codes:weight, and getScore adds the weight once per matching
	 * subfield; for example, an 856 with one subfield 3 and one subfield u adds 10.
	 */
	private static final String[] POINTS = {
			"260,264:b,c:1",
			"300:a:1",
			"856:3,u:5"
	};
	
	public RecordImpl() {
		controlFields = new ArrayList<>();
		dataFields = new ArrayList<>();
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String getType() {
		return this.type;
	}
	@Override
	public void setLeader(Leader leader) {
		this.leader = leader;
	}

	@Override
	public Leader getLeader() {
		return this.leader;
	}

	/**
	 * See javadocs for org.marc4j.marc.Record.
	 */
	@Override
	public void addVariableField(VariableField field) {
		if (field instanceof ControlField) {
			ControlField controlField = (ControlField) field;
			// Through this method a record keeps one 001: the first goes to the front, and a later
			// one overwrites index 0, which relies on the earlier insert having put it there.
			if (field.getTag().equals("001")) {
				// If list is zero length, must add else managing an index won't work
				if (getControlNumberField() == null) {
					controlFields.add(0, controlField);

				} else {
					controlFields.set(0, controlField);
				}
			} else {
				controlFields.add(controlField);
			}
		} else {
			dataFields.add((DataField) field);
		}
	}
		
	@Override
	public void removeVariableField(VariableField field) {
		if (field instanceof ControlField) {
			controlFields.remove(field);
		} else {
			dataFields.remove(field);
		}
	}

	@Override
	public ControlField getControlNumberField() {
		// Scans the whole control list and returns the first 001 found, or null when there is
		// none.
		for (int index = 0; index < controlFields.size(); index++) {
			ControlField field = controlFields.get(index);
			if (field.getTag().equals("001")) {
				return field;
			}
		}
		
		return null;
	}
	
	@Override
	public List<ControlField> getControlFields() {
		return controlFields;
	}

	@Override
	public List<DataField> getDataFields() {
		return dataFields;
	}

	@Override
	public VariableField getVariableField(String aTag) {
		// Only the list chosen by the tag is scanned; a tag such as "000" or "1a0" gets the empty
		// iterator, so the result is null.
		Iterator<? extends VariableField> iterator = getIterator(aTag);
		while (iterator.hasNext()) {
			VariableField field = iterator.next();
			if (field.getTag().equals(aTag)) {
				return field;
			}
		}

		return null;
	}

	@Override
	public List<VariableField> getVariableFields(String aTag) {
		List<VariableField> fields = new ArrayList<>();
		Iterator<? extends VariableField> iterator = getIterator(aTag);

		while (iterator.hasNext()) {
			VariableField field = iterator.next();
			if (field.getTag().equals(aTag)) {
				fields.add(field);
			}
		}

		return fields;
	}
	
	@Override 
	public List<VariableField> getVariableFields() {
		// Control fields come first, then data fields, each in list order; because the list is
		// new, callers can remove fields while looping over it, as removeInvalidFields and filter
		// do.
		List<VariableField> fields = new ArrayList<VariableField>();
		for (Iterator<ControlField> i = controlFields.iterator(); i.hasNext();) {
			ControlField field = i.next();
			fields.add(field);
		}
		for (Iterator<DataField> i = dataFields.iterator(); i.hasNext();) {
			DataField field = i.next();
			fields.add(field);
		}
		return fields;
	}
	
	@Override
	public String getControlNumber(){
		ControlField f = getControlNumberField();
		if(f != null && f.getData() != null){
			return f.getData();
		}else {
			return null;
		}
	}
	
	/**
	 * Tags are visited in the set's order, so with a HashSet the result is grouped by tag but the
	 * groups come in no fixed order.
	 */
	public List<VariableField> getVariableFields(Set<String> tags){
		List<VariableField> list = new ArrayList<VariableField>();
		for(String tag : tags){
			List<VariableField> fields = getVariableFields(tag);
			if(fields.size() > 0) list.addAll(fields);
		}
		return list;
	}
	
	@Override
	public List<VariableField> getVariableFields(String[] tags) {
		// The HashSet drops repeated tags, so {"650","650"} returns each 650 only once.
		return getVariableFields(new HashSet<String>(Arrays.asList(tags)));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LEADER ");
		// A leader must be set before printing.
		sb.append(getLeader().toString());
		sb.append('\n');
		for (VariableField vf: getVariableFields()) {
			sb.append(vf.toString());
			sb.append('\n');
		}
		return sb.toString();
	}

	@Override
	public List<VariableField> find(String pattern) {
		List<VariableField> result = new ArrayList<VariableField>();

		// Unlike the tagged finds, this searches both lists in full.
		Iterator<? extends VariableField> i = controlFields.iterator();
		while (i.hasNext()) {
			VariableField field = i.next();
			if (field.find(pattern)) {
				result.add(field);
			}
		}

		i = dataFields.iterator();
		while (i.hasNext()) {
			VariableField field = i.next();
			if (field.find(pattern)) {
				result.add(field);
			}
		}

		return result;
	}

	@Override
	public List<VariableField> find(String tag, String pattern) {
		List<VariableField> result = new ArrayList<>();

		for (VariableField field : getVariableFields(tag)) {
			if (field.find(pattern)) {
				result.add(field);
			}
		}

		return result;
	}

	@Override
	public List<VariableField> find(String[] tag, String pattern) {
		List<VariableField> result = new ArrayList<>();

		for (VariableField field : getVariableFields(tag)) {
			if (field.find(pattern)) {
				result.add(field);
			}
		}

		return result;
	}

	@Override
	public void setId(Long id) {
		this.id = id;  
	}

	@Override
	public Long getId() {
		return this.id;
	}

	private Iterator<? extends VariableField> getIterator(String aTag) {
		// Tags 001-009 map to control fields and 010-999 to data fields; "000", non-numeric tags
		// and tags not three characters long fall through to an empty iterator instead of
		// throwing.
		if (aTag.length() == 3) {
			try {
				int tag = Integer.parseInt(aTag);
				if (tag > 0 && tag < 10) {
					return this.controlFields.iterator();
				} else if (tag >= 10 && tag <= 999) {
					return this.dataFields.iterator();
				}
			} catch (NumberFormatException e) {}
		}
		return Collections.<VariableField>emptyList().iterator();
	}

	/**
	 * Returns 0 when 001 is missing or not a plain integer, because parseInt throws
	 * NumberFormatException for both a null and a value like "a123".
	 */
	public int getRID(){
		int rid = 0;
		try{
			rid = Integer.parseInt(getControlFieldData("001"));
		}catch(NumberFormatException e){}
		return rid;
	}

	/**
	 * Removing the old 005 fields first leaves exactly one 005, stamped with Date.f005 and added
	 * through addVariableField.
	 */
	public void setF005(){
		for (VariableField vf : getVariableFields("005")){
			removeVariableField(vf);
		}
		ControlField cf = new ControlFieldImpl("005", Date.f005());
		addVariableField(cf);
	}

	/**
	 * The comparison is a string comparison of 005 values, and it needs this record to have a 005,
	 * since a null would fail at compareTo.
	 */
	private boolean isOlder(String cleanupDatetime){
		return getControlFieldData("005").compareTo(cleanupDatetime) < 0;
	}

	/**
	 * The cast needs every field to be a VariableFieldImpl; the removed fields are returned to the
	 * caller.
	 */
	public List<VariableField> removeInvalidFields(){
		List<VariableField> list = new ArrayList<VariableField>();
		for(VariableField f : getVariableFields()){
			if(!((VariableFieldImpl)f).isValid()){
				list.add(f);
				removeVariableField(f);
			}
		}
		return list;
	}

	public String getControlFieldData(String tag){
		// Only tags 000 to 009 pass; 000 passes the pattern, but getIterator yields nothing for
		// it, so the result is null.
		if(!tag.matches("00[\\d]")){
			return null;
		}else{
			ControlField cf = (ControlField) getVariableField(tag);
			if(cf==null) return null;
			return cf.getData();
		}
	}

	/**
	 * Weights: 15 per 505 or 520, 10 per 526, 4 per 650, plus the POINTS weights; for example, one
	 * 520, two 650 and one 300 with one subfield a give 15 + 8 + 1 = 24.
	 */
	public int getScore(){
		int score = 0;

		score += getVariableFields(new String[]{"505", "520"}).size()*15;
		score += getVariableFields("526").size()*10;
		score += getVariableFields("650").size()*4;
	
		for(String p : POINTS){
			String[] s = p.split(":");
			// Util.asSet turns an entry's tag list and code list into sets; the DataField cast
			// holds because POINTS names only tags that getIterator maps to data fields.
			for(String tag : Util.asSet(s[0])){
				for(VariableField i : getVariableFields(tag)){
					DataField df = (DataField)i;
					for(String code : Util.asSet(s[1])){
						score += df.getSubfields(code).size() * Integer.parseInt(s[2]);
					}
				}
			}
		}
		return score;
	}

	/**
	 * Rules in order: with a non-empty cleanupDatetime and an earlier 005 on r, this record wins
	 * outright; else, when RDA is preferred and exactly one record is RDA, that one wins; else the
	 * higher score wins, ties going to this record. r must be a RecordImpl.
	 */
	public boolean isPreferredTo(Record r, String cleanupDatetime, boolean RDApreferred){
		RecordImpl ri = (RecordImpl) r;
		if(!cleanupDatetime.isEmpty() && ri.isOlder(cleanupDatetime)){
			return true;
		}else if(RDApreferred && (isRDA() ^ ri.isRDA())){
			return isRDA();
		}else{
			return getScore() >= ri.getScore();
		}
	}

	public List<VariableField> removeFields(String tags){
		List<VariableField> removedFields = new ArrayList<VariableField>();
		// Every field of a listed tag is collected except the first 505 in list order; removal
		// runs only after collection, and the list is returned so filter can restore it.
		for(String tag : Util.asSet(tags)){
			List<VariableField> fields = getVariableFields(tag);
			for(int i=0; i<fields.size(); i++){
				if(tag.compareTo("505")!=0 || i>0)
					removedFields.add(fields.get(i));
			}
		}
		for(VariableField f : removedFields){
			removeVariableField(f);
		}
		return removedFields;
	}

	// Takes requiredTypes that are comma-delimited,
	// removedTags that are comma-delimited (the first 505 is kept).
	// Returns false if the record type is not required.
	// Returns true if fields other than 245 and 852 remain after the removal,
	// otherwise restores the removed fields and returns false.
	public boolean filter(String requiredTypes, String removedTags) {
		if(!Util.asSet(requiredTypes).contains(RecordType.getType(this))) return false;
		List<VariableField> removedFields = removeFields(removedTags);
		// Restored fields are appended through addVariableField, not put back at their old
		// positions.
		int fCount = getVariableFields().size()-getVariableFields(Util.asSet("245,852")).size();
		if(fCount > 0){
			return true;
		}else{
			for(VariableField f : removedFields){
				addVariableField(f);
			}
			return false;
		}
	}

	/**
	 * Each key is tag-codes mapping to unwanted values, and a key without a hyphen throws
	 * ArrayIndexOutOfBoundsException. Matching 852 fields are removed and held, while a match on
	 * any other tag rejects the record at once. Every rejection restores the held 852 fields, so
	 * fields stay removed only when true is returned.
	 */
	public boolean filter(Hashtable<String, HashSet<String>> unwantedDataTable ){
		List<VariableField> holdings = new ArrayList<VariableField>();
		for(String key : unwantedDataTable.keySet()){
			String[] k = key.split("-");
			String tag = k[0];
			String codes = k[1];
			for(VariableField vf : getVariableFields(tag)){
				DataFieldImpl f = (DataFieldImpl) vf;
				HashSet<String> unwantedData = unwantedDataTable.get(key);
				if(tag.equals("852")){
					if(f.matches(unwantedData, Util.asSet(codes), true, true)){
						holdings.add(vf);
						removeVariableField(vf);
					}
				}else{
					// For tags other than 852, only the first character of codes is used.
					if(f.matches(unwantedData, codes.charAt(0), true, false)){
						addVariableFields(holdings);
						return false;
					}
				}
			}
		}
		// Rejects the record when no 852 is left after the removals.
		if(getVariableFields("852").size()==0){
			addVariableFields(holdings);
			return false;
		}
		return true;
	}

	public boolean isRDA(){

		// Any one of 264, 336, 337 or 338 makes the record count as RDA.
		for(String tag : Util.asSet("264,336,337,338")){
			if(getVariableField(tag)!=null)
				return true;
		}
		return false;

	}

	/**
	 * Collects subfield data from every field with the tag into one set, so equal values from
	 * different fields appear once; each field must be a DataFieldImpl.
	 */
	public HashSet<String> getInspectedValues(String tag, Set<String> codes, boolean shelving){
		HashSet<String> values = new HashSet<String>();
		for(VariableField f : getVariableFields(tag)){
			for(String data : ((DataFieldImpl)f).getSubfieldsData(codes, true, shelving)){
				values.add(data);
			}
		}
		return values;
	}
	public HashSet<String> getInspectedValues(String tag, Set<String> codes){
		return getInspectedValues(tag, codes, false);
	}
	/**
	 * Gives the union over all tag entries, passing shelving through unchanged.
	 */
	public HashSet<String> getInspectedValues(HashMap<String, Set<String>> tagcodes, boolean shelving){
		HashSet<String> values = new HashSet<String>();
		for(String tag : tagcodes.keySet()){
			for(String data : getInspectedValues(tag, tagcodes.get(tag), shelving)){
				values.add(data);
			}
		}
		return values;
	}
	public HashSet<String> getInspectedValues(HashMap<String, Set<String>> tagcodes){
		return getInspectedValues(tagcodes, false);
	}

	/**
	 * Each field goes through addVariableField, so 001 placement applies per field, and so does
	 * re-sorting in SortedRecordImpl.
	 */
	public void addVariableFields(List<VariableField> fields){
		for (VariableField field : fields){
			addVariableField(field);
		}
	}

}
