package com.soldano.config;

import org.w3c.dom.Element;

/**
 * One element of an XML configuration file: its name attribute and its other attributes.
 */
public class ConfigParam {

    private Element element;

    public ConfigParam(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getAttribute("name");
    }

    /**
     * Returns "" for an attribute that is absent, never null.
     */
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }
}
