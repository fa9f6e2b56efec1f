/*
 * Holds one field's indexing settings: the field name, include and exclude sets of subfield codes
 * parsed from comma-separated strings, the separator used to join subfield values, and flags for
 * first-field-only and concatenation order. indexSubfield reads the two sets to decide whether a
 * subfield code goes into the index.
 */
package com.soldano.config;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Index field properties
 */
public class FieldIndexProp {

    private String  fieldName;
    /**
     * Both sets stay null after the no-argument constructor until their setters run, and
     * indexSubfield treats null as empty.
     */
    private LinkedHashSet<Character> subfieldsIncl;
    private LinkedHashSet<Character> subfieldsExcl;
    /**
     * The default is a single space, and the five-argument constructor replaces it with whatever
     * it is given.
     */
    private String  sfConcatStr = " ";
    boolean firstFieldOnly;
    private boolean sfConcatOrder;


    public FieldIndexProp() {
    }

    public FieldIndexProp(final String fieldName,
                          final String sfInclStr,
                          final String sfExclStr,
                          final String sfConStr,
                          final boolean ffo) {

        this.fieldName = fieldName;
        subfieldsIncl = getSubFieldCodeList(sfInclStr);
        subfieldsExcl = getSubFieldCodeList(sfExclStr);
        this.sfConcatStr = sfConStr;
        this.firstFieldOnly = ffo;
    }

    /**
     * Determine if given subfield code is part of index, according to given configuration
     */
    public boolean indexSubfield(final char sfCode) {
        // The include set is checked first; otherwise a non-empty exclude set admits every code it
        // does not list. With include {a} and an empty exclude set, 'b' gives false; with an empty
        // include set and exclude {x}, 'b' gives true and 'x' false; a code in both sets gives
        // true.
        return ((subfieldsIncl != null && subfieldsIncl.contains(sfCode) )||
                (subfieldsExcl != null && !subfieldsExcl.isEmpty() && !subfieldsExcl.contains(sfCode)));
    }

    public String getFieldName() { return fieldName; }

    public Set<Character> getSubfieldsIncl() { return subfieldsIncl; }

    public Set<Character> getSubfieldsExcl() { return subfieldsExcl; }

    public String getSfConcatStr() { return sfConcatStr; }

    public boolean isFirstFieldOnly() { return firstFieldOnly; }

    public void setSfConcatStr(String sfc) { this.sfConcatStr = sfc; }

    public void setFirstFieldOnly(boolean ffo) { this.firstFieldOnly = ffo; }

    public void setFieldName(String fName) { this.fieldName = fName; }

    public void setSubfieldsIncl(String sfInclStr) {
        this.subfieldsIncl = getSubFieldCodeList(sfInclStr);
    }

    public void setSubfieldsExcl(String sfExclStr) {
        this.subfieldsExcl = getSubFieldCodeList(sfExclStr);
    }

    /**
     * Parse given comma separated string to LinkedHashSet of subfield codes
     * @param sfListStr comma separated subfield codes
     * @return LinkedHashSet of subfield codes
     */
    private LinkedHashSet<Character> getSubFieldCodeList(final String sfListStr) {
        final LinkedHashSet<Character> sfCodeSet = new LinkedHashSet<>();
        final String[] sfCodeArr = sfListStr.split("\\,");
        for (String s : sfCodeArr) {
            // Only one-character tokens are kept, in first-seen order, so "a,b,cd, e" yields {a,
            // b}, dropping "cd" and " e", while an empty string yields an empty set.
            if (s.length() == 1) {
                sfCodeSet.add(s.charAt(0));
            }
        }
        return sfCodeSet;
    }

    public boolean isSfConcatOrder() {
        return sfConcatOrder;
    }

    public void setSfConcatOrder(boolean sfConcatOrder) {
        this.sfConcatOrder = sfConcatOrder;
    }

}
