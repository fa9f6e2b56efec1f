/*
 * Runs the indexer against the sample site's Solr core and database. A site pass turns a written
 * record into one main document plus subject and author documents, and rewriting the record
 * replaces its subject documents. The index queue empties only once Solr has taken the updates.
 * Identical-record lookups read past the first ten hits and throw IOException instead of returning
 * an empty list when Solr is unreachable.
 */
package com.soldano.tools;

import static com.soldano.Fixture.book;
import static com.soldano.Fixture.holding;
import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soldano.Fixture;
import com.soldano.uniond.Site;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Test;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;

public class IndexerTest {

    /**
     * Builds record 5, held at /d1/s2/lib. Second indicator 4 on 245 skips the four characters
     * "The ", so title_sort is expected as "cat". twoSubjects adds a second 650, so that a rewrite
     * without it drops the subject document count from two to one.
     */
    private static Record record(boolean twoSubjects) {
        Record r = holding(book("The cat", "Smith, John", "0-306-40615-2 (pbk.)"), "a", "s2", "b", "lib", "p", "B1");
        ((DataField) r.getVariableField("245")).setIndicator2('4');
        r.addVariableField(Util.marcFactory.newControlField("001", "5"));
        r.addVariableField(Util.marcFactory.newDataField("260", ' ', ' ', "a", "New York", "b", "Pub", "c", "c1990."));
        r.addVariableField(Util.marcFactory.newDataField("650", ' ', '0', "a", "Cats", "x", "Fiction"));
        if (twoSubjects) {
            r.addVariableField(Util.marcFactory.newDataField("650", ' ', '0', "a", "Pets"));
        }
        return r;
    }

    /**
     * Every query asks for rid:5, the 001 set by record. The db filter picks the main, subject or
     * author documents that share the one core.
     */
    private static SolrDocumentList select(Util u, String fq) throws Exception {
        SolrQuery q = new SolrQuery("rid:5");
        q.addFilterQuery(fq);
        return new HttpSolrServer(u.getSolrUrl()).query(q).getResults();
    }

    @Test
    public void sitePassIndexesWrittenRecords() throws Exception {
        Util u = Fixture.reset();
        // This topic suggestion for rid 5 is what is expected as topicID 9 on the main document.
        sql(u, "insert into opl_topicSuggestion set id=9, rid=5");
        u.write(record(true));
        new Site(new File(Fixture.SITE)).run();

        SolrDocumentList main = select(u, "db:main");
        assertEquals(1, main.getNumFound());
        SolrDocument d = main.get(0);
        assertEquals("5", d.getFieldValue("id"));
        assertEquals("5", d.getFieldValue("rid"));
        assertEquals("eng", d.getFirstValue("language"));
        assertEquals("fiction", d.getFirstValue("literaryForm"));
        assertEquals("book", d.getFirstValue("format"));
        assertEquals("The cat", d.getFirstValue("title"));
        assertEquals("cat", d.getFirstValue("title_sort"));
        assertEquals("Smith, John", d.getFirstValue("author"));
        assertEquals("0306406152", d.getFirstValue("isbn"));
        // datePubSort is expected as the bare year taken from 260 c "c1990.", without the c and
        // the period.
        assertEquals("1990", d.getFirstValue("datePubSort"));
        assertEquals("New York", d.getFirstValue("placePublication"));
        assertEquals("Library", d.getFirstValue("itemLocationName"));
        assertEquals("3", d.getFirstValue("itemLocationID"));
        // The holding library's own path and each of its ancestor paths are indexed, so a search
        // at district, school or library level finds the record.
        assertEquals(new HashSet<>(Arrays.asList("/d1", "/d1/s2", "/d1/s2/lib")),
            new HashSet<>(d.getFieldValues("searchLocation")));
        assertEquals("9", d.getFirstValue("topicID"));
        // There is one subject document for each 650 and one author document for the single
        // author.
        assertEquals(2, select(u, "db:subject").getNumFound());
        assertEquals(1, select(u, "db:author").getNumFound());

        // The rewrite must remove the stale subject document, not just add new ones, and the pass
        // must leave no queue rows behind.
        u.write(record(false));
        new Site(new File(Fixture.SITE)).run();
        assertEquals(1, select(u, "db:subject").getNumFound());
        assertEquals("0", value(u, "select count(*) from opl_indexQueue"));
    }

    /** The sample site with Solr on a closed port. */
    private static Util down() throws Exception {
        // A copy of the site config with the Solr port pointed at a closed port. Solr calls then
        // fail while the database stays reachable.
        String conf = new String(Files.readAllBytes(Paths.get(Fixture.SITE))).replace("sPort=8983", "sPort=1");
        Files.write(Paths.get("target/down.conf"), conf.getBytes());
        return new Util("target/down.conf");
    }

    @Test
    public void queueIsKeptWhileSolrIsDown() throws Exception {
        Util u = Fixture.reset();
        Util down = down();
        down.write(record(true));
        // The run through the closed port must leave rid 5 in the queue, so that the next run with
        // the working config indexes it and empties the queue.
        new Indexer(down).run();
        assertEquals("1", value(u, "select count(distinct rid) from opl_indexQueue"));

        new Indexer(u).run();
        assertEquals(1, select(u, "db:main").getNumFound());
        assertEquals("0", value(u, "select count(*) from opl_indexQueue"));
    }

    @Test
    public void identicalRecordLookupReadsMoreThanTenSolrHits() throws Exception {
        Util u = Fixture.reset();
        // Twelve records share one ISBN and author, more than Solr's default of ten rows. The
        // lookup only finds all twelve if it reads beyond the first page.
        for (int rid = 1; rid <= 12; rid++) {
            Record r = holding(book("Atlas vol " + rid, "Mercator", "0306406152"), "b", "lib", "p", "A" + rid);
            r.addVariableField(Util.marcFactory.newControlField("001", String.valueOf(rid)));
            u.write(r);
        }
        new Site(new File(Fixture.SITE)).run();
        assertEquals("0", value(u, "select count(*) from opl_indexQueue"));
        assertEquals(12, u.getIdenticalRecords(book("Atlas vol 12", "Mercator", "0306406152")).size());
        // a record deleted since the last indexing is left out, the others are still found
        new File(u.pathname(1)).delete();
        assertEquals(11, u.getIdenticalRecords(book("Atlas vol 12", "Mercator", "0306406152")).size());
        try {
            // When Solr cannot be reached the lookup must throw, because an empty list would read
            // as "no identical records".
            down().getIdenticalRecords(book("Atlas vol 12", "Mercator", "0306406152"));
            fail("a lookup that Solr did not answer must not look empty");
        } catch (IOException expected) {
        }
    }
}
