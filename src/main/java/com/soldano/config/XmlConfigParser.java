package com.soldano.config;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML configuration file such as
 * &lt;field name="title" tag="245" subfieldIncl="a,b" subfieldExcl="" sfConcatStr=" " firstFieldOnly="0"/&gt;
 * into one ConfigParam per element under the root.
 */
public class XmlConfigParser {

    /**
     * A file that cannot be read or parsed is printed and gives an empty list.
     */
    public ArrayList<ConfigParam> read(String file) {
        ArrayList<ConfigParam> params = new ArrayList<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(file))
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    params.add(new ConfigParam((org.w3c.dom.Element) nodes.item(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
