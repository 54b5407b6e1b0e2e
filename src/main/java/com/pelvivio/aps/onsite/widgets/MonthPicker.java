/*
 * Holds a year and a month and keeps two NumberPickers in step with them. Every change goes
 * through setDate, whether it comes from either spinner, from init, from updateDate or from a new
 * limit. setDate clamps the date into the min/max range, resets the spinners' ranges and month
 * labels for the resulting year, and notifies the listener. The limits are January 1900 through
 * December 2100 until setMinDate or setMaxDate narrows them.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Picks a month and a year (a date picker without the day). Months are 0-based like Calendar.
 */
public class MonthPicker extends LinearLayout {

    public interface OnMonthChangedListener {
        void onMonthChanged(MonthPicker view, int year, int month);
    }

    /**
     * Short month names are read once, in the default locale, when the class loads; later locale
     * changes don't alter them.
     */
    private static final String[] MONTH_NAMES = new DateFormatSymbols().getShortMonths();

    private final NumberPicker monthSpinner;
    private final NumberPicker yearSpinner;
    private int minYear = 1900;
    private int minMonth = 0;
    private int maxYear = 2100;
    private int maxMonth = 11;
    private int year;
    private int month;
    private OnMonthChangedListener onMonthChangedListener;

    public MonthPicker(Context context) {
        this(context, null);
    }

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        monthSpinner = new NumberPicker(context);
        yearSpinner = new NumberPicker(context);
        monthSpinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        yearSpinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(monthSpinner);
        addView(yearSpinner);
        monthSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The month spinner's value is the 0-based month itself, since its min and max are
                // set to month numbers.
                setDate(year, newVal);
            }
        });
        yearSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setDate(newVal, month);
            }
        });
        // Starts at the current month. No listener is set yet, so no callback fires.
        Calendar now = Calendar.getInstance();
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    public void init(int year, int month, OnMonthChangedListener listener) {
        setDate(year, month);
        // The listener is set after setDate, so init doesn't report its own starting date.
        this.onMonthChangedListener = listener;
    }

    public void updateDate(int year, int month) {
        setDate(year, month);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public void setMinDate(long minDate) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(minDate);
        minYear = c.get(Calendar.YEAR);
        minMonth = c.get(Calendar.MONTH);
        // Applying the current date again clamps it into the new limit.
        setDate(year, month);
    }

    public void setMaxDate(long maxDate) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(maxDate);
        maxYear = c.get(Calendar.YEAR);
        maxMonth = c.get(Calendar.MONTH);
        setDate(year, month);
    }

    /** Keeps the date within the limits and shows only the months allowed in its year. */
    private void setDate(int newYear, int newMonth) {
        // Year and month are folded into one month count so a single clamp handles both. For
        // example, 2024 with month 3 gives 24291; against a minimum of 2024 month 5 (24293) it
        // becomes 24293, i.e. 2024, June.
        int value = Math.max(minYear * 12 + minMonth, Math.min(maxYear * 12 + maxMonth, newYear * 12 + newMonth));
        year = value / 12;
        month = value % 12;
        yearSpinner.setMinValue(minYear);
        yearSpinner.setMaxValue(maxYear);
        yearSpinner.setValue(year);
        // The month range is cut only in the first or last allowed year, e.g. from minMonth to
        // December in the first year.
        int firstMonth = year == minYear ? minMonth : 0;
        int lastMonth = year == maxYear ? maxMonth : 11;
        // Labels are cleared before the range changes and set again after it, so the labels and
        // the range never disagree in size.
        monthSpinner.setDisplayedValues(null);
        monthSpinner.setMinValue(firstMonth);
        monthSpinner.setMaxValue(lastMonth);
        String[] names = new String[lastMonth - firstMonth + 1];
        // Names are copied from firstMonth on, so label index 0 pairs with the value firstMonth.
        System.arraycopy(MONTH_NAMES, firstMonth, names, 0, names.length);
        monthSpinner.setDisplayedValues(names);
        monthSpinner.setValue(month);
        // The listener fires on every setDate, even when the clamped date hasn't changed.
        if (onMonthChangedListener != null) {
            onMonthChangedListener.onMonthChanged(this, year, month);
        }
    }
}
