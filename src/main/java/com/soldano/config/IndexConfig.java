/*
 * Maps each field tag to the FieldIndexProp entries configured for it. Adding under a tag appends
 * to the list already stored, so repeated adds accumulate, and getIndexProp returns null for a tag
 * never added.
 */
package com.soldano.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that lists all properties for indexed field
 */
public class IndexConfig {

    private Map<String, List<FieldIndexProp>> configMap;

    public IndexConfig() {
        configMap = new HashMap<>();
    }

    /**
     * The first add for a tag stores a new list copied from fipList, not fipList itself.
     */
    public void add(String tag, List<FieldIndexProp> fipList){
        List<FieldIndexProp> fipl = configMap.get(tag);
        if (fipl == null){
            fipl = new ArrayList<>();
        }
        fipl.addAll(fipList);
        configMap.put(tag, fipl);
    }

    public void add(String tag, FieldIndexProp fip){
        List<FieldIndexProp> fipList = new ArrayList<>();
        fipList.add(fip);
        this.add(tag, fipList);
    }

    public List<FieldIndexProp> getIndexProp(String tag){
        return configMap.get(tag);
    }
}
