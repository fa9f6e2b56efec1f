/*
 * Makes newRecord return a SortedRecordImpl carrying the given leader, so records built by this
 * factory keep their fields sorted.
 */
package com.soldano.marc.impl;

import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;

public class SortedMarcFactoryImpl extends MarcFactoryImpl {

    public SortedMarcFactoryImpl(){
        super();
    }

    @Override
    public Record newRecord(Leader leader) {
        Record record = new SortedRecordImpl();
        record.setLeader(leader);

        return record;
    }
}
