/*
 * Checks collection statistics. For each request, Report writes counts of item events up to its
 * begin and end boundaries, over the library alone for local scope or its whole subtree for all. A
 * Site pass handles pending requests and writes an empty working_site into working_site.js.
 */
package com.soldano.uniond;

import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;

import com.soldano.Fixture;
import com.soldano.tools.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ReportTest {

    /**
     * Reads the imported, deleted or replaced, purged and restored counters of one request and
     * boundary as one space-joined string.
     */
    private static final String COUNTS = "select concat_ws(' ', importedItems, deleted_replacedItems, purgedItems,"
        + " restoredItems) from opl_collectionStats where id=%d && boundary='%s'";

    @Test
    public void countsItemEventsUpToEachBoundary() throws Exception {
        Util u = Fixture.reset();
        // library 5, /x/d1/s2, only ends like library 2, /d1/s2, and is not below it
        sql(u, "insert into opl_library (lid, path, code) values (5, '/x/d1/', 's2')");
        // Item 1 is at lid 3, below /d1/s2. Item 2 is at lid 2 itself. Item 3 is at lid 5, outside
        // that subtree.
        sql(u, "insert into opl_item (itemid, rid, lid, barcode) values (1, 1, 3, 'A1'), (2, 2, 2, 'B1'), (3, 3, 5, 'X1')");
        sql(u, "insert into opl_itemHistory (itemid, event, curTime) values (1, 'imported', '2026-01-05 10:00:00'),"
            + " (3, 'imported', '2026-01-05 10:00:00'),"
            + " (1, 'deleted', '2026-01-20 10:00:00'), (1, 'purged', '2026-02-05 10:00:00'),"
            + " (2, 'imported', '2026-01-10 10:00:00'), (2, 'restored', '2026-01-31 23:00:00')");
        sql(u, "insert into opl_collectionStatsRequest (id, lid, scope, dBegin, dEnd) values"
            + " (1, 2, 'local', '2026-01-15', '2026-01-31'), (2, 2, 'all', '2026-01-15', '2026-01-31')");
        new Report(u).run();

        assertEquals("1 0 0 0", value(u, String.format(COUNTS, 1, "begin")));
        // Local scope sees only item 2, imported before begin. Its restore late on the end day
        // still counts at end, so the end boundary takes in that whole day.
        assertEquals("1 0 0 1", value(u, String.format(COUNTS, 1, "end")));
        assertEquals("2 0 0 0", value(u, String.format(COUNTS, 2, "begin")));
        // All scope adds item 1, imported before begin and deleted before end; its purge after end
        // is not counted. Item 3 is never counted.
        assertEquals("2 1 0 1", value(u, String.format(COUNTS, 2, "end")));
        assertEquals("0", value(u, "select count(*) from opl_collectionStatsRequest where status!='done'"));
    }

    @Test
    public void sitePassHandlesRequestsAndEmptiesWorkingSite() throws Exception {
        Util u = Fixture.reset();
        sql(u, "insert into opl_collectionStatsRequest (lid, scope, dBegin, dEnd) values (3, 'local', '2026-01-01', '2026-01-02')");
        new Site(new File(Fixture.SITE)).run();

        assertEquals("done", value(u, "select status from opl_collectionStatsRequest"));
        assertEquals("working_site='';", new String(Files.readAllBytes(Paths.get("var/www/htdocs/js/working_site.js"))));
    }
}
