/*
 * Turns one MARC record into Solr input documents: a main document holding every indexed field,
 * plus one subject document per "subject" value and one author document per "author" value. The
 * constructor reads tag-to-field rules from the XML file named by the sIndexConf property and
 * registers the topic query with Util. It also loads the library table into maps from 852 $a/$b
 * keys to path codes and grade sets. parseSolrDocs gathers name/data Field pairs from separate
 * extractors: configured data fields, 521 Lexile and Fountas & Pinnell levels, 526 reading
 * programs, 852 locations and grade notes, 264/260 publication data and database topics. It then
 * unescapes XML entities in each value while building the documents.
 */
package com.soldano.tools;

import com.soldano.config.ConfigParam;
import com.soldano.config.FieldIndexProp;
import com.soldano.config.IndexConfig;
import com.soldano.config.MARCLanguageCode;
import com.soldano.config.RecordType;
import com.soldano.config.XmlConfigParser;
import com.soldano.marc.impl.DataFieldImpl;
import com.soldano.marc.impl.RecordImpl;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrInputDocument;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.marc4j.marc.VariableField;

public class OPALSParser {
	/**
	 * Applied in this order, each as a regex replaceAll over the whole string; "&amp;" comes last
	 * so that "&amp;lt;" gives "&lt;".
	 */
	static String[][] XML_ESCAPE_ARRAY = { { "&quot;", "\"" }, { "&lt;", "<" }, { "&gt;", ">" }, { "&apos;", "'" }, { "&amp;", "&" } };

	/**
	 * Maps a publication subfield code to its Solr field name; the order a, b, c is the order in
	 * which the fields are added.
	 */
	static String[][] PUBLICATION = { { "a", "placePublication" }, { "b", "namePublisher" }, { "c", "datePublication" } };

	/**
	 * Keyed by the 008 literary-form character at position 33; the map is static, so every
	 * instance refills the same map with the same entries.
	 */
	private static HashMap<Character, String> recordLiteraryForm = new HashMap<Character, String>();

	/**
	 * Holds, per MARC tag, the list of FieldIndexProp rules built in the constructor; a tag can
	 * carry several rules, each producing its own Solr field.
	 */
	private IndexConfig config = new IndexConfig();

	/**
	 * Key is a lowercase 852 location key ("a" or "a/b", as built by get852ab), value is the
	 * lowercase library path code; the map is replaced whole by loadLocationData or setF852abMap.
	 */
	private Map<String, String> f852abMap;

	/**
	 * Same keys as f852abMap, but only for libraries whose grades column is non-empty;
	 * getGrade852xFields treats a missing key as no grades.
	 */
	private Map<String, Set<String>> f852abGrades;

	private Util util;

	/**
	 * A location load failure is thrown, so the location maps are always set.
	 */
	public OPALSParser(Util util) throws SQLException {
		this.util = util;

		initRecordLiteraryForm();
		// Path of the XML index config, passed to XmlConfigParser.read as is.
		String sic = util.getProperties().getProperty("sIndexConf");
		// load index field config from the XML config file
		String sfIncl, sfExcl, fieldName, tag, sfConcatStr, firstFieldOnly;
		boolean ffo;

		XmlConfigParser xcp = new XmlConfigParser();
		ArrayList<ConfigParam> cfgParamList = xcp.read(sic);
		for (ConfigParam cfgParam : cfgParamList) {
			fieldName = cfgParam.getName();
			sfIncl = cfgParam.getAttribute("subfieldIncl");
			sfExcl = cfgParam.getAttribute("subfieldExcl");
			sfConcatStr = cfgParam.getAttribute("sfConcatStr");
			firstFieldOnly = cfgParam.getAttribute("firstFieldOnly");
			// firstFieldOnly is true only for the exact attribute value "1"; an absent attribute
			// or any other value gives false.
			ffo = (firstFieldOnly != null) && firstFieldOnly.equals("1");
			tag = cfgParam.getAttribute("tag");

			// add to the IndexConfig object
			FieldIndexProp fip = new FieldIndexProp(fieldName, sfIncl, sfExcl, sfConcatStr, ffo);
			config.add(tag, fip);
		}

		String cn = this.getClass().getSimpleName();
		// Registered under this class's simple name so that getPreparedStatement, which builds the
		// same key, finds it; the single parameter is bound to the record id in getTopicFields.
		util.addQuery(cn, "topics", "select * from opl_topicSuggestion where rid = ? && status = 'active'");

		// load location
		loadLocationData();

	}

	private PreparedStatement getPreparedStatement(String qname) {
		return util.getPreparedStatement(this.getClass().getSimpleName(), qname);
	}

	/**
	 * Replaces only the key-to-pathcode map; f852abGrades keeps its loaded contents.
	 */
	public void setF852abMap(Map<String, String> map) {
		f852abMap = map;
	}

	/**
	 * Reloads both location maps from the database; the new maps take effect only if the whole
	 * load succeeds.
	 */
	public void refreshF852abMap() throws SQLException {
		loadLocationData();
	}

	public List<SolrInputDocument> parseSolrDocs(int rid) {
		Record r = null;
		// A record that cannot be read leaves r null, which the overload below turns into an empty
		// list.
		try {
			r = util.getRecord(rid);
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parseSolrDocs(r);
	}

	public List<SolrInputDocument> parseSolrDocs(Record r) {
		List<SolrInputDocument> docList = new ArrayList<>();

		if(r == null){
			return docList;
		}
		// Assumes a RecordImpl; the id becomes both the main document id and part of every subject
		// and author document id.
		int rid = ((RecordImpl) r).getRID();

		List<Field> fieldList = getDataFields(r);
		fieldList.addAll(getLexileFields(r));

		Field fountasPinnell = getFountasPinnellField(r);
		if (fountasPinnell != null) {
			fieldList.add(fountasPinnell);
		}

		fieldList.addAll(getARLField(r));
		fieldList.addAll(getLocationFields(r));
		fieldList.addAll(getPublicationFields(r));
		fieldList.addAll(getGrade852xFields(r));

		// add active topic suggestions from the database
		try {
			fieldList.addAll(getTopicFields(rid));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// now populate solr documents
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("db", "main");
		doc.addField("id", rid);
		for (Field field : fieldList) {
			doc.addField(field.getName(), unEscapeXml(field.getData()));
		}
		docList.add(doc);

		// add subject docs
		int i = 0;
		for (String sbj : getSubjectList(fieldList)) {
			// Ids are numbered per record in list order, e.g. record 42's third subject gets
			// "sbj_42_2"; duplicate subject strings each get their own document, and authors
			// follow the same scheme with "aut_".
			String sbjId = String.format("sbj_%s_%d", rid, i++);
			SolrInputDocument sbjDoc = new SolrInputDocument();
			sbjDoc.addField("id", sbjId);
			sbjDoc.addField("db", "subject");
			sbjDoc.addField("rid", rid);
			sbjDoc.addField("subject_grp", unEscapeXml(sbj));
			docList.add(sbjDoc);
		}

		// add author docs
		i = 0;
		for (String auth : getAuthorList(fieldList)) {
			String authId = String.format("aut_%s_%d", rid, i++);
			SolrInputDocument authDoc = new SolrInputDocument();
			authDoc.addField("id", authId);
			authDoc.addField("db", "author");
			authDoc.addField("rid", rid);
			authDoc.addField("author_grp", unEscapeXml(auth));
			docList.add(authDoc);
		}

		return docList;
	}
	
	    /**
	     * Returns null for null input; the entity strings hold no regex metacharacters, so
	     * replaceAll matches them literally.
	     */
	    private String unEscapeXml(String str) {
	        if (str == null) {
	        	return null;
            }
	        for (String[] s : XML_ESCAPE_ARRAY) {
	        	str = str.replaceAll(s[0], s[1]);
            }
	        return str;
	    }

	/**
	 * Takes 008 characters 35–37 when the data has at least 38 characters; with no 008, the empty
	 * string is looked up in MARCLanguageCode.
	 */
	private String getLanguageCode(Record r) {
		String lCode = "";
		ControlField f008 = (ControlField) r.getVariableField("008");
		if (f008 != null) {
			lCode = f008.getData();
			if (lCode.length() > 37) {
				lCode = lCode.substring(35, 38);
			}
		}
		return MARCLanguageCode.getCode(lCode);
	}

	private void initRecordLiteraryForm() {
		recordLiteraryForm.put('0', "nonFiction");
		recordLiteraryForm.put('1', "fiction");
		recordLiteraryForm.put('c', "comicStrips");
		recordLiteraryForm.put('d', "dramas");
		recordLiteraryForm.put('e', "essays");
		recordLiteraryForm.put('f', "novels");
		recordLiteraryForm.put('h', "humor");
		recordLiteraryForm.put('i', "letters");
		recordLiteraryForm.put('j', "shortStories");
		recordLiteraryForm.put('m', "mixedDorms");
		recordLiteraryForm.put('p', "poetry");
		recordLiteraryForm.put('s', "speeches");
		recordLiteraryForm.put('u', "unknown");
	}

	/**
	 * Defaults to 'u' ("unknown") when 008 is absent or shorter than 34 characters; a position-33
	 * character not in the map gives null.
	 */
	private String getRecLiteraryForm(Record r) {
		char lCode = 'u';
		VariableField f008 = r.getVariableField("008");
		if (f008 != null) {
			String f008Data = ((ControlField) f008).getData();
			if (f008Data.length() > 33)
				lCode = f008Data.charAt(33);
		}
		return recordLiteraryForm.get(lCode);
	}

	private List<String> getRecFormat(Record r) {
		List<String> recFormat = new ArrayList<>();
        recFormat.add(RecordType.getType(r));
		return recFormat;
	}

	/**
	 * Emits rid, language, literaryForm and the format entries before walking the data fields, so
	 * these lead the list.
	 */
	private List<Field> getDataFields(Record r) {
		List<Field> fieldList = new ArrayList<>();

		String langCode = getLanguageCode(r);
		String litForm = getRecLiteraryForm(r);

		fieldList.add(new Field("rid", "" + ((RecordImpl) r).getRID()));
		fieldList.add(new Field("language", langCode));
		fieldList.add(new Field("literaryForm", litForm));

		for (String fmt : getRecFormat(r)) {
			fieldList.add(new Field("format", fmt));
		}

		String dataStr;
		char ind2;
		// Holds the field names already filled by a firstFieldOnly rule; it is shared across tags,
		// so a name configured on two tags is taken from whichever field comes first in the
		// record.
		HashSet<String> firstFieldOnly = new HashSet<String>();
		for (DataField df : r.getDataFields()) {
			String tag = df.getTag();
			List<FieldIndexProp> fipList = config.getIndexProp(tag);
			if (fipList == null) {
				continue;
			}
			for (FieldIndexProp fip : fipList) {
				// Once a firstFieldOnly config field has been seen, later fields are skipped. The
				// first field counts even when it produced no text, because it is marked below
				// either way.
				if (firstFieldOnly.contains(fip.getFieldName())) {
					continue;
				}

				dataStr = getDataFieldStr(fip, df);
				// 852 rules are kept even with empty text, so each 852 yields an entry for every
				// rule configured on that tag.
				if (!dataStr.isEmpty() || tag.compareTo("852") == 0) {
					ind2 = df.getIndicator2();
					// Indicator 2 '1'–'9' gives the count of nonfiling characters; e.g. ind2 '4'
					// turns "The cat" into "cat", while text no longer than the count is left
					// whole.
					if ("title_sort".equals(fip.getFieldName()) && (ind2 > '0' && ind2 <= '9')) {
						if (dataStr.length() > (ind2 - '0')) {
							dataStr = dataStr.substring(ind2 - '0');
						}
					} else if ("datePublication".equals(fip.getFieldName())) {
						// Adds a digits-only sort companion, e.g. "c1999." gives "1999"; the
						// datePublication value itself is still added below.
						fieldList.add(new Field("datePubSort", dataStr.replaceAll("\\D", "")));
					} else if ("isbn_first".equals(fip.getFieldName()) || "isbn".equals(fip.getFieldName())) {
						dataStr = ISBN.extract(dataStr);
					}
                    fieldList.add(new Field(fip.getFieldName(), dataStr));
				}

				if (fip.isFirstFieldOnly()) {
					firstFieldOnly.add(fip.getFieldName());
				}
			}
		}
		return fieldList;
	}

	/**
	 * An include list wins over an exclude list: included codes are taken in the rule's code
	 * order, with all occurrences of each. Otherwise the field's subfields are walked in record
	 * order and kept when indexSubfield allows. With both lists empty, the result is empty. Pieces
	 * are joined with sfConcatStr and the whole is trimmed.
	 */
	private String getDataFieldStr(FieldIndexProp fip, DataField df) {
		List<Subfield> sfList;
		String dataStr = "";
		if (!fip.getSubfieldsIncl().isEmpty()) {
			for (char sfCode : fip.getSubfieldsIncl()) {
				sfList = df.getSubfields(sfCode);
				if (sfList != null) {
					for (Subfield sf : sfList) {
						if (!dataStr.isEmpty()) {
							dataStr += fip.getSfConcatStr();
						}
						dataStr += sf.getData();
					}
				}
			}
		} else if (!fip.getSubfieldsExcl().isEmpty()) {
			for (Subfield sf : df.getSubfields()) {
				if (fip.indexSubfield(sf.getCode())) {
					if (!dataStr.isEmpty()) {
						dataStr += fip.getSfConcatStr();
					}
					dataStr += sf.getData();
				}
			}
		}
		return dataStr.trim();
	}

	/**
	 * Any parse failure counts as invalid, including a null string, since the catch takes every
	 * exception.
	 */
	private static boolean isValidPointValue(String pv) {
		try {
			Float.parseFloat(pv);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Only the first 526 whose $a matches the AR pattern and the first whose $a matches the RC
	 * pattern are used, with AR tested first. E.g. $a "Accelerated Reader" $b "MG" $c "4.5" $d
	 * "0.5" $z "123" yields studyPrgm "Accelerated Reader", AR_interestLevel "MG", AR_readingLevel
	 * "4.5", AR_pointValue "0.5" and AR_quizNumber "123".
	 */
	private List<Field> getARLField(Record record) {
		List<Field> arlFieldList = new ArrayList<>();
		List<VariableField> vfList = record.getVariableFields("526");
		int arCount = 0, rcCount = 0;
		Subfield sf;
		String ARflag = "(?i)(.*)(accelerated[\\s]+reader|ar(.*))";
		String RCflag = "(?i)(.*)(reading[\\s]+count|rc(.*))";
		String[][] arlFieldmap = { { "b", "interestLevel" }, { "c", "readingLevel" }, { "d", "pointValue" }, { "z", "quizNumber" } };

		if (vfList != null && !vfList.isEmpty()) {
			for (VariableField vf : vfList) {
				DataField df = (DataField) vf;
				String prefix;
				sf = df.getSubfield('a');
				if (sf == null) {
					continue;
				}

				if (sf.getData().matches(ARflag) && arCount < 1) {
					arlFieldList.add(new Field("studyPrgm", "Accelerated Reader"));
					prefix = "AR_";
					arCount = 1;
				} else if (sf.getData().matches(RCflag) && rcCount < 1) {
					arlFieldList.add(new Field("studyPrgm", "Reading counts"));
					prefix = "RC_";
					rcCount =1;
				} else {
					continue;	//discards all subfields of the same df that studyPrgm is already added
				}

				for (String sfm[] : arlFieldmap) {
					sf = df.getSubfield(sfm[0].charAt(0));
					// Reading level and point value ($c, $d) must parse as floats; $b and $z are
					// copied whenever present.
					if (sf == null || (sfm[0].charAt(0) == 'c' || sfm[0].charAt(0) == 'd') && !isValidPointValue(sf.getData()))  {
						continue;
					}
					arlFieldList.add(new Field(prefix + sfm[1], sf.getData()));
				}
			}
		}
		return arlFieldList;
	}

	/**
	 * Keeps list order and duplicates; the data comes from rules whose configured field name is
	 * "subject".
	 */
	private List<String> getSubjectList(List<Field> fieldList) {
		List<String> sbjList = new ArrayList<>();
		for (Field field : fieldList) {
			if ("subject".equals(field.getName())) {
				sbjList.add(field.getData());
			}
		}
		return sbjList;
	}

	/**
	 * Same as getSubjectList, for fields named "author".
	 */
	private List<String> getAuthorList(List<Field> fieldList) {
		List<String> authList = new ArrayList<>();
		for (Field field : fieldList) {
			if ("author".equals(field.getName())) {
				authList.add(field.getData());
			}
		}
		return authList;
	}

	/**
	 * Uses the first 521 with indicator 1 '8' whose $b mentions "lexile" in any case and whose
	 * trimmed $a holds a digit; the lazy group takes the text before the first digit run. E.g.
	 * "HL650L" gives lexileCode "HL" and lexileMeasure "650", while "650L" gives only the measure.
	 */
	private List<Field> getLexileFields(Record r) {
		List<Field> lexileList = new ArrayList<Field>();
		List<VariableField> vfList = r.getVariableFields("521");
		// split lexile string to its code letter and its measure number, if exists
		// the lexile l is a content based measure of reading comprehension
		Pattern p = Pattern.compile("(.*?)(\\d+).*");

		for (VariableField vf : vfList) {
			DataField df = (DataField) vf;
			char ind1 = df.getIndicator1();
	
			if (ind1 == '8') {
				Subfield sfa = df.getSubfield('a');
				Subfield sfb = df.getSubfield('b');
				if (sfa != null && sfb != null && sfb.getData().matches("(?i:.*lexile.*)")) {
					Matcher m = p.matcher(sfa.getData().trim());
					if (m.find()) {
						if (!m.group(1).isEmpty()) {
                            lexileList.add(new Field("lexileCode", m.group(1)));
						}
                        lexileList.add(new Field("lexileMeasure", m.group(2)));
					}
				}
			}
			// Stops once a field produced a measure; a field that did not match leaves the list
			// empty, so the loop goes on.
			if(lexileList.size()>=1)
				break;
		}
		return lexileList;
	}

	/**
	 * Takes the first 521 with indicator 1 '8' whose $b names Fountas and Pinnell (e.g. "Fountas &
	 * Pinnell" or "F&P", in any case) and whose $a is a single letter, returned upper-cased: $a
	 * "m" gives "M". Returns null when no field qualifies.
	 */
	private Field getFountasPinnellField(Record r) {
		List<VariableField> vfList = r.getVariableFields("521");
		Field fountasPinnell = null;
		for (VariableField vf : vfList) {
			DataField df = (DataField) vf;
			char ind1 = df.getIndicator1();
			
			if (ind1 == '8') {
				Subfield sfa = df.getSubfield('a');
				Subfield sfb = df.getSubfield('b');
				if ((sfb == null) || (!sfb.getData().matches("(?i:.*((Fountas|f)(\\s*)(and|&|&amp;)*(\\s*)(p|Pinnell))).*"))) {
					continue;
				}

				if ((sfa != null) && (sfa.getData().matches("[a-zA-Z]"))) {
					fountasPinnell = new Field("fountasPinnell", sfa.getData().toUpperCase());
				}
			}
			if(fountasPinnell !=null)
				break;
		}
		return fountasPinnell;
	}

	/**
	 * Builds the lookup key for f852abMap: both $a and $b are required, else "" is returned, and
	 * equal values collapse to one. E.g. $a "Dist" $b "Sch1" gives "dist/sch1", and $a "Sch1" $b
	 * "Sch1" gives "sch1".
	 */
	private String get852ab(DataField df) {
		Subfield sfa, sfb;
		String f852ab;

		sfa = df.getSubfield('a');
		sfb = df.getSubfield('b');

		if (sfa == null || sfb == null) {
			return "";
		}

		String f852a = sfa.getData();
		String f852b = sfb.getData();
		if (f852a.equals(f852b)) {
			f852ab = f852a;
		} else {
			f852ab = f852a + "/" + f852b;
		}
		return f852ab.toLowerCase();
	}

	/**
	 * Unmapped 852 keys are reported on stdout and skipped. Each mapped 852 adds its library's
	 * name and id, and every prefix of its path code becomes a searchLocation once:
	 * "/dist/sch1/lib" yields "/dist", "/dist/sch1" and "/dist/sch1/lib".
	 */
	private List<Field> getLocationFields(Record r) {
		List<Field> locList = new ArrayList<>();
		Set<String> locs = new HashSet<>();
		for (VariableField vf : r.getVariableFields("852")) {
			String f852ab = get852ab((DataField) vf);
			String pathcode = f852abMap.get(f852ab);
			if (pathcode == null) {
				System.out.println(f852ab + ": no pathcode.");
				continue;
			}
			Library loc = util.getLibrary(pathcode);
			locList.add(new Field("itemLocationName", loc.param("name")));
			locList.add(new Field("itemLocationID", String.valueOf(loc.lid())));

			// build up locations
			if (!locs.contains(pathcode)) {
				String l = "";
				for (String c : pathcode.split("/")) {
					if (!c.equals("")) {
						l += "/" + c;
						locs.add(l);
					}
				}
			}
		}

		// Iterates a HashSet, so the searchLocation values come out in no set order.
		for (String scope : locs) {
			locList.add(new Field("searchLocation", scope));
		}

		return locList;
	}

	/**
	 * 264 fields take over entirely when any exist; 260 is read only when the record has no 264,
	 * so 264s with no indicator 2 of '1' give no publication fields.
	 */
	private List<Field> getPublicationFields(Record r) {
		List<VariableField> fields = r.getVariableFields("264");

		if (fields.isEmpty())
			return getPublicationFields(r.getVariableFields("260"));
		return getPublicationFields(fields);
	}

	/**
	 * Each of a, b and c is taken from the first field with a non-empty value for that code, so
	 * the three values may come from different fields and each name appears at most once.
	 */
	private List<Field> getPublicationFields(List<VariableField> fields) {

		List<Field> pubList = new ArrayList<>();

		if (fields.isEmpty()) {
			return pubList;
		}

		String s = "";
		String tag = "";
		for (String[] p : PUBLICATION) {

			for (VariableField f : fields) {
				tag = f.getTag();

				// For 264, only indicator 2 '1' (publication) counts; 260 fields are always
				// considered.
				if (tag.compareTo("264") == 0 && ((DataField) f).getIndicator2() != '1')
					continue;

				Subfield sf = ((DataField) f).getSubfield(p[0].charAt(0));

				s = (sf != null) ? sf.getData() : "";
				if (s.isEmpty()) {
					continue;
				}
				pubList.add(new Field(p[1], s));
				break;
			}

		}

		return pubList;
	}

	private List<Field> getGrade852xFields(Record r) {
		List<VariableField> fields = r.getVariableFields("852");
		return getGrade852xFields(fields);
	}

	/**
	 * Each 852 with $x data gives a note "pathcode grades x" with the grades comma-joined;
	 * identical notes from repeated 852s collapse in the set.
	 */
	private List<Field> getGrade852xFields(List<VariableField> fields) {
		List<Field> pc_grades_852x = new ArrayList<>();

		if (fields.isEmpty()) {
			return pc_grades_852x;
		}

		Set<String> notes = new HashSet<>();

		for (VariableField f : fields) {
			DataField df = (DataField) f;
			String f852ab = get852ab(df);
			String pathcode = f852abMap.get(f852ab);
			String grades = (f852abGrades.get(f852ab) == null) ? "" : String.join(",", f852abGrades.get(f852ab));
			String f852x = ((DataFieldImpl) df).getSubfieldsData('x', true).toString();

			if (f852x.isEmpty()) {
				continue;
			}
			String note = String.format("%s %s %s", pathcode, grades, f852x);

			if (!notes.contains(note)) {
				notes.add(note);
			}
		}
		for (String note : notes) {
			pc_grades_852x.add(new Field("grades_852_x", note));
		}
		return pc_grades_852x;
	}

	/**
	 * Builds fresh maps and assigns them only after the result set has been read, so an SQL
	 * failure mid-load leaves the earlier maps in place; rows that map to the same key keep the
	 * last one read.
	 */
	private void loadLocationData() throws SQLException {
		Map<String, String> locs_pc = new HashMap<String, String>();
		Map<String, Set<String>> locs_grades = new HashMap<String, Set<String>>();

		String path;
		Connection conn = util.makeConnection();
		Statement statement = conn.createStatement();
		String sql = "select * from opl_library";
		ResultSet resultSet = statement.executeQuery(sql);
		while (resultSet.next()) {
			path = resultSet.getString("path");
			String code = resultSet.getString("code");
			String grades = resultSet.getString("grades");
			String pathcode = (path + code).toLowerCase();
			String f852ab = get_f852ab(pathcode);

			locs_pc.put(f852ab, pathcode);
			if (!grades.isEmpty()) {
				locs_grades.put(f852ab, Util.asSet(grades));
			}
		}
		resultSet.close();
		statement.close();

		f852abMap = locs_pc;
		f852abGrades = locs_grades;
	}

	/**
	 * Derives the same key that get852ab builds from an 852: the third path segment plus the last
	 * segment, collapsed when they are equal. E.g. "/dist/sch1/lib" splits into "", "dist",
	 * "sch1", "lib" and gives "sch1/lib", while "/dist/sch1" gives "sch1".
	 */
	private String get_f852ab(String pathcode) {
		String f852ab = "";
		String[] codes = pathcode.split("/");
		if (codes.length >= 3) {
			f852ab = codes[2];
		}
		String locCode = codes[codes.length - 1];
		if (!f852ab.equals(locCode)) {
			f852ab += "/" + locCode;
		}
		return f852ab;
	}

	/**
	 * Uses the shared prepared statement registered in the constructor, so that statement is left
	 * open and only the result set is closed; each active row's id becomes a topicID.
	 */
	private List<Field> getTopicFields(int rid) throws SQLException {
		List<Field> topicFieldList = new ArrayList<>();
		PreparedStatement ps = getPreparedStatement("topics");
		ps.setInt(1, rid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			int id = rs.getInt("id");
			topicFieldList.add(new Field("topicID", Integer.toString(id)));
		}
		rs.close();
		return topicFieldList;
	}

	/**
	 * Name/value pair; fields with the same name are gathered into one multi-valued Solr field
	 * when the document is built, in list order.
	 */
	private class Field {
		private String name;
		private String data;

		private Field(String fieldName, String dataStr) {
			this.name = fieldName;
			this.data = dataStr;
		}

		public String getName() {
			return name;
		}

		public String getData() {
			return data;
		}

	}

}
