/*
 * Fills opl_collectionStats for each pending collection statistics request. For each request, run
 * marks the row processing, counts item history events up to the start and up to the end of its
 * date range, and then marks it done. getItemStatistics chooses between a query over a location
 * and the libraries below it and a query over a single lid, then sums the counts per event into
 * one stats row. The statements are registered with Util under this class name and fetched back by
 * name. itemStatsResult is shared, so reset_itemStatsResult must run before the event counts are
 * set on it.
 */
package com.soldano.uniond;

import com.soldano.tools.Library;
import com.soldano.tools.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Report
{
    private Util util;
    /**
     * Turns a request's lid into its path for the "all" scope, and is reset for each request.
     */
    private Library location;

    public Report(Util u) throws SQLException
    {
	util = u;
	location = new Library(util);
        String cn = this.getClass().getSimpleName();

        // allLids matches a location and its descendants through "^" and "($|/)". localLid
        // matches exactly one lid. Either way the lid test is parameter 1 and the time limit is
        // parameter 2.
        String allLids = "in (select lid from opl_library where concat(path,code) regexp ?)";
        // For example, with location "/a/b" the pattern "^/a/b($|/)" matches "/a/b" and "/a/b/c"
        // but not "/a/bc".
        String localLid = "= ?";
        String itemStatsQuery = "select "
            + "h.event, count(*) transactionCount "
            + "from opl_itemHistory h inner join opl_item i using (itemid) "
            + "where i.lid %s && h.curTime <= ? "
            + "group by h.event";
        // Unlike the exporter, this handles every pending request in one run, in id order.
        util.addQuery(cn, "reqs", "select * from opl_collectionStatsRequest "
                       + "where status in ('waiting', 'processing') "
                       + "order by id asc");
        util.addQuery(cn, "itemStats_all", String.format(itemStatsQuery, allLids));
        util.addQuery(cn, "itemStats_local", String.format(itemStatsQuery, localLid));
        // Parameters: id, boundary ("begin" or "end"), then the counts for imported, deleted plus
        // replaced, purged and restored.
        util.addQuery(cn, "itemStatsResult", "replace into opl_collectionStats "
                       + "set id = ?, "
                       + "boundary = ?, "
                       + "importedItems = ?, "
                       + "deleted_replacedItems = ?, "
                       + "purgedItems = ?, "
                       + "restoredItems = ?");
        util.addQuery(cn, "itemStats_setStatus", "update opl_collectionStatsRequest "
                       + "set status = ? "
                       + "where id = ?");
    }

    // convenience function
    private PreparedStatement getPreparedStatement(String qname)
    {
        return util.getPreparedStatement(this.getClass().getSimpleName(),
                                          qname);
    }

    public void run()
    {
        ResultSet rs = null;
        try {
            PreparedStatement ps_reqs = getPreparedStatement("reqs");
            rs = ps_reqs.executeQuery();
            while(rs.next()) {
                int id = rs.getInt("id");
                int lid = rs.getInt("lid");
                String scope = rs.getString("scope");
                PreparedStatement ps_itemStats_setStatus = getPreparedStatement("itemStats_setStatus");
                ps_itemStats_setStatus.setString(1, "processing");
                ps_itemStats_setStatus.setInt(2, id);
                // Marked processing before the counts are made. An SQLException later ends the
                // whole loop and leaves this row in processing, and since reqs also selects
                // processing rows, the next run picks it up again.
                ps_itemStats_setStatus.executeUpdate();

                // The counts are cumulative up to a point in time, from dBegin at 00:00:00 and to
                // dEnd at 23:59:59. The period's activity is the difference between the end row
                // and the begin row.
                String strdate = rs.getDate("dBegin").toString() + " 00:00:00";
                Timestamp ts = Timestamp.valueOf(strdate);
                getItemStatistics(id, scope, lid, ts, "begin");

                strdate = rs.getDate("dEnd").toString() + " 23:59:59";
                ts = Timestamp.valueOf(strdate);
                getItemStatistics(id, scope, lid, ts, "end");

                // The id is still bound as parameter 2 from above, so only the status changes.
                ps_itemStats_setStatus.setString(1, "done");
                ps_itemStats_setStatus.executeUpdate();
            }
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
        finally {
	    util.close(rs);
	}
    }

    /**
     * Writes one stats row for the given id and boundary. The time limit is parameter 2 for both
     * queries.
     */
    private void getItemStatistics(int id, String scope, int lid,
                                    Timestamp ts, String boundary) throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            PreparedStatement ps_itemStats_all = getPreparedStatement("itemStats_all");
            PreparedStatement ps_itemStats_local = getPreparedStatement("itemStats_local");
            PreparedStatement ps_itemStatsResult = getPreparedStatement("itemStatsResult");
            // Any scope other than "all" counts only items whose lid is exactly the request's lid.
            if(scope.compareTo("all") == 0) {
                location.set(lid);
                ps_itemStats_all.setString(1, "^" + location.location() + "($|/)");
                ps = ps_itemStats_all;
            }
            else {
                ps_itemStats_local.setInt(1, lid);
                ps = ps_itemStats_local;
            }

            ps.setTimestamp(2, ts);
            rs = ps.executeQuery();

            // Sets id and boundary and zeroes every count, so an event with no history rows is
            // stored as 0 and no count carries over from an earlier call.
            reset_itemStatsResult(id, boundary);
            String event = "";
            int tc = 0;
            int deleted_replaced_count = 0;
            while(rs.next()) {
                event = rs.getString("event");
                tc = rs.getInt("transactionCount");
                if(event.compareTo("imported") == 0) {
                    ps_itemStatsResult.setInt(3, tc);
                }
                else if(event.compareTo("deleted") == 0
                         || event.compareTo("replaced") == 0) {
                    // Deleted and replaced are added together. With 4 deleted and 2 replaced, the
                    // column gets 6.
                    deleted_replaced_count += tc;
                }
                else if(event.compareTo("purged") == 0) {
                    ps_itemStatsResult.setInt(5, tc);
                }
                else if(event.compareTo("restored") == 0) {
                    ps_itemStatsResult.setInt(6, tc);
                }
            }
            // Set after the loop so it holds the sum of both events, including 0 when neither
            // occurred.
            ps_itemStatsResult.setInt(4, deleted_replaced_count);
            ps_itemStatsResult.executeUpdate();
        }
        finally {
	    util.close(rs);
	}
    }

    /**
     * An SQLException while binding is swallowed. A failure then shows up at executeUpdate in
     * getItemStatistics.
     */
    private void reset_itemStatsResult(int id, String boundary)
    {
        try {
            PreparedStatement ps_itemStatsResult = getPreparedStatement("itemStatsResult");
            ps_itemStatsResult.setInt(1, id);
            ps_itemStatsResult.setString(2, boundary);
            ps_itemStatsResult.setInt(3, 0);
            ps_itemStatsResult.setInt(4, 0);
            ps_itemStatsResult.setInt(5, 0);
            ps_itemStatsResult.setInt(6, 0);
        }
        catch(SQLException e) {
            // do nothing
        }
    }
}
