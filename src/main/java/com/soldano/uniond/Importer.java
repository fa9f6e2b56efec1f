/*
 * Imports uploaded batches of MARC records into the catalog database in two passes that share
 * per-request state. scanRequests takes each validated request, cleans and filters the raw MARC
 * file named by the request id, turns 949/999 holdings into 852 fields, writes the surviving
 * records to a MARCXML copy with an ".xml" suffix, and records per-location holding counts (or
 * rejects a request with no holdings). processRequests later reads that XML for accepted requests
 * and, record by record, merges holdings into existing catalog records or adds a new record,
 * maintaining opl_item, opl_itemInfo and the request counters. sql_finalizeImport marks indexing
 * requests done once none of their records await indexing. setRequestParam must run for a request
 * before any other per-request method, because it fills importReq, pre-binds the request id into
 * shared prepared statements and resets the maps and lists that the other methods read.
 */
package com.soldano.uniond;

import com.soldano.marc.impl.DataFieldImpl;
import com.soldano.marc.impl.RecordImpl;
import com.soldano.tools.ISBN;
import com.soldano.tools.Library;
import com.soldano.tools.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.marc4j.Constants;
import org.marc4j.MarcException;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcWriter;
import org.marc4j.MarcXmlReader;
import org.marc4j.MarcXmlWriter;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.InvalidMARCException;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.marc4j.marc.VariableField;
import org.xml.sax.InputSource;

public class Importer {

	/**
	 * Request status values written to opl_recordIn.status; this class moves requests from
	 * validated to scanned or rejected while scanning, from accepted to indexing after import, and
	 * from indexing to done in sql_finalizeImport.
	 */
	public static final String STATUS_UPLOADED = "uploaded";
	public static final String STATUS_VALIDATED = "validated";
	public static final String STATUS_SKIPPED = "skipped";
	public static final String STATUS_SCANNED = "scanned";
	public static final String STATUS_REJECTED = "rejected";
	public static final String STATUS_ACCEPTED = "accepted";
	public static final String STATUS_INDEXING = "indexing";
	public static final String STATUS_DONE = "done";

	/**
	 * Item status values; replaceItem sets items active, purge_item sets them purged, and deleted
	 * or replaced items are treated as gone by autoMerge and sql_purgeHolding.
	 */
	public static final String ITEM_STAT_ACTIVE = "active";
	public static final String ITEM_STAT_DELETED = "deleted";
	public static final String ITEM_STAT_PURGED = "purged";
	public static final String ITEM_STAT_DAMAGED = "damaged";
	public static final String ITEM_STAT_LOST = "lost";
	public static final String ITEM_STAT_REPLACED = "replaced";

	/**
	 * Request columns copied into importReq as strings; integer columns go through getInt, so a
	 * SQL NULL becomes "0".
	 */
	private static final String[] REQ_COLUMN_INT = {"iid",
		"lid", "uid",
		"cImported", "cMerged", "cProcessed", "cBad", "cTotal"
	};
	/**
	 * String columns are copied by concatenation, so a SQL NULL becomes the text "null" rather
	 * than a missing property.
	 */
	private static final String[] REQ_COLUMN_STR = {"library", "sf852Code", "sf852Data",
		"mode", "mergeOpt", "charEncScheme", "to852", "remove949", "removedTags",
		"requiredTypes", "dImport", "dUpload", "mesgDigest", "status", "curTime"
	};
	/**
	 * Soft cap per scanRequests call: the sum of cTotal is checked before each request, so the
	 * last request can overshoot, e.g. 40000 records seen plus a request of 30000 still gets
	 * scanned, giving 70000 before the loop stops.
	 */
	private static final int SCAN_LIMIT = 50000;
	/**
	 * Soft cap per processRequests call on records handed to importRecord; it is only checked
	 * between requests, so one large request is always finished in full.
	 */
	private static final int IMPORT_LIMIT = 10000;

	private Util util;
	private String importSrc;
	private Library importLib;
	private Properties importReq;
	private long importCount;

	/**
	 * Maps each 852 subfield code to the subfield code that holds the same data in a 949/999
	 * field; two alternative layouts are kept and the first whose barcode subfield is present is
	 * used. Both are refilled by setRequestParam.
	 */
	private Hashtable<Character, Character> f852Map;
	private Hashtable<Character, Character> f852Map_2;
	/**
	 * Scan tally keyed by 852 $a, then by 852 $b, counting holdings; a missing subfield is stored
	 * as "#".
	 */
	private Hashtable<String, Hashtable<String, Long>> holding_scanned;

	private List<int[]> deletionParam; // req_id and src_id of each deletion row of the request

	/**
	 * Read once at construction from the preferences of library 1 and passed to isPreferredTo when
	 * picking which record survives a merge.
	 */
	private boolean RDApreferred;
	/**
	 * Keys of the form "<tag>-<codes>" mapped to sets of subfield values; loaded per request from
	 * opl_inspection, extended and saved while scanning, and used as the filter that importRecord
	 * applies.
	 */
	private Hashtable<String, HashSet<String>> inspectingData;

	/**
	 * Registers every statement under this class's simple name so getPreparedStatement can fetch
	 * it again; the statements are reused across calls, so parameters bound once (like the request
	 * id in setRequestParam) stay bound until rebound.
	 */
	public Importer(Util u) throws SQLException {
		util = u;
		importSrc = util.getImportDir();
		importLib = new Library(u);
		importReq = new Properties();
		importCount = 0;

		f852Map = new Hashtable<>();
		f852Map_2 = new Hashtable<>();
		holding_scanned = new Hashtable<>();
		deletionParam = new ArrayList<>();

		// Any preference value other than exactly "yes" leaves RDA preference off.
		RDApreferred = util.getPreferenceByLID(1, "RDApreferred").equals("yes");
		inspectingData = new Hashtable<>();

		// Initializing queries
		String cn = getClass().getSimpleName();
		// Status constants are formatted into the SQL text, so only the remaining values are bound
		// as parameters.
		util.addQuery(cn, "scan_req", String.format("select * from opl_recordIn where status='%s' order by dUpload asc", STATUS_VALIDATED));
		util.addQuery(cn, "scan_result", "replace into opl_postImport set iid=?, sf852a=?, sf852b=?, count=?");
		util.addQuery(cn, "scan_status", String.format("update opl_recordIn set status='%s' where iid=?", STATUS_SCANNED));

		util.addQuery(cn, "import_req", String.format("select * from opl_recordIn where status='%s' order by dUpload asc", STATUS_ACCEPTED));
		util.addQuery(cn, "valid_req", "select lid from opl_library where path=? && code=?");
		util.addQuery(cn, "copy_rec", "update opl_record set title=?,author=?,isbn=?,lccn=?,pubPlace=?,pubName=?,pubDate=?,zIndexed=0,status='active' where rid=?");
		// A placeholder row titled with a random UUID is inserted and then looked up by that title
		// to learn its generated rid; zIndexed=1 keeps it from counting as awaiting indexing until
		// copy_rec writes the real data with zIndexed=0.
		util.addQuery(cn, "rec_holder", "insert into opl_record set title = ?, zIndexed = 1");
		util.addQuery(cn, "rid", "select rid from opl_record where title = ?");
		util.addQuery(cn, "update_item", "update opl_item set tid=?, callNumber=?, price=?, importId=?, status=? where itemId=?");
		util.addQuery(cn, "add_item", "insert into opl_item set rid=?, lid=?, barcode=?, tid=?, callNumber=?, price=?, importId=?");
		util.addQuery(cn, "itemid", "select itemid from opl_item where lid=? && barcode=?");
		util.addQuery(cn, "del_item", "delete from opl_itemInfo where itemid=?");
		// Replacing the barcode with a random UUID means the lid-and-barcode lookup in the itemid
		// query no longer finds the purged item, so a later add_item for the same barcode resolves
		// to the new row.
		util.addQuery(cn, "purge_item", String.format("update opl_item set barcode=?, status='%s' where itemId=?", ITEM_STAT_PURGED));
		util.addQuery(cn, "add_itemInfo", "insert into opl_itemInfo set itemid=?, sf852Code=?, sf852Data=?");
		// cProcessed rises by one per record, and processRequest reads it back as the number of
		// records to skip when a request is resumed.
		util.addQuery(cn, "import_count", "update opl_recordIn set cProcessed=cProcessed+1, cImported=cImported+?, cMerged=cMerged+? where iid=?");
		util.addQuery(cn, "import_status", "update opl_recordIn set status=? where iid=?");

		util.addQuery(cn, "req_indexing", String.format("select iid, mode from opl_recordIn where status='%s' order by curTime asc", STATUS_INDEXING));
		// Counts distinct records linked through opl_item to this request that are still
		// zIndexed=0; zero means the request is fully indexed.
		util.addQuery(cn, "req_indexed",
			"select count(distinct r.rid) as notIndexedCount from opl_record as r, opl_item as i" + 
			" where r.zIndexed=0 && r.rid=i.rid && i.importId=?");

		util.addQuery(cn, "rec_vetoed", "update opl_recordIn set cBad=cBad+? where iid=?");
		util.addQuery(cn, "delete_barcode", "replace into opl_deletedItem set req_id=?, src_id=?, barcode=?, lid=?, forced=1");
		util.addQuery(cn, "save_inspection", "replace into opl_inspection set iid=?, name=?, data=?");
		// Only inspection rows flagged removed=1 are loaded, so the import-time filter sees just
		// those values.
		util.addQuery(cn, "load_inspection", "select * from opl_inspection where iid=? && removed=1");
		util.addQuery(cn, "deletion_request", "select * from opl_deletionRequest inner join opl_deletionSource using (req_id) where iid=?");
	}

	private PreparedStatement getPreparedStatement(String qname) {
		return util.getPreparedStatement(getClass().getSimpleName(), qname);
	}

	/**
	 * Scans validated requests oldest upload first; requests failing validateRequest stay
	 * validated but their cTotal still counts toward the cap.
	 */
	public void scanRequests() {
		ResultSet rs = null;
		try {
			int iid = 0;
			int rec_scanned = 0;

			rs = getPreparedStatement("scan_req").executeQuery();
			while (rs.next() && rec_scanned < SCAN_LIMIT) {
				setRequestParam(rs);

				if (validateRequest()) {
					iid = rs.getInt("iid");
					scanFile(iid);
					saveScanResult(iid);
				}

				rec_scanned += rs.getInt("cTotal");
			}
		} catch (SQLException se) {
			se.printStackTrace();
		} finally {
			util.close(rs);
		}
	}

	/**
	 * Reads the raw MARC file for one request, writes accepted records to the XML copy and appends
	 * rejected ones to the ".mrc" file through saveBadData, queuing their barcodes for deletion
	 * where a deletion request exists.
	 */
	private void scanFile(int iid) {
		InputStream in = null;
		MarcXmlWriter mxw = null;

		try {
			String imFile = importSrc + iid;
			in = new FileInputStream(imFile);
			MarcStreamReader reader = new MarcStreamReader(in);
			mxw = new MarcXmlWriter(new FileOutputStream(imFile + ".xml"), "UTF-8", true);

			long recCount = 0, recSkipped = 0;
			String requiredTypes = importReq.getProperty("requiredTypes");
			String removedTags = importReq.getProperty("removedTags");
			boolean f852Conversion = importReq.getProperty("to852").equalsIgnoreCase("yes");
			boolean rmConvField = importReq.getProperty("remove949").equalsIgnoreCase("yes");
			String convTags[] = {"949", "999"};

			System.out.println("Input file: " + imFile);

			RecordImpl record = null;
			while (reader.hasNext()) {
				record = null;
				try {
					record = (RecordImpl) reader.next();

					// Fields dropped as invalid have their barcodes queued for deletion before the
					// record is cleaned further.
					delete(record.removeInvalidFields());
					util.removeBadChar(record);
					// Output is UTF-8 MARCXML, so leader position 9 is set to 'a', the MARC 21
					// marker for Unicode data.
					record.getLeader().setCharCodingScheme('a');
					recCount++;

					// Conversion runs before the 949/999 removal because it reads those fields;
					// with both options set, the holdings survive only as new 852 fields.
					if (f852Conversion) {
						convert_f9x9(record);
					}
					if (rmConvField) {
						for (VariableField i : record.getVariableFields(convTags)) {
							record.removeVariableField(i);
						}
					}

					// Records failing the type and tag filter are saved as bad data and their 852
					// barcodes are queued for deletion.
					if (!record.filter(requiredTypes, removedTags)) {
						saveBadData(record);
						delete(record);
						recSkipped++;
						continue;
					}

					// Inspection values are gathered only from records that passed the filter,
					// before the holding check.
					updateInspectingData(record, "852", "h,k");
					updateInspectingData(record, "336", "a");
					updateInspectingData(record, "337", "a");
					updateInspectingData(record, "338", "a");

					// A record with no 852 left is saved as bad data, but unlike a filter
					// rejection none of its barcodes are queued for deletion.
					List<VariableField> h = record.getVariableFields("852");
					if (h.isEmpty()) {
						saveBadData(record);
						recSkipped++;
						continue;
					}

					// Repeated $a/$b subfields are joined first so each holding is tallied under a
					// single location pair.
					for (VariableField i : h) {
						consolidateLocations((DataField) i);
						addToHoldingHashtable((DataField) i);
					}

					mxw.write(record);

				} catch (MarcException | InvalidMARCException | NumberFormatException me) {
					me.printStackTrace();
					if (record != null) { // a record the reader could not read has nothing to save
						saveBadData(record);
					}
					recSkipped++;
					// The shared input stream is advanced past the next record terminator so the
					// reader can resume with the following record.
					skipToNextRecord(in);
				}
			}

			// Inspection values, the bad-record count and the summary are produced once per file,
			// after the last record.
			saveInspectingData();
			updateVetoCount((int) recSkipped);
			System.out.println("There are " + recCount + " good records, and " + recSkipped + " bad records.");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mxw != null){
				mxw.close();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Reports whether any holding carries a barcode: an 852 $p, or, when to852 is "yes", the
	 * barcode subfield of a 949/999 under either map; it depends on setRequestParam having filled
	 * the maps.
	 */
	public boolean hasHolding(Record rec) {
		boolean f852Conv = false;
		if (importReq.getProperty("to852").compareTo("yes") == 0) {
			f852Conv = true;
		}

		String[] tag;
		if (f852Conv) {
			tag = new String[]{"852", "949", "999"};
		} else {
			tag = new String[]{"852"};
		}

		for (VariableField i : rec.getVariableFields(tag)) {
			DataField df = (DataField) i;
			Subfield sf;

			if (df.getTag().compareTo("852") == 0) {
				sf = df.getSubfield('p');
			} else {
				sf = df.getSubfield(f852Map.get('p'));
				if (sf == null) {
					sf = df.getSubfield(f852Map_2.get('p'));
				}
			}

			if (sf != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds one to the tally for this holding's $a/$b pair, cutting each value to 100 characters;
	 * e.g. $a "lib/main" with no $b counts under ("lib/main", "#").
	 */
	private void addToHoldingHashtable(DataField df852) {
		int max_len = 100;

		Subfield sf852 = df852.getSubfield('a');
		String sf852_a = (sf852 != null) ? sf852.getData() : "#";
		if (sf852_a.length() > max_len) {
			sf852_a = sf852_a.substring(0, max_len);
		}

		sf852 = df852.getSubfield('b');
		String sf852_b = (sf852 != null) ? sf852.getData() : "#";
		if (sf852_b.length() > max_len) {
			sf852_b = sf852_b.substring(0, max_len);
		}

		Hashtable<String, Long> holding_count = holding_scanned.get(sf852_a);
		long count = 0;
		if (holding_count == null) {
			holding_count = new Hashtable<>();
		} else {
			Long c = holding_count.get(sf852_b);
			if (c != null) {
				count = c;
			}
		}

		count++;
		holding_count.put(sf852_b, count);
		holding_scanned.put(sf852_a, holding_count);
	}

	/**
	 * A request whose scan found no holdings is marked rejected; otherwise one opl_postImport row
	 * is replaced per $a/$b pair and the request is marked scanned.
	 */
	private void saveScanResult(int iid) {
		if (holding_scanned.isEmpty()) {
			try {
				PreparedStatement ps_import_status = getPreparedStatement("import_status");
				ps_import_status.setString(1, STATUS_REJECTED);
				ps_import_status.setInt(2, iid);
				ps_import_status.execute();
			} catch (SQLException se) {
			}
		} else {
			try {
				// The request id is bound again here even though setRequestParam already bound it
				// to both statements.
				getPreparedStatement("scan_result").setInt(1, iid);
				getPreparedStatement("scan_status").setInt(1, iid);
			} catch (SQLException se) {
			}

			Enumeration<String> keys_a = holding_scanned.keys();
			while (keys_a.hasMoreElements()) {
				String sf852_a = keys_a.nextElement();
				try {
					Hashtable<String, Long> holding_count = holding_scanned.get(sf852_a);
					Enumeration<String> keys_b = holding_count.keys();
					while (keys_b.hasMoreElements()) {
						String sf852_b = keys_b.nextElement();
						long count = holding_count.get(sf852_b);
						System.out.println("sf852_a[" + sf852_a + "]sf852_b[" + sf852_b + "]: " + count);

						PreparedStatement ps_scan_result = getPreparedStatement("scan_result");
						ps_scan_result.setString(2, sf852_a);
						ps_scan_result.setString(3, sf852_b);
						ps_scan_result.setLong(4, count);
						ps_scan_result.execute();

						// The status update runs once per pair; repeating it sets the same value
						// each time.
						getPreparedStatement("scan_status").execute();
					}
				} catch (NullPointerException | SQLException rd) {
					rd.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reads byte by byte up to and including the MARC record terminator, also stopping at end of
	 * stream or when available() reports nothing left; returns the number of bytes consumed, which
	 * the caller ignores.
	 */
	private long skipToNextRecord(InputStream in) {
		long b, lSkipped = 0;
		try {
			b = in.read();
			if (b != -1) {
				lSkipped++;
			}
			while (b != -1 && b != Constants.RT && in.available() > 0) {
				b = in.read();
				if (b != -1) {
					lSkipped++;
				}
			}
		} catch (IOException ix) {
		}

		return lSkipped;
	}

	/**
	 * importCount restarts at zero on each call, so IMPORT_LIMIT applies per call.
	 */
	public void processRequests() {
		importCount = 0;
		ResultSet rs = null;
		try {
			rs = getPreparedStatement("import_req").executeQuery();
			while (rs.next() && importCount < IMPORT_LIMIT) {
				setRequestParam(rs);
				if (validateRequest()) {
					processRequest();
				}
			}
		} catch (SQLException se) {
			se.printStackTrace();
		} finally {
			util.close(rs);
		}
	}

	/**
	 * Imports records from the request's XML copy, resuming after cProcessed records; e.g.
	 * cProcessed=2500 means records 1 to 2500 are read and skipped and importRecord starts at
	 * record 2501.
	 */
	private void processRequest() {
		try {
			String mode = importReq.getProperty("mode");
			long lPrevProcessed = Long.parseLong(importReq.getProperty("cProcessed"));
			int iid = Integer.parseInt(importReq.getProperty("iid"));
			String imFile = importSrc + iid + ".xml";

			MarcXmlReader reader = new MarcXmlReader(new InputSource(new InputStreamReader(new FileInputStream(imFile), "UTF-8")));
			System.out.println("Import file: " + imFile);

			Record rec;
			long lRecord = 0;
			try {
				while (reader.hasNext()) {
					rec = reader.next();
					lRecord++;
					if (lRecord > lPrevProcessed) {
						importCount++;
						importRecord(iid, rec, mode);
					}
				}
			} catch (MarcException | InvalidMARCException me) {
			}

			// sql_finalizeImport sets it done once its records are indexed
			sql_setImportStatus(iid, STATUS_INDEXING);
		} catch (SecurityException | IOException me) {
			// the request stays accepted, and the next pass goes on from the record that failed
			me.printStackTrace();
		}
	}

	/**
	 * Loads one request row into importReq and resets all per-request state; an SQLException
	 * partway through leaves the remaining resets undone.
	 */
	private void setRequestParam(ResultSet rs) {
		try {
			for (String col : REQ_COLUMN_INT) {
				importReq.setProperty(col, String.valueOf(rs.getInt(col)));
			}
			for (String col : REQ_COLUMN_STR) {
				importReq.setProperty(col, "" + rs.getString(col));
			}

			// Strips a trailing run of "/_" pairs, e.g. "lib/main/_" becomes "lib/main" and
			// "lib/_/_" becomes "lib".
			importReq.setProperty("pathcode", importReq.getProperty("library").replaceAll("(\\/_)+$", ""));
			importLib.set(importReq.getProperty("pathcode"));
			util.setInputEncoding(isUTF8File());

			int iid = rs.getInt("iid");
			// Binding the request id up front lets later steps set only their own parameters on
			// these shared statements.
			getPreparedStatement("scan_result").setInt(1, iid);
			getPreparedStatement("scan_status").setInt(1, iid);
			getPreparedStatement("import_count").setInt(3, iid);
			getPreparedStatement("import_status").setInt(2, iid);
			getPreparedStatement("rec_vetoed").setInt(2, iid);
			getPreparedStatement("save_inspection").setInt(1, iid);
			getPreparedStatement("load_inspection").setInt(1, iid);

			setDeletionParam(iid);
			loadInspectingData();

			// Both maps are rebuilt with fixed layouts for every request; keys are 852 codes and
			// values the 949/999 codes they come from.
			f852Map.clear();
			f852Map.put('p', 'i');
			f852Map.put('b', 'm');
			f852Map.put('h', 'a');
			f852Map.put('m', 'v');
			f852Map.put('9', 'p');

			f852Map_2.clear();
			f852Map_2.put('p', 'b');
			f852Map_2.put('b', 'n');
			f852Map_2.put('h', 'd');
			f852Map_2.put('m', 'e');
			f852Map_2.put('9', 'p');

			// The tally is per request, so saveScanResult only sees holdings from the file just
			// scanned.
			holding_scanned.clear();

		} catch (SQLException se) {
		}

	}

	/**
	 * Collects every (req_id, src_id) pair of deletion requests tied to this import; when none
	 * exist, delete() does nothing.
	 */
	private void setDeletionParam(int iid) {
		PreparedStatement ps = getPreparedStatement("deletion_request");
		deletionParam.clear();
		try {
			ps.setInt(1, iid);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				deletionParam.add(new int[] {rs.getInt("req_id"), rs.getInt("src_id")});
			}
			util.close(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits pathcode at "/" into a path and a final code, e.g. "lib/main" gives path "lib/" and
	 * code "main", while "main" gives path "" and code "main"; the request is valid when
	 * opl_library has a matching row, and any SQL error makes it invalid.
	 */
	private boolean validateRequest() {
		ResultSet rs = null;
		boolean valid_req = false;
		try {
			String codes[] = importReq.getProperty("pathcode").split("/");
			String path = "";
			String code = codes[codes.length - 1];
			for (int i = 0; i < codes.length - 1; i++) {
				path += codes[i] + "/";
			}

			PreparedStatement ps_valid_req = getPreparedStatement("valid_req");
			ps_valid_req.setString(1, path);
			ps_valid_req.setString(2, code);

			rs = ps_valid_req.executeQuery();
			valid_req = rs.first();
		} catch (SQLException se) {
		} finally {
			util.close(rs);
		}

		return valid_req;
	}

	/**
	 * Returns false only when the inspection filter rejects the whole record; that path saves it
	 * as bad, adds one to cBad, queues its barcodes for deletion and skips the counter update.
	 */
	public boolean importRecord(int iid, Record rec, String mode) throws IOException {
		if (!((RecordImpl) rec).filter(inspectingData)) {
			saveBadData(rec);
			updateVetoCount(1);
			delete(rec);
			return false;
		}

		List<VariableField> holdings = rec.getVariableFields("852");
		List<DataField> badHoldings = new ArrayList<>();

		// Invalid holdings are taken out of the record but kept for the bad-data copy; valid ones
		// have their barcodes normalized in place.
		for (VariableField i : holdings) {
			DataField h = (DataField) i;
			if (!isValidHolding(h)) {
				badHoldings.add(h);
				rec.removeVariableField(h);
			} else {
				util.normalizeBarcode(h);
			}
		}

		boolean done = false, bImported = false, bMerged = false;

		// Re-read because invalid holdings were removed above and isValidHolding may have
		// rewritten location subfields.
		holdings = rec.getVariableFields("852");
		if (holdings.size() > 0) {
			// autoMerge and overlay take the same path; manualMerge and any other mode fall
			// through to adding a new record.
			if (mode.compareTo("autoMerge") == 0 || mode.compareTo("overlay") == 0) {
				done = autoMerge(rec);
				bMerged = done;
			} else if (mode.compareTo("manualMerge") == 0) {
			}

			// Holdings that autoMerge could not place stay in the record and are imported as a new
			// record; bImported is set even if addRecord ends up storing no holding.
			if (!done) {
				addRecord(rec);
				bImported = true;
			}
		}

		// Every record reaching this point counts as processed, including one with no valid
		// holdings, which adds to neither imported nor merged.
		sql_updateImportProcess(iid, bImported, bMerged);

		System.out.println("############################################");
		// The record is reshaped to carry only its rejected holdings, so the ".mrc" copy shows
		// exactly which 852 fields were refused.
		if (badHoldings.size() > 0) {
			for (VariableField i : holdings) {
				rec.removeVariableField(i);
			}
			for (VariableField i : badHoldings) {
				rec.addVariableField(i);
			}
			saveBadData(rec);
			updateVetoCount(1);
		}

		return true;
	}

	/**
	 * Sort subfields are added before persisting so the stored record and the copied database
	 * columns reflect the same data.
	 */
	private boolean write(Record rec) {
		updateSortData(rec);
		sql_copyRecordData(rec);
		return util.write(rec);
	}

	/**
	 * Copies display columns from the record into its opl_record row and sets zIndexed=0 and
	 * status active, which makes sql_finalizeImport wait for the record to be indexed; the ISBN is
	 * stored in compact form.
	 */
	public void sql_copyRecordData(Record rec) {
		String title = util.getTitle(rec, false);
		String author = util.getSubfieldData(rec, "100", 'a');
		String isbnStr = util.getSubfieldData(rec, "020", 'a');
		String lccn = util.getSubfieldData(rec, "010", 'a');
		String pubPlace = util.getSubfieldData(rec, "260", 'a');
		String pubName = util.getSubfieldData(rec, "260", 'b');
		String pubDate = util.getSubfieldData(rec, "260", 'c');
		int rid = ((RecordImpl) rec).getRID();

		author = util.removeMarcPunctuation(author);
		pubPlace = util.removeMarcPunctuation(pubPlace);
		pubName = util.removeMarcPunctuation(pubName);
		pubDate = util.removeMarcPunctuation(pubDate);

		ISBN isbn = new ISBN(isbnStr);
		String compactIsbn = isbn.compactFormat();

		try {
			PreparedStatement ps_copy_rec = getPreparedStatement("copy_rec");
			ps_copy_rec.setString(1, title);
			ps_copy_rec.setString(2, author);
			ps_copy_rec.setString(3, compactIsbn);
			ps_copy_rec.setString(4, lccn);
			ps_copy_rec.setString(5, pubPlace);
			ps_copy_rec.setString(6, pubName);
			ps_copy_rec.setString(7, pubDate);
			ps_copy_rec.setInt(8, rid);
			ps_copy_rec.execute();
		} catch (SQLException e) {
		}
	}

	// Builds 852 fields from 949/999 holdings whose barcodes are not yet in an 852
	private void convert_f9x9(Record rec) {
		// 852 fields without $p are dropped, and the barcodes of the rest seed the set used to
		// skip duplicate 949/999 holdings.
		HashSet<String> hsBarcode = new HashSet<>();
		for (VariableField i : rec.getVariableFields("852")) {
			DataField df852 = (DataField) i;
			Subfield sf852_p = df852.getSubfield('p');
			if (sf852_p != null) {
				hsBarcode.add(sf852_p.getData());
			} else {
				rec.removeVariableField(df852);
			}
		}

		String convTags[] = {"949", "999"};
		Hashtable<Character, Character> f852_map = null;
		for (VariableField i : rec.getVariableFields(convTags)) {
			DataField convField = (DataField) i;

			// check if we have _p field
			char sf_code = f852Map.get('p');
			Subfield sf852_p = convField.getSubfield(sf_code);
			if (sf852_p != null) {
				f852_map = f852Map;
			} else {
				sf_code = f852Map_2.get('p');
				sf852_p = convField.getSubfield(sf_code);
				if (sf852_p != null) {
					f852_map = f852Map_2;
				} else {
					continue;
				}
			}

			String sf852_p_data = sf852_p.getData();
			if (!hsBarcode.contains(sf852_p_data)) {
				hsBarcode.add(sf852_p_data);

				// Mapped subfields are renamed in place and moved into the new 852; e.g. with the
				// first map, 949 $i 123 $a QA76 $m main gives 852 $p 123 $h QA76 $b main.
				DataField new_f852 = Util.marcFactory.newDataField("852", convField.getIndicator1(), convField.getIndicator2());
				Enumeration<Character> keys = f852_map.keys();
				while (keys.hasMoreElements()) {
					char sf852_code = keys.nextElement();
					sf_code = f852_map.get(sf852_code);
					Subfield sf = convField.getSubfield(sf_code);
					if (sf != null) {
						sf.setCode(sf852_code);
						new_f852.addSubfield(sf);
					}
				}

				// Subfields whose code is neither a key nor a value of the chosen map are copied
				// with their code unchanged, e.g. a 949 $x stays $x.
				for (Subfield sf : convField.getSubfields()) {
					char code = sf.getCode();
					if (!f852_map.containsKey(code) && !f852_map.containsValue(code)) {
						new_f852.addSubfield(sf);
					}
				}

				rec.addVariableField(new_f852);
			}
		}

		System.out.println("Barcodes to import: " + hsBarcode.toString());
	}

	/**
	 * Replaces every 001 with the given rid, which later code reads back through getControlNumber.
	 */
	public void setF001(Record rec, int rid) {
		for (VariableField i : rec.getVariableFields("001")) {
			rec.removeVariableField(i);
		}
		rec.addVariableField(Util.marcFactory.newControlField("001", String.valueOf(rid)));
	}

	/**
	 * For each holding, an item whose record is missing or whose status is deleted or replaced is
	 * purged and kept for import; a holding whose existing record is mergeable under "standard
	 * merge" is replaced there and removed from the new record; otherwise it is purged from its
	 * old record and kept. Returns true when nothing is left to add, when every holding was
	 * placed, or when the remainder merges into an identical record.
	 */
	public boolean autoMerge(Record rec) throws IOException {
		List<VariableField> holdings = rec.getVariableFields("852");
		if (holdings.isEmpty()) {
			System.err.println("Record does not have a holding => rejected.");
			return false;
		}

		System.out.println("Holdings to import: " + holdings.size());
		for (VariableField i : holdings) {
			DataField h = (DataField) i;
			Record eRec = util.getRecordInDb(h);
			String status = util.getItemStatus(h);
			if (eRec == null || status.matches("^(deleted|replaced)$")) {
				sql_purgeHolding(h);
			} else if (util.isMergeable(eRec, rec, "standard merge")) {
				replaceHolding(eRec, h);
				updateExistingRecord(rec, eRec);
				rec.removeVariableField(h);
			} else {
				purgeHolding(eRec, h);
			}
		}

		if (rec.getVariableFields("852").isEmpty()) {
			return true;
		}

		boolean merged = false;
		// Only the first identical record that accepts the merge is used.
		for (Record i : util.getIdenticalRecords(rec)) {
			if (mergeRecords(rec, i)) {
				merged = true;
				break;
			}
		}

		return merged;
	}

	/**
	 * When the new record scores at least as high as the existing one (a tie goes to the new one),
	 * a record is built from the new record's leader, control fields and non-852 data fields plus
	 * the existing record's 852 fields, which already hold the replaced holding; otherwise the
	 * existing record is kept. Either way it gets the existing rid as 001 and is written.
	 */
	private boolean updateExistingRecord(Record nRec, Record eRec) {
		boolean updated = false;
		Record r;

		if (((RecordImpl) nRec).getScore() >= ((RecordImpl) eRec).getScore()) {
			r = Util.marcFactory.newRecord();
			r.setLeader(nRec.getLeader());
			for (ControlField i : nRec.getControlFields()) {
				r.addVariableField(i);
			}

			for (DataField i : nRec.getDataFields()) {
				if (i.getTag().compareTo("852") == 0) {
					continue;
				}
				r.addVariableField(i);
			}

			for (VariableField i : eRec.getVariableFields("852")) {
				r.addVariableField(i);
			}

			updated = true;
		} else {
			r = eRec;
		}

		setF001(r, ((RecordImpl) eRec).getRID());

		System.out.println("Updating existing record...");
		write(r);
		util.saveRecordHistory(Integer.parseInt(r.getControlNumber()), "updated", Integer.parseInt(importReq.getProperty("uid")), "iid: " + importReq.getProperty("iid"));
		return updated;
	}

	/**
	 * Merges under the request's mergeOpt; each new holding is first stored as an item under the
	 * existing rid, and holdings that fail are dropped from the new record.
	 */
	public boolean mergeRecords(Record nRec, Record eRec) {
		if (!util.isMergeable(nRec, eRec, importReq.getProperty("mergeOpt"))) {
			return false;
		}

		for (VariableField i : nRec.getVariableFields("852")) {
			DataField h = (DataField) i;
			if (!addHolding(h, ((RecordImpl) eRec).getRID())) {
				nRec.removeVariableField(h);
			}
		}

		Record src, dst;
		String cleanupDatetime = util.getPreferenceByLID(1, "cleanupDatetime");
		// The preferred record survives: if it is the new one, it takes the existing rid and
		// receives the existing 852 fields; otherwise the existing record receives the new 852
		// fields.
		if (((RecordImpl) nRec).isPreferredTo(eRec, cleanupDatetime, RDApreferred)) {
			setF001(nRec, ((RecordImpl) eRec).getRID());
			src = eRec;
			dst = nRec;
		} else {
			src = nRec;
			dst = eRec;
		}

		for (VariableField i : src.getVariableFields("852")) {
			dst.addVariableField(i);
		}

		write(dst);
		util.saveRecordHistory(Integer.parseInt(dst.getControlNumber()), "merged", Integer.parseInt(importReq.getProperty("uid")), "iid: " + importReq.getProperty("iid"));

		return true;
	}

	/**
	 * A placeholder row supplies the rid that new items link to; the record is written and its
	 * history saved only if at least one holding was stored.
	 */
	public void addRecord(Record rec) {
		int nHolding = 0;
		int rid = addRecordHolder();

		for (VariableField i : rec.getVariableFields("852")) {
			if (addHolding((DataField) i, rid)) {
				nHolding++;
			} else {
				rec.removeVariableField(i);
			}
		}

		if (nHolding > 0) {
			setF001(rec, rid);
			write(rec);
			util.saveRecordHistory(rid, "imported", Integer.parseInt(importReq.getProperty("uid")), "iid: " + importReq.getProperty("iid"));
		}
	}

	/**
	 * Returns the rid of a fresh placeholder row, or 0 if the insert or lookup fails.
	 */
	private int addRecordHolder() {
		ResultSet rs = null;
		int rid = 0;

		try {
			String uuid = UUID.randomUUID().toString();

			PreparedStatement ps_rec_holder = getPreparedStatement("rec_holder");
			ps_rec_holder.setString(1, uuid);
			ps_rec_holder.execute();

			PreparedStatement ps_rid = getPreparedStatement("rid");
			ps_rid.setString(1, uuid);

			rs = ps_rid.executeQuery();
			if (rs.first()) {
				rid = rs.getInt("rid");
			}
		} catch (SQLException e) {
		} finally {
			util.close(rs);
		}

		return rid;
	}

	/**
	 * The item type is settled first so that $3 is the value stored as the item's tid; an itemId
	 * of 0 means the item could not be added.
	 */
	private boolean addHolding(DataField holding, int rid) {
		updateItemType(holding);

		int itemId = addItem(holding, rid);

		if (itemId == 0) {
			System.err.println("ERROR: cannot add holding.");
			return false;
		}

		saveItemData(holding, itemId);
		util.saveItemHistory(itemId, "imported", Integer.parseInt(importReq.getProperty("uid")), "iid: " + importReq.getProperty("iid"));

		return true;
	}

	/**
	 * Finds the existing record's 852 with the same library and barcode and replaces it
	 * ("updated"); 852 fields lacking $p are dropped from that record along the way, and if none
	 * matches, the new holding is appended ("restored"). The item id comes from the new holding's
	 * library and barcode.
	 */
	private boolean replaceHolding(Record rec, DataField nHolding) {
		if (rec == null) {
			return false;
		}

		int lid = util.getLibraryId(nHolding);
		String barcode = util.getSubfieldData(nHolding, 'p');
		int itemId = util.getItemId(lid, barcode);

		for (VariableField i : rec.getVariableFields("852")) {
			DataField h = (DataField) i;
			String bc = util.getSubfieldData(h, 'p');
			if (bc == null) {
				rec.removeVariableField(h);
				continue;
			}

			if (lid == util.getLibraryId(h)
				&& barcode.compareTo(bc) == 0
				&& replaceHolding(rec, h, itemId, nHolding)) {
				System.out.println("Replaced holding: LID => " + lid + ", barcode => " + barcode + ".");
				return true;
			}
		}

		System.out.println("Replacing holding: LID => " + lid + ", barcode => " + barcode + ".");
		return replaceHolding(rec, null, itemId, nHolding);
	}

	/**
	 * The removed holding's $3 is kept as the fallback item type when the new holding has neither
	 * $3 nor $k.
	 */
	private boolean replaceHolding(Record rec, DataField holding, int itemId, DataField nHolding) {
		
		Subfield sfItemType = null;
		if (holding != null) {
			sfItemType = holding.getSubfield('3');
			rec.removeVariableField(holding);
		}

		updateItemType(nHolding, sfItemType);
		rec.addVariableField(nHolding);

		replaceItem(nHolding, itemId);
		saveItemData(nHolding, itemId);

		String event = (holding == null) ? "restored" : "updated";
		util.saveItemHistory(itemId, event, Integer.parseInt(importReq.getProperty("uid")), "iid: " + importReq.getProperty("iid"));

		return true;
	}

	/**
	 * Builds the call number from $k, $h, $i and $m in that order joined by single spaces, e.g. $k
	 * REF $h 025.3 $m c.2 gives "REF 025.3 c.2"; the item is set active and tied to this import,
	 * and false is returned when no row changed or SQL fails.
	 */
	private boolean replaceItem(DataField holding, int itemId) {
		try {
			// Update item type, call number and price; the LID is left unchanged

			char code[] = {'k', 'h', 'i', 'm'};
			String callNumber = null;
			for (char c : code) {
				String tmp = util.getSubfieldData(holding, c);
				if (tmp != null) {
					if (callNumber == null) {
						callNumber = tmp;
					} else {
						callNumber += " " + tmp;
					}
				}
			}

			int iid = Integer.parseInt(importReq.getProperty("iid"));

			PreparedStatement ps_update_item = getPreparedStatement("update_item");
			ps_update_item.setString(1, util.getSubfieldData(holding, '3'));
			ps_update_item.setString(2, callNumber);
			ps_update_item.setString(3, util.getSubfieldData(holding, '9'));
			ps_update_item.setInt(4, iid);
			ps_update_item.setString(5, ITEM_STAT_ACTIVE);
			ps_update_item.setInt(6, itemId);

			int result = ps_update_item.executeUpdate();
			if (result <= 0) {
				return false;
			}

			return true;
		} catch (SQLException se) {
		}

		return false;
	}

	/**
	 * Purges the item in the database, then removes the matching 852 from the existing record; a
	 * record left without 852 fields has its file deleted and is queued for index removal,
	 * otherwise it is rewritten. Returns true once a match is found, whether or not the file
	 * deletion succeeded.
	 */
	private boolean purgeHolding(Record rec, DataField nHolding) {
		if (rec == null) {
			return false;
		}

		int lid = util.getLibraryId(nHolding);
		String barcode = util.getSubfieldData(nHolding, 'p');
		sql_purgeHolding(lid, barcode);

		for (VariableField i : rec.getVariableFields("852")) {
			DataField h = (DataField) i;
			String bc = util.getSubfieldData(h, 'p');
			if (bc == null) {
				rec.removeVariableField(h);
				continue;
			}

			if (lid == util.getLibraryId(h)
				&& barcode.compareTo(bc) == 0) {
				rec.removeVariableField(h);

				int rid = Integer.parseInt(rec.getControlNumber());
				int uid = Integer.parseInt(importReq.getProperty("uid"));
				int iid = Integer.parseInt(importReq.getProperty("iid"));

				if (rec.getVariableFields("852").isEmpty()) {
					File src = new File(util.pathname(rec));
					if (src.delete()) {
						util.saveRecordHistory(rid, "deleted", uid, "iid: " + iid);
						util.addDeletedToIndexQueue(rid);
						return true;
					}
				} else {
					util.write(rec);
					util.saveRecordHistory(rid, "updated", uid, "iid: " + iid + ", purged holding: " + barcode);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts an item row and reads its id back by library and barcode; returns 0 when there is no
	 * $p, the insert does not affect exactly one row, or SQL fails. Missing $3 or $9 are stored as
	 * empty strings.
	 */
	private int addItem(DataField holding, int rid) {
		int lid = util.getLibraryId(holding);
		String barcode = util.getSubfieldData(holding, 'p');
		if (barcode == null) {
			return 0;
		}

		ResultSet rs = null;
		try {
			char code[] = {'k', 'h', 'i', 'm'};
			String callNumber = null;
			for (char c : code) {
				Subfield sf = holding.getSubfield(c);
				if (sf != null) {
					String tmp = sf.getData();
					if (tmp != null) {
						if (callNumber == null) {
							callNumber = tmp;
						} else {
							callNumber += " " + tmp;
						}
					}
				}
			}

			String tid = "", price = "";
			Subfield sf = holding.getSubfield('3');
			if (sf != null) {
				tid = sf.getData();
			}

			sf = holding.getSubfield('9');
			if (sf != null) {
				price = sf.getData();
			}

			PreparedStatement ps_add_item = getPreparedStatement("add_item");
			ps_add_item.setInt(1, rid);
			ps_add_item.setInt(2, lid);
			ps_add_item.setString(3, barcode);
			ps_add_item.setString(4, tid);
			ps_add_item.setString(5, callNumber);
			ps_add_item.setString(6, price);
			ps_add_item.setInt(7, Integer.parseInt(importReq.getProperty("iid")));

			System.out.println("Add holding: " + rid + "/" + lid + "/" + barcode + ".");
			int result = ps_add_item.executeUpdate();
			if (result != 1) {
				return 0;
			}

			PreparedStatement ps_itemid = getPreparedStatement("itemid");
			ps_itemid.setInt(1, lid);
			ps_itemid.setString(2, barcode);

			rs = ps_itemid.executeQuery();
			if (rs.first()) {
				return rs.getInt("itemid");
			}

		} catch (SQLException e) {
		} finally {
			util.close(rs);
		}

		return 0;
	}

	private void saveItemData(DataField holding, int itemId) {
		try {
			// Delete all data first
			PreparedStatement ps_del_item = getPreparedStatement("del_item");
			ps_del_item.setInt(1, itemId);
			ps_del_item.execute();

			// Store 852 subfields
			PreparedStatement ps_add_itemInfo = getPreparedStatement("add_itemInfo");
			ps_add_itemInfo.setInt(1, itemId);
			// One row is stored per subfield, repeats included, with null data stored as "".
			for (Subfield sf : holding.getSubfields()) {
				if (sf != null) {
					char code = sf.getCode();
					String data = sf.getData();
					if (data == null) {
						data = "";
					}

					ps_add_itemInfo.setString(2, String.valueOf(code));
					ps_add_itemInfo.setString(3, data);
					ps_add_itemInfo.execute();
				}
			}

		} catch (SQLException se) {
		}
	}

	/**
	 * The structural check runs first; validateLocation then rewrites the holding's location
	 * subfields as a side effect.
	 */
	private boolean isValidHolding(DataField holding) {
		if (!((DataFieldImpl) holding).isValidHolding()) {
			return false;
		}
		return validateLocation(holding);
	}

	/**
	 * Forces $a to the importing library's value, then accepts the holding if its resolved library
	 * lies in the importing library's subtree; failing that, a level 3 importing library also
	 * overwrites $b with its own value and accepts, and any other level rejects. Accepted holdings
	 * get $+ set to the resolved library's location.
	 */
	private boolean validateLocation(DataField holding) {

		// Validate 852 $a & $b
		removeSubfields(holding, 'a');
		Subfield sf852_a = Util.marcFactory.newSubfield('a', importLib.get852a());
		holding.addSubfield(sf852_a);

		boolean validLib = false;
		Library lib = null;
		try {
			lib = util.getLibrary(holding);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (lib != null) {
			validLib = lib.inSubtreeOf(importLib);
		}

		if (!validLib) {
			if (importLib.getLevel() == 3) {
				removeSubfields(holding, 'b');
				Subfield sf852_b = Util.marcFactory.newSubfield('b', importLib.get852b());
				holding.addSubfield(sf852_b);
				validLib = true;
			} else {
				return false;
			}
		}

		// Replace $+ with the library location
		for (Subfield sf : holding.getSubfields('+')) {
			holding.removeSubfield(sf);
		}

		try {
			lib = util.getLibrary(holding);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		holding.addSubfield(Util.marcFactory.newSubfield('+', lib.location()));
		return validLib;
	}

	private void updateItemType(DataField holding) {
		updateItemType(holding, null);
	}
	
	/**
	 * Chooses the item type in this order: existing $3, then a copy of $k, then the old holding's
	 * type renamed to $3, then the library default; an empty or invalid value is finally replaced
	 * by the default, e.g. $k "DVD" becomes $3 "DVD" unless DVD is not a valid type for that
	 * library.
	 */
	private void updateItemType(DataField holding, Subfield oldItemType) {
		Library lib = null;
		try {
			lib = util.getLibrary(holding);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Subfield sf852_3 = holding.getSubfield('3');
		if (sf852_3 == null) {
			Subfield sf852_k = holding.getSubfield('k');
			if (sf852_k != null) {
				sf852_3 = Util.marcFactory.newSubfield('3', sf852_k.getData());
				holding.addSubfield(sf852_3);
			}
		}

		if (sf852_3 == null) {
			if (oldItemType == null){
				sf852_3 = Util.marcFactory.newSubfield('3', util.getDefaultItemType(lib));
			} else {
				sf852_3 = oldItemType;
				sf852_3.setCode('3');
			}
			holding.addSubfield(sf852_3);
		}

		String itemTypeId = sf852_3.getData();
		if (itemTypeId == null || itemTypeId.compareTo("") == 0 || !util.isValidItemType(lib, itemTypeId)) {
			sf852_3.setData(util.getDefaultItemType(lib));
		}
	}

	/**
	 * Adds '-' sort subfields: the title sort form on the first 245, the year from 260 $c on the
	 * first 260, and the call number parts on each 852.
	 */
	private void updateSortData(Record rec) {
		DataField df = (DataField) rec.getVariableField("245");
		if (df != null) {
			String sortData = util.getTitle(rec, true);
			updateSortData(df, sortData);
		}

		df = (DataField) rec.getVariableField("260");
		if (df != null) {
			String sortData = util.getSubfieldData(rec, "260", 'c');
			sortData = util.extractYear(sortData);
			updateSortData(df, sortData);
		}

		char code[] = {'k', 'h', 'i', 'm'};

		for (VariableField i : rec.getVariableFields("852")) {
			df = (DataField) i;
			String sortData = "";

			for (char c : code) {
				String tmp = util.getSubfieldData(df, c);
				if (tmp == null || tmp.length() == 0) {
					continue;
				}
				sortData += " " + tmp;
			}

			// Trims leading spaces and collapses runs of spaces, e.g. " REF 025.3  A1" becomes
			// "REF 025.3 A1".
			sortData = sortData.replaceAll("^[ ]+", "");
			sortData = sortData.replaceAll("[ ]+", " ");
			updateSortData(df, sortData);
		}
	}

	/**
	 * Old '-' subfields are removed so repeated writes do not stack them, and an empty value
	 * becomes a single space so the subfield is always present.
	 */
	private void updateSortData(DataField df, String sortData) {
		for (Subfield sf : df.getSubfields('-')) {
			df.removeSubfield(sf);
		}

		if (sortData == null || sortData.length() == 0) {
			sortData = " ";
		}

		df.addSubfield(Util.marcFactory.newSubfield('-', sortData));
	}

	private void sql_updateImportProcess(int iid, boolean bImported, boolean bMerged) {
		try {
			PreparedStatement ps_import_count = getPreparedStatement("import_count");
			ps_import_count.setInt(1, (bImported) ? 1 : 0);
			ps_import_count.setInt(2, (bMerged) ? 1 : 0);
			ps_import_count.setInt(3, iid);
			ps_import_count.execute();
		} catch (SQLException e) {
		}
	}

	private void sql_setImportStatus(int iid, String status) {
		try {
			PreparedStatement ps_import_status = getPreparedStatement("import_status");
			ps_import_status.setString(1, status);
			ps_import_status.setInt(2, iid);
			ps_import_status.execute();
		} catch (SQLException e) {
		}
	}

	/**
	 * Checks indexing requests in curTime order and marks each done once no record linked to its
	 * items has zIndexed=0; a request with no linked records is done at once. The XML copy is
	 * deleted unless the mode is overlay.
	 */
	public void sql_finalizeImport() {
		ResultSet rs = null;
		ResultSet rsCount = null;

		try {
			rs = getPreparedStatement("req_indexing").executeQuery();
			while (rs.next()) {
				int iid = rs.getInt("iid");

				PreparedStatement ps_req_indexed = getPreparedStatement("req_indexed");
				ps_req_indexed.setInt(1, iid);

				rsCount = ps_req_indexed.executeQuery();
				if (rsCount.next()) {
					int notIndexedCount = rsCount.getInt("notIndexedCount");
					if (notIndexedCount == 0) {
						System.out.println("Request done: " + iid);
						sql_setImportStatus(iid, STATUS_DONE);

						// Remove temp files
						String mode = rs.getString("mode");
						File file = new File(importSrc + iid + ".xml");
						if (mode.compareTo("overlay") != 0 && file.exists()) {
							file.delete();
						}
					}
				}
				// The count result is closed on every pass so only the last one is left for the
				// finally block.
				util.close(rsCount);
			}
		} catch (SQLException e) {
		} finally {
			util.close(rsCount);
			util.close(rs);
		}
	}

	/**
	 * Does nothing for an already purged item; otherwise frees the barcode and logs history,
	 * adding a "deleted" event first unless the item was already deleted or replaced, so an active
	 * item gets two events and a deleted one gets one.
	 */
	private void sql_purgeHolding(int lid, String barcode) {
		try {
			// skip items that are already purged
			String status = util.getItemStatus(lid, barcode);
			if (status.compareTo(ITEM_STAT_PURGED) == 0) {
				return;
			}

			int itemId = util.getItemId(lid, barcode);

			PreparedStatement ps_purge_item = getPreparedStatement("purge_item");
			ps_purge_item.setString(1, UUID.randomUUID().toString());
			ps_purge_item.setInt(2, itemId);

			if (ps_purge_item.executeUpdate() == 1) {
				int uid = Integer.parseInt(importReq.getProperty("uid"));
				if (!status.matches("^(deleted|replaced)$")) {
					util.saveItemHistory(itemId, ITEM_STAT_DELETED, uid, barcode);
				}
				util.saveItemHistory(itemId, ITEM_STAT_PURGED, uid, barcode);
			}
		} catch (SQLException e) {
		}
	}

	private void sql_purgeHolding(DataField holding) {
		int lid = util.getLibraryId(holding);
		String barcode = util.getSubfieldData(holding, 'p');
		sql_purgeHolding(lid, barcode);
	}

	private void consolidateLocations(DataField holding) {
		consolidateLocationCode(holding, 'a');
		consolidateLocationCode(holding, 'b');
	}

	/**
	 * Joins repeated location subfields with ":", e.g. $a X $a Y becomes one $a "X:Y"; an empty
	 * first value leaves the joined string empty, so the next value is not prefixed.
	 */
	private void consolidateLocationCode(DataField field, char code) {
		String locCodes = "";
		for (Subfield sf : field.getSubfields(code)) {
			locCodes += (locCodes.equalsIgnoreCase("")) ? sf.getData() : ":" + sf.getData();
			field.removeSubfield(sf);
		}

		// The location subfield is always added, even when empty
		field.addSubfield(Util.marcFactory.newSubfield(code, locCodes));
	}

	/**
	 * Removes every subfield with the given code from the field.
	 */
	private void removeSubfields(DataField field, char code) {
		for (Subfield sf : field.getSubfields(code)) {
			field.removeSubfield(sf);
		}
	}

	/**
	 * Only "UTF-8", in any case, counts; any other value selects the MARC stream default encoding.
	 */
	private boolean isUTF8File() {
		return importReq.getProperty("charEncScheme").equalsIgnoreCase("UTF-8");

	}

	/**
	 * Appends to one ".mrc" file per request, so bad records from scanning and from importing the
	 * same request collect together, written in the request's input encoding.
	 */
	private void saveBadData(Record r) {
		int iid = Integer.parseInt(importReq.getProperty("iid"));
		String mrc = importSrc + iid + ".mrc";
		MarcWriter writer = null;
		try {
			OutputStream os = new FileOutputStream(mrc, true);
			if (isUTF8File()) {
				writer = new MarcStreamWriter(os, "UTF-8");
			} else {
				writer = new MarcStreamWriter(os);
			}
			writer.write(r);
		} catch (FileNotFoundException ex) {
			Logger.getLogger(Importer.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private void updateInspectingData(RecordImpl record, String tag, String codes) {
		updateInspectingData(record, tag, Util.asSet(codes));
	}
	
	/**
	 * Builds the key from the tag and the codes joined with commas, e.g. "852-" followed by the h
	 * and k codes, and adds this record's values to that key's set; only 852 values are read in
	 * shelving mode.
	 */
	private void updateInspectingData(RecordImpl record, String tag, Set<String> codes) {
		String key = String.format("%s-%s", tag, String.join(",", codes));

		HashSet<String> data = inspectingData.get(key);
		if (data == null) {
			data = new HashSet<>();
			inspectingData.put(key, data);
		}

		boolean shelving = tag.equals("852");
		for (String d : record.getInspectedValues(tag, codes, shelving)) {
			data.add(d);
		}
	}

	/**
	 * Saves one row per key and value; the request id was bound earlier by setRequestParam.
	 */
	private void saveInspectingData() {
		PreparedStatement ps = getPreparedStatement("save_inspection");
		try {
			for (String key : inspectingData.keySet()) {
				ps.setString(2, key);

				for (String data : inspectingData.get(key)) {
					ps.setString(3, data);
					ps.execute();
				}
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Starts from a fresh map each time, so values from the previous request never carry over.
	 */
	private void loadInspectingData() {
		inspectingData = new Hashtable<>();

		PreparedStatement ps = getPreparedStatement("load_inspection");
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String key = rs.getString("name");
				String data = rs.getString("data");

				HashSet<String> hs = inspectingData.get(key);
				if (hs == null) {
					hs = new HashSet<>();
					inspectingData.put(key, hs);
				}
				hs.add(data);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Adds the count to the request's cBad; the request id was bound earlier by setRequestParam.
	 */
	private void updateVetoCount(int count) {
		PreparedStatement ps = getPreparedStatement("rec_vetoed");
		try {
			ps.setInt(1, count);
			ps.execute();
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * For each field with a non-empty $p, validateLocation rewrites its location so the library id
	 * can be resolved, and one opl_deletedItem row is written per deletion pair, e.g. 3 barcodes
	 * and 2 pairs give 6 statements.
	 */
	private void delete(List<VariableField> holdings) {
		if (deletionParam.isEmpty()) {
			return; // no deletion request to queue the barcodes in
		}
		PreparedStatement ps = getPreparedStatement("delete_barcode");
		try {
			for (VariableField f : holdings) {
				String barcode = ((DataFieldImpl)f).getSubfieldData('p', true);
				if (barcode.equals("")) {
					continue;
				}

				DataField h = (DataField) f;
				validateLocation(h);
				int lid = util.getLibraryId(h);

				for (int[] d : deletionParam) {
					ps.setInt(1, d[0]);
					ps.setInt(2, d[1]);
					ps.setString(3, barcode);
					ps.setInt(4, lid);
					ps.execute();
				}
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Queues the barcodes of all the record's 852 fields.
	 */
	private void delete(Record r) {
		delete(r.getVariableFields("852"));
	}
	
}
