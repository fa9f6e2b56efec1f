/*
 * Rewrites a MARC record in place so its text is in a chosen output encoding and holds only
 * characters that Util accepts as XML-valid. set_converter must run first. It records the input
 * and output encodings (only UTF-8 or ISO-8859-1), the leader coding-scheme character, a marc4j
 * CharConverter and whether to NFC-normalize. convertRecord then passes the leader, control
 * fields, tags, indicators and subfield codes and data through stripNonValidXMLCharacters. Without
 * set_converter, text is only filtered and the leader gets '_'.
 */
package com.soldano.uniond;

import com.soldano.tools.Util;
import com.ibm.icu.text.Normalizer;

import info.freelibrary.marc4j.converter.impl.AnselToUnicode;
import info.freelibrary.marc4j.converter.impl.UnicodeToAnsel;

import java.util.ArrayList;
import java.util.List;

import org.marc4j.converter.CharConverter;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

/**
 * Character Conversion
 * 
 */
public class Converter {

    public static final int USMARC = 1;
    public static final int MARC21 = Converter.USMARC;
    public static final int MARCXML = 2;

    public static final String ENC_ISO_8859_1 = "ISO-8859-1";
    public static final String ENC_MARC_8 = "MARC-8";
    public static final String ENC_UTF_8 = "UTF-8";

    private String in_encoding;
    private String out_encoding;
    /**
     * Leader coding-scheme value for the output: 'a' for UTF-8, a space for ISO-8859-1, and '_'
     * until an output encoding is set.
     */
    private char out_encoding_char;

    private CharConverter charConv;
    
    private boolean normalization_NFC = false;

    private Util util;

    public Converter(Util u) {
        init(u);
    }

    private void init(Util utility) {
        in_encoding = null;
        out_encoding = null;
        out_encoding_char = '_';
        charConv = null;

        util = utility;
    }

    /**
     * Matches case-insensitively and stores the canonical name. Null or any other name returns
     * false and leaves the stored encoding as it was.
     */
    private boolean set_encoding(String encoding, boolean isInput) {
        if (encoding == null) {
            return false;
        }

        String charset = null;
        char encodingChar = '_';

        if (encoding.equalsIgnoreCase(ENC_UTF_8)) {
            charset = ENC_UTF_8;
            encodingChar = 'a';
        } else if (encoding.equalsIgnoreCase(ENC_ISO_8859_1)) {
            charset = ENC_ISO_8859_1;
            encodingChar = ' ';
        } else {
            return false;
        }

        if (isInput) {
            in_encoding = charset;
        } else {
            out_encoding = charset;
            out_encoding_char = encodingChar;
        }

        return true;
    }

    public boolean set_converter(String inEncoding, String outEncoding) {
        final boolean isInput = true;
        boolean supported = this.set_encoding(inEncoding, isInput);
        // The output call sits left of && so it runs even when the input was rejected; both
        // encodings are stored before support is judged.
        supported = this.set_encoding(outEncoding, !isInput) && supported;

        // When input and output encodings are the same, or either is not supported, no converter
        // is used.
        if (!supported
                || in_encoding.equalsIgnoreCase(out_encoding)) {
            charConv = null;
            return false;
        }

        // Pick the character converter for the output encoding
        if (out_encoding.equalsIgnoreCase(ENC_ISO_8859_1)) {
            charConv = new UnicodeToAnsel();
        } else if (out_encoding.equalsIgnoreCase(ENC_UTF_8)) {
            charConv = new AnselToUnicode();
        } else {
            charConv = null;
        }

        // Only UTF-8 output turns on NFC recomposition, so that text leaves
        // stripNonValidXMLCharacters in composed form, for example e followed by U+0301 becomes é.
        if (out_encoding.equalsIgnoreCase(ENC_UTF_8)) {
            normalization_NFC = true;
        } else {
            normalization_NFC = false;
        }

        return true;
    }

    /**
     * Null or empty input gives an empty string. With a converter set, UTF-8 input flagged as
     * converted is NFD-decomposed before conversion, other input goes straight to the converter,
     * and UTF-8 output is NFC-recomposed. The result is then filtered code point by code point.
     */
    private String stripNonValidXMLCharacters(String in, boolean converted) {
        StringBuffer out = new StringBuffer(); // Used to hold the output.

        if (in == null || ("".equals(in))) {
            return ""; // vacancy test.
        }

        String text;

        if (charConv != null) {
            if (in_encoding.equals(ENC_UTF_8)) {
                if (!converted) {
                    text = in; // Not converted.
                } else {
                    text = Normalizer.normalize(in, Normalizer.NFD);
                    text = charConv.convert(text);
                }
            } else {
                text = charConv.convert(in);
            }

            if (normalization_NFC) {
                text = Normalizer.normalize(text, Normalizer.NFC);
            }
        } else {
            text = in; // Not converted.
        }

        // Steps by Character.charCount so that a supplementary character such as U+1F600, stored
        // as two chars, is tested and kept as one code point, not as two lone surrogates.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int current = text.codePointAt(i); // a surrogate pair is one character
            if (util.isValidXMLCharacters(current)) {
                out.appendCodePoint(current);
            }
        }

        return out.toString();
    }

    public void convertRecord(Record rec) {
    	Leader leader = rec.getLeader();
        String data = leader.toString();
        String stripped = stripNonValidXMLCharacters(data, true);
        // The coding-scheme character is set only when stripping left the leader unchanged.
        // Otherwise a leader from Util, chosen by whether the output is UTF-8, replaces it.
        if (data.compareTo(stripped) == 0) {
            leader.setCharCodingScheme(out_encoding_char);
            rec.setLeader(leader);
        } else {
            // Leader changed during conversion; replace it with a default one.
            boolean isUnicode = (out_encoding_char == 'a');
            rec.setLeader(util.getOpalsLeader(isUnicode));
        }
        
		List<ControlField> list = new ArrayList<>(rec.getControlFields()); // a copy, as fields are removed
        for (int i = 0; i < list.size(); i++) {
        	ControlField cf = list.get(i);
            String tag = stripNonValidXMLCharacters(cf.getTag(), true);
            // A tag that loses an XML-invalid character during cleaning ends up shorter than
            // three, for example two characters, and the whole field is dropped from the record.
            if (tag.length() != 3) {
                rec.removeVariableField(cf);
            } else {
                data = stripNonValidXMLCharacters(cf.getData(), true);
                cf.setData(data);
            }
        }

        // Copied for the same reason as the control fields, because removeVariableField changes
        // the record's own list.
        List<DataField> datalists = new ArrayList<>(rec.getDataFields());
        for (int i = 0; i < datalists.size(); i++) {
        	DataField df = datalists.get(i);
            String tag = stripNonValidXMLCharacters(df.getTag(), true);

            if (tag.length() != 3) {
                rec.removeVariableField(df);
            } else {
                char ind1 = df.getIndicator1();
                char ind2 = df.getIndicator2();

                // Invalid indicators become a space, and below, invalid subfield codes become 'a',
                // so the field is kept instead of dropped.
                if (!util.isValidXMLCharacters(ind1)) {
                    df.setIndicator1(' ');
                }
                if (!util.isValidXMLCharacters(ind2)) {
                    df.setIndicator2(' ');
                }
				List<Subfield> sfs = df.getSubfields();
                for (int j = 0; j < sfs.size(); j++) {
                	Subfield sf = sfs.get(j);
                    char code = sf.getCode();
                    if (!util.isValidXMLCharacters(code)) {
                        sf.setCode('a');
                    }
                    data = stripNonValidXMLCharacters(sf.getData(), true);
                    sf.setData(data);
                }
            }
        }

    }
}
