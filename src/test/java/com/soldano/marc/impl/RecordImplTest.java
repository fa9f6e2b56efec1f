/*
 * Tests the records of this package: that readers produce sorted records, filtering by record type
 * and tag, filtering by unwanted subfield values, the preference between duplicate records, and
 * the removal of fields that fail isValid. The fixture helpers build through Util.marcFactory,
 * which the class setup points at the sorted factory. F is a plain MarcFactoryImpl, kept to make
 * an unsorted record.
 */
package com.soldano.marc.impl;

import static com.soldano.Fixture.book;
import static com.soldano.Fixture.holding;
import static org.junit.Assert.*;

import com.soldano.tools.Util;
import java.io.*;
import java.util.*;
import org.junit.BeforeClass;
import org.junit.Test;
import org.marc4j.*;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

public class RecordImplTest {
    private static final MarcFactory F = new MarcFactoryImpl();

    @BeforeClass
    public static void factory() {
        // MarcFactory.newInstance reads this property to choose its class. The first test expects
        // records read back by MarcStreamReader to be SortedRecordImpl.
        System.setProperty("org.marc4j.marc.MarcFactory", SortedMarcFactoryImpl.class.getName());
        Util.marcFactory = MarcFactory.newInstance();
    }

    /**
     * The cast assumes Util.marcFactory makes RecordImpl records, which holds once the class setup
     * has run.
     */
    private static RecordImpl add(Record r, String tag, String... sf) {
        r.addVariableField(Util.marcFactory.newDataField(tag, ' ', ' ', sf));
        return (RecordImpl) r;
    }

    private static int count(Record r, String tag) {
        return r.getVariableFields(tag).size();
    }

    @Test
    public void readersGiveSortedRecords() throws Exception {
        Record r = F.newRecord(); // unsorted RecordImpl, so the fields are written out of order
        for (String tag : new String[] {"245", "100", "650", "020"}) {
            // The non-ASCII "Café" also checks that the UTF-8 text survives the binary round trip.
            r.addVariableField(F.newDataField(tag, ' ', ' ', "a", "Café " + tag));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MarcStreamWriter w = new MarcStreamWriter(out, "UTF-8");
        w.write(r);
        w.close();
        Record back = new MarcStreamReader(new ByteArrayInputStream(out.toByteArray())).next();
        assertTrue(back instanceof SortedRecordImpl);
        List<String> tags = new ArrayList<>();
        back.getDataFields().forEach(f -> tags.add(f.getTag()));
        // The fields were written as 245, 100, 650, 020 and are expected back in tag order.
        assertEquals(List.of("020", "100", "245", "650"), tags);
        assertEquals("Café 245", ((DataFieldImpl) back.getVariableField("245")).getSubfieldData('a', false));

        Record x = holding(book("Café", "Smith, John", "0306406152"), "b", "lib", "h", "FIC SMI");
        x.addVariableField(Util.marcFactory.newControlField("001", "42"));
        // Round trip through MARCXML via Util.asXml; the string forms must be equal field for
        // field.
        Record y = new MarcXmlReader(new ByteArrayInputStream(Util.asXml(x).getBytes("UTF-8"))).next();
        assertEquals(x.toString(), y.toString());
    }

    @Test
    public void filterByTypeAndTags() {
        RecordImpl r = add(add(add(book("T", "A", "0306406152"), "505", "a", "first"), "505", "a", "second"), "505", "a", "third");
        // The test expects 505 to be cut down to its first occurrence and the single 020 to be
        // removed.
        assertTrue(r.filter("book, ebook", "505,020"));
        assertEquals(1, count(r, "505"));
        assertEquals("first", ((DataFieldImpl) r.getVariableField("505")).getSubfieldData('a', false));
        assertEquals(0, count(r, "020"));

        RecordImpl map = (RecordImpl) book("Atlas", "M", "0306406152");
        map.getLeader().setTypeOfRecord('e');
        // A leader type of 'e' is not in "book", so filter is expected to return false and leave
        // the 020 in place.
        assertFalse(map.filter("book", "020"));
        assertEquals(1, count(map, "020"));

        RecordImpl thin = (RecordImpl) holding(book("T", "A", "0306406152"), "p", "B1");
        String before = thin.toString();
        // The test expects a false result here to leave the record exactly as it was.
        assertFalse(thin.filter("book", "008,100,020"));
        assertEquals(before, thin.toString());
    }

    @Test
    public void filterByUnwantedData() {
        RecordImpl r = (RecordImpl) holding(holding(book("T", "A", null), "h", "FIC SMI"), "h", "599 DOE");
        Hashtable<String, HashSet<String>> t = new Hashtable<>(16);
        // The key is tag, a dash, then subfield codes; with FIC unwanted, the 852 whose $h begins
        // with FIC is expected to go while "599 DOE" stays.
        t.put("852-h,k", new HashSet<>(Set.of("FIC")));
        assertTrue(r.filter(t));
        assertEquals(1, count(r, "852"));
        assertEquals("599 DOE", ((DataFieldImpl) r.getVariableField("852")).getSubfieldData('h', false));

        r = add(holding(holding(book("T", "A", null), "h", "FIC SMI"), "h", "599 DOE"), "336", "a", "text");
        t.put("336-a", new HashSet<>(Set.of("text")));
        // Hashtable order depends on the hash codes and the capacity of 16, so this assertion pins
        // the order on which the next expectation rests.
        assertEquals("852-h,k", t.keys().nextElement()); // the 852 key runs first
        // With a 336 $a of text also unwanted, filter is expected to return false and remove
        // neither 852.
        assertFalse(r.filter(t));
        assertEquals(2, count(r, "852"));
    }

    @Test
    public void preference() {
        RecordImpl poor = (RecordImpl) book("T", "A", null);
        RecordImpl rich = add(add(add(add(book("T", "A", null), "520", "a", "s"), "650", "a", "x"), "650", "a", "y"), "856", "u", "http://x");
        RecordImpl rda = add(book("T", "A", null), "336", "a", "text");
        // The expected score of the record with 520, two 650 and 856 fields.
        assertEquals(28, rich.getScore());
        assertTrue(rich.isPreferredTo(poor, "", false));
        assertFalse(poor.isPreferredTo(rich, "", false));
        assertFalse(rda.isPreferredTo(rich, "", false));
        // With the last argument true, the record with a 336 is expected to win over the richer
        // one, and not the other way round.
        assertTrue(rda.isPreferredTo(rich, "", true));
        assertFalse(rich.isPreferredTo(rda, "", true));
        rich.addVariableField(Util.marcFactory.newControlField("005", "19990101000000.0"));
        // The record with a 005 is expected to stay preferred for the older timestamp and to lose
        // to poor for the newer one.
        assertFalse(poor.isPreferredTo(rich, "19980101000000.0", false));
        assertTrue(poor.isPreferredTo(rich, "20200101000000.0", false));
    }

    @Test
    public void removeInvalidFields() {
        RecordImpl r = (RecordImpl) book("T", "A", "0306406152");
        String valid = r.toString();
        // A '\0' indicator, a subfield with null data and a control field with null data each fail
        // the isValid checks of DataFieldImpl and ControlFieldImpl.
        VariableField ind = new DataFieldImpl("500", '\0', ' ');
        DataFieldImpl nul = new DataFieldImpl("590", ' ', ' ');
        nul.addSubfield(Util.marcFactory.newSubfield('a', null));
        VariableField cf = new ControlFieldImpl("007", null);
        for (VariableField f : List.of(ind, nul, cf)) {
            r.addVariableField(f);
        }
        // Compared as sets, so the order of the returned list does not matter. Afterwards the
        // record must equal its form before the additions.
        assertEquals(Set.of(ind, nul, cf), new HashSet<>(r.removeInvalidFields()));
        assertEquals(valid, r.toString());
    }
}
