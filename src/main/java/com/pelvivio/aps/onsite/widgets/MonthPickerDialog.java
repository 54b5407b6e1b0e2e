/*
 * Wraps a MonthPicker in an alert dialog and registers itself as the picker's listener, so the
 * title follows the picked month as MM/yyyy. The day passed in is never changed. OK returns that
 * day as given, together with the picked year and month.
 */
package com.pelvivio.aps.onsite.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a MonthPicker. OK hands the picked year and 0-based month to the listener.
 */
public class MonthPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        MonthPicker.OnMonthChangedListener {

    public interface OnDateSetListener {
        void onDateSet(MonthPicker view, int year, int month, int dayOfMonth);
    }

    private final MonthPicker monthPicker;
    private final OnDateSetListener callBack;
    private final int dayOfMonth;

    public MonthPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        this.callBack = callBack;
        this.dayOfMonth = dayOfMonth;
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // Cancel has no listener, so it just closes the dialog without calling back.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        monthPicker = new MonthPicker(context);
        setView(monthPicker);
        monthPicker.init(year, monthOfYear, this);
        // init doesn't fire the listener, so the first title is set here from the date as the
        // picker may have clamped it.
        updateTitle(monthPicker.getYear(), monthPicker.getMonth());
    }

    public MonthPicker getMonthPicker() {
        return monthPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports; a null callBack turns OK into a plain dismiss.
        if (which == BUTTON_POSITIVE && callBack != null) {
            monthPicker.clearFocus();
            callBack.onDateSet(monthPicker, monthPicker.getYear(), monthPicker.getMonth(), dayOfMonth);
        }
    }

    @Override
    public void onMonthChanged(MonthPicker view, int year, int month) {
        updateTitle(year, month);
    }

    private void updateTitle(int year, int month) {
        // The month is shown 1-based and padded, so month 2 of 2024 becomes 03/2024.
        setTitle(String.format("%02d/%d", month + 1, year));
    }
}
