package com.soldano.marc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.marc4j.marc.DataField;
import org.marc4j.marc.Subfield;

/**
 * getSubfields(...) returns new lists, so subfields may be removed while walking them.
 */
public class DataFieldImpl extends VariableFieldImpl implements DataField {
	private static final long serialVersionUID = 2796532475264327954L;
	private char ind1;
	private char ind2;
	private List<Subfield> subfields = new ArrayList<>();

	public DataFieldImpl(String tag, char ind1, char ind2) {
		if (tag != null) {
			setTag(tag);
		}
		this.ind1 = ind1;
		this.ind2 = ind2;
	}

	@Override
	public char getIndicator1() {
		return ind1;
	}

	@Override
	public void setIndicator1(char ind1) {
		this.ind1 = ind1;
	}

	@Override
	public char getIndicator2() {
		return ind2;
	}

	@Override
	public void setIndicator2(char ind2) {
		this.ind2 = ind2;
	}

	@Override
	public List<Subfield> getSubfields() {
		return subfields;
	}

	@Override
	public List<Subfield> getSubfields(char code) {
		List<Subfield> list = new ArrayList<>();
		for (Subfield sf : subfields) {
			if (sf.getCode() == code) {
				list.add(sf);
			}
		}
		return list;
	}

	/**
	 * The codes are the characters of the string, or a character class such as "[a-z]".
	 */
	@Override
	public List<Subfield> getSubfields(String codes) {
		List<Subfield> list = new ArrayList<>();
		boolean isClass = codes.length() > 1 && codes.startsWith("[");
		for (Subfield sf : subfields) {
			String code = String.valueOf(sf.getCode());
			if (isClass ? code.matches(codes) : codes.contains(code)) {
				list.add(sf);
			}
		}
		return list;
	}

	@Override
	public String getSubfieldsAsString(String codes) {
		return getSubfieldsAsString(codes, ' ');
	}

	/**
	 * Null when no such subfield exists.
	 */
	@Override
	public String getSubfieldsAsString(String codes, char separator) {
		List<String> data = new ArrayList<>();
		for (Subfield sf : getSubfields(codes)) {
			data.add(sf.getData());
		}
		return data.isEmpty() ? null : String.join(String.valueOf(separator), data);
	}

	@Override
	public Subfield getSubfield(char code) {
		for (Subfield sf : subfields) {
			if (sf.getCode() == code) {
				return sf;
			}
		}
		return null;
	}

	@Override
	public void addSubfield(Subfield sf) {
		subfields.add(sf);
	}

	@Override
	public void addSubfield(int index, Subfield sf) {
		subfields.add(index, sf);
	}

	@Override
	public void removeSubfield(Subfield sf) {
		subfields.remove(sf);
	}

	@Override
	public int countSubfields() {
		return subfields.size();
	}

	@Override
	public boolean find(String pattern) {
		Pattern p = Pattern.compile(pattern);
		for (Subfield sf : subfields) {
			if (sf.getData() != null && p.matcher(sf.getData()).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The checks of MarcFactory.validateDataField, which MarcXmlWriter applies to every field.
	 */
	@Override
	public boolean isValid() {
		if (getTag() == null || ind1 == 0 || ind2 == 0) {
			return false;
		}
		for (Subfield sf : subfields) {
			if (sf.getCode() == 0 || sf.getData() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Data of the first such subfield, "" when there is none.
	 */
	public String getSubfieldData(char code, boolean trim) {
		Subfield sf = getSubfield(code);
		if (sf == null || sf.getData() == null) {
			return "";
		}
		return trim ? sf.getData().trim() : sf.getData();
	}

	/**
	 * Data of all such subfields joined by a space, "" when there is none.
	 */
	public String getSubfieldsData(char code, boolean trim) {
		return String.join(" ", getSubfieldsData(Set.of(String.valueOf(code)), trim, false));
	}

	/**
	 * Data of each subfield whose code is in codes, in field order, empty ones left out. With
	 * shelving (852 call number parts) each value is cut to its first word: "FIC SMI" gives "FIC".
	 */
	public List<String> getSubfieldsData(Set<String> codes, boolean trim, boolean shelving) {
		List<String> list = new ArrayList<>();
		for (Subfield sf : subfields) {
			String data = sf.getData();
			if (data == null || !codes.contains(String.valueOf(sf.getCode()))) {
				continue;
			}
			if (trim) {
				data = data.trim();
			}
			if (shelving) {
				data = data.trim().split("\\s+")[0];
			}
			if (!data.isEmpty()) {
				list.add(data);
			}
		}
		return list;
	}

	public boolean matches(Set<String> values, Set<String> codes, boolean trim, boolean shelving) {
		for (String data : getSubfieldsData(codes, trim, shelving)) {
			if (values.contains(data)) {
				return true;
			}
		}
		return false;
	}

	public boolean matches(Set<String> values, char code, boolean trim, boolean shelving) {
		return matches(values, Set.of(String.valueOf(code)), trim, shelving);
	}

	/**
	 * An 852 with a non-empty $p (barcode).
	 */
	public boolean isValidHolding() {
		return "852".equals(getTag()) && !getSubfieldData('p', true).isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getTag()).append(' ').append(ind1).append(ind2);
		for (Subfield sf : subfields) {
			sb.append(sf.toString());
		}
		return sb.toString();
	}
}
