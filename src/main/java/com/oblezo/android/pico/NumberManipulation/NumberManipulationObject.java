/*
 * Serializable configuration tree for number manipulation, read by NumberManipulationLogic through
 * package-private fields. Rules are grouped by stage: stageZero, preparsing and preparsingFailure
 * each hold a single rule list, while domestic, nonDomestic and international each split their
 * rules into addressBook and dialer lists. exceptions holds bare regex rules. cnls holds the
 * country codes and their domestic zones, which getCountryCodeByCnl searches, and version stays -1
 * until it is assigned.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.HashSetExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NumberManipulationObject implements Serializable {

    public boolean enabledByDefault;
    public boolean settingsVisible;
    public int version = -1;
    CountryCodes cnls = new CountryCodes();

    /**
     * sourcePattern is expanded for placeholders and fully matched against pattern; on a match,
     * sourceAction is expanded and then edited by the action string, such as $del[0,1].
     */
    public static class Rule implements Serializable {
        int order;
        String sourcePattern;
        String pattern;
        String sourceAction;
        String action;
    }

    public static class RegRule implements Serializable {
        String regex;
    }

    /**
     * A zone matches a number either by regex or by a comma-separated prefixes string;
     * getCountryCodeByCnl caches the prefixes as prefixesList and then clears prefixes.
     */
    public static class DomesticZone implements Serializable {
        String prefixes;
        String regex;
        HashSetExt prefixesList = null;
        String name;
    }

    public static class CountryCode implements Serializable {
        String prefix;
        List<DomesticZone> dzs = new ArrayList<DomesticZone>();
    }

    class AddressBook implements Serializable {
        List<Rule> rules = new ArrayList<Rule>();
    }

    class Dialer implements Serializable {
        List<Rule> rules = new ArrayList<Rule>();
    }

    class International implements Serializable {
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class NonDomestic implements Serializable {
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class Domestic implements Serializable {
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class PreparsingFailure implements Serializable {
        List<Rule> rules = new ArrayList<Rule>();
    }

    class Preparsing implements Serializable {
        List<Rule> rules = new ArrayList<Rule>();
    }

    class StageZero implements Serializable {
        List<Rule> rules = new ArrayList<Rule>();
    }

    public class ManipulationRules implements Serializable {
        StageZero stageZero = new StageZero();
        Preparsing preparsing = new Preparsing();
        PreparsingFailure preparsingFailure = new PreparsingFailure();
        Domestic domestic = new Domestic();
        NonDomestic nonDomestic = new NonDomestic();
        International international = new International();
    }

    public class Exceptions implements Serializable {
        List<RegRule> rules = new ArrayList<RegRule>();
    }

    public class CountryCodes implements Serializable {
        String countryCode;
        List<CountryCode> cnlList = new ArrayList<CountryCode>();
        ManipulationRules mnipulationRule = new ManipulationRules();
        String cnlPosition;
    }

    Exceptions exceptions = new Exceptions();
    ManipulationRules manipulationRules  = new ManipulationRules();

}
