package org.jivesoftware.smackx.packet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.RosterEntry;

/**
 * Plain holder linking a native CMMS entry to a web portal user; fields are public and
 * unvalidated.
 */
public class CMMSData {
    public long nativeEntryId;      // Native CMMS client userId
    public long nativePhotoId;      // Native CMMS user photo ID
    public long userId;             // Web portal userId
    public String nativePhoneNumber;// Native CMMS user phone number
    public String sipUserName;      // Native CMMS user SIP username
    public String nativeFirstName;  // Native CMMS user first name
    public String nativeMiddleName; // Native CMMS user middle name
    public String nativeLastName;   // Native CMMS user last name
    public boolean isPrimary;       // Native CMMS user isPrimary
    public boolean blockCall;       // Native Room CallBlock

    /**
     * The CMMS data of roster entries by jid. The original read it from RosterEntry.cmmsData of
     * a patched Smack, which stock Smack 3.2.1 lacks; entries without data have none here.
     */
    public static final Map<String, CMMSData> ROSTER = new ConcurrentHashMap<String, CMMSData>();

    public static CMMSData of(RosterEntry entry) {
        return ROSTER.get(entry.getUser());
    }

    public CMMSData()
    {
        // The -1 values mark ids that are not yet known.
        nativeEntryId = -1;
        userId = -1;
        nativePhotoId = -1;
        return;
    }

    public CMMSData(long nativeEntryId, long userId, String nativeFirstName, String nativeMiddleName,
            String nativeLastName, String nativePhoneNumber, boolean isPrimary, boolean blockCall, String sipUserName) {
        this.nativeEntryId = nativeEntryId;
        this.userId = userId;
        this.nativeFirstName = nativeFirstName;
        this.nativeMiddleName = nativeMiddleName;
        this.nativeLastName = nativeLastName;
        this.nativePhoneNumber = nativePhoneNumber;
        this.isPrimary = isPrimary;
        this.blockCall = blockCall;
        this.sipUserName = sipUserName;
        // The photo id is not a constructor argument, so it always starts at -1 and must be set
        // afterwards.
        this.nativePhotoId = -1;
        return;
    }
}
