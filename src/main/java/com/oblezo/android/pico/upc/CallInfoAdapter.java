/*
 * Renders each call log entry as a row with its duration, number, start date and time, and an icon
 * for the call direction. Rows are recycled through convertView, and every view is rewritten for
 * each position, so no value from an earlier entry survives.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.mvutil.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CallInfoAdapter extends ArrayAdapter<CallEntry> {

    private final Context context;
    private List<CallEntry> calls = new ArrayList<CallEntry>();

    public CallInfoAdapter(Activity activity, List<CallEntry> values) {
        super(activity, R.layout.call_info_row, values);
        this.context = activity;
        calls = values;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row layout id is passed through BasePicoActivity.getCorrectLayout, so the
            // inflated layout may differ from the one given to the superclass.
            rowView = inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.call_info_row), null);
        }
        final CallEntry call = calls.get(position);
        TextView durationTv = (TextView) rowView.findViewById(R.id.duration_tv);
        // The elapsed milliseconds are formatted as a time of day in GMT, which prints them as a
        // plain duration: a call lasting 125000 ms shows 00:02:05.
        Date date = new Date(call.endTime - call.startTime);
        SimpleDateFormat dtformat = new SimpleDateFormat("HH:mm:ss");
        dtformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        durationTv.setText(dtformat.format(date));

        TextView numberTv = (TextView) rowView.findViewById(R.id.number_tv);
        numberTv.setText(call.phoneNumber);

        TextView dateTv = (TextView) rowView.findViewById(R.id.date_tv);
        String dateFormat = context.getString(R.string.date_format);
        Date dateTime = new Date(call.startTime);
        String dateFormatStr = GeneralUtils.getCurrentDate(context, dateTime, dateFormat).toString();
        // The date part uses the date_format string resource and is joined with the formatted time
        // as "date, time".
        String[] entry = { dateFormatStr, GeneralUtils.getFormatedTime(context, dateTime) };
        dateFormatStr = entry[0] + ", " + entry[1];
        dateTv.setText(dateFormatStr);

        ImageView callIV = (ImageView) rowView.findViewById(R.id.callIV);
        int drawable = 0;

        switch (call.callType) {
            case INCOMING:
                drawable = R.drawable.recentincoming;
                break;
            case MISSED:
                drawable = R.drawable.recentmissed;
                // Missed calls blank the duration text that was set above.
                durationTv.setText("");
                break;
            case OUTGOING:
                drawable = R.drawable.recentoutgoing;
                break;
            // Any other call type falls back to the missed-call icon, so drawable is never left at
            // 0.
            default:
                drawable = R.drawable.recentmissed;
        }
        callIV.setBackgroundDrawable(context.getResources().getDrawable(drawable));
        return rowView;
    }
}
