/*
 * Keeps fields in sorted order by re-sorting after every add, sorting the control list when it
 * grew and the data list otherwise.
 */
package com.soldano.marc.impl;

import java.util.Collections;

import org.marc4j.marc.VariableField;

public class SortedRecordImpl extends RecordImpl {

    private static final long serialVersionUID = 21647558104914722L;

    public SortedRecordImpl() {
        super();
    }

    @Override
    public void addVariableField(VariableField field) {
        int cfSize = controlFields.size();
        super.addVariableField(field);
        // A 001 that replaces an existing one leaves the size unchanged, so in that case the data
        // list is sorted and the control list is left as it is.
        if (cfSize != controlFields.size()) {  // Control Field added so array will have been resized
            Collections.sort(controlFields);
        } else {
            Collections.sort(dataFields);
        }
    }
}
