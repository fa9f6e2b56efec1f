/*
 * Drives imports through Site runs. A validated upload is scanned into a converted file, with
 * counts, post-import code pairs and call-number inspections. Once marked accepted, the next run
 * imports it and merges records found to be identical. Other tests cover an unreadable record, a
 * complement request tied to an upload, location levels, removed inspection values and barcode
 * case.
 */
package com.soldano.uniond;

import static com.soldano.Fixture.book;
import static com.soldano.Fixture.holding;
import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldano.Fixture;
import com.soldano.tools.Util;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;

public class ImporterTest {

    @Test
    public void scansThenImportsAndMergesTwins() throws Exception {
        Util u = Fixture.reset();
        // Leader type 'e', cartographic material, fails requiredTypes 'book', so the scan counts
        // it as bad.
        Record map = holding(book("Atlas", "Mercator", null), "b", "lib", "p", "M1");
        map.getLeader().setTypeOfRecord('e');
        // The two "Twins" share author and ISBN in different forms and should merge into one
        // record. The lower-case "b1" is later expected as B1.
        Fixture.writeMarc(u.getImportDir() + "1",
            holding(book("Twins", "Smith, John", "0-306-40615-2 (pbk.)"), "b", "lib", "p", "b1", "h", "FIC SMI"),
            holding(book("Twins", "Smith, John", "0306406152"), "b", "lib", "p", "B2", "h", "FIC SMI"),
            holding(book("Other", "Doe, Jane", "9780000000002"), "b", "lib", "p", "B3", "h", "599 DOE"),
            holding(book("No barcode", "Roe, Rick", null), "b", "lib", "h", "REF"),
            map);
        sql(u, "insert into opl_recordIn set iid=1, library='/d1/s2/lib', lid=3, uid=7, mode='autoMerge',"
            + " requiredTypes='book', cTotal=5, status='validated'");
        Site site = new Site(new File(Fixture.SITE));
        site.run();

        assertEquals("scanned", value(u, "select status from opl_recordIn"));
        assertEquals("1", value(u, "select cBad from opl_recordIn"));
        // The pair with an empty 852 a and "lib" in b is counted 4 times: the five records minus
        // the rejected map.
        assertEquals("4", value(u, "select count from opl_postImport where sf852a='' && sf852b='lib'"));
        // Call-number inspection keeps the first word of 852 h, so both "FIC SMI" holdings share a
        // single FIC row.
        assertEquals("1", value(u, "select count(*) from opl_inspection where name='852-h,k' && data='FIC'"));
        assertTrue(new File(u.getImportDir() + "1.mrc").length() > 0);

        sql(u, "update opl_recordIn set status='accepted'");
        site.run();

        assertEquals("done", value(u, "select status from opl_recordIn"));
        assertEquals("2", value(u, "select count(*) from opl_record"));
        assertEquals("3", value(u, "select count(*) from opl_item"));
        assertEquals("1", value(u, "select count(distinct rid) from opl_item where barcode in ('B1','B2')"));
        // 4 processed (the map is already gone), 2 imported (Twins and Other), 1 merged twin, and
        // 2 bad (the map and the record with no barcode). This matches 3 items on 2 records.
        assertEquals("4 2 1 2", value(u, "select concat_ws(' ', cProcessed, cImported, cMerged, cBad) from opl_recordIn"));
        // No 1.xml file may remain once the import is done.
        assertFalse(new File(u.getImportDir() + "1.xml").exists());
    }

    @Test
    public void unreadableRecordAndRejectsStayWithTheirOwnUpload() throws Exception {
        Util u = Fixture.reset();
        Record map = holding(book("Atlas", "Mercator", null), "b", "lib", "p", "M1");
        map.getLeader().setTypeOfRecord('e');
        Fixture.writeMarc(u.getImportDir() + "1", holding(book("Unreadable", "Doe", null), "b", "lib", "p", "U1"),
            holding(book("Good", "Doe", null), "b", "lib", "p", "G1"), map);
        // Overwriting this leader byte makes the first record unreadable, while the records after
        // it still read.
        try (RandomAccessFile f = new RandomAccessFile(u.getImportDir() + "1", "rw")) {
            f.seek(12); // the first record's base address of data
            f.write('x');
        }
        // upload 2, with no deletion request, rejects a map too
        ((DataField) map.getVariableField("852")).getSubfield('p').setData("M2");
        Fixture.writeMarc(u.getImportDir() + "2", map);
        // Upload 1 alone has a complement deletion request tied to it through iid 1.
        sql(u, "insert into opl_recordIn (iid, library, uid, requiredTypes, status) values"
            + " (1, '/d1/s2/lib', 7, 'book', 'validated'), (2, '/d1/s2/lib', 7, 'book', 'validated')");
        sql(u, "insert into opl_deletionRequest set req_id=1, lid=3, uid=7, iid=1, req_group='complement'");
        sql(u, "insert into opl_deletionSource set req_id=1");
        new Site(new File(Fixture.SITE)).run();

        // Upload 1 counts both the unreadable record and its map as bad, and only "Good" reaches
        // post-import. Only upload 1's rejected map M1 reaches opl_deletedItem; M2 from upload 2
        // does not.
        assertEquals("scanned 2", value(u, "select concat(status, ' ', cBad) from opl_recordIn where iid=1"));
        assertEquals("1", value(u, "select count from opl_postImport where iid=1"));
        assertEquals("M1", value(u, "select group_concat(barcode) from opl_deletedItem"));
    }

    /**
     * Writes the upload's file under its iid, registers it as validated and runs the site once, so
     * the upload is scanned but not yet imported.
     */
    private static void upload(Util u, Site site, int iid, String library, Record... records) throws Exception {
        Fixture.writeMarc(u.getImportDir() + iid, records);
        sql(u, "insert into opl_recordIn set iid=" + iid + ", library='" + library + "', uid=7, mode='autoMerge',"
            + " requiredTypes='book', status='validated'");
        site.run();
    }

    @Test
    public void locationInspectionAndBarcodeRules() throws Exception {
        Util u = Fixture.reset();
        Site site = new Site(new File(Fixture.SITE));
        Record video = holding(book("Video", "Roe", null), "b", "lib", "p", "V1");
        video.addVariableField(Util.marcFactory.newDataField("336", ' ', ' ', "a", "video"));
        // The upload is made at school level /d1/s2, with holdings coded to lib and to s3. /d1/s3
        // is not below the school, and only lid 3 items are checked afterwards.
        upload(u, site, 1, "/d1/s2",
            holding(holding(book("Kept", "Doe", null), "b", "lib", "p", "K1", "h", "FIC"), "b", "s3", "p", "K2"),
            video,
            holding(holding(book("Ref", "Poe", null), "b", "lib", "p", "R1", "h", "REF X"), "b", "lib", "p", "R2"));
        // Marking inspection values as removed drops the matching holdings: the video record by
        // its 336, and R1 by the first call-number word REF, while R2 stays.
        sql(u, "update opl_inspection set removed=1 where data in ('video', 'REF')");
        sql(u, "update opl_recordIn set status='accepted'");
        site.run();
        assertEquals("K1 R2", value(u, "select group_concat(barcode order by barcode separator ' ') from opl_item where lid=3"));
        assertEquals("2", value(u, "select cBad from opl_recordIn"));

        // Made at library level, so K1 merges into the existing record and replaces its call
        // number. Z1, with the unknown code zzz, lands at the upload's own library, lid 3.
        upload(u, site, 2, "/d1/s2/lib", holding(book("Kept", "Doe", null), "b", "lib", "p", "K1", "h", "NEW 1"),
            holding(book("Level three", "Loe", null), "b", "zzz", "p", "Z1"));
        sql(u, "update opl_recordIn set status='accepted' where iid=2");
        site.run();
        assertEquals("3", value(u, "select count(*) from opl_record"));
        assertEquals("NEW 1", value(u, "select callNumber from opl_item where barcode='K1'"));
        assertEquals("3", value(u, "select lid from opl_item where barcode='Z1'"));
        assertEquals("1 1", value(u, "select concat(cImported, ' ', cMerged) from opl_recordIn where iid=2"));
    }
}
