/*
 * Shared setup for the tests against the sample site. reset truncates every listed table, inserts
 * four libraries with a default item type each, recreates the working directories, empties the
 * Solr core, and returns a Util for that site. book and holding build records with
 * Util.marcFactory, so a test sets that factory before calling them. writeMarc writes records as
 * binary MARC into a file.
 */
package com.soldano;

import com.soldano.tools.SolrDocPoster;
import com.soldano.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.marc4j.MarcStreamWriter;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;

/**
 * The sample site against the real MariaDB and Solr of bin/services: emptied, with the libraries
 * 1 /d1, 2 /d1/s2, 3 /d1/s2/lib and 4 /d1/s3, each with the default item type BK.
 */
public final class Fixture {
    public static final String SITE = "conf/sites/demo.conf";
    /**
     * Only these tables are truncated; any other table keeps its rows from one test to the next.
     */
    private static final String[] TABLES = {"opl_library", "opl_itemType", "opl_preference", "opl_record",
        "opl_recordHistory", "opl_item", "opl_itemInfo", "opl_itemHistory", "opl_topicSuggestion",
        "opl_indexQueue", "opl_recordIn", "opl_postImport", "opl_inspection", "opl_deletionRequest",
        "opl_deletionSource", "opl_deletedItem", "opl_deletedRecord", "opl_recordOut",
        "opl_collectionStatsRequest", "opl_collectionStats"};

    private Fixture() {
    }

    public static Util reset() throws Exception {
        Util u = new Util(SITE);
        for (String t : TABLES) {
            sql(u, "truncate table " + t);
        }
        // Each path ends in a slash, so path+code is the location ('/d1/' and 's2' give /d1/s2).
        // TRUNCATE resets the auto-increment counter, so the rows get lids 1 to 4 in this order,
        // which tests such as UniondTest rely on.
        sql(u, "insert into opl_library (path, code, name) values ('/','d1','District'),"
            + " ('/d1/','s2','School'), ('/d1/s2/','lib','Library'), ('/d1/','s3','Other school')");
        // Copies every lid from opl_library, so each library gets exactly one default type, BK.
        sql(u, "insert into opl_itemType (tid, lid, isDefault) select 'BK', lid, 1 from opl_library");
        for (String d : new String[] {"var/tmp", "var/z", "var/www"}) {
            delete(new File(d));
        }
        // These are created after the deletes, and mkdirs also makes any missing parents, so each
        // test starts with empty directories that exist.
        for (String d : new String[] {u.getImportDir(), u.getExportDir(), u.getDeletionDir(), "var/www/htdocs/js"}) {
            new File(d).mkdirs();
        }
        SolrDocPoster solr = new SolrDocPoster(u.getSolrUrl());
        solr.cleanDb();
        solr.commit();
        return u;
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. For a missing path,
     * listFiles gives null and delete returns false, so a first run with nothing to remove does
     * not fail.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    public static void sql(Util u, String q) throws SQLException {
        u.getStatement().execute(q);
    }

    /** The first column of the first row, null when there is none. */
    public static String value(Util u, String q) throws SQLException {
        // try-with-resources closes the result set even when rs.next throws.
        try (ResultSet rs = u.getStatement().executeQuery(q)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A book: leader, 008, 245 $a title, 100 $a author, 020 $a isbn (when not null). */
    public static Record book(String title, String author, String isbn) {
        // The record's class is whatever the current Util.marcFactory makes.
        Record r = Util.marcFactory.newRecord("00000nam a2200000 a 4500");
        // Position 23 of this 008 is a blank; RecordTypeTest overwrites it.
        r.addVariableField(Util.marcFactory.newControlField("008", "900101s1990    xxu           000 1 eng d"));
        r.addVariableField(Util.marcFactory.newDataField("245", '1', '0', "a", title));
        r.addVariableField(Util.marcFactory.newDataField("100", '1', ' ', "a", author));
        if (isbn != null) {
            r.addVariableField(Util.marcFactory.newDataField("020", ' ', ' ', "a", isbn));
        }
        return r;
    }

    /** Adds an 852 with the given code, data pairs. */
    public static Record holding(Record r, String... subfields) {
        // The pairs go to the factory's varargs newDataField as code, data, code, data.
        DataField f = Util.marcFactory.newDataField("852", ' ', ' ', subfields);
        r.addVariableField(f);
        return r;
    }

    public static void writeMarc(String file, Record... records) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The writer is closed before the stream's own close, so everything it buffered
            // reaches the file.
            MarcStreamWriter w = new MarcStreamWriter(out, "UTF-8");
            for (Record r : records) {
                w.write(r);
            }
            w.close();
        }
    }
}
