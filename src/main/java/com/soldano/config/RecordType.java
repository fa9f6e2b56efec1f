/*
 * Classifies a MARC record by type using rules loaded once from the RecordType.csv resource, where
 * each row gives a type, a field group, a character position and the expected character. getType
 * gathers the leader, every 006 and 007 field and the first 008 field as strings, then tests each
 * type's rules against those groups. A type qualifies only if every one of its rules is met by at
 * least one field in its group. Among qualifying types the highest score wins; otherwise "book" is
 * returned.
 */
package com.soldano.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

/**
 * Helper class for determining record type (book, sound recording, microform, etc)
 */
public class RecordType {

    private final static String DEFAULT_TYPE = "book";
    private static HashMap<String, HashMap<String, Map<Integer, Character>>> typeDefinition = new HashMap<>();
    private static boolean loaded = false;

    /**
     * Provided method for determining record type based on given configuration
     * PositiveScore: number of matching definitions, higher (one only) score wins
     * @param r record to classify
     * @return record type match
     */
    public static String getType (Record r) {

        if (!loaded){
            loadRecordTypeDefinition();
        }

        Map<String, List<String>> fieldGroups = new HashMap<>();

        List<String> fldr = new ArrayList<>();
        // The leader is stored under the group name "ldr", so definition rows must use that name
        // to test leader positions.
        fldr.add(r.getLeader().marshal());
        fieldGroups.put("ldr", fldr);

        String[] tags = new String[]{"006", "007", "008"};
        for (String tag : tags){
            List<String> list = new ArrayList<>();
            for (VariableField f : r.getVariableFields(tag)){
                list.add(f.toString());
                if (tag.equals("008")){
                    break;
                }
            }
            fieldGroups.put(tag, list);
        }

        String recType = DEFAULT_TYPE;
        int lastScore = 0;
        for (String type : typeDefinition.keySet()){
            boolean complete = true;
            int score = 0;
            for (String tag : typeDefinition.get(type).keySet()){
                Map<Integer, Character> fPos = typeDefinition.get(type).get(tag);
                for (Map.Entry<Integer, Character> p : fPos.entrySet()){
                    int pKey = p.getKey();
                    char pValue = p.getValue();

                    List<String> fields = fieldGroups.get(tag);
                    boolean matched = false;
                    for (String f : fields){
                        // Positions index into the field's string form, and a field too short for
                        // the position does not match. Each matching field adds one, so a rule met
                        // by two 007 fields scores 2.
                        if (f.length() > pKey && f.charAt(pKey) == pValue){
                            score++;
                            matched = true;
                        }
                    }
                    // One unmet rule disqualifies the type and skips its remaining rules.
                    if (!matched){
                        complete = false;
                        break;
                    }
                }
                if (!complete){
                    break;
                }
            }
            // The comparison is strict, so a type with no rules scores 0 and never replaces the
            // default, and on equal scores the type reached first in HashMap order stays. For
            // example, a rule on 007 position 0 matched by two fields plus a rule on 008 position
            // 23 matched once give 3, which beats a qualifying type scoring 2.
            if (complete && score > lastScore){
                lastScore = score;
                recType = type;
            }
        }

        return recType;
    }

    /**
     * Parse the record type definition file
     */
    private static void loadRecordTypeDefinition(){
        String file = String.format("%s.csv", RecordType.class.getSimpleName());
        try (InputStream is = RecordType.class.getResourceAsStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            String line;
            while((line = reader.readLine()) != null){
                String[] row = line.split(",");
                if (row.length != 4){
                    continue;
                }
                if (!typeDefinition.containsKey(row[0])){
                    typeDefinition.put(row[0], new HashMap<>());
                }
                if (!typeDefinition.get(row[0]).containsKey(row[1])){
                    typeDefinition.get(row[0]).put(row[1], new HashMap<>());
                }
                // A later row with the same type, group and position overwrites the earlier
                // character. A non-numeric position or an empty character column throws, which
                // ends the load but keeps the rows already read.
                typeDefinition.get(row[0]).get(row[1]).put(Integer.parseInt(row[2]), row[3].charAt(0));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        loaded = true;
    }
}
