/*
 * Reads action, messageId, text, title and url strings from a push message Bundle; isValid needs
 * only action and messageId to be non-null.
 */
package com.oblezo.android.pico.gcm.json;

import android.os.Bundle;

public class BezeqMessage
{
    public String action;
    public String messageId;
    public String text;
    public String title;
    public String url;

    public BezeqMessage(final Bundle msg)
    {
        try
        {
            action = msg.getString("action");
            messageId = msg.getString("messageId");
            text = msg.getString("text");
            title = msg.getString("title");
            url = msg.getString("url");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isValid()
    {
        // text, title and url may still be null when this returns true.
        return action != null && messageId != null;
    }
}
