package com.soldano.marc.impl;

import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;

/**
 * Makes this package's records and fields; leaders and subfields come from the library's factory.
 * Every newRecord form goes through newRecord(Leader), so a subclass that overrides it gets its
 * records out of every reader.
 */
public class MarcFactoryImpl extends info.freelibrary.marc4j.impl.MarcFactoryImpl {

	public MarcFactoryImpl() {
		super();
	}

	@Override
	public Record newRecord() {
		return newRecord(newLeader("00000nam a2200000 a 4500"));
	}

	@Override
	public Record newRecord(String leader) {
		return newRecord(newLeader(leader));
	}

	@Override
	public Record newRecord(Leader leader) {
		Record record = new RecordImpl();
		record.setLeader(leader);
		return record;
	}

	@Override
	public ControlField newControlField() {
		return new ControlFieldImpl(null, null);
	}

	@Override
	public ControlField newControlField(String tag) {
		return new ControlFieldImpl(tag, null);
	}

	@Override
	public ControlField newControlField(String tag, String data) {
		return new ControlFieldImpl(tag, data);
	}

	@Override
	public DataField newDataField() {
		return new DataFieldImpl(null, ' ', ' ');
	}

	@Override
	public DataField newDataField(String tag, char ind1, char ind2) {
		return new DataFieldImpl(tag, ind1, ind2);
	}

	/**
	 * The subfields are given as code, data, code, data, ...
	 */
	@Override
	public DataField newDataField(String tag, char ind1, char ind2, String... subfields) {
		DataField df = new DataFieldImpl(tag, ind1, ind2);
		for (int i = 0; i + 1 < subfields.length; i += 2) {
			df.addSubfield(newSubfield(subfields[i].charAt(0), subfields[i + 1]));
		}
		return df;
	}
}
