/*
 * Chronometer that shows elapsed time as hours, minutes and seconds with at least two hour digits,
 * padding the text with the current locale's zero digit. setBase picks the zero digit, applies the
 * format once and installs a FormatChronometerTickListener. updateFormat chooses the format string
 * from the elapsed time since the base.
 */
package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Chronometer;

import app.ui.widget.FormatChronometerTickListener;
import app.util.AppLog;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatChronometer extends Chronometer {
    private static final String TAG = "FormatChronometer";
    public String zero;
    public FormatChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateFormat() {
        long time = SystemClock.elapsedRealtime() - this.getBase();
        // Elapsed ms since base. Under 3600 s the text is minutes, e.g. "12:34", shown as
        // "00:12:34". Under 36000 s hours have one digit, so "1:02:03" becomes "01:02:03".
        if (time >= 36000*1000) // 10:00:00
        {
            this.setFormat("%s");
        } else if (time >= 3600*1000) // 1:00:00
        {
            this.setFormat(zero + "%s");
        } else {
            this.setFormat(zero + zero + ":%s");
        }
    }

    @Override
    public void setBase(long base) {
        super.setBase(base);
        // The locale's zero digit is used instead of a plain '0' so the padding is written in the
        // locale's own digit set.
        char zeroDigit = DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit();
        zero = TextUtils.isEmpty(String.valueOf(zeroDigit)) ? "0" : String.valueOf(zeroDigit);

        AppLog.debug(TAG, "zero:" + zero);
        updateFormat();

        // Each setBase call sets a new listener, replacing the previous one.
        setOnChronometerTickListener(new FormatChronometerTickListener(this));
    }
}
