/*
 * Runs the daemon's private run method twice by reflection, over two copies of the sample site
 * configuration that share one database. Between the passes it breaks one site's database port and
 * queues a collection stats request. The test then expects the second pass still to take at least
 * the pause, and the request to be marked done by the site that still works.
 */
package com.soldano.daemon;

import static com.soldano.Fixture.sql;
import static com.soldano.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldano.Fixture;
import com.soldano.tools.Util;
import com.soldano.uniond.Site;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.junit.Test;

public class UniondTest {

    /**
     * getDeclaredField looks only in the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aFailingSiteLeavesTheOtherSitesAndTheSleep() throws Exception {
        Util u = Fixture.reset();
        new File("target/sites").mkdirs();
        for (String name : new String[] {"a.conf", "b.conf"}) {
            Files.copy(Paths.get(Fixture.SITE), Paths.get("target/sites", name), StandardCopyOption.REPLACE_EXISTING);
        }
        // The 1000 matches the at-least-1000-ms duration the second run is expected to take.
        Uniond daemon = new Uniond("target/sites", 1000);
        Method run = Uniond.class.getDeclaredMethod("run");
        run.setAccessible(true);
        run.invoke(daemon);

        // the database of the site that runs first goes away
        @SuppressWarnings("unchecked")
        Hashtable<String, Site> sites = (Hashtable<String, Site>) field(daemon, "sites");
        // Both sites were copied from one configuration, so whichever site comes first in the
        // enumeration, the other one reaches the same database.
        Util gone = (Util) field(sites.get(sites.keys().nextElement()), "util");
        gone.getProperties().setProperty("db_port", "1");
        gone.makeConnection().close();
        // Lid 3 is /d1/s2/lib from Fixture.reset. The row goes into the shared database, so only
        // the site whose port was left alone can process it.
        sql(u, "insert into opl_collectionStatsRequest (lid, dBegin, dEnd) values (3, '2026-01-01', '2026-01-02')");
        long start = System.currentTimeMillis();
        run.invoke(daemon);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("done", value(u, "select status from opl_collectionStatsRequest"));
    }
}
