/*
 * Checks that ISBN extraction cuts free 020 text down to its bare digits, and that a record's
 * ISBNs are joined into one Solr OR parameter.
 */
package com.soldano.tools;

import static org.junit.Assert.*;

import com.soldano.Fixture;
import com.soldano.marc.impl.SortedMarcFactoryImpl;
import org.junit.Test;
import org.marc4j.marc.Record;

public class ISBNTest {

    @Test
    public void extractAndCompact() {
        assertEquals("0306406152", ISBN.extract("0-306-40615-2 (pbk.)"));
        assertEquals("0306406152", new ISBN("0-306-40615-2 (pbk.)").compactFormat());
        assertEquals("9780306406157", ISBN.extract("ISBN 978-0-306-40615-7"));
        assertEquals("0306406152", ISBN.extract("0306406152 12.95"));
        // Text with no ISBN digits gives an empty string from extract, but null from compactFormat
        // on the same text.
        assertEquals("", ISBN.extract("pbk. : $12"));
        assertNull(new ISBN("pbk. : $12").compactFormat());
    }

    @Test
    public void recordIsbns() {
        Util.marcFactory = new SortedMarcFactoryImpl();
        Record r = Fixture.book("T", "A", "0-306-40615-2 (pbk.)");
        r.addVariableField(Util.marcFactory.newDataField("020", ' ', ' ', "a", "978-0-306-40615-7", "a", "pbk."));
        // The "pbk." subfield yields no ISBN, so only the two real values appear in the joined
        // parameter.
        assertEquals("0306406152 OR 9780306406157", ISBN.getSolrISBNsParam(ISBN.getStrings(r)));
    }
}
