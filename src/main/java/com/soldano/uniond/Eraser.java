/*
 * Processes queued deletion requests for library holdings in two phases, loading and then
 * deleting. Loading reads each new or accepted request, binds its ids into shared prepared
 * statements, and fills opl_deletedItem with barcodes. These come from every live item of the
 * library (and of its descendant libraries for "all"), or from text, MARC21 or MARCXML source
 * files; for "complement", file barcodes are removed from the library-wide queue instead. Deleting
 * groups the queued barcodes by record and library, archives and strips each matching 852 holding,
 * then rewrites the record or archives and deletes it once no 852 remains. State passes between
 * methods through deletionReq, source, file and the parameters already bound on the shared
 * statements, so setRequest must run before any per-request statement and setSource before any
 * per-source one.
 */
package com.soldano.uniond;

import com.soldano.marc.impl.DataFieldImpl;
import com.soldano.marc.impl.RecordImpl;
import com.soldano.tools.Library;
import com.soldano.tools.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.marc4j.Constants;
import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcXmlReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.InvalidMARCException;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

public class Eraser {
	/**
	 * Counts records (rid keys), not items, and is checked only before a request starts. With
	 * 19,990 records done and a next request touching 50 records, that request still runs in full,
	 * giving 20,040, and then the loop stops.
	 */
	private static final int DELETION_LIMIT = 20000;	//limit the number of records deleted per run
	/**
	 * Column names copied into deletionReq by setRequest; values are stored as strings and parsed
	 * back with Integer.parseInt wherever an id is needed.
	 */
	private static final String[] REQ_COLUMN_INT = { "req_id", "lid", "uid", "iid" };
	private static final String[] REQ_COLUMN_STR = { "dRequest", "dFinish", "req_group", "status", "curTime" };
	private Util util;
	private String source, file;
	private Library req_lib;
	/**
	 * Holds only the current request's columns and is overwritten on each setRequest call, so
	 * every reader sees whichever request was bound last.
	 */
	private Properties deletionReq;
	
	public Eraser(Util u) throws SQLException {
		util = u;
		source = file = "";
		req_lib = new Library(u);
		deletionReq = new Properties();

		// Queries are registered under the simple class name, the same key getPreparedStatement
		// uses, so both must stay in step.
		String cn = this.getClass().getSimpleName();
//	General
		util.addQuery(cn, "l_item", "select * from opl_item where lid=? && status not in ('deleted','purged')");
		util.addQuery(cn, "l_request", "select * from opl_deletionRequest where status in ('new','accepted') order by curTime asc");
		// Selects the requester's descendants: rows whose path starts with the requester's path,
		// code and a slash. For path "/a/" and code "b" the pattern is "^/a/b/", ordered by path
		// plus code.
		util.addQuery(cn, "l_subLib", "select * from opl_library where path regexp (select  concat('^',path,code,'/') from opl_library where lid=?) order by concat(path,code)");
//	Load
		util.addQuery(cn, "l_source", "select r.*, s.* from opl_deletionRequest r, opl_deletionSource s where s.req_id=? && s.status='new' && r.req_id=s.req_id");
		util.addQuery(cn, "l_sourceStatus", "update opl_deletionSource set status='loaded' where req_id=? && src_id=?");
		util.addQuery(cn, "l_addBarcode", "insert into opl_deletedItem set req_id=?, src_id=?, barcode=?, lid=?");
		// Only rows with forced=0 are removed, so rows with a nonzero forced flag stay queued
		// whatever the source file lists.
		util.addQuery(cn, "l_removeBarcode", "delete from opl_deletedItem where req_id=? && src_id=? && barcode=? && lid=? && forced=0");
//	Delete
		util.addQuery(cn, "d_request", "select * from opl_deletionRequest d left join opl_recordIn i using (iid) where d.status='accepted' && (d.iid is null || (d.iid is not null && i.status='done')) order by d.curTime asc ");
		util.addQuery(cn, "d_requestStatus", "update opl_deletionRequest set status='done', dFinish=now() where req_id=?");
		util.addQuery(cn, "d_itemStatus", "update opl_item set status='deleted' where lid=? && barcode=?");
		util.addQuery(cn, "d_record", "insert into opl_deletedRecord set req_id=?, rid=?, data=?");
		util.addQuery(cn, "d_recordDeleted", "update opl_record set status='deleted', zIndexed=0 where rid=?");
		util.addQuery(cn, "d_item", "update opl_deletedItem set data=? where req_id=? && barcode=? && lid=?");
		// A null data column means the holding has not yet been archived by moveDeletedHolding;
		// once d_item fills it, the row drops out of this query.
		util.addQuery(cn, "d_barcode", "select * from opl_deletedItem where req_id=? && data is null");
		util.addQuery(cn, "d_rid", "select * from opl_item where lid=? && barcode=? && status not in ('deleted','purged')");
	}
	private PreparedStatement getPreparedStatement(String qname) {
		return util.getPreparedStatement(this.getClass().getSimpleName(), qname);
	}
	/**
	 * Binds req_id to every statement that takes it as a fixed parameter. A SQL null column
	 * becomes the string "null" for text columns and 0 for int columns. A database error is
	 * thrown, so no step runs with another request's id.
	 */
	private void setRequest(ResultSet rs) throws SQLException {
		for(String col : REQ_COLUMN_INT)
			deletionReq.setProperty(col, String.valueOf(rs.getInt(col)));
		for(String col : REQ_COLUMN_STR)
			deletionReq.setProperty(col, rs.getString(col)+"");
		int req_id = Integer.parseInt(deletionReq.getProperty("req_id"));
		req_lib.set(Integer.parseInt(deletionReq.getProperty("lid")));
		// Uses the lid just set on req_lib, which l_subLib needs to find descendants of the
		// requesting library.
		this.getPreparedStatement("l_subLib").setInt(1, req_lib.lid());
		this.getPreparedStatement("l_source").setInt(1, req_id);
		this.getPreparedStatement("l_sourceStatus").setInt(1, req_id);
		this.getPreparedStatement("l_addBarcode").setInt(1, req_id);
		this.getPreparedStatement("l_removeBarcode").setInt(1, req_id);
		this.getPreparedStatement("d_requestStatus").setInt(1, req_id);
		this.getPreparedStatement("d_record").setInt(1, req_id);
		// Parameter 2 of d_item is req_id; parameters 1, 3 and 4 are bound per holding in
		// moveDeletedHolding.
		this.getPreparedStatement("d_item").setInt(2, req_id);
		this.getPreparedStatement("d_barcode").setInt(1, req_id);
	}
	/**
	 * Derives the source file path as the deletion directory plus "req_id-src_id", e.g. request 12
	 * and source 3 give the directory followed by "12-3", and binds src_id as parameter 2 of the
	 * three per-source statements.
	 */
	private void setSource(int src_id, String src) {
		source = src;
			//set file name
		int req_id = Integer.parseInt(deletionReq.getProperty("req_id"));
		file = util.getDeletionDir() + req_id + "-" + src_id;

		try {
			this.getPreparedStatement("l_sourceStatus").setInt(2, src_id);
			this.getPreparedStatement("l_addBarcode").setInt(2, src_id);
			this.getPreparedStatement("l_removeBarcode").setInt(2, src_id);
		} catch(SQLException e) {
		}
	}

	/**
	 * Queues every item of lid whose status is not deleted or purged through l_addBarcode.
	 * Parameters 1 and 2 must already be bound by setRequest and setSource; 3 (barcode) changes
	 * per row and 4 is lid.
	 */
	private void loadBarcode(int lid) {

		ResultSet rs = null;
		try {
			this.getPreparedStatement("l_item").setInt(1, lid);
			PreparedStatement psl_addBarcode = this.getPreparedStatement("l_addBarcode");
			psl_addBarcode.setInt(4, lid);
			rs = this.getPreparedStatement("l_item").executeQuery();
			while(rs.next()) {
				psl_addBarcode.setString(3, rs.getString("barcode"));
				psl_addBarcode.execute();
			}
		} catch(SQLException e) {
		} finally {
			util.close(rs);
		}
	}
	private void loadSources() {

		ResultSet rs = null;
		try {
			// Iterates in curTime order and rebinds all statements per row through setRequest. A
			// req_group value other than the four handled ones loads nothing.
			rs = this.getPreparedStatement("l_request").executeQuery();
			while(rs.next()) {
				this.setRequest(rs);
				int req_id = Integer.parseInt(deletionReq.getProperty("req_id"));
				String req_group = deletionReq.getProperty("req_group");
				System.out.println("Loading deletion request ID#: "+req_id);
				if(req_group.compareTo("all")==0)					
					updateSources_inGroup();
				else if(req_group.compareTo("library")==0)
					updateSources_inLibrary(true);
				else if(req_group.compareTo("set")==0)
					updateSources_inSet();
				else if(req_group.compareTo("complement")==0)
					updateSources_inComplement();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
	}
	/**
	 * Queues the requesting library first, then each descendant library from l_subLib, once: only
	 * while the request still has a new source.
	 */
	private void updateSources_inGroup() {		//in whole group; Group (sub library, child library) include parent branch library itself

		if(!this.updateSources_inLibrary(true))
			return;
		ResultSet rs = null;
		try {
			// Each descendant is queued under the src_id that updateSources_inLibrary just bound
			// through setSource.
			rs = this.getPreparedStatement("l_subLib").executeQuery();
			while(rs.next())
				this.loadBarcode(rs.getInt("lid"));
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
	}
	/**
	 * Only the first new source row is used. The flag is false for complement so the source stays
	 * 'new' and updateSources_inSet can still read its file. Returns whether a source was loaded.
	 */
	private boolean updateSources_inLibrary(boolean updateStatus) {		//in whole library only
		ResultSet rs = null;
		boolean loaded = false;
		try {
			rs = this.getPreparedStatement("l_source").executeQuery();
			// Only the first new source row is used; an empty result leaves loaded false and
			// queues nothing.
			if(rs.next()) {
				setSource(rs.getInt("src_id"), rs.getString("source"));
				System.out.println("No source: " +  rs.getString("s.curTime"));
				this.loadBarcode(req_lib.lid());
				// Marking the source 'loaded' keeps later runs from queuing it again.
				if(updateStatus)
					this.getPreparedStatement("l_sourceStatus").execute();
				loaded = true;
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
		return loaded;
	}
	private void updateSources_inSet() {
		ResultSet rs = null;
		try {
			rs = this.getPreparedStatement("l_source").executeQuery();
			// Each row rebinds src_id and file through setSource before its file is read, so every
			// barcode is queued or removed under its own source.
			while(rs.next()) {
				setSource(rs.getInt("src_id"), rs.getString("source"));
				System.out.println(file + ": " +  rs.getString("s.curTime"));
				boolean loaded = false;
				// An unrecognised source type leaves loaded false, so the source stays 'new'.
				if(source.compareTo("text_file")==0)
					loaded = this.loadHolding_text();
				else if(source.compareTo("marc21_file")==0)
					loaded = this.loadHolding_marc(false);
				else if(source.compareTo("marcxml_file")==0)
					loaded = this.loadHolding_marc(true);
				
				// The status is set only after the whole file was read without an IOException;
				// barcodes handled before a failure stay in effect.
				if(loaded)
					this.getPreparedStatement("l_sourceStatus").execute();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
	}
	private void updateSources_inComplement() {
		// Order matters: the library-wide queue must exist before file barcodes are removed from
		// it, since removing first would match nothing.
		this.updateSources_inLibrary(false);
		this.updateSources_inSet();
	}
	private boolean loadHolding_text() {	//one barcode per line
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			// Every line is passed on, including blank ones; loadHolding trims each line.
			for(String barcode = br.readLine(); barcode != null; barcode = br.readLine())
				loadHolding(barcode, req_lib.lid());
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(br!=null)
					br.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Reads bytes until the record terminator Constants.RT, end of stream, or no more available
	 * bytes, and returns how many it consumed, terminator included. For bytes "ab" followed by RT
	 * it returns 3.
	 */
	private long skipToNextRecord(InputStream in) {
		long lSkipped = 0;
		try {
			int b = in.read();
			if(b != -1) lSkipped++;
			while((b != -1) && (b != Constants.RT) && (in.available() > 0)) {
			    b = in.read();
			    if(b != -1)	lSkipped++;
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return lSkipped;
	}

	private boolean loadHolding_marc(boolean isMarcXml) {
		try (InputStream in = new FileInputStream(file)) {
			// MARC21 files are decoded as ISO-8859-1.
			MarcReader reader = isMarcXml ? new MarcXmlReader(in) : new MarcStreamReader(in, "ISO-8859-1");
			while(reader.hasNext()) {
				try {
					Record rec = reader.next();
					// The barcode of each holding comes from subfield p of its 852 field.
					List<VariableField> l852 = rec.getVariableFields("852");
					for(VariableField f852 : l852)
						loadHolding(((DataFieldImpl)f852).getSubfieldData('p', false), req_lib.lid());	//210-11402428
				} catch(Exception e) {
					// A failure in one record is caught so the rest of the file still loads; the
					// stream is advanced past the next record terminator before the loop tries
					// again.
					this.skipToNextRecord(in);
					continue;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private void loadHolding(String barcode, int lid) {
		// Trims but does not upper-case, so the queued barcode keeps the source's letter case.
		barcode = barcode.trim();
		try {
			PreparedStatement psl_bc;
			String req_group = deletionReq.getProperty("req_group");
			// Only "set" adds barcodes; every other group removes them, which is how "complement"
			// excludes file barcodes from the library-wide queue.
			if(req_group.compareTo("set")==0) {
				System.out.println("Add barcode to deletion queue: " + barcode);
				psl_bc = this.getPreparedStatement("l_addBarcode");
			}
			else {
				System.out.println("Remove barcode from deletion queue: " + barcode);
				psl_bc = this.getPreparedStatement("l_removeBarcode");
			}
			psl_bc.setString(3, barcode);
			psl_bc.setInt(4, lid);
			psl_bc.execute();
		} catch(SQLException e) {
			// The error is printed and not thrown, so one bad barcode does not stop the file.
			System.err.println(e.getMessage());
		}
	}
	private void delete() {
		ResultSet rs = null;

		try {
			// Per request: bind it, group its pending barcodes, delete each record, then mark the
			// request done.
			rs = this.getPreparedStatement("d_request").executeQuery();
			int deletedRecordCount = 0;
			// The limit is tested before each request and never in the middle of one, so a started
			// request always finishes.
			while(rs.next() && deletedRecordCount<DELETION_LIMIT) {
				this.setRequest(rs);
				Hashtable<Integer, Hashtable<Integer, HashSet<String>>> htRid = buildDeletionHash();	//hashtable with rid:<lid:[barcode]>
				if(htRid != null) {
					int req_id = Integer.parseInt(deletionReq.getProperty("req_id"));
					System.out.println("Deleting request ID#: " + req_id);

					Enumeration<Integer> e = htRid.keys();
					while(e.hasMoreElements()) {
						Integer RID = e.nextElement();
						Hashtable<Integer, HashSet<String>> htLid = htRid.get(RID);
						delete(RID.intValue(), htLid);		//delete record and mark as deleted in db
					}
					deletedRecordCount += htRid.size();
					htRid.clear();
					// d_requestStatus carries this request's req_id from setRequest and sets
					// dFinish to the current time.
					this.getPreparedStatement("d_requestStatus").execute();
				}
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
	}
	private void delete(int rid, Hashtable<Integer, HashSet<String>> htLid) {
		System.out.println("record ID#: " + rid);
		Record rec = null;
		try {
			rec = util.getRecord(rid);
		} catch(FileNotFoundException | UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// When the record cannot be loaded, its queued rows keep data null and are returned again
		// by d_barcode on a later run.
		if(rec == null) 
			return;

		int uid = Integer.parseInt(deletionReq.getProperty("uid"));
		int req_id = Integer.parseInt(deletionReq.getProperty("req_id"));
		
		// The holding index is built once, before any removal, with keys trimmed and upper-cased
		// to match buildDeletionHash.
		List<?> l852 = rec.getVariableFields("852");
		Hashtable<Integer, Hashtable<String,DataField>> holdings = this.buildHoldingHash(l852);
		
		Enumeration<Integer> en = htLid.keys();
		while(en.hasMoreElements()) {
			// The try wraps a whole library's batch, so an error on one barcode skips that
			// library's remaining barcodes and moves on to the next library.
			try {
				Integer LID = en.nextElement();
				HashSet<String> hsBarcode = htLid.get(LID);
				int lid = LID.intValue();
				Iterator<String> i = hsBarcode.iterator();
				while(i.hasNext()) {
					String barcode = i.next();
					DataField df852 = getHolding(holdings, LID, barcode);		//barcode=210-144
					if(df852 != null) {
						// Archiving comes first; moveDeletedHolding throws on a database error, so
						// the holding is not removed unarchived.
						moveDeletedHolding(df852);
						rec.removeVariableField(df852);	
						PreparedStatement psd_itemStatus = this.getPreparedStatement("d_itemStatus");
						psd_itemStatus.setInt(1, lid);
						psd_itemStatus.setString(2, barcode);
						psd_itemStatus.executeUpdate();
						int itemId = util.getItemId(lid, barcode);
						util.saveItemHistory(itemId, "deleted", uid, "req_id: " + req_id);
						System.out.println("\tlid_barcode: "+lid+" "+barcode);
					}
				}
			} catch(SQLException | InvalidMARCException e) {
				e.printStackTrace();
				continue;
			}
		}
		// Re-read after the removals: no 852 left means the whole record is archived and deleted;
		// otherwise it is rewritten with the remaining holdings.
		l852 = rec.getVariableFields("852");
		if(l852.isEmpty()) 
			delete(rec);
		else {														//write record that still has remaining holdings
			util.write(rec);
			util.saveRecordHistory(rid, "updated", uid, "req_id: " + req_id + ", holding(s) deleted");
		}
	}
	/**
	 * Maps lid to normalized barcode to 852 field, skipping fields whose lid is 0 and fields with
	 * no subfield p. If two 852 fields share lid 5 and barcode "AB1", the later one overwrites the
	 * earlier, so only it can be matched.
	 */
	private Hashtable<Integer, Hashtable<String, DataField>> buildHoldingHash(List<?> l852) {
		Hashtable<Integer, Hashtable<String,DataField>> htLid = new Hashtable<Integer, Hashtable<String, DataField>>();
		for(int i=0; i<l852.size(); i++) {
			DataField df852 = (DataField)l852.get(i);
			int lid = util.getLibraryId(df852);
			if(lid == 0) continue;

			Hashtable<String, DataField> htBarcode;
			if(htLid.containsKey(lid)) 
				htBarcode = htLid.get(lid); 
			else {
				htBarcode = new Hashtable<String, DataField>();
				htLid.put(lid, htBarcode);
			}
			String barcode = util.getSubfieldData(df852, 'p');
			if(barcode == null) continue;
			htBarcode.put(barcode.trim().toUpperCase(), df852);	//as buildDeletionHash queues it
		}
		return htLid;
	}
	/**
	 * Returns null when the library or the barcode is absent; the match is exact on the normalized
	 * barcode.
	 */
	private DataField getHolding(Hashtable<Integer, Hashtable<String,DataField>> holdings, Integer LID, String barcode) {
		Hashtable<String, DataField> htBarcode = holdings.get(LID);
		if(htBarcode != null) {
			if(htBarcode.containsKey(barcode))
				return htBarcode.get(barcode);
		}
		return null;
	}
	private boolean delete(Record rec) {
		if(rec == null) {
			System.err.println("ERROR: Eraser.java->delete: null record");
			return false;
		}
		try {
			// The cast requires the record to be a RecordImpl, which supplies the rid.
			int rid = ((RecordImpl)rec).getRID();
			PreparedStatement psd_record = this.getPreparedStatement("d_record");
			psd_record.setInt(2, rid);
			// The full record is archived as MARCXML before its opl_record row is marked deleted
			// and zIndexed reset to 0.
			psd_record.setString(3, Util.asXml(rec));
			psd_record.execute();

			PreparedStatement psd_recordDeleted = this.getPreparedStatement("d_recordDeleted");
			psd_recordDeleted.setInt(1, rid);
			psd_recordDeleted.execute();
			
			File src = new File(util.pathname(rec));
			// If the file cannot be removed, the method returns false after the database rows are
			// already written, without queueing the index removal or writing history.
			if(!src.delete())		//delete from repository
				return false;
			
			util.addDeletedToIndexQueue(rid);		//the Indexer removes its documents from Solr
			int uid = Integer.parseInt(deletionReq.getProperty("uid"));
			util.saveRecordHistory(rid, "deleted", uid, "req_id: " + deletionReq.getProperty("req_id"));
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Wraps the single 852 in a new record with an OPALS leader so it can be stored as MARCXML.
	 * Parameter 2, req_id, is bound in setRequest. A database error is thrown, so the holding is
	 * not removed unarchived.
	 */
	private void moveDeletedHolding(DataField f852) throws SQLException {
		Record rec = Util.marcFactory.newRecord();
		rec.setLeader(util.getOpalsLeader(true));
		rec.addVariableField(f852);
		PreparedStatement psd_item = this.getPreparedStatement("d_item");
		psd_item.setString(1, Util.asXml(rec));
		// The row is matched by req_id, barcode and lid; the barcode here is the raw subfield p
		// and the lid comes from the holding itself.
		psd_item.setString(3, util.getSubfieldData(f852, 'p'));
		psd_item.setInt(4, util.getLibraryId(f852));
		psd_item.executeUpdate();
	}
	/**
	 * Builds rid -> lid -> barcodes from queued items not yet archived. Barcodes are trimmed and
	 * upper-cased before lookup, and only the first live matching item is used. A database error
	 * is thrown, so the request is not marked done.
	 */
	private Hashtable<Integer, Hashtable<Integer, HashSet<String>>> buildDeletionHash() throws SQLException {
		Hashtable<Integer, Hashtable<Integer, HashSet<String>>> htRid = new Hashtable<Integer, Hashtable<Integer, HashSet<String>>>();
		ResultSet rs = null;
		ResultSet rs_rid = null;
		try {
			rs = this.getPreparedStatement("d_barcode").executeQuery();
			while(rs.next()) {
				int lid = rs.getInt("lid");
				// A row is grouped as rid 9, lid 5, barcode "AB1", giving {9:{5:{"AB1"}}}; a
				// second row for lid 5 with "ab2" on the same rid adds "AB2" to that set.
				String barcode = rs.getString("barcode").trim().toUpperCase();

				PreparedStatement psd_rid = this.getPreparedStatement("d_rid");
				psd_rid.setInt(1, lid);
				psd_rid.setString(2, barcode);
				rs_rid = psd_rid.executeQuery();
				// Barcodes with no live item are skipped and stay queued with data null.
				if(rs_rid.next()) {
					Integer RID = rs_rid.getInt("rid");
					
					Hashtable<Integer, HashSet<String>> htLid;
					if(htRid.containsKey(RID))
						htLid = htRid.get(RID);
					else {
						htLid = new Hashtable<Integer, HashSet<String>>();
						htRid.put(RID, htLid);
					}

					HashSet<String> hsBarcode = null;
					if(htLid.containsKey(lid))
						hsBarcode = htLid.get(lid);
					else {
						hsBarcode = new HashSet<String>();
						htLid.put(lid, hsBarcode);
					}
					hsBarcode.add(barcode);
				}
				// Each barcode opens a new result set, so it is closed inside the loop; the
				// finally block closes the last one again in case an exception ends the loop
				// early.
				util.close(rs_rid);
			}
		} finally {
			util.close(rs_rid);
			util.close(rs);
		}
		return htRid;
	}
	public void run() {
		// Loading runs first so barcodes queued for accepted requests can be deleted in the same
		// run; requests still 'new' are loaded but not deleted.
		this.loadSources();
		this.delete();
	}
}
