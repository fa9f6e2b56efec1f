/*
 * Validates MARC three-letter language codes and maps them to language names, using a static map
 * filled on first use from a tab-separated resource named MARCLanguageCode.csv beside this class.
 * Codes not found in the map fall back to "eng".
 */
package com.soldano.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Collection of methods for getting MARC language codes representing record's language
 */
public class MARCLanguageCode {

    private static final String DEFAULT_LANGUAGE_CODE = "eng";
    private static HashMap<String, String> list = new HashMap<>();
    /**
     * This is set after the first load attempt even when it fails, so a failed read is not
     * retried, and with an empty map validateCode answers false and getCode returns "eng".
     */
    private static boolean loaded = false;

    /**
     * Determine if given language code is valid MARC 3-letter language code
     */
    public static boolean validateCode(String code){
        if (!loaded){
            loadLanguageList();
        }
        return list.get(code) != null;
    }


    public static String getCode(String code) {
        if (!loaded){
            loadLanguageList();
        }
        return validateCode(code) ? code : DEFAULT_LANGUAGE_CODE;
    }

    /**
     * Get language for given code
     */
    public static String getLanguage(String code){
        if (!loaded){
            loadLanguageList();
        }
        // An unknown code is first replaced by "eng", so it gets the language listed for "eng", or
        // null if that code is missing too.
        return list.get(getCode(code));
    }

    /**
     * Loads MARC code list
     */
    private static void loadLanguageList(){
        String file = String.format("%s.csv", MARCLanguageCode.class.getSimpleName());
        try (InputStream is = MARCLanguageCode.class.getResourceAsStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            String line;
            while((line = reader.readLine()) != null){
                String[] row = line.split("\t");
                if (row.length != 2){
                    continue;
                }
                // Only the first hyphen in the code column is removed before the code becomes a
                // key, and for duplicate codes the first row read is kept.
                row[0] = row[0].replaceFirst("-", "");
                if (!list.containsKey(row[0])){
                    list.put(row[0], row[1]);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        loaded = true;
    }
}
