package com.soldano.tools;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.marc4j.marc.VariableField;

/**
	ISBN: the ISBN found in a text such as "0-306-40615-2 (pbk.)", in compact form (0306406152):
	hyphens and spaces removed, qualifiers dropped.
*/
public class ISBN {

	// 13 digits, or 9 digits and a check digit or X, each maybe followed by one hyphen or space
	private static final Pattern ISBN_PATTERN = Pattern.compile(
		"(?<![\\dXx])(?:(?:\\d[\\- ]?){12}\\d|(?:\\d[\\- ]?){9}[\\dXx])(?![\\dXx])");

	private String compact;

	public ISBN (String text) {
		compact = find(text);
	}

	// null when the text holds no ISBN
	public String compactFormat () {
		return compact;
	}

	// The first ISBN of the text, without its hyphens and spaces.
	private static String find (String text) {
		if (text == null) return null;
		Matcher m = ISBN_PATTERN.matcher(text);
		return m.find() ? m.group().replaceAll("[\\- ]", "").toUpperCase() : null;
	}

/** -----------------------------------------
	The compact ISBN of an index field, "" when there is none.
-------------------------------------------- */
	public static String extract (String text) {
		String s = find(text);
		return (s == null) ? "" : s;
	}

/** -----------------------------------------
	The compact ISBNs of all 020 $a of a record.
-------------------------------------------- */
	public static Set<String> getStrings (Record rec) {
		Set<String> isbns = new LinkedHashSet<String>();
		for (VariableField f : rec.getVariableFields("020")) {
			for (Subfield sf : ((DataField) f).getSubfields('a')) {
				String s = find(sf.getData());
				if (s != null) isbns.add(s);
			}
		}
		return isbns;
	}

/** -----------------------------------------
	The ISBNs joined for a Solr query isbn:(...), e.g. "0306406152 OR 9780306406157".
-------------------------------------------- */
	public static String getSolrISBNsParam (Set<String> isbns) {
		return String.join(" OR ", isbns);
	}
}
