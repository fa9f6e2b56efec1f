/*
 * Checks RecordType.getType on a fixture book whose 008 and leader are changed, and the lookups of
 * MARCLanguageCode.
 */
package com.soldano.config;

import static org.junit.Assert.*;

import com.soldano.Fixture;
import com.soldano.marc.impl.SortedMarcFactoryImpl;
import com.soldano.tools.Util;
import org.junit.Test;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.Record;

public class RecordTypeTest {

    @Test
    public void types() {
        // Fixture.book builds through Util.marcFactory, so the factory must be set first.
        Util.marcFactory = new SortedMarcFactoryImpl();
        Record r = Fixture.book("T", "A", null);
        assertEquals("book", RecordType.getType(r));
        ControlField f008 = (ControlField) r.getVariableField("008");
        StringBuilder d = new StringBuilder(f008.getData());
        // Position 23 of the 008 set to 'o' turns the expected type from book into ebook.
        d.setCharAt(23, 'o');
        f008.setData(d.toString());
        assertEquals("ebook", RecordType.getType(r));
        // The test expects a leader type of 'z' to give book.
        r.getLeader().setTypeOfRecord('z');
        assertEquals("book", RecordType.getType(r));
    }

    @Test
    public void languageCodes() {
        assertTrue(MARCLanguageCode.validateCode("fre"));
        assertEquals("fre", MARCLanguageCode.getCode("fre"));
        assertEquals("French", MARCLanguageCode.getLanguage("fre"));
        assertFalse(MARCLanguageCode.validateCode("zzz"));
        // An invalid code is expected to map to eng, while scc is expected to come back unchanged.
        assertEquals("eng", MARCLanguageCode.getCode("zzz"));
        assertEquals("scc", MARCLanguageCode.getCode("scc"));
    }
}
