package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that holds a debug instruction.
 */
public class BDebugInstruction extends BaseJsonObject implements Jsonable, Serializable {

    // How the log file upload should be triggered.
    private DebugInstruction.DebugUploadTriggerType utt;

    // Event that triggers the upload.
    private DebugInstruction.DebugTriggerEvent te;

    // Level of debug messages.
    private DebugInstruction.DebugLevel l;

    // Maximum time in minutes.
    private int mtm;

    // Maximum size in bytes.
    private int msb;

    // Whether sockets should be traced.
    private boolean ts;

    // URL to which a client should upload its debug data.
    private String uu;

    /**
     * Default constructor.
     */
    public BDebugInstruction() {
    }

    /**
     * Instantiates this object and sets its values from a JSON object.
     *
     * @param jsonObject JSON object that represents this instance.
     */
    public BDebugInstruction(JSONObject jsonObject) {
        // An absent or empty "utt", or the text "null", leaves that field null; any other value must
        // match a DebugUploadTriggerType constant exactly, or valueOf throws.
        String tmp = getJsonStringValue(jsonObject, "utt");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            utt = DebugInstruction.DebugUploadTriggerType.valueOf(tmp);
        }

        // An absent or empty "te" or "l", or the text "null", leaves that field null.
        tmp = getJsonStringValue(jsonObject, "te");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            te = DebugInstruction.DebugTriggerEvent.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "l");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            l = DebugInstruction.DebugLevel.valueOf(tmp);
        }

        // mtm counts minutes and msb counts bytes; both are int, so a size limit tops out at
        // 2147483647 bytes.
        mtm = getJsonIntValue(jsonObject, "mtm");
        msb = getJsonIntValue(jsonObject, "msb");
        ts = getJsonBooleanValue(jsonObject, "ts");
        uu = getJsonStringValue(jsonObject, "uu");
    }

    public DebugInstruction.DebugUploadTriggerType getUtt() {
        return utt;
    }

    public void setUtt(DebugInstruction.DebugUploadTriggerType uploadTriggerType) {
        this.utt = uploadTriggerType;
    }

    public DebugInstruction.DebugTriggerEvent getTe() {
        return te;
    }

    public void setTe(DebugInstruction.DebugTriggerEvent triggerEvent) {
        this.te = triggerEvent;
    }

    public DebugInstruction.DebugLevel getL() {
        return l;
    }

    public void setL(DebugInstruction.DebugLevel level) {
        this.l = level;
    }

    public int getMtm() {
        return mtm;
    }

    public void setMtm(int maxTimeMinutes) {
        this.mtm = maxTimeMinutes;
    }

    public int getMsb() {
        return msb;
    }

    public void setMsb(int maxSizeBytes) {
        this.msb = maxSizeBytes;
    }

    public boolean isTs() {
        return ts;
    }

    public void setTs(boolean traceSockets) {
        this.ts = traceSockets;
    }

    public String getUu() {
        return uu;
    }

    public void setUu(String uploadUrl) {
        this.uu = uploadUrl;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DebugInstruction");
        sb.append("{uploadTriggerType=").append(utt);
        sb.append(", triggerEvent=").append(te);
        sb.append(", level=").append(l);
        sb.append(", maxTimeMinutes=").append(mtm);
        sb.append(", maxSizeBytes=").append(msb);
        sb.append(", traceSockets=").append(ts);
        sb.append(", uploadUrl='").append(uu).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("utt", utt);
        jsonObject.put("te", te);
        jsonObject.put("l", l);
        jsonObject.put("mtm", mtm);
        jsonObject.put("msb", msb);
        jsonObject.put("ts", ts);
        jsonObject.put("uu", uu);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder builder = new StringBuilder();

        builder.append("{");
        // Numbers and the boolean are quoted as strings, and null fields become the quoted text
        // "null".
        builder.append("\"utt\":\"").append(utt).append("\",");
        builder.append("\"te\":\"").append(te).append("\",");
        builder.append("\"l\":\"").append(l).append("\",");
        builder.append("\"mtm\":\"").append(mtm).append("\",");
        builder.append("\"msb\":\"").append(msb).append("\",");
        builder.append("\"ts\":\"").append(ts).append("\",");
        builder.append("\"uu\":\"").append(uu).append("\"");
        builder.append("}");

        String res = builder.toString();
        // Every "/" is escaped as "\/", which also changes slashes inside the upload URL.
        res = res.replace("/", "\\/");

        return res;
    }
}
