/*
 * Holds a fixed table of 50 string keys in one public static array and has no methods, so callers
 * read entries by index from 0 to 49.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

public class Random {
    /**
     * The field is static and not final, so the whole class shares one array, and a write to an
     * element or to the field itself affects all code that reads it. An index outside 0 to 49
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String KEY_LIST[] = {
            "KEY_PLACEHOLDER_01","KEY_PLACEHOLDER_02",
            "KEY_PLACEHOLDER_03","KEY_PLACEHOLDER_04",
            "KEY_PLACEHOLDER_05","KEY_PLACEHOLDER_06",
            "KEY_PLACEHOLDER_07","KEY_PLACEHOLDER_08",
            "KEY_PLACEHOLDER_09","KEY_PLACEHOLDER_10",
            "KEY_PLACEHOLDER_11","KEY_PLACEHOLDER_12",
            "KEY_PLACEHOLDER_13","KEY_PLACEHOLDER_14",
            "KEY_PLACEHOLDER_15","KEY_PLACEHOLDER_16",
            "KEY_PLACEHOLDER_17","KEY_PLACEHOLDER_18",
            "KEY_PLACEHOLDER_19","KEY_PLACEHOLDER_20",
            "KEY_PLACEHOLDER_21","KEY_PLACEHOLDER_22",
            "KEY_PLACEHOLDER_23","KEY_PLACEHOLDER_24",
            "KEY_PLACEHOLDER_25","KEY_PLACEHOLDER_26",
            "KEY_PLACEHOLDER_27","KEY_PLACEHOLDER_28",
            "KEY_PLACEHOLDER_29","KEY_PLACEHOLDER_30",
            "KEY_PLACEHOLDER_31","KEY_PLACEHOLDER_32",
            "KEY_PLACEHOLDER_33","KEY_PLACEHOLDER_34",
            "KEY_PLACEHOLDER_35","KEY_PLACEHOLDER_36",
            "KEY_PLACEHOLDER_37","KEY_PLACEHOLDER_38",
            "KEY_PLACEHOLDER_39","KEY_PLACEHOLDER_40",
            "KEY_PLACEHOLDER_41","KEY_PLACEHOLDER_42",
            "KEY_PLACEHOLDER_43","KEY_PLACEHOLDER_44",
            "KEY_PLACEHOLDER_45","KEY_PLACEHOLDER_46",
            "KEY_PLACEHOLDER_47","KEY_PLACEHOLDER_48",
            "KEY_PLACEHOLDER_49","KEY_PLACEHOLDER_50"};
}
