/*
 * Registers the audio and DTMF codecs the Phone singleton offers, then may set the default SDP
 * ptime. setCodecsForStandAlone either adds a fixed G729 plus telephone-event pair or adds the
 * entries that parseSupportedCodecList reads from an Android string-array resource. Entries are
 * sorted into the DTMF list or the audio list by their mime name. getDefaultSupportedCodec looks
 * up one parsed entry by mime name. isSupportedByEngine says whether a mime name is usable in each
 * rtp-to-dsp mode.
 */
package com.oblezo.android.infra.codec;

import android.content.res.Resources;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CodecUtils {
    private static final String TAG = "Codecs";


    public static void setCodecsForStandAlone(int supportedCodecResourceId) {
        setCodecsForStandAlone(supportedCodecResourceId, false);
    }

    public static void setCodecsForStandAlone(int supportedCodecResourceId, boolean useRtpToDsp) {
        setCodecsForStandAlone(supportedCodecResourceId, useRtpToDsp, false);
    }

    public static void setCodecsForStandAlone(int supportedCodecResourceId, boolean useRtpToDsp,
                                              boolean overrideSdpPTime) {
        Phone phone = Phone.instance();

        // Once any audio codec is present, the whole setup is skipped, including DTMF and ptime. A
        // later call with another resource or flag therefore changes nothing.
        if (phone.hasSupportedAudioCodecs()) return;

        // Both lists are cleared first, so the codecs added below replace the earlier set instead
        // of adding to it.
        phone.clearSupportedAudioCodecs();
        phone.clearSupportedDtmfCodecs();

        // -1 means no ptime is known yet. It stays -1 when the resource holds no audio entry, and
        // then the ptime override below is skipped.
        int supportedPTime = -1;
        if (useRtpToDsp) {
            // In rtp-to-dsp mode this fixed pair is used and the resource id is ignored.
            SupportedCodec g729AB = new SupportedCodec("G729/8000", 8000, 1, 18, "annexb=no", true);
            g729AB.setPTime(20);
            supportedPTime = 20;

            phone.addSupportedAudioCodec(g729AB);
            SupportedCodec telephoneEvent = new SupportedCodec("telephone-event/8000", 101);
            telephoneEvent.setPTime(20);
            telephoneEvent.setFmtp("0-15");

            phone.addSupportedDtmfCodec(telephoneEvent);

        } else {
            List<SupportedCodec> supportedCodecList = parseSupportedCodecList(supportedCodecResourceId);
            for (SupportedCodec supportedCodec : supportedCodecList) {
                // Any mime name containing "telephone-event" goes to the DTMF list. Every other
                // entry counts as audio.
                String fullMime = supportedCodec.getFullMimeName();
                // DTMF
                if (fullMime.contains("telephone-event")) {
                    Log.d(TAG, "Adding supported DTMF codec: " + supportedCodec.toString());
                    phone.addSupportedDtmfCodec(supportedCodec);
                } else {
                    // Audio
                    Log.d(TAG, "Adding supported Audio codec: " + supportedCodec.toString());
                    phone.addSupportedAudioCodec(supportedCodec);
                    // initialize supported PTime to the first audio codec's one
                    if (supportedPTime == -1) {
                        // Only the first audio entry sets the ptime. For example, lines
                        // "PCMU/8000, 0, 30, null" then "ISAC/16000, 103, 20, null" give 30. A
                        // two-field first entry contributes whatever ptime SupportedCodec holds by
                        // default.
                        supportedPTime = supportedCodec.getPTime();
                    }
                }

                // This is an exact match that ignores case. It only ever switches the ISAC engine
                // on; nothing here switches it off.
                if (fullMime.equalsIgnoreCase("ISAC/16000")) {
                    AudioEngine.useCodecISAC(true);
                }
            }
        }
        if (overrideSdpPTime) {
            if (supportedPTime != -1) {
                Log.d(TAG, "SDP default ptime is set to: " + supportedPTime);
                phone.setSupportedAudioPTime(supportedPTime);
            }
        }
    }

    /**
     * Reads the string array and splits each item on commas. An item with one field is logged and
     * skipped. Two fields give the mime name and payload type. Exactly four fields also give ptime
     * and fmtp, where the literal "null" means no fmtp. Three or five or more fields keep only the
     * mime name and payload type. A non-numeric number field throws NumberFormatException out of
     * this method.
     */
    public static List<SupportedCodec> parseSupportedCodecList(int supportedCodecResourceId) {
        List<SupportedCodec> res = new ArrayList<SupportedCodec>();

        Resources resources = AndroidAdapter.getContext().getResources();
        String[] supportedCodecList = resources.getStringArray(supportedCodecResourceId);
        for (String supportedCodecStr : supportedCodecList) {

            // Fields are split on commas, so an fmtp that contains commas adds extra fields. Such
            // an item is no longer four fields long, and its ptime and fmtp are dropped.
            String[] supportedCodecFields = supportedCodecStr.split(",");
            if (supportedCodecFields.length > 1) {


                String fullMime = supportedCodecFields[0].trim();
                int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
                SupportedCodec sc = new SupportedCodec(fullMime, preferredPt);

                if (supportedCodecFields.length == 4) {
                    // string resource has ptime and fmtp
                    int pTime = Integer.parseInt(supportedCodecFields[2].trim());
                    String fmtp = supportedCodecFields[3].trim();
                    sc.setPTime(pTime);
                    if (!fmtp.equals("null")) {
                        sc.setFmtp(fmtp);
                    }
                }
                res.add(sc);
            } else {
                Log.w(TAG, "Skipped invalid codec configuration line: " + supportedCodecStr);
            }
        }

        return res;
    }

    /**
     * Scans the list in order and returns the first entry whose mime name matches, ignoring case.
     * Returns null when nothing matches.
     */
    public static SupportedCodec getDefaultSupportedCodec(List<SupportedCodec> fullList,
                                                          String fullMime) {
        SupportedCodec res = null;
        Iterator<SupportedCodec> iter = fullList.iterator();
        while (iter.hasNext()) {
            SupportedCodec codec = iter.next();
            if (codec.getFullMimeName().equalsIgnoreCase(fullMime)) {
                res = codec;
                break;
            }

        }
        return res;
    }

    /**
     * Without rtp-to-dsp, every mime name is accepted. With it, only names containing "G729"
     * (case-sensitive) or equal to telephone-event/8000 (ignoring case) are accepted.
     */
    public static boolean isSupportedByEngine(String fullMime, boolean useRtpToDsp) {
        boolean isSupported = false;
        if (!useRtpToDsp) {
            isSupported = true;
        } else {
            if (fullMime.contains("G729") || fullMime.equalsIgnoreCase("telephone-event/8000")) {
                isSupported = true;
            }
        }
        return isSupported;
    }

}
