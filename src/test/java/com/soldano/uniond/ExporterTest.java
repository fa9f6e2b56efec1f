package com.soldano.uniond;

import static com.soldano.Fixture.book;
import static com.soldano.Fixture.holding;
import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.icu.text.Normalizer;
import com.soldano.Fixture;
import com.soldano.tools.Util;

import info.freelibrary.marc4j.converter.impl.AnselToUnicode;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;

public class ExporterTest {

    /** Record 1 "Café" with A1 in /d1/s2/lib and C1 in /d1/s3, record 2 with C2 in /d1/s3. */
    private static Util catalogue() throws Exception {
        Util u = Fixture.reset();
        Record r1 = holding(book("Café", "Author", null), "a", "s2", "b", "lib", "p", "A1", "+", "/d1/s2/lib", "-", "A1");
        holding(r1, "a", "s3", "b", "s3", "p", "C1", "+", "/d1/s3");
        Record r2 = holding(book("Other", "Author", null), "a", "s3", "b", "s3", "p", "C2", "+", "/d1/s3");
        int rid = 1;
        for (Record r : new Record[] {r1, r2}) {
            r.addVariableField(Util.marcFactory.newControlField("001", String.valueOf(rid++)));
            u.write(r);
        }
        sql(u, "insert into opl_item (itemid, rid, lid, barcode) values (1,1,3,'A1'), (2,1,4,'C1'), (3,2,4,'C2')");
        return u;
    }

    private static List<Record> export(Util u, Exporter e, String location, String encoding, String type,
                                       String parameters) throws Exception {
        sql(u, "insert into opl_recordOut set eLocation='" + location + "', eEncoding='" + encoding
            + "', eType='" + type + "', eParameters='" + parameters + "'");
        e.run();
        String eid = value(u, "select max(eid) from opl_recordOut");
        assertEquals("done", value(u, "select status from opl_recordOut where eid=" + eid));
        List<Record> records = new ArrayList<>();
        MarcStreamReader reader = new MarcStreamReader(new FileInputStream(u.getExportDir() + eid + ".mrc"),
            encoding.equals("UTF-8") ? "UTF-8" : "ISO-8859-1");
        while (reader.hasNext()) {
            records.add(reader.next());
        }
        return records;
    }

    @Test
    public void exportsOneLibraryWithoutPrivateSubfields() throws Exception {
        Util u = catalogue();
        List<Record> records = export(u, new Exporter(u), "/d1/s2/_", "UTF-8", "all", "");
        assertEquals(1, records.size());
        List<?> holdings = records.get(0).getVariableFields("852");
        assertEquals(1, holdings.size());
        DataField h = (DataField) holdings.get(0);
        assertEquals("A1", h.getSubfield('p').getData());
        assertTrue(h.getSubfields('+').isEmpty() && h.getSubfields('-').isEmpty());
        assertEquals("1 1", value(u, "select concat(cRecord, ' ', cHolding) from opl_recordOut"));

        assertEquals(1, export(u, new Exporter(u), "/d1", "UTF-8", "hitlist", "2").size());
        assertEquals(2, export(u, new Exporter(u), "/d1", "UTF-8", "rid", "1,2").size());
    }

    @Test
    public void utf8ThenMarc8ExportInOneRun() throws Exception {
        Util u = catalogue();
        Exporter e = new Exporter(u);
        Record utf8 = export(u, e, "/d1/s2/lib", "UTF-8", "all", "").get(0);
        assertEquals('a', utf8.getLeader().getCharCodingScheme());
        assertEquals("Café", u.getSubfieldData(utf8, "245", 'a'));

        Record marc8 = export(u, e, "/d1/s2/lib", "MARC-8", "all", "").get(0);
        assertEquals(' ', marc8.getLeader().getCharCodingScheme());
        byte[] file = Files.readAllBytes(Paths.get(u.getExportDir() + "2.mrc"));
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).contains("Caf\u00e2e"));
        String text = new AnselToUnicode().convert(u.getSubfieldData(marc8, "245", 'a'));
        assertEquals("Café", Normalizer.normalize(text, Normalizer.NFC));
    }

    @Test
    public void importDateRangesPickItemsAndRecordsImportedOnThoseDays() throws Exception {
        Util u = catalogue();
        sql(u, "insert into opl_itemHistory (itemid, event, curTime) values (1, 'imported', '2026-01-20 12:00:00'),"
            + " (2, 'imported', '2026-01-10 12:00:00'), (3, 'imported', '2026-02-10 12:00:00')");
        List<Record> records = export(u, new Exporter(u), "/d1/s3", "UTF-8", "item_importDate", "2026-01-01,2026-01-31");
        assertEquals(1, records.size());
        assertEquals("1", records.get(0).getControlNumber());
        assertFalse(records.get(0).getVariableFields("852").isEmpty());
        // record 1 was first imported with its second item
        records = export(u, new Exporter(u), "/d1", "UTF-8", "record_importDate", "2026-01-01,2026-01-15");
        assertEquals(1, records.size());
        assertEquals("1", records.get(0).getControlNumber());
    }

    @Test
    public void failedExportDoesNotBlockTheNextOne() throws Exception {
        Util u = catalogue();
        sql(u, "insert into opl_recordOut set eLocation='/d1', eEncoding='X-NONE', dRequest='2026-01-01'");
        Exporter e = new Exporter(u);
        e.run();
        assertEquals("failed", value(u, "select status from opl_recordOut where eid=1"));
        assertEquals(2, export(u, e, "/d1", "UTF-8", "all", "").size());
    }

    @Test
    public void converterRemovesEveryFieldWithAnInvalidTag() throws Exception {
        Record r = book("Ti\u0001tle", "Author", null);
        r.addVariableField(Util.marcFactory.newControlField("00\u0001", "x"));
        r.addVariableField(Util.marcFactory.newControlField("00\u0002", "y"));
        r.addVariableField(Util.marcFactory.newDataField("24\u0001", ' ', ' ', "a", "z"));
        Converter c = new Converter(new Util(Fixture.SITE));
        c.set_converter("UTF-8", "UTF-8");
        c.convertRecord(r);
        assertEquals(1, r.getControlFields().size());
        assertEquals(2, r.getDataFields().size());
        assertEquals("Title", r.getDataFields().get(1).getSubfield('a').getData());
    }
}
