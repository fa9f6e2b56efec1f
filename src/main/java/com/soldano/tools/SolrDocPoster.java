/*
 * Sends document changes to one Solr server, through an HttpSolrServer client built from the URL
 * given to the constructor. Each public method forwards a single add, delete, commit or rollback
 * call. A SolrServerException or IOException is logged at SEVERE and reported as false instead of
 * being thrown; success returns true. Commit and rollback act on the adds and deletes sent through
 * the same client before them.
 */
package com.soldano.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * Post Document to Solr server
 * 
 */
public class SolrDocPoster {

	/**
	 * The single client that every method uses, set once in the constructor.
	 */
	private HttpSolrServer server = null;

	public SolrDocPoster(String url) throws MalformedURLException {
		server = new HttpSolrServer(url);
	}

	public boolean rollback() {
		boolean retVal = true;
		try {
			server.rollback();
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	public boolean commit() {
		boolean retVal = true;
		try {
			server.commit();
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	public boolean update(SolrInputDocument doc) {
		boolean retVal = true;
		try {
			server.add(doc);
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	public boolean update(Collection<SolrInputDocument> docs) {
		boolean retVal = true;
		try {
			server.add(docs);
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Builds a field query from the number, so rid 42 sends "rid:42". This removes every document
	 * whose rid field matches, not one document by its unique key.
	 */
	public boolean deleteDocByRid(int rid) {
		boolean retVal = true;
		try {
			server.deleteByQuery("rid:" + rid);
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	public boolean deleteDoc(String id) {
		boolean retVal = true;
		try {
			server.deleteById(id);
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * All ids go in one delete request, so a failure returns false for the whole list.
	 */
	public boolean deleteDoc(List<String> idList) {
		boolean retVal = true;
		try {
			server.deleteById(idList);
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * The match-all query "*:*" removes every document in the index.
	 */
	public boolean cleanDb() {
		boolean retVal = true;
		try {
			server.deleteByQuery("*:*");
		} catch (SolrServerException | IOException ex) {
			Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
					null, ex);
			retVal = false;
		}
		return retVal;
	}
}
