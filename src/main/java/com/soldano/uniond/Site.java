/*
 * Wraps one configured site and runs its daemon jobs in a fixed order: imports, erasing, index
 * update, indexing, one export request and the statistics reports. A null config path leaves the
 * site inactive and builds none of the workers. All workers share one Util made from the config
 * file. While run works, a small JavaScript file under the web root holds the server name, and the
 * file is emptied afterwards, including when a step throws.
 */
package com.soldano.uniond;

import com.soldano.tools.Date;
import com.soldano.tools.Indexer;
import com.soldano.tools.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

public class Site {

    public static final String CONF_DIR = "/etc/opals/conf/";
    public static final String WORKING_SITE = "working_site.js";
    /**
     * Full path of the working_site.js file, set from the web root only when a config path is
     * given.
     */
    private String working_site;

    private String config_file;
    private boolean active;
    private Util util;
    private Indexer indexer;
    private Importer importer;
    private Eraser eraser;
    private Exporter exporter;
    private Report report;

    public Site(String conf_file) throws SQLException, IOException
    {
	setParam(conf_file);
    }

    public Site(File conf_file) throws SQLException, IOException
    {
	setParam(conf_file.getPath());
    }

    /**
     * With a non-null path the site starts active and all workers are built. The Exporter and
     * Report constructors register their queries here. With null, only active is set, to false.
     */
    private void setParam(String conf_file) throws SQLException, IOException
    {
	config_file = conf_file;
        if(config_file != null){
            active = true;
            util = new Util(config_file);
            indexer = new Indexer(util);
            importer = new Importer(util);
            eraser = new Eraser(util);
            exporter = new Exporter(util);
            report = new Report(util);
            working_site = util.getWebRoot() + "/htdocs/js/"
	      + WORKING_SITE;
        }
        else{
            active = false;
        }
    }

    public void activate()
    {
        active = true;
    }

    public void deactivate()
    {
        active = false;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Overwrites the file with content. Errors are printed and not thrown, so run continues when
     * the web root cannot be written.
     */
    private void write(String content, String file)
    {
	FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            bw.close();
        }
        catch(Exception e){
            System.err.println("Error: " + e.getMessage());
        }
	finally{
	    if(fw != null){
		try {
		    fw.close();
		}
		catch(IOException e){
		    e.printStackTrace();
		}
	    }
	}
    }

    //////////////////////////////////////////////////////////////////
    /////////////////  daemon code ///////////////////////////////////
    public void run()
       throws SQLException, ClassNotFoundException, IOException
    {
        System.out.println(Date.std_datetime() + ": " + config_file);

        // store site info in working_site.js under the web root
	String content = "working_site='" + util.getServerName()
	    + "';";
	// The server name is written before the connection and the jobs start.
	write(content, working_site);

        try {
            util.makeConnection();
            importer.scanRequests();
            importer.processRequests();
            eraser.run();
            // updateZindex runs only when Util reports no active imports.
            if(util.getActiveImportCount() == 0){
                util.updateZindex();
            }
            importer.sql_finalizeImport();
            indexer.run();
            // Each daemon run exports at most one request.
            exporter.run();
            report.run();
        } finally {
            // empty out working_site.js under the web root, also when a step failed
            write("working_site='';", working_site);
        }
    }
}
