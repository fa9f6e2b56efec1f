package com.soldano.tools;

import com.soldano.config.RecordType;
import com.soldano.marc.impl.RecordImpl;
import com.soldano.marc.impl.SortedMarcFactoryImpl;
import com.ibm.icu.text.Normalizer;

import info.freelibrary.marc4j.converter.impl.AnselToUnicode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.marc4j.MarcXmlReader;
import org.marc4j.MarcXmlWriter;
import org.marc4j.converter.CharConverter;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
	Util: common utility functions
*/
public class Util {

	static public MarcFactory marcFactory;

	private Properties prop;
	private SQL sql;

	private String importDir;
	private String exportDir;
	private String deletionDir;
	private String recordDir;

	private String solrHost;
	private String solrPort;
	private String solrCore;

	private Runtime runtime; // to run external commands
	private Library library;
	private IndexQueue indexqueue;
	private boolean isUtf8;
	private CharConverter converter;

	public Util (String configFile) throws SQLException, IOException {
		// marcFactory is static, so each new Util replaces the instance shared by all. The readers
		// take the factory that this property names (the library does not find META-INF/services).
		System.setProperty("org.marc4j.marc.MarcFactory", SortedMarcFactoryImpl.class.getName());
		marcFactory = MarcFactory.newInstance();
		prop = new Properties();
		// If reading the config or connecting fails, the error is thrown to the caller. The SQL
		// helper is built first, then the connection is opened, then the queries are registered,
		// and only then is IndexQueue given this Util.
		try (FileInputStream in = new FileInputStream(configFile)) {
			prop.load(in);
			String tmpDir = prop.getProperty("tmpDir");
			String sitecode = prop.getProperty("sitecode");
			String zRootPort = prop.getProperty("zRoot") + "/" + prop.getProperty("zPort");
			// Folders and the Solr core are named after the sitecode. With tmpDir "/tmp" and
			// sitecode "abc", importDir is "/tmp/import/abc/".
			importDir = tmpDir + "/import/" + sitecode + "/";
			exportDir = tmpDir + "/export/" + sitecode + "/";
			deletionDir = tmpDir + "/deletion/" + sitecode + "/";
			recordDir = zRootPort + "/record/" + sitecode + "/";
			solrHost = prop.getProperty("sHost");
			solrPort = prop.getProperty("sPort");
			solrCore = sitecode;
			sql = new SQL(prop);
			makeConnection();
			addQueries();
			indexqueue = new IndexQueue(this);
		}

		runtime = Runtime.getRuntime();
		library = new Library(this);
		isUtf8 = true; // By default use UTF-8 to process files
		converter = new AnselToUnicode(); // This is for MARC-8
	}

/** ---------------------------------------------
	SQL functions
------------------------------------------------ */

	// Make connection to database.	Must be called to initialize the connection
	public Connection makeConnection () throws SQLException {
		return sql.makeConnection(prop);
	}

	public void addQuery (String className, String qName, String q) throws SQLException {
		sql.addQuery(className, qName, q);
	}

	private void addQueries () throws SQLException {
		String cn = getClass().getSimpleName();
		addQuery(cn, "rec", "select rid from opl_item where lid=? && barcode=?");
		addQuery(cn, "tid", "select tid from opl_itemType where lid=? && isDefault=1");
		addQuery(cn, "itCount", "select count(*) as itCount from opl_itemType where lid=? && tid=?");
		addQuery(cn, "item", "select * from opl_item where lid=? && barcode=?");
		addQuery(cn, "add_itemHistory", "insert into opl_itemHistory set itemid=?, event=?, uid=?, note=?");
		addQuery(cn, "add_recordHistory", "insert into opl_recordHistory set rid=?, event=?, uid=?, note=?");
		addQuery(cn, "zDir", "select ceil(rid/1000) as dir from opl_record where zIndexed=0 group by dir");
		addQuery(cn, "zindexed", "update opl_record set zIndexed=1 where zIndexed=0 && curTime<=?");
		addQuery(cn, "rec_index", "update opl_record set zIndexed=0 where rid=?");
		addQuery(cn, "importCount", "select count(*) as cActiveRequest from opl_recordIn where status='accepted'");
		addQuery(cn, "pref", "select value from opl_preference where lid=? && name=?");
	}

	// return the prepared statement for query 'name'
	private PreparedStatement getPreparedStatement (String qname) {
		return getPreparedStatement(this.getClass().getSimpleName(), qname);
	}

	// create statement ---------------------------------------------
	public Statement getStatement () {
		return sql.getStatement();
	}

	public PreparedStatement getPreparedStatement (String cname, String qname) {
		return sql.getPreparedStatement(cname, qname);
	}

/** -----------------------------------------
	Properties.
-------------------------------------------- */

	public Properties getProperties () {
		return prop;
	}

/** -----------------------------------------
	Path to folders (may not exist at the execution time).
-------------------------------------------- */

	public String getImportDir () {
		return importDir;
	}

	public String getExportDir () {
		return exportDir;
	}

	public String getDeletionDir () {
		return deletionDir;
	}

	public String getRecordDir () {
		return recordDir;
	}

/** -----------------------------------------
	Close a ResultSet object.
-------------------------------------------- */
	public void close (ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// A failure while closing is ignored.
			}
		}
	}

/** -----------------------------------------
	Replace accented characters by their unaccented equivalents, remove trailing, leading, consecutive spaces and lowercase the result.
	rtype: string
-------------------------------------------- */
	public String normalizeString (String value) {
		// For example, "  Café   Noir " becomes "cafe noir".
		if (value == null) return null;
		return StringUtils.normalizeSpace(StringUtils.stripAccents(value)).toLowerCase();
	}

/** -----------------------------------------
	Create a folder in the job repository (if not already existing).
	Note: mkdirs() create also parents dir when needed
	@param String directory: directory to be created
	@rtype: boolean (whether the folder is actually created or not)
-------------------------------------------- */
	public boolean createDirs (String directory) {

		File file = new File(directory);
		boolean f_exists = file.exists();

		// if the 'file exists but it is not a directory, remove it
		if (f_exists && file.isFile()) {
			// A regular file at the path is deleted to make room for the folder.
			file.delete();
			f_exists = false;
		}

		// if the file does not exist, make it!
		if (!f_exists) {
			f_exists = file.mkdirs();
		}

		// chown and chmod run on a folder that already existed, not only on a new one. True means
		// the folder exists afterwards.
		if (f_exists) {
			chown(directory);
			chmod(directory);
		}

		return f_exists;
	}

	// Get the parent directory of a XML file
	// @param int rid: rid
	// @return String: parent dir (made sure it exists)
	public String parentDirectory (int rid) {
		// Records are grouped 1000 per folder by rounding rid/1000 up, the same rule as the zDir
		// query. Rids 1 to 1000 go to folder 1 and 1001 to 2000 to folder 2, so rid 1500 lives in
		// recordDir + "2/1500.xml".
		String pDir = recordDir + Math.round(Math.ceil(rid/1000.0));
		if (createDirs(pDir)) {
			return pDir;
		}else{
			return null;
		}
	}

	// Public function to return the absolute pathname to the XML file
	// if parent directory does not exist, the directory will be make.
	// @param int rid: rid
	// @return String: absolute pathname
	public String pathname (int rid) {
		if (rid <= 0) {
			System.err.println( "pathname [ERROR] RID = " + rid );
			// rid must be positive. Otherwise null is returned and no folder is created.
			return null;
		}else{
			return parentDirectory(rid) + "/" + rid + ".xml";
		}
	}

	// rtype: string
	public String pathname (String rid) {
		if (rid != null) {
			try {
				// A non-numeric string gives null rather than an exception.
				int nRid = Integer.parseInt(rid);
				return pathname(nRid);
			}catch (NumberFormatException e) {
				return null;
			}
		}else{
			return null;
		}
	}

	// rtype: string
	public String pathname (Record rec) {
		if (rec != null) {
			// The record must be a RecordImpl, which carries the rid.
			return pathname(((RecordImpl)rec).getRID());
		}else{
			return null;
		}
	}

/** -----------------------------------------
	Get a record object given its rid
	@param int rid: record id
	@return Record: the record read from its XML file
-------------------------------------------- */
	public Record getRecord (int rid) throws FileNotFoundException, UnsupportedEncodingException {
		try {
			return getRecord(rid, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			// Try ISO-8859-1 as a fallback option.
			return getRecord(rid, "ISO-8859-1");
		}
	}

	public Record getRecord (int rid, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
		String filepath = pathname(rid);
		System.out.println("Get record: " + filepath);
		// Only the first record in the file is returned, and a file holding none gives null. A
		// missing file raises FileNotFoundException.
		MarcXmlReader reader = new MarcXmlReader(new InputSource(new InputStreamReader(new FileInputStream(filepath), encoding)));
		if (reader.hasNext()) {
			return reader.next();
		}else{
			return null;
		}
	}

/** -----------------------------------------
	Get the Data of a given subfield code of a data field object
	@param DataField df: data field (eg: 245, 100, ...)
	@param char code: subfield code
	rtype: string
-------------------------------------------- */
	public String getSubfieldData (DataField df, char code) {
		if (df == null) return null;
		Subfield sf = df.getSubfield(code);
		if (sf == null) {
			return null;
		}else{
			return sf.getData();
		}
	}

	public String getSubfieldData (Record rec, String tag, char code) {
		if (rec == null || tag == null) {
			return null;
		}else{
			// Only the first field with this tag is read. The tag must name a data field, since a
			// control field cannot be cast to DataField.
			return getSubfieldData((DataField)rec.getVariableField(tag), code);
		}
	}

/** -----------------------------------------
	Get the title of a record. Subfield 'a' is required.
	Subfield 'b' (or else 'p') is appended if present. Other subfields are ignored.
	If sortData is true, skip the number of leading characters given by indicator 2.
	@rtype: string
-------------------------------------------- */
	public String getTitle (Record rec, boolean sortData) {
		DataField df245 = (DataField) rec.getVariableField("245");
		// first make sure that 245$a is defined.
		if (df245 == null) return null;
		Subfield sf = df245.getSubfield('a');
		if (sf == null) return null;

		String title = sf.getData();
		if (title != null) {
			// Trailing punctuation is removed before the leading characters are skipped.
			title = removeMarcPunctuation(title);
			if (sortData) { // remove the leading characters according to 'ind2'
				// handle a case where ind2 is not numeric
				int ind2 = Character.digit(df245.getIndicator2(),10);
				// A non-digit ind2 counts as 0, so nothing is skipped. With ind2 '4', "The cat"
				// becomes "cat". A title shorter than ind2 is kept whole.
				if (ind2<0 || ind2>9) ind2 = 0;
				if (title.length() >= ind2) {
					title = title.substring(ind2);
				}
			}
		}

		title = title.trim();

		// include subfields 'b' and 'p'
		String tmp = null;
		// Only the first of $b and $p with non-empty data is appended, as "title: part". With
		// neither present, the title is returned alone.
		char code[] = {'b','p'};
		for (char c:code) {
			sf = df245.getSubfield(c);
			if (sf != null) tmp = sf.getData();
			if (tmp != null && tmp.compareTo("") != 0) {
				tmp = removeMarcPunctuation(tmp).trim();
				return title + ": " + tmp;
			}
		}

		// else, return title
		return title;
	}


/** -----------------------------------------
	Get the author of a record. Subfield 'a' is required, other subfields are ignored.
	@rtype: string
-------------------------------------------- */
	public String getAuthor (Record rec) {
		DataField df100 = (DataField) rec.getVariableField("100");
		// first make sure that 100$a is defined.
		if (df100 == null) return null;
		Subfield sf = df100.getSubfield('a');
		if (sf == null) return null;

		String author = sf.getData();
		if (author != null) {
			author = removeMarcPunctuation(author);
			int ind1 = Character.digit(df100.getIndicator1(),10);
			// ind1 is 0 or 1,  If 1: invert 100$a (if possible)
			if (ind1 == 1) {
				// Only a name with exactly one comma is inverted: "Smith, John" with ind1 1
				// becomes "John Smith". A name with more commas keeps its order.
				String[] names = author.split(",");
				if (names.length == 2) {
					names[1] = names[1].replaceFirst("\\s",""); // remove first space occurence
					author = names[1] + " " + names[0];
				}
			}
		}

		return author;
	}

	public String removeMarcPunctuation (String s) {
		if (s == null) return null;
		// Only the trailing run of punctuation and spaces is removed: "Smith, John. /" becomes
		// "Smith, John". Punctuation inside the string is kept.
		return s.replaceAll("[\\p{Punct} ]+$","");
	}

/** -----------------------------------------
	Find a record in DB given a holding (data) field
	@param df: data field (eg: available 852.)
	@rtype: org.marc4j.marc.Record
-------------------------------------------- */
	public Record getRecordInDb (DataField holding) {

		// getLibraryId also sets the shared current library. The lid is 0 when 852$a or $b is
		// missing, and the lookup then runs with 0.
		int lid = getLibraryId(holding);

		String barcode = getSubfieldData(holding, 'p');
		ResultSet rs = null;
		try {
			PreparedStatement ps_rec = getPreparedStatement("rec");
			ps_rec.setInt(1, lid);
			ps_rec.setString(2, barcode);
			rs = ps_rec.executeQuery();

			if (rs.first()) {
				int rid = rs.getInt("rid");
				System.out.println("Record in DB: " + rid);
				return getRecord(rid);
			}else{
				return null;
			}

		}catch (SQLException | FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(rs);
		}
	}


/** -----------------------------------------
	Get the Solr core of this site; getSolrUrl returns http://SOLR_HOST:SOLR_PORT/solr/SOLR_CORE
	@rtype: string
-------------------------------------------- */
	public String getSolrCore () {
		return solrCore;
	}

	public String getSolrUrl () {
		return String.format("http://%s:%s/solr/%s", solrHost, solrPort, solrCore);
	}

/** -----------------------------------------
	Get set of identical records in OPALS given a new Record.
	@rtype: Set<Record>
-------------------------------------------- */
	public Set<Record> getIdenticalRecords (Record rec) throws IOException {

		Set<Record> rList = new HashSet<Record>();
		Set<Integer> ridSet = new HashSet<Integer>();

		// 1. get ISBN from the new import
		Set<String> isbns = ISBN.getStrings(rec);
		if (isbns.isEmpty()) {
			return rList; // without an ISBN nothing is identical, and Solr refuses "isbn:()"
		}
		String solr_isbns = ISBN.getSolrISBNsParam(isbns);

		// 2. get the identical records in OPALS
		OPALSForm f = OPALSForm.opalsform()
			.add("fq", "db:main")
			.add("fl", "rid")
			.add("start", 0)
			.add("rows", 4096)
			.add("q", String.format("isbn:(%s) NOT format:(ebook)", solr_isbns));

		try {
			// 2.1 querying by solr
			// 2.1.1 query solr
			OPALSDocument d = OPALSDocument.getDocument(getSolrUrl()+"/select/", f.form());
			String[] rids = d.get("str","name","rid");
			for (int i=0; i<rids.length; i++) {
				ridSet.add(Integer.valueOf(rids[i]));
			}

			// 2.1.2 query indexqueue
			for (String isbn : isbns) {
				// Rids from Solr and from the index queue are merged in one set, so a record found
				// by both is read only once.
				ridSet.addAll(indexqueue.getRIDs(isbn));
			}

			// 2.1.3 obtain rec from rids
			for (Integer i : ridSet) {
				Record r;
				try {
					r = getRecord(i);
				} catch (FileNotFoundException e) {
					continue; // a deleted record whose documents are not yet removed from Solr
				}
				// A rid whose file holds no record is skipped.
				if (r != null) {
					rList.add(r);
				}
			}

			if (rList.size() > 1) { // for debugging
				System.out.println(String.format("New ISBNs: %s => matched %d record(s)...", solr_isbns, rList.size()));
			}

		} catch (SAXException e) {
			throw new IOException(e);
		}

		return rList;
	}

/** -----------------------------------------
	Return if the two records are the same or not.
	@param nRec new record
	@parram eRec existing record
	@mergeOpt processing option
	@rtype boolean
-------------------------------------------- */
	public boolean isMergeable (Record nRec, Record eRec, String mergeOpt) {

		String nType = RecordType.getType(nRec);
		String eType = RecordType.getType(eRec);

		// if item types are different, return false
		if (!nType.equals(eType)) {
			return false;
		}

		// With "ISBN only", a matching record type is enough. Otherwise the titles must match
		// after normalizing, and the authors are compared only when both records have one.
		if (mergeOpt.compareTo("ISBN only") == 0) {
			return true;
		}

		// if the title is different, return false
		String nTitle = getTitle(nRec, false);
		String eTitle = getTitle(eRec, false);
		// Without 245$a on both sides, records are never mergeable unless the option is "ISBN
		// only".
		if (nTitle == null || eTitle == null) return false;
		nTitle = normalizeString(nTitle);
		eTitle = normalizeString(eTitle);
		if (!nTitle.equals(eTitle)) return false;

		// if author is defined and is different return false
		String nAuthor = normalizeString(getAuthor(nRec));
		String eAuthor = normalizeString(getAuthor(eRec));
		if ( nAuthor != null && eAuthor != null && !nAuthor.equals(eAuthor)) return false;

		System.out.println("Records are mergeable.");
		return true;
	}

/** -----------------------------------------
	Get the library from a new copy.
	@param df: data field (eg: available 852.)
	@param rtype: Library
-------------------------------------------- */
	public Library getLibrary (DataField holding) throws SQLException {
		//	attempt to identify the potential site
		String sf852_a = getSubfieldData(holding, 'a');
		String sf852_b = getSubfieldData(holding, 'b');

		//	exit early if we cannot retrieve 852$a and 852$b
		if (sf852_a == null || sf852_b == null) return null;
		// Unlike the other lookups, this returns a new Library and leaves the current one
		// untouched.
		return new Library(this, sf852_a, sf852_b);
	}

/** -----------------------------------------
	Set the current library from a path code and return it.
	@pathcode: library path code
	@rtype Library
-------------------------------------------- */
	public Library getLibrary (String pathcode) {
		// This changes the single Library held by this Util. Every caller gets the same object, so
		// a later set also changes what earlier callers hold.
		library.set(pathcode);
		return library;
	}


/** -----------------------------------------
	Set the current library from 852$a and 852$b and return its ID (0 if either is missing).
	@param df: data field (eg: available 852.)
	@rtype int
-------------------------------------------- */
	public int getLibraryId (DataField holding) {

		String sf852_a = getSubfieldData(holding, 'a');
		String sf852_b = getSubfieldData(holding, 'b');

		if (sf852_a == null || sf852_b == null) return 0;
		// Same shared Library as getLibrary(String); nothing is changed when either subfield is
		// missing.
		library.set(sf852_a, sf852_b);
		return library.lid();
	}

/** -----------------------------------------
	Normalize the barcode (852$p): trim it and put all letters in uppercase.
	@param DataField df: 852 data field
	@rtype: String
-------------------------------------------- */
	public String normalizeBarcode (DataField holding) {
		Subfield sf852_p = holding.getSubfield('p');
		if (sf852_p == null) return null;
		String barcode = sf852_p.getData();
		if (barcode != null) {
			barcode = barcode.trim().toUpperCase();
			// Update the subfield with the normalized barcode
			sf852_p.setData(barcode);
		}
		return barcode;
	}


/** -----------------------------------------
	Get default item type ID of a library.
	@param Library lib: a library object
	@rtype: item type ID (string)
-------------------------------------------- */
	public String getDefaultItemType (Library lib) {

		ResultSet rs = null;
		try {
			PreparedStatement ps_tid = getPreparedStatement("tid");
			ps_tid.setInt(1, lib.lid());
			rs = ps_tid.executeQuery();

			if (rs.first()) {
				return rs.getString("tid");
			}else{
				// null when the library has no default type or the query fails.
				return null;
			}

		}catch (SQLException e) {
			return null;
		} finally {
			close(rs);
		}
	}

/** -----------------------------------------
	Check whether the item type is valid or not.
	@param Library lib: a library object
	@param String itemType: an item type in OPALS
	@rtype: boolean
-------------------------------------------- */
	public boolean isValidItemType (Library lib, String itemType) {
		ResultSet rs = null;
		try {
			PreparedStatement ps_itCount = getPreparedStatement("itCount");
			ps_itCount.setInt(1, lib.lid());
			ps_itCount.setString(2, itemType);
			rs = ps_itCount.executeQuery();
			if (rs.first()) {
				// The count is read as a boolean, so zero matching types gives false.
				return rs.getBoolean("itCount");
			}else{
				return false;
			}
		}catch (SQLException e) {
			return false;
		} finally {
			close(rs);
		}
	}

/** -----------------------------------------
	Get item id given its barcode.
	@param int lid: library ID
	@barcode String: barcode
	@rtype: int
-------------------------------------------- */
	public int getItemId (int lid, String barcode) {
		ResultSet rs = null;
		try {

			PreparedStatement ps_item = getPreparedStatement("item");
			ps_item.setInt(1, lid);
			ps_item.setString(2, barcode);
			rs = ps_item.executeQuery();
			if (rs.first()) {
				return rs.getInt("itemid");
			}else{
				// 0 means either no such item or a failed query.
				return 0;
			}

		}catch (SQLException e) {
			return 0;
		} finally {
			close(rs);
		}
	}


/** -----------------------------------------
	Get item status given its barcode.
	@param df: data field (eg: available 852.)
	@rtype: String
-------------------------------------------- */
	public String getItemStatus (DataField holding) {

		int lid = getLibraryId(holding);
		String barcode = getSubfieldData(holding, 'p');
		return getItemStatus(lid, barcode);
	}

	// same as above, except instead of a data field, we use lid and barcode
	public String getItemStatus (int lid, String barcode) {

		ResultSet rs = null;
		try {
			PreparedStatement ps_item = getPreparedStatement("item");
			ps_item.setInt(1, lid);
			ps_item.setString(2, barcode);
			rs = ps_item.executeQuery();
			if (rs.first()) {
				return rs.getString("status");
			}else{
				// The status is "" rather than null, both when the item is missing and when the
				// query fails.
				return "";
			}
		}catch (SQLException e) {
			return "";
		} finally {
			close(rs);
		}
	}


/** -----------------------------------------
	Extract the digits of a string made of a single run of at least two digits surrounded by non-digits.
	rtype: string (null if the string does not match)
-------------------------------------------- */
	public String extractYear (String str) {
		if (str != null) {
			// The whole string must hold a single run of two or more digits. "c1998." gives
			// "1998", while "1998-2001" and "5" give null.
			Pattern p = Pattern.compile("[\\D]*([\\d]{2,})[\\D]*");
			Matcher m = p.matcher(str);
			if (m.matches()) {
				return m.group(1);
			}
		}

		return null;
	}

/** -----------------------------------------
	Sets whether the input file is encoded in UTF-8 or not.
	@param is_utf_8: whether the input is UTF-8 or not.
-------------------------------------------- */
	public void setInputEncoding (boolean is_utf_8) {
		// Affects every later call of stripNonValidXMLCharacters on this Util, and so
		// removeBadChar too.
		isUtf8 = is_utf_8;
	}

/** -----------------------------------------
	Strip all invalid XML characters contained in a string. This is especially useful to import files with malformded field codes.
	@param in: dirty string
	@rtype: string
-------------------------------------------- */
	public String stripNonValidXMLCharacters (String in) {
		StringBuffer out = new StringBuffer();

		// Both null and empty input give "", never null.
		if (in == null || "".equals(in)) return "";

		String nfc_str; // normalize the string
		if (!isUtf8) {
			// Input not marked as UTF-8 is taken as MARC-8 and converted to Unicode. Every ESC
			// character is removed before the conversion.
			nfc_str = converter.convert(in.replaceAll("\u001b","")); // remove escape sequence first
		}else{
			nfc_str = in; // just use directly!
		}

		// NFC joins a base letter and its following combining marks into one character where
		// possible, so both branches yield composed text.
		nfc_str = Normalizer.normalize(nfc_str,Normalizer.NFC); // compose characters (NFC)

		for (int i=0; i<nfc_str.length(); i+=Character.charCount(nfc_str.codePointAt(i))) {
			int current = nfc_str.codePointAt(i); // a surrogate pair is one character
			if (isValidXMLCharacters(current)) {
				out.appendCodePoint(current);
			}
		}
		return out.toString();
	}


/** -----------------------------------------
	Return whether a character is XML-acceptable or not. see: http://www.w3.org/TR/xml/#charsets
	@param c: character
	@rtype: boolean
-------------------------------------------- */
	public boolean isValidXMLCharacters (int c) {
		return (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF));
	}


/** -----------------------------------------
	Return the leader field (OPALS version with basic information). from scratch
	@rtype: Leader
-------------------------------------------- */
	public Leader getOpalsLeader (boolean isUnicode) {
		String ldr = "00000nam  2200157 a 4500";
		if (isUnicode) { // character coding scheme (position 9) is 'a' for Unicode, blank for MARC-8
			ldr = "00000nam a2200157 a 4500";
		}
		return marcFactory.newLeader(ldr);
	}


/** -----------------------------------------
	Remove invalid XML characters from a record; fields with invalid tags are removed.
	@param rec
-------------------------------------------- */
	public void removeBadChar (Record rec) {
		String data = rec.getLeader().toString(); // handle leader

		// remove bad characters
		String str = stripNonValidXMLCharacters(data);
		if (data.compareTo(str) != 0) {
			// The leader has a fixed length of 24 characters. When stripping changed it, it is
			// replaced whole by a fresh Unicode leader rather than kept with characters missing.
			rec.setLeader(getOpalsLeader(true));
		}

		// handle control fields
		for (ControlField cf : rec.getControlFields()) {
			String tag = stripNonValidXMLCharacters(cf.getTag());
			// A tag that is not exactly three characters after stripping drops the whole field.
			// Otherwise the tag is left as it was and only the data is cleaned.
			if (tag.length() != 3) {
				rec.removeVariableField(cf);
			}else{
				data = stripNonValidXMLCharacters(cf.getData());
				cf.setData(data);
			}
		}

		// handle data fields
		for (DataField df : rec.getDataFields()) {
			String tag = stripNonValidXMLCharacters(df.getTag());
			if (tag.length() != 3) {
				rec.removeVariableField(df);
			}else{
				// handle indicators
				char ind1 = df.getIndicator1();
				char ind2 = df.getIndicator2();
				if (!isValidXMLCharacters(ind1)) df.setIndicator1(' ');
				if (!isValidXMLCharacters(ind2)) df.setIndicator2(' ');

				// handle subfields
				for ( Subfield sf : df.getSubfields() ) {
					char code = sf.getCode();
					// An invalid subfield code becomes 'a' and an invalid indicator becomes blank,
					// so the field itself is kept.
					if (!isValidXMLCharacters(code)) sf.setCode('a');
					data = stripNonValidXMLCharacters(sf.getData());
					sf.setData(data);
				}
			}
		}
	}


/** -----------------------------------------
	Get number of requests currently accepted and waiting in the staging area.
	@rtype: integer
-------------------------------------------- */
	public int getActiveImportCount () {
		ResultSet rs = null;
		try {
			PreparedStatement ps_importCount = getPreparedStatement("importCount");
			rs = ps_importCount.executeQuery();
			// count(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			return 0;
		} finally {
			close(rs);
		}
	}

/** -----------------------------------------
	Update the field zIndexed of opl_record tables.
	The field specifies whether a record is indexed (zIndexed=1) or not (zIndexed=0).
-------------------------------------------- */
	public void updateZindex () {

		String tsUpdate;
		boolean updated;
		ResultSet rs = null;
		try {
			// get the subfolders (eg: 1, 2, etc) of modified records
			PreparedStatement ps_zDir = getPreparedStatement("zDir");
			rs = ps_zDir.executeQuery();
			// The cutoff is taken before the update runs, so only records changed at or before
			// this moment are marked indexed. A record changed afterwards keeps zIndexed=0 and is
			// picked up on the next run.
			tsUpdate = Date.std_datetime(); // eg: 2014-02-05 11:10:00
			updated = false;

			// The folder numbers are not used. The loop only detects whether any record is still
			// waiting, and no update is issued when none is.
			while( rs.next() ) {
				updated = true;
			}

			if (updated) {
				System.out.print( "SQL update: set zIndexed = 1: " );
				PreparedStatement ps_zindexed = getPreparedStatement("zindexed");
				ps_zindexed.setTimestamp(1, Timestamp.valueOf(tsUpdate));
				ps_zindexed.executeUpdate();
				System.out.println("done.");
			}
		}catch(SQLException e) {
		} finally {
			close(rs);
		}
	}


/** -----------------------------------------
	Run an external command and print its output.
	@param cmd: an array representing the command.
-------------------------------------------- */
	private void runExternalCommand (String[] cmd) {
		Process p = null;
		BufferedReader std_in = null;
		BufferedReader std_err = null;

		try {
			// Standard output is read to its end before the error stream, so the call waits until
			// the command closes its output. The process is destroyed afterwards either way.
			p = runtime.exec( cmd ); // cmd order (an array): command, parameters
			std_in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			std_err = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// print output from the std input
			String line = std_in.readLine();
			while(line != null) {
				System.out.println(line);
				line = std_in.readLine();
			}

			// print output from the error stream
			line = std_err.readLine();
			while(line != null) {
				System.err.println(line);
				line = std_err.readLine();
			}
		}catch (IOException e) {
		}finally {
			if (p != null) p.destroy();
			if (std_in != null) { try { std_in.close(); }catch(IOException e) { } }
			if (std_err != null) { try { std_err.close(); }catch(IOException e) { } }
		}
	}

/** -----------------------------------------
	Return string representation of a record (XML).
	@param rec: a record object
	@rtype: String : XML representation
-------------------------------------------- */
	public static String asXml (Record rec) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Result result = new StreamResult(baos);

		// The stylesheet is loaded from the classpath, relative to Util's package.
		Source stylesheet = new StreamSource(Util.class.getResourceAsStream("namespace-removal.xslt"));

		MarcXmlWriter writer = new MarcXmlWriter(result, stylesheet);
		writer.setIndent(true);
		writer.write(rec);
		writer.close();

		// remove <collection> or </collection> tags
		try {
			// The writer wraps its output in a collection element. Removing it leaves a single
			// record element.
			return baos.toString("UTF-8").replaceAll("</?collection>","").trim();
		}catch (UnsupportedEncodingException e) {
			return null;
		}
	}

/** -----------------------------------------
	Write a MARC record to the record folder and add it to the index queue.
	@param rec: a record object
	@rtype: boolean (ok or not)
-------------------------------------------- */
	public boolean write (Record rec) {

		if (rec == null) {
			System.err.println("ERROR: " + this.getClass().getPackage().getName() + "->write: null record");
			return false;
		}

		// update 005 and remove invalid fields
		((RecordImpl)rec).setF005();
		((RecordImpl)rec).removeInvalidFields();

		// mark the record for reindexing
		boolean marked = addToIndexQueue (rec);
		// Each pathname call goes through createDirs, so the parent folder is checked and
		// chown/chmod run on it again each time. The file is always written as UTF-8, whatever
		// the input encoding was.
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathname(rec)), "UTF-8"))) {

			bw.write(asXml(rec));
			bw.close();

			chown(pathname(rec));
			chmod(pathname(rec));

			// Reached only after the XML was written. On an I/O error the record is not added here
			// and false is returned, as it is when the record could not be marked for reindexing.
			indexqueue.add(rec);

			return marked;
		}catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
			return false;
		}
	}

	// Set the ownership of a pathname (folder or file) to the webserver.
	private void chown (String pathname) {
		String cmd_chown[] = {"/bin/chown", "apache.apache", pathname};
		runExternalCommand(cmd_chown);
	}

	// Set the permissions of a pathname to 664 (file) or 775 (folder).
	private void chmod (String pathname) {
		String mod = "664";
		File file = new File(pathname);
		// The mode depends on what is at the path when called. A missing path or a regular file
		// gets 664.
		if (file.isDirectory()) mod = "775";
		String cmd_chmod[] = {"/bin/chmod", mod, pathname};
		runExternalCommand(cmd_chmod);
	}

	private boolean addToIndexQueue (int rid) { // mark the record in opl_record as not indexed
		try {
			PreparedStatement ps_rec_index = getPreparedStatement( "rec_index" );
			ps_rec_index.setInt( 1, rid );
			ps_rec_index.executeUpdate();
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean addToIndexQueue (Record rec) {
		return addToIndexQueue( ((RecordImpl)rec).getRID() );
	}

	public String getServerName () {
		return prop.getProperty("server_name");
	}

	public String getWebRoot () {
		return prop.getProperty("rootDir");
	}

	public void saveItemHistory (int itemId, String event, int uid, String note) {
		try {
			PreparedStatement ps_add_itemHistory = getPreparedStatement( "add_itemHistory" );
			ps_add_itemHistory.setInt( 1, itemId);
			ps_add_itemHistory.setString( 2, event );
			ps_add_itemHistory.setInt( 3, uid );
			ps_add_itemHistory.setString( 4, note );
			ps_add_itemHistory.execute();
		}catch (SQLException e) {
		}
	}

	public void saveRecordHistory (int rid, String event, int uid, String note) {
		try {
			PreparedStatement ps_add_recordHistory = getPreparedStatement( "add_recordHistory" );
			ps_add_recordHistory.setInt( 1, rid );
			ps_add_recordHistory.setString( 2, event );
			ps_add_recordHistory.setInt( 3, uid );
			ps_add_recordHistory.setString( 4, note );
			ps_add_recordHistory.execute();
		}catch (SQLException e) {
		}
	}

	public void clearIndexQueue () {
		indexqueue.clear();
	}

	// Queue a record whose file was removed, so that the Indexer deletes its documents.
	public void addDeletedToIndexQueue (int rid) {
		indexqueue.add(rid);
	}

	public static Set<String> asSet (String s) {
		// Splits on commas and the spaces around them, and duplicates collapse: "a, b ,a" gives
		// {"a","b"}. s must not be null.
		return new HashSet<String>(Arrays.asList(s.split("\\s*,\\s*")));
	}

	public String getPreferenceByLID (int lid, String pref) {
		PreparedStatement ps = getPreparedStatement( "pref" );
		ResultSet rs = null;
		try {
			ps.setInt( 1, lid);
			ps.setString( 2, pref );
			rs = ps.executeQuery();
			if (rs.first())
				return rs.getString("value");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}

		// "" is returned both when the preference is missing and when the query fails.
		return "";
	}
}
