package com.soldano.tools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import com.soldano.marc.impl.RecordImpl;

import org.marc4j.marc.Record;

/**
	IndexQueue: the records written since the last Solr indexing, kept in opl_indexQueue (rid, isbn)
	so that the Indexer and every Util see one queue. A record without an ISBN is queued under "".
*/
public class IndexQueue {

	private Util util;

	public IndexQueue (Util u) throws SQLException {
		util = u;
		String cn = getClass().getSimpleName();
		util.addQuery(cn, "add", "insert ignore into opl_indexQueue set rid=?, isbn=?");
		util.addQuery(cn, "rids_isbn", "select distinct rid from opl_indexQueue where isbn=?");
		util.addQuery(cn, "rids", "select distinct rid from opl_indexQueue order by rid");
		util.addQuery(cn, "clear", "delete from opl_indexQueue");
	}

	private PreparedStatement getPreparedStatement (String qname) {
		return util.getPreparedStatement(getClass().getSimpleName(), qname);
	}

	public void add (Record rec) {
		Set<String> isbns = ISBN.getStrings(rec);
		if (isbns.isEmpty()) isbns.add("");
		add(((RecordImpl) rec).getRID(), isbns);
	}

	/** A deleted record is queued under "" alone, so that no ISBN lookup finds it. */
	public void add (int rid) {
		add(rid, Set.of(""));
	}

	private void add (int rid, Set<String> isbns) {
		try {
			PreparedStatement ps = getPreparedStatement("add");
			ps.setInt(1, rid);
			for (String isbn : isbns) {
				ps.setString(2, isbn);
				ps.execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Set<Integer> getRIDs (String isbn) {
		PreparedStatement ps = getPreparedStatement("rids_isbn");
		try {
			ps.setString(1, isbn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return getRIDs(ps);
	}

	public Set<Integer> getRIDs () {
		return getRIDs(getPreparedStatement("rids"));
	}

	private Set<Integer> getRIDs (PreparedStatement ps) {
		Set<Integer> rids = new LinkedHashSet<Integer>();
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			while (rs.next()) {
				rids.add(rs.getInt("rid"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			util.close(rs);
		}
		return rids;
	}

	public void clear () {
		try {
			getPreparedStatement("clear").execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
