/*
 * Runs Eraser deletion requests against a two-record catalogue. One run loads a request's sources;
 * a second run, after the request is marked accepted, removes the chosen holdings from records,
 * item rows and Solr. A record left with no holding loses its file, is marked deleted and keeps
 * its data in opl_deletedRecord, with item and record history rows written. The request groups
 * set, all and complement decide which barcodes go.
 */
package com.soldano.uniond;

import static com.soldano.Fixture.book;
import static com.soldano.Fixture.holding;
import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.soldano.Fixture;
import com.soldano.tools.Indexer;
import com.soldano.tools.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Test;
import org.marc4j.marc.Record;

public class EraserTest {

    /** Record 1 with the items A1 and A2, record 2 with B1, all in /d1/s2/lib. */
    private static Util catalogue() throws Exception {
        Util u = Fixture.reset();
        String[][] records = {{"A1", "A2"}, {"B1"}};
        for (int rid = 1; rid <= 2; rid++) {
            Record r = book("Title " + rid, "Author", null);
            r.addVariableField(Util.marcFactory.newControlField("001", String.valueOf(rid)));
            sql(u, "insert into opl_record set rid=" + rid + ", title='Title " + rid + "'");
            // Each barcode gets both an 852 on the record and an item row at lid 3, so the record
            // files and the database agree before any deletion.
            for (String barcode : records[rid - 1]) {
                holding(r, "a", "s2", "b", "lib", "p", barcode);
                sql(u, "insert into opl_item set rid=" + rid + ", lid=3, barcode='" + barcode + "'");
            }
            u.write(r);
        }
        return u;
    }

    private static void request(Util u, String group, String... sources) throws Exception {
        // The request is always req_id 1 at lid 3. Each source becomes its own row, and its file
        // is named from the request id and the source's position, as "1-1" and "1-2".
        sql(u, "insert into opl_deletionRequest set req_id=1, lid=3, uid=7, req_group='" + group + "'");
        for (String source : sources) {
            sql(u, "insert into opl_deletionSource set req_id=1, source='" + source + "'");
        }
    }

    private static void passes(Util u) throws Exception {
        Eraser eraser = new Eraser(u);
        eraser.run();
        // The first run only loads the sources. Deletion happens in the second run, once the
        // status is accepted.
        sql(u, "update opl_deletionRequest set status='accepted'");
        eraser.run();
    }

    /** Every document of the site's core that the query matches: main, subject and author. */
    private static SolrDocumentList solr(Util u, String q) throws Exception {
        return new HttpSolrServer(u.getSolrUrl()).query(new SolrQuery(q)).getResults();
    }

    @Test
    public void setRequestDeletesListedHoldings() throws Exception {
        Util u = catalogue();
        request(u, "set", "text_file", "marc21_file");
        // The text barcode " a1 " is expected to remove A1, so barcodes are matched trimmed and
        // without regard to case.
        Files.write(Paths.get(u.getDeletionDir() + "1-1"), " a1 \n".getBytes());
        // The MARC source names holdings by 852 p. B1 is record 2's only holding.
        Fixture.writeMarc(u.getDeletionDir() + "1-2", holding(book("Title 2", "Author", null), "p", "B1"));
        // Indexing first gives record 2 its two documents in Solr, so their removal after deletion
        // can be seen.
        new Indexer(u).run();
        assertEquals(2, solr(u, "rid:2").getNumFound());
        passes(u);
        new Indexer(u).run();
        // Record 2 loses all its documents, while record 1 keeps both because it still holds A2.
        assertEquals(0, solr(u, "rid:2").getNumFound());
        assertEquals(2, solr(u, "rid:1").getNumFound());

        assertEquals("loaded loaded", value(u, "select group_concat(status separator ' ') from opl_deletionSource"));
        assertEquals("A2", value(u, "select group_concat(barcode) from opl_item where status='active'"));
        assertEquals(1, u.getRecord(1).getVariableFields("852").size());
        assertFalse(new File(u.pathname(2)).exists());
        assertEquals("deleted", value(u, "select status from opl_record where rid=2"));
        assertNotNull(value(u, "select data from opl_deletedRecord where rid=2"));
        assertEquals("2", value(u, "select count(*) from opl_itemHistory where event='deleted'"));
        // Record 1 is logged as updated, since it lost A1 but kept A2. Record 2 is logged as
        // deleted. There is one item history row each for A1 and B1.
        assertEquals("updated deleted", value(u, "select group_concat(event order by rid separator ' ') from opl_recordHistory"));
        assertNotNull(value(u, "select dFinish from opl_deletionRequest where status='done'"));
    }

    @Test
    public void allRequestQueuesItsOwnLibrariesOnce() throws Exception {
        Util u = catalogue();
        // library 5, /x/d1/s2/lib, is not below library 2, /d1/s2
        sql(u, "insert into opl_library (lid, path, code) values (5, '/x/d1/s2/', 'lib')");
        sql(u, "insert into opl_item set rid=3, lid=5, barcode='X1'");
        // An all request at lid 2 (/d1/s2) covers every item under that path. It must not take lid
        // 5, whose path only contains the same segments.
        sql(u, "insert into opl_deletionRequest set req_id=1, lid=2, uid=7, req_group='all'");
        sql(u, "insert into opl_deletionSource set req_id=1");
        Eraser eraser = new Eraser(u);
        eraser.run();
        // an item added after the request was loaded is not queued by the next run
        sql(u, "insert into opl_item set rid=2, lid=3, barcode='B2'");
        eraser.run();
        // B2 is missing because the list of items was fixed when the request was loaded. X1 is
        // missing because paths are matched from the root.
        assertEquals("A1 A2 B1", value(u, "select group_concat(barcode order by barcode separator ' ') from opl_deletedItem"));
    }

    @Test
    public void complementKeepsOnlyListedHoldings() throws Exception {
        Util u = catalogue();
        // A complement request deletes every holding at the library that the list does not name.
        // Keeping only A1 leaves record 2 empty, so it becomes deleted.
        request(u, "complement", "text_file");
        Files.write(Paths.get(u.getDeletionDir() + "1-1"), "A1\n".getBytes());
        passes(u);

        assertEquals("A1", value(u, "select group_concat(barcode) from opl_item where status='active'"));
        assertEquals("deleted", value(u, "select status from opl_record where rid=2"));
    }
}
