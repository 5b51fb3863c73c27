package org.feezu.liuli.timeselector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the time-selector library (not on Maven Central): a dialog with a date picker
 * limited to the start and end ("yyyy-MM-dd HH:mm"); confirming reports the chosen day, kept
 * between start and end, with the start's time of day, as "yyyy-MM-dd HH:mm" to the handler.
 */
public class TimeSelector {
    public enum MODE {YMD, YMDHM}

    public interface ResultHandler {
        void handle(String time);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private final Context context;
    private final ResultHandler handler;
    private final Date start;
    private final Date end;
    private String title = "";
    private String nextTip = "";

    public TimeSelector(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        this.start = parse(startDate);
        this.end = parse(endDate);
    }

    private Date parse(String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time: " + text);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNextBtTip(String tip) {
        this.nextTip = tip;
    }

    public void setIsLoop(boolean loop) {
        // the date picker does not wrap around
    }

    public void setMode(MODE mode) {
        // days only: the time of day is the start's
    }

    public void show() {
        final DatePicker picker = new DatePicker(context);
        picker.setMinDate(start.getTime());
        picker.setMaxDate(end.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        String confirm = nextTip.isEmpty() ? context.getString(android.R.string.ok) : nextTip;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.setTime(start);
                        chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        Date date = chosen.getTime();
                        if (date.before(start)) {
                            date = start;
                        } else if (date.after(end)) {
                            date = end;
                        }
                        handler.handle(format.format(date));
                    }
                })
                .show();
    }
}
