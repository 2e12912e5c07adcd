package com.oblezo.miniphone;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Parses MWI NOTIFY bodies (Messages-Waiting, Message-Account and
 * Voice-Message lines). This class provides a simple api for retrieving
 * information from this body.
 *
 */
public class MWIParser {

    /**
     * Fields keep their defaults (false, 0, null) when the body has no matching line.
     */
    boolean msgWaiting;
    long newCount;    
    long oldCount;
    long newUrgentCount;
    long oldUrgentCount;
    String msgAccount;

    /**
     * Returns <code>true</code> if there is some message waiting.
     * @return <code>true</code> if there is some message waiting.
     */
    public boolean hasMsgWaiting() { return msgWaiting; }

    /**
     * Return the count of new voice messages.
     * @return the count of new voice messages.
     */
    public long getNewVoiceMsgCount() { return newCount; }

    /**
     * Return the count of old voice messages.
     * @return the count of old voice messages.
     */
    public long getOldVoiceMsgCount() { return oldCount; }
    

    /**
     * Return the count of new urgent voice messages.
     * @return the count of new urgent voice messages.
     */
    public long getNewVoiceUrgentMsgCount() { return newUrgentCount; }

    /**
     * Return the count of old urgent voice messages.
     * @return the count of old urgent voice messages.
     */
    public long getOldVoiceUrgentMsgCount() { return oldUrgentCount; }

    /**
     * Return the value of Message-Account header or <code>null</code> if there
     * is no such a header.
     * @return the value of Message-Account header
     */
    public String getMsgAccount() { return msgAccount; }


    /**
     * Returns the string representation of values stored in this instance.
     * @return string representation of values stored in this instance.
     */
    @Override
    public String toString() {
        return "waiting=" + msgWaiting + " new=" + newCount +" old=" + oldCount+
                " unew=" + newUrgentCount + " uold=" + oldUrgentCount + " account=" +
            msgAccount;
    }

    
    /**
     * Creates new MWI parser and parses given argument.
     * @param body the body of MWI NOTIFY message (parameter of 
     * <code> incomingNOTIFY</code>).
     * @throws java.lang.IllegalArgumentException if the body cannot be parsed.
     */
    public MWIParser(byte[] body) {
        if (body == null)
            throw new IllegalArgumentException("MWI: no body");

        BufferedReader br = new BufferedReader(new 
			InputStreamReader(new ByteArrayInputStream(body)));
        try {
            String s;            

            s:
            while ( (s = br.readLine()) != null) {

                // Lowercasing makes header names and the "yes" value case-insensitive.
                // Message-Account is therefore stored in lowercase too.
                s = s.toLowerCase();

                int ix = s.indexOf(':');
                if (ix == -1)
                    continue s;
                
                String rem = s.substring(ix + 1).trim();

                // Prefix matching means any header name that begins with these words is also
                // accepted.
                if (s.startsWith("messages-waiting")) {
                    msgWaiting = rem.equals("yes");
                } else
                if (s.startsWith("message-account")) {
                    msgAccount = rem;
                } else
                if (s.startsWith("voice-message")) {

                    // parse "new/old (urgent new/urgent old)"
                    int x = rem.indexOf('(');
                    String s1;
                    if (x == -1) {
                        s1 = rem;
                    } else {
                        s1 = rem.substring(0, x);
                    }
                    int y = s1.indexOf("/");
                    if (y == -1)
                        throw new IllegalArgumentException(
                            "MWI: no '/' in Voice-Message:" + rem);

                    String ns1 = s1.substring(0, y).trim();
                    String ns2 = s1.substring(y + 1).trim();

                    // A non-numeric count throws NumberFormatException. That is an
                    // IllegalArgumentException, so it matches the documented contract.
                    newCount = Long.parseLong(ns1);
                    oldCount = Long.parseLong(ns2);

                    // Without a urgent part, parsing stops at the first Voice-Message line, and
                    // any later lines are not read.
                    if (x == -1)
                        break s;
                    y = rem.indexOf(')', x + 1);
                    if (y == -1)
                        throw new IllegalArgumentException(
                            "MWI: ( without closing ) in Voice-Message:" + rem);

                    s1 = rem.substring(x + 1, y).trim();
                    x = s1.indexOf("/");
                    if (x == -1)
                        throw new IllegalArgumentException(
                            "MWI: no '/' within (...) in Voice-Message:" + rem);
                    ns1 = s1.substring(0, x).trim();
                    ns2 = s1.substring(x + 1).trim();

                    newUrgentCount = Long.parseLong(ns1);
                    oldUrgentCount = Long.parseLong(ns2);
                }
            }
        } catch (IOException ioe) {
            // The reader wraps an in-memory array, so this path should not be reached in practice.
            // It only turns the checked exception into an unchecked one.
            throw new IllegalArgumentException("", ioe);
        }
    }


}
