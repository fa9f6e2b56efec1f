/*
 * Runs one pending MARC export request per call to run. It reads the oldest waiting or processing
 * row of opl_recordOut, builds a list of record ids from the request's type and parameters, and
 * writes the matching records to "<exportDir><eid>.mrc". Before writing, each record keeps only
 * the 852 holdings of the requested library and the libraries below it, loses its '-' subfields in
 * 245, 260 and 852, and goes through the converter. The constructor registers every query with
 * Util under this class name, and the other methods fetch the statements back by name. The request
 * fields must be loaded by run before getRidList, the ps_ builders, removeUnwantedHoldings or
 * set_writer read them.
 */
package com.soldano.uniond;

import com.soldano.tools.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.marc4j.MarcException;
import org.marc4j.MarcStreamWriter;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

public class Exporter {
    /**
     * get_request selects only rows in waiting or processing. run writes processing, then done or
     * failed, so a failed request is not picked up again.
     */
    public static final String STATUS_REQUESTED = "requested";
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_PROCESSING = "processing";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_FAILED = "failed";

    /**
     * Values of eType that getRidList tells apart. Each one picks the query and the form of
     * eParameters to use.
     */
    public static final String TYPE_ALL = "all";
    public static final String TYPE_RID_RANGE = "rid";
    public static final String TYPE_ITEM_IMPORT_DATE = "item_importDate";
    public static final String TYPE_ITEM_MODIFICATION_DATE = "item_modDate";
    public static final String TYPE_RECORD_IMPORT_DATE = "record_importDate";
    public static final String TYPE_RECORD_MODIFICATION_DATE = "record_modDate";
    public static final String TYPE_HIT_LIST = "hitlist";

    /**
     * History event names bound into the date queries. The import types use imported, and the
     * modification types use updated.
     */
    public static final String EVENT_IMPORTED = "imported";
    public static final String EVENT_UPDATED = "updated";

    private Util util;

    /**
     * Id of the request being exported. It is 0 while no request is loaded, and the failure
     * handler in run tests for that.
     */
    private int eid;
    /**
     * Library path used to filter both the rid queries and the 852 holdings of each record.
     */
    private String eLocation;
    private String eEncoding;

    private String eType;
    private String eParameters;

    private Converter converter;
    /**
     * Created for each request by set_writer and closed by run, on success and on failure.
     */
    private MarcStreamWriter writer;

    public Exporter(Util u)
    {
	util = u;
        String cn = this.getClass().getSimpleName();

        // An SQLException while registering the queries is swallowed, so a missing query only
        // shows up later, when run or getRidList asks for it.
        try{
            // The earliest request by dRequest wins, and only one row is read per call. A row left
            // in processing counts as pending, so it is exported again from the start.
            util.addQuery(cn, "get_request", "select * from "
                           + "   opl_recordOut "
                           + "where "
                           + " status in ('waiting', 'processing') "
                           + "order by dRequest asc limit 1");
            // The ? is "^" + eLocation + "($|/.*)", which selects the library itself and every
            // library below it. "/a/b" matches "/a/b" and "/a/b/c", but not "/a/bc" or "/x/a/b".
            util.addQuery(cn, "get_rid_all",
                           "select distinct rid from "
                           + "   opl_item "
                           + "where "
                           + " lid in ("
                           + "          select "
                           + "           lid "
                           + "           from "
                           + "           opl_library "
                           + "           where "
                           + "           concat(path,code) regexp ? "
                           + "       ) "
                           + " && status not in ('deleted', 'purged')");

            // Both rid bounds are inclusive. Parameters: location regex, low rid, high rid.
            util.addQuery(cn, "get_rid_ridRange",
                           "select distinct rid from "
                           + "   opl_item "
                           + "where "
                           + " lid in ("
                           + "          select "
                           + "           lid "
                           + "           from "
                           + "           opl_library "
                           + "           where "
                           + "           concat(path,code) regexp ? "
                           + "       ) "
                           + " && rid >= ? "
                           + " && rid <= ? "
                           + " && status not in ('deleted', 'purged')");

            // Records having any item with an imported history event in the time range, in the
            // location, whose item status is still live.
            util.addQuery(cn, "get_rid_item_importDateRange",
                           "select distinct rid from "
                           + "   opl_itemHistory h "
                           + "inner join "
                           + "opl_item i "
                           + "           using (itemid) "
                           + "where "
                           + " h.curTime >= ? "
                           + " && h.curTime <= ? "
                           + " && event = ? "
                           + " && i.lid in ("
                           + "          select "
                           + "           lid "
                           + "           from "
                           + "           opl_library "
                           + "           where "
                           + "           concat(path,code) regexp ? "
                           + "       ) "
                           + " && status not in ('deleted', 'purged', 'replaced')");

            // An item qualifies only when its latest history entry lies in the range and is an
            // updated event. An item with an older update followed by a later event of another
            // kind is left out. If two entries share that latest curTime, both are joined.
            util.addQuery(cn, "get_rid_item_updateDateRange",
                           "  select distinct rid from "
                           + "   opl_item i "
                           + "      inner join ( "
                           + "         select "
                           + "             h.* "
                           + "         from "
                           + "             opl_itemHistory h "
                           + "             inner join ( "
                           + "                 select "
                           + "                     itemid, max(curTime) mt "
                           + "                 from "
                           + "                     opl_itemHistory "
                           + "                 group by itemid "
                           + "             ) m "
                           + "             on "
                           + "             h.itemid = m.itemid "
                           + "             && curTime = mt "
                           + "         where mt >= ? "
                           + "             && mt <= ? "
                           + "             && event = ? "
                           + "     ) ih "
                           + "     using (itemid) "
                           + "where "
                           + "   i.lid in ( "
                           + "     select "
                           + "         lid "
                           + "     from "
                           + "         opl_library "
                           + "     where "
                           + "         concat(path,code) regexp ? "
                           + "    ) "
                           + "   && status not in ( "
                           + "         'deleted', 'purged', 'replaced') ");

            // Per record, it takes the earliest imported event among its live items in the
            // location. The record qualifies when that earliest time lies in the range. The
            // location regex is parameter 1 here, unlike the item queries.
            util.addQuery(cn, "get_rid_record_importDateRange",
                           "  select distinct rid from ( "
                           + "         select "
                           + "             i.rid, min(ih.curTime) mt "
                           + "         from "
                           + "             opl_item i "
                           + "             inner join opl_itemHistory ih "
                           + "             using (itemid) "
                           + "         where lid in ( "
                           + "             select "
                           + "                 lid "
                           + "             from "
                           + "                 opl_library "
                           + "             where "
                           + "                 concat(path,code) regexp ? "
                           + "            ) "
                           + "             && i.status not in ( "
                           + "                     'deleted', 'purged', 'replaced') "
                           + "             && ih.event = ? "
                           + "         group by i.rid "
                           + "         having mt >= ?"
                           + "             && mt <= ? "
                           + "     ) iih");

            // Same shape as the record import query, but it uses the latest updated event of the
            // record's items.
            util.addQuery(cn, "get_rid_record_updateDateRange",
                           "  select distinct rid from ( "
                           + "         select "
                           + "             i.rid, max(ih.curTime) mt "
                           + "         from "
                           + "             opl_item i "
                           + "             inner join opl_itemHistory ih "
                           + "             using (itemid) "
                           + "         where lid in ( "
                           + "             select "
                           + "                 lid "
                           + "             from "
                           + "                 opl_library "
                           + "             where "
                           + "                 concat(path,code) regexp ? "
                           + "            ) "
                           + "             && i.status not in ( "
                           + "                     'deleted', 'purged', 'replaced') "
                           + "             && ih.event = ? "
                           + "         group by i.rid "
                           + "         having mt >= ?"
                           + "             && mt <= ? "
                           + "     ) iih");

            // Parameters: 1 the new status, 2 the eid. run binds the eid once per request.
            util.addQuery(cn, "set_status", "update opl_recordOut "
                          + "   set "
                          + "   status = ? "
                          + "where  "
                          + " eid = ?");
            // Sets dExport to the database server's current time.
            util.addQuery(cn, "set_exportDate", "update opl_recordOut "
                          + "   set "
                          + "   dExport = now() "
                          + "where  "
                          + " eid = ?");
            // Parameters: record count, holding count, eid. These are running totals, rewritten
            // after each written record.
            util.addQuery(cn, "set_counter", "update opl_recordOut "
                          + "   set "
                          + "   cRecord = ?, "
                          + "      cHolding = ? "
                          + "where "
                          + " eid = ?");
        }
        catch(SQLException e){
        }

        // Empty defaults until run loads a request.
        eid = 0;
        eLocation = "";
        eEncoding = "";

        eType = "";
        eParameters = "";

        // A single converter serves every request. run reconfigures it for each request's
        // encoding.
        converter = new Converter(util);
        writer = null;
    }

    // convenience function
    private PreparedStatement getPreparedStatement(String qname)
    {
        return util.getPreparedStatement(this.getClass().getSimpleName(),
                                          qname);
    }

    public void run()
    {
        ResultSet rs_req = null;
        // Reset, so the failure handler marks only a request loaded during this call.
        eid = 0;
        try{
            //get the earliest pending export request
            PreparedStatement ps_get_request = getPreparedStatement("get_request");

            rs_req = ps_get_request.executeQuery();
            if(rs_req.next()){

                eid = rs_req.getInt("eid");
                eLocation = rs_req.getString("eLocation");
                eEncoding = rs_req.getString("eEncoding");
                // The same encoding name goes to the converter and to the MarcStreamWriter, and a
                // request for MARC-8 gets ISO-8859-1 in its place.
                if(eEncoding.equals("MARC-8")) eEncoding = "ISO-8859-1";

                eType = rs_req.getString("eType");
                eParameters = rs_req.getString("eParameters");

                PreparedStatement ps_set_status = getPreparedStatement("set_status");
                PreparedStatement ps_set_exportDate = getPreparedStatement("set_exportDate");
                PreparedStatement ps_set_counter = getPreparedStatement("set_counter");

                // Later code sets only their other parameters, so eid is bound here (and again if
                // the request fails).
                ps_set_status.setInt(2, eid);
                // set_exportDate has only the eid parameter, so it can run at the end without
                // further binding.
                ps_set_exportDate.setInt(1, eid);
                ps_set_counter.setInt(3, eid);
                // strip trailing "/_" segments from the location
                eLocation = eLocation.replaceAll("(/_)+$", "");
                // Set up before any record is converted, with UTF-8 as the first argument and the
                // request's encoding as the second.
                converter.set_converter("UTF-8", eEncoding);
                // The file is named after the request, so eid 42 writes "42.mrc". It is opened
                // before the status changes, so a failure here goes straight to failed.
                set_writer(util.getExportDir() + eid + ".mrc");

                // switch the status to processing;
                ps_set_status.setString(1, STATUS_PROCESSING);
                // Done before the rid list is built, so a long query already shows the request as
                // processing.
                ps_set_status.execute();

                // A bad number or date in eParameters gives an empty or short list, not an
                // exception. That request then ends as done with fewer records.
                ArrayList<Integer> ridList = getRidList();

                int cRecord = 0;
                int cHolding = 0;
                for(int i = 0; i < ridList.size(); i++) {
                    int rid = ridList.get(i);
                    Record r = null;
                    try{
                        // A record whose file is missing is skipped and not counted. Other IO
                        // errors fail the whole request.
                        r = util.getRecord(rid);
                    }
                    catch(FileNotFoundException fnf){
                        continue;
                    }
                    // Holdings are filtered first, so holdingCount below counts only the requested
                    // location's 852 fields. Private subfields are then removed and the record
                    // converted, and all three steps change r in place.
                    removeUnwantedHoldings(r);
                    removePrivateSubfields(r);
                    converter.convertRecord(r);

                    // For example, a record with three 852 fields, of which one matches the
                    // location, is written, and it adds 1 to cRecord and 1 to cHolding. A record
                    // left with none is not written.
                    int holdingCount = r.getVariableFields("852").size();
                    if(holdingCount > 0) {                        //skip if no holdings found
                        cRecord += 1;
                        cHolding += holdingCount;
                        writer.write(r);

                        // The counters are saved after each written record, so the row shows
                        // progress while the export runs.
                        ps_set_counter.setInt(1, cRecord);
                        ps_set_counter.setInt(2, cHolding);
                        ps_set_counter.execute();
                    }
                }
                // Closed before the status becomes done, so a close error still marks the request
                // failed.
                writer.close();

                System.out.println(String.format("Export %d: done.", eid));
                ps_set_status.setString(1, STATUS_DONE);
                ps_set_status.execute();

                // dExport is set only on success.
                ps_set_exportDate.execute();
            }
        }
        catch(SQLException | IOException | MarcException ee){
            // The request is set aside as failed, so that it does not block the newer ones.
            ee.printStackTrace();
            // Closing releases the file, but the partly written file is left in the export
            // directory.
            if(writer != null) writer.close();
            // The eid must be bound again here because this is a fresh fetch of set_status, and
            // the failure may have come before run bound it.
            if(eid != 0) {
                try{
                    PreparedStatement ps_set_status = getPreparedStatement("set_status");
                    ps_set_status.setString(1, STATUS_FAILED);
                    ps_set_status.setInt(2, eid);
                    ps_set_status.execute();
                }catch(SQLException e){
                    e.printStackTrace();
                }
            }
        }
        finally{
	    // The request result set is closed on every path, including when no request was pending.
	    util.close(rs_req);
        }
    }

    /**
     * eParameters is comma separated, with no spaces. For hitlist it holds rids, as in "12,40,7".
     * For rid it holds inclusive low and high bounds, as in "100,200". For the date types it holds
     * two dates in yyyy-mm-dd form. A bad number or date is caught as IllegalArgumentException,
     * and the list is returned as collected so far. For a hitlist that means the entries before
     * the bad one. A database error is thrown.
     */
    private ArrayList<Integer> getRidList() throws SQLException
    {
        ArrayList<Integer> ridList = new ArrayList<>();
        try{
            // A hitlist skips the location query, but removeUnwantedHoldings still strips other
            // libraries' holdings. Duplicate rids stay in the list, so such a record is written
            // once for each time it appears.
            if(eType.compareTo(TYPE_HIT_LIST) == 0) {
                String[] params = eParameters.split(",");
                for(int i = 0; i < params.length; i++) {
                    ridList.add(Integer.valueOf(params[i]));
                }
            }
            else {
                PreparedStatement ps = null;
                if(eType.compareTo(TYPE_ALL) == 0) {
                    ps = getPreparedStatement("get_rid_all");
                    // With eLocation "/a/b" the pattern is "^/a/b($|/.*)". It matches "/a/b" and
                    // "/a/b/c" but not "/a/bc".
                    ps.setString(1, "^" + eLocation + "($|/.*)");
                }
                else if(eType.compareTo(TYPE_RID_RANGE) == 0) {
                    String[] params = eParameters.split(",");
                    int rid_1 = Integer.parseInt(params[0]);
                    int rid_2 = Integer.parseInt(params[1]);
                    ps = getPreparedStatement("get_rid_ridRange");
                    ps.setString(1, "^" + eLocation + "($|/.*)");
                    ps.setInt(2, rid_1);
                    ps.setInt(3, rid_2);
                }
                else if(eType.compareTo(TYPE_ITEM_IMPORT_DATE) == 0
                    || eType.compareTo(TYPE_ITEM_MODIFICATION_DATE) == 0
                    || eType.compareTo(TYPE_RECORD_IMPORT_DATE) == 0
                    || eType.compareTo(TYPE_RECORD_MODIFICATION_DATE) == 0) {
                    String[] params = eParameters.split(",");
                    // The two dates span whole days inclusive: the first from 00:00:00 and the
                    // second to 23:59:59. Timestamp.valueOf throws IllegalArgumentException for a
                    // malformed date, and the catch below handles that.
                    Timestamp date_1 = Timestamp.valueOf(params[0]
                                                            + " 00:00:00");
                    Timestamp date_2 = Timestamp.valueOf(params[1]
                                                            + " 23:59:59");
                    if(eType.compareTo(TYPE_ITEM_IMPORT_DATE) == 0) {
                        ps = ps_importedHoldings(date_1, date_2);
                    }
                    else if(eType.compareTo(TYPE_ITEM_MODIFICATION_DATE) == 0) {
                        ps = ps_updatedHoldings(date_1, date_2);
                    }
                    else if(eType.compareTo(TYPE_RECORD_IMPORT_DATE) == 0) {
                        ps = ps_importedRecords(date_1, date_2);
                    }
                    else {
                        ps = ps_updatedRecords(date_1, date_2);
                    }
                }
                // The result set is closed by try-with-resources. Each query is a select distinct,
                // so the database returns each rid once.
                try(ResultSet rs_rid = ps.executeQuery()) {
                    while(rs_rid.next()) {
                        ridList.add(rs_rid.getInt("rid"));
                    }
                }
            }
        }catch(IllegalArgumentException e){
                // do nothing
        }
        return ridList;
    }

    /**
     * Binds in the placeholder order of get_rid_item_importDateRange: from, to, event, location
     * regex. An SQLException while binding is swallowed and the statement is returned as is.
     */
    private PreparedStatement ps_importedHoldings(Timestamp ts1, Timestamp ts2)
    {
        PreparedStatement ps = null;
        try{
            ps = getPreparedStatement("get_rid_item_importDateRange");
            ps.setTimestamp(1, ts1);
            ps.setTimestamp(2, ts2);
            ps.setString(3, EVENT_IMPORTED);
            ps.setString(4, "^" + eLocation + "($|/.*)");
        }catch(SQLException e){
                // do nothing
        }
        return ps;
    }

    /**
     * Same binding order as ps_importedHoldings, but it uses the updated event on the latest-entry
     * query.
     */
    private PreparedStatement ps_updatedHoldings(Timestamp ts1, Timestamp ts2)
    {
        PreparedStatement ps = null;
        try{
            ps = getPreparedStatement("get_rid_item_updateDateRange");
            ps.setTimestamp(1, ts1);
            ps.setTimestamp(2, ts2);
            ps.setString(3, EVENT_UPDATED);
            ps.setString(4, "^" + eLocation + "($|/.*)");
        }catch(SQLException e){
            // do nothing
        }
        return ps;
    }

    /**
     * The record queries take the location regex and the event first, then the two times. The
     * order differs from the item builders because the placeholders sit in a different place.
     */
    private PreparedStatement ps_importedRecords(Timestamp ts1, Timestamp ts2)
    {
        PreparedStatement ps  = null;
        try{
            ps = getPreparedStatement("get_rid_record_importDateRange");
            ps.setString(1, "^" + eLocation + "($|/.*)");
            ps.setString(2, EVENT_IMPORTED);
            ps.setTimestamp(3, ts1);
            ps.setTimestamp(4, ts2);
        }catch(SQLException e){
            // do nothing
        }
        return ps;
    }

    /**
     * Same binding order as ps_importedRecords, but with the updated event.
     */
    private PreparedStatement ps_updatedRecords(Timestamp ts1, Timestamp ts2)
    {
        PreparedStatement ps = null;
        try{
            ps = getPreparedStatement("get_rid_record_updateDateRange");
            ps.setString(1, "^" + eLocation + "($|/.*)");
            ps.setString(2, EVENT_UPDATED);
            ps.setTimestamp(3, ts1);
            ps.setTimestamp(4, ts2);
        }catch(SQLException e){
            // do nothing
        }
        return ps;
    }

    /**
     * An 852 field is kept only if one of its '+' subfields equals eLocation or starts with
     * eLocation + "/". Kept fields then lose all their '+' subfields. With "/a/b", "/a/b/c" is
     * kept and "/a/bc" is dropped. A field with no '+' subfield is dropped too, since j ends at 0,
     * which equals the size.
     */
    private void removeUnwantedHoldings(Record r)
    {
        List<?> holdings = r.getVariableFields("852");
        for(int i = 0; i < holdings.size(); i++){
            DataField h = (DataField)holdings.get(i);
            List<Subfield> subfields = h.getSubfields('+');
            int j;
            for(j = 0; j < subfields.size(); j++){
                String loc = subfields.get(j).getData();
                if(loc.equals(eLocation)
                    || loc.matches(eLocation + "/.*")){
                    removeLocation(h);
                    break;
                }
            }
            // j equals the size only when the loop ran to the end without a match and so did not
            // break.
            if(j == subfields.size()){
                r.removeVariableField(h);
            }
        }
    }

    /**
     * Strips every '+' subfield, the library path markers, from a holding before export.
     */
    private void removeLocation(DataField h)
    {
        List<Subfield> subfields = h.getSubfields('+');
        for(int i = 0; i < subfields.size(); i++){
            h.removeSubfield(subfields.get(i));
        }
    }

    /**
     * Removes '-' subfields from the 245, 260 and 852 fields. Other tags are left untouched.
     */
    private void removePrivateSubfields(Record r)
    {
        String[] tags = {"245", "260", "852"};
        List<?> dfs = r.getVariableFields(tags);
        for(int i = 0; i < dfs.size(); i++){
            DataField df = (DataField) dfs.get(i);
            List<Subfield> sfs = df.getSubfields('-');
            for(int j = 0; j < sfs.size(); j++){
                df.removeSubfield(sfs.get(j));
            }
        }
    }

    /**
     * Creates missing parent directories, then replaces any existing file. It returns true, or
     * throws when the file cannot be created.
     */
    private boolean set_writer(String filename) throws FileNotFoundException
    {
        File file = new File(filename);
        File parent = file.getParentFile();
        if(parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If the directories cannot be made, the
            // FileOutputStream below throws FileNotFoundException.
            parent.mkdirs();
        }
        OutputStream os = new FileOutputStream(file);
        // The writer owns the stream, and closing the writer in run closes the file.
        writer = new MarcStreamWriter(os, eEncoding);
        return true;
    }
}
