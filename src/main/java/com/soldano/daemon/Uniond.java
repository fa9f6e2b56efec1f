/*
 * Runs a daemon loop over site configuration files. main reads the config directory and the delay
 * from system properties and calls run forever. Each run rescans the directory, keeps one Site per
 * file name whose properties have type "union", calls run on every kept site, then sleeps. All
 * sites are deactivated first, those whose file still qualifies are reactivated or newly created,
 * and any left inactive are removed, so a deleted or retyped file drops its site on the next pass.
 */
package com.soldano.daemon;

import com.soldano.uniond.Site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Uniond {

  /**
   * Keyed by config file name, which is how a rescan finds the Site to reactivate.
   */
  private Hashtable<String,Site> sites;
  private File conf_dir;
  private int delay = 60000;

  public Uniond(String confdir, int delay) {
    this.sites = new Hashtable<String,Site>();
    this.conf_dir = new File(confdir);
    this.delay = delay;
  }

  private void updateSites() {
    Properties p;
    // deactivate current sites
    Iterator<Map.Entry<String,Site>> it = sites.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String,Site> pair = it.next();
      Site s = pair.getValue();
      s.deactivate();
    }
    // update sites
    p = new Properties();
    try {
      // listFiles returns null when the directory is missing or unreadable. The resulting
      // NullPointerException is swallowed, and because every site was just deactivated, the
      // removal step below then drops them all.
      for (File f : conf_dir.listFiles()) {
        if (f.isFile()) {
          // The Properties object is reused, so clearing it keeps one file's type from carrying
          // over to the next.
          p.clear();
          try {
            try (FileInputStream in = new FileInputStream(f)) {
              p.load(in);
            }
            String type = p.getProperty( "type" );
            if ((type != null) && ( type.compareTo("union") == 0 )) {
              final String fname = f.getName();
              if (sites.containsKey(fname)) {
                sites.get(fname).activate();
              } else {
                // If constructing a new Site throws, nothing is stored and the file is tried again
                // on the next pass.
                sites.put(fname,new Site(f));
              }
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException  e) {
            e.printStackTrace();
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (NullPointerException e) {
    }
    // remove inactive sites
    if (sites != null && sites.size() > 0) {
      Enumeration<String> k = sites.keys(); 
      while( k.hasMoreElements() ) {
        final String cf = k.nextElement();
        Site s = sites.get(cf);
        if (!s.isActive()) {
          sites.remove(cf);
        } 
      }
    }
  }


  private void run() {
    updateSites();
    try { 
      Enumeration<String> k = sites.keys(); 
      System.out.println("run(): number of sites: "+sites.size());
      while( k.hasMoreElements() ) {
        final String cf = k.nextElement();
        // A site that fails is only printed, so the sites after it and the sleep still run.
        try {
          sites.get(cf).run();
        } catch (SQLException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      System.gc();
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    String confdir = System.getProperty("opals.confd");
    if (confdir == null) {
      System.err.println("WARNING: Missing config directory. Using \"/etc/opals/conf/\".");
      confdir = "/etc/opals/conf/";
    }
    String d = System.getProperty("opals.delay");
    int delay;
    try {
      // The property is in seconds, so "30" gives 30000 ms. A missing or non-numeric value makes
      // parseInt throw, and the delay falls back to 60000.
      delay = Integer.parseInt(d) * 1000;
    } catch (NumberFormatException e) {
      delay = 60000;
    }
    Uniond opalsd = new Uniond(confdir,delay);
    while (true) {
      opalsd.run();
    }
  }

}
