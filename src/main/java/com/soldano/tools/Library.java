package com.soldano.tools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
	Library: one row of opl_library. Its location is path+code, e.g. /d1/s2/lib; its 852 $a is the
	location's second part and $b its last, so /d1/s2/lib is $a s2 $b lib and /d1/s2 is s2/s2.
	An unknown library leaves lid 0.
*/
public class Library {

	private Util util;
	private HashMap<String, String> row;

	public Library (Util u) throws SQLException {
		util = u;
		row = new HashMap<String, String>();
		String cn = getClass().getSimpleName();
		// Registered once for every Library of this Util.
		if (util.getPreparedStatement(cn, "lid") == null) {
			util.addQuery(cn, "lid", "select * from opl_library where lid=?");
			util.addQuery(cn, "pathcode", "select * from opl_library where concat(path,code)=?");
			util.addQuery(cn, "code", "select * from opl_library where code=?");
		}
	}

	public Library (Util u, String sf852a, String sf852b) throws SQLException {
		this(u);
		set(sf852a, sf852b);
	}

/** -----------------------------------------
	Load the library by id, by location, or by its 852 $a/$b pair.
-------------------------------------------- */
	public void set (int lid) {
		load("lid", String.valueOf(lid), null);
	}

	public void set (String pathcode) {
		load("pathcode", pathcode, null);
	}

	public void set (String sf852a, String sf852b) {
		load("code", sf852b, sf852a);
	}

	// Keeps the first row found (whose $a is sf852a, when given); none leaves lid 0.
	private void load (String qname, String value, String sf852a) {
		row.clear();
		ResultSet rs = null;
		try {
			PreparedStatement ps = util.getPreparedStatement(getClass().getSimpleName(), qname);
			ps.setString(1, value);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getString(i));
				}
				if (sf852a == null || sf852a.equalsIgnoreCase(get852a())) {
					return;
				}
				row.clear();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
	}

	public int lid () {
		String lid = row.get("lid");
		return (lid == null) ? 0 : Integer.parseInt(lid);
	}

	// The value of a column of the row, null when absent.
	public String param (String column) {
		return row.get(column);
	}

	public String location () {
		if (row.isEmpty()) return "";
		return row.get("path") + row.get("code");
	}

	// Number of parts of the location: /d1 is 1, /d1/s2/lib is 3.
	public int getLevel () {
		return location().replaceAll("^/+", "").split("/").length;
	}

	public String get852a () {
		String[] parts = location().split("/");
		return (parts.length > 2) ? parts[2] : "";
	}

	public String get852b () {
		String[] parts = location().split("/");
		return parts[parts.length - 1];
	}

	// Same location as lib, or below it.
	public boolean inSubtreeOf (Library lib) {
		if (lid() == 0 || lib.lid() == 0) return false;
		return location().equals(lib.location()) || location().startsWith(lib.location() + "/");
	}
}
