package com.soldano.tools;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;

/**
 * Posts the records written since the last pass to the site's Solr core. The queue is cleared
 * only when Solr has taken every change; otherwise the changes are rolled back and the queue is
 * kept for the next pass, so a Solr that is down does not stop the daemon.
 */
public class Indexer {

	private Util util;
	private OPALSParser parser;
	private SolrDocPoster poster;
	private IndexQueue queue;

	public Indexer(Util util) throws SQLException, IOException {
		this.util = util;
		parser = new OPALSParser(util);
		poster = new SolrDocPoster(util.getSolrUrl());
		queue = new IndexQueue(util);
	}

	public void run() {
		// libraries may have changed since the last pass
		try {
			parser.refreshF852abMap();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		boolean ok = true;
		for (int rid : queue.getRIDs()) {
			// a record whose file is gone gives no documents and is only deleted
			List<SolrInputDocument> docs = parser.parseSolrDocs(rid);
			ok = poster.deleteDocByRid(rid) && (docs.isEmpty() || poster.update(docs));
			if (!ok) {
				break;
			}
		}
		if (ok && poster.commit()) {
			util.clearIndexQueue();
		} else {
			poster.rollback();
		}
	}
}
