/*
 * Checks how dialled numbers are rewritten by the number manipulation rules that the manager loads
 * from an XML file. setUp writes FILE to the path XmlNumberManipulationParser reads, sets
 * LoginManager's static SIP parameters, and only then calls init, so the manager loads these rules
 * for this user. dial wraps the manager's outgoing-number calculation. The first two tests run
 * whole numbers through the rule groups. The last test calls
 * NumberManipulationLogic.replaceActionKeys directly on a hand-built rule list.
 */
package com.oblezo.android.pico.NumberManipulation;

import static org.junit.Assert.assertEquals;

import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The number manipulation file as the CMS delivers it (saved where XmlNumberManipulationParser
 * reads it), applied to dialled numbers: exceptions, domestic, non-domestic and international.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberManipulationManagerTest {

    /**
     * The rules under test, grouped as exceptions, preparsing, on-parsing-failure, domestic,
     * non_domestic and international. Each group has dialer rules, and the domestic group also has
     * address_book rules. Every expected result in the tests comes from these rules and the user's
     * cnl.
     */
    private static final String FILE =
        "<number_manipulations version=\"3\" setting_visible=\"true\" enabled_by_default=\"true\">"
        + "<cnls country_code=\"55\" cnl_position=\"2\">"
        + "<cnl prefix=\"41\"><dz name=\"Curitiba\" prefixes=\"413,414\"/><dz name=\"Paranagua\" prefixes=\"415\"/></cnl>"
        + "<cnl prefix=\"11\"><dz name=\"Sao Paulo\" regex=\"11[2-9].*\"/></cnl>"
        + "</cnls>"
        + "<exceptions><rule regex=\"1[0-9]{2}\"/></exceptions>"
        + "<manipulation_rules>"
        + "<preparsing><rule order=\"1\" source_pattern=\"$orig\" pattern=\"0[0-9]+\" source_action=\"$orig\" action=\"$del[0,1]$add[0,+55]\"/></preparsing>"
        + "<on-parsing-failure><rule order=\"1\" source_pattern=\"$last\" pattern=\".*\" source_action=\"$orig\" action=\"\"/></on-parsing-failure>"
        + "<domestic><dialer><rule order=\"1\" source_pattern=\"$cnl\" pattern=\"[0-9]+\" source_action=\"$short\" action=\"\"/></dialer>"
        + "<address_book><rule order=\"1\" source_pattern=\"$cnl\" pattern=\"[0-9]+\" source_action=\"0$national\" action=\"\"/></address_book></domestic>"
        + "<non_domestic><dialer><rule order=\"1\" source_pattern=\"$cnl\" pattern=\"[0-9]+\" source_action=\"015$national\" action=\"\"/></dialer></non_domestic>"
        + "<international><dialer><rule order=\"1\" source_pattern=\"$international\" pattern=\"[0-9]+\" source_action=\"0015$international\" action=\"\"/></dialer></international>"
        + "</manipulation_rules></number_manipulations>";

    @Before
    public void setUp() throws Exception {
        // The path is a static field of the parser; its parent directories may not exist in a
        // fresh test environment, hence mkdirs.
        File file = new File(XmlNumberManipulationParser.xmlfileName);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(FILE.getBytes("UTF-8"));
        out.close();
        // the SIP account of the login result: user 554130001000, so the user's cnl is 41
        SipParams sipParams = new SipParams();
        sipParams.setSipUserName("554130001000");
        // sipParams is a private static field of LoginManager, so it is set by reflection with a
        // null target instead of through a login.
        Field field = LoginManager.class.getDeclaredField("sipParams");
        field.setAccessible(true);
        field.set(null, sipParams);
        // Must come after the file and the SIP user are in place, since init reads both.
        NumberManipulationManager.getInstance().init();
    }

    private static String dial(String number, NumberManipulationManager.OutgoingCallType type) {
        // The manager's method is spelled claculateOutgoingCallNumber; the helper only fixes the
        // singleton and passes the number and the call type through.
        return NumberManipulationManager.getInstance().claculateOutgoingCallNumber(number, type);
    }

    @Test
    public void dialledNumbersGetTheRulesOfTheirZone() {
        NumberManipulationManager.OutgoingCallType dialer = NumberManipulationManager.OutgoingCallType.DIALER;
        // Version 3 is the version attribute of FILE's root element, showing init parsed this
        // file.
        assertEquals(3, NumberManipulationManager.numberManipulationObject.version);
        // 190 matches the exceptions regex 1[0-9]{2}, and it comes back unchanged.
        assertEquals("190", dial("190", dialer));
        // 04133334444 matches the preparsing pattern 0[0-9]+; it lies in the user's cnl 41 and
        // falls in Curitiba's prefix 413. The domestic dialer rule's $short source_action gives
        // 33334444.
        assertEquals("33334444", dial("04133334444", dialer));
        // The same number dialled from the address book takes the domestic address_book rule,
        // 0$national, giving 04133334444.
        assertEquals("04133334444", dial("+554133334444", NumberManipulationManager.OutgoingCallType.ADDRESS_BOOK));
        // Area 11 is another cnl than the user's 41, so the non_domestic dialer rule prefixes 015
        // to the national number 1133334444.
        assertEquals("0151133334444", dial("01133334444", dialer));
        // A +49 number is outside country code 55, so the international dialer rule's
        // 0015$international prefixes 0015 to 4930123456.
        assertEquals("00154930123456", dial("+4930123456", dialer));
        // A service code that matches no number pattern comes back as dialled.
        assertEquals("*123#", dial("*123#", dialer));
    }

    @Test
    public void anotherZoneOfTheUsersCnlIsStillDomesticAfterTheFirst() {
        NumberManipulationManager.OutgoingCallType dialer = NumberManipulationManager.OutgoingCallType.DIALER;
        // Both numbers are in cnl 41 but in different zones (413 Curitiba, 415 Paranagua). The
        // second must also get the domestic $short result after the first has been dialled.
        assertEquals("33334444", dial("04133334444", dialer));
        assertEquals("53334444", dial("04153334444", dialer));
    }

    @Test
    public void aLaterRuleMatchesTheLastNumberAndAnActionPastItsEndIsSkipped() {
        // origNumber and last are set by hand, so the rules act on known values without parsing.
        NumberManipulationManager.NumberTypes numbers = new NumberManipulationManager.NumberTypes();
        numbers.origNumber = "555";
        numbers.last = "0123";
        // This rule tests $orig, 555, against 9[0-9]*, which fails, so the list's second rule is
        // the one applied.
        NumberManipulationObject.Rule other = new NumberManipulationObject.Rule();
        other.sourcePattern = "$orig";
        other.pattern = "9[0-9]*";
        NumberManipulationObject.Rule rule = new NumberManipulationObject.Rule();
        rule.sourcePattern = "$last";
        rule.pattern = "0[0-9]+";
        rule.sourceAction = "$last";
        // Applied to last, 0123 (four characters): $del[5,1] starts past the end and is skipped,
        // then $del[0,1] removes the leading 0, giving 123.
        rule.action = "$del[5,1]$del[0,1]";
        assertEquals("123", NumberManipulationLogic.replaceActionKeys(numbers, Arrays.asList(other, rule)));
    }
}
