// Stand-in for the DateSlider widget's dialog (com.googlecode.android.widgets.DateSlider), which Maven
// Central does not serve. Own code, written from the app's callers (PlaybackActivity,
// CreateInvestigationActivity). It shows the picked time as its title and one row per field, with
// - and + buttons that step that field; OK hands the time to OnDateSetListener.onDateSet.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import java.util.Calendar;

public class DateSlider extends Dialog {
    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final OnDateSetListener onDateSetListener;
    private final int[] fields;
    private final String[] patterns;
    private final TextView[] labels;
    private Calendar time;

    /** fields: Calendar fields, one row each, labelled by the SimpleDateFormat pattern of the same index. */
    protected DateSlider(Context context, OnDateSetListener l, Calendar initialTime, int[] fields, String[] patterns) {
        super(context);
        onDateSetListener = l;
        this.fields = fields;
        this.patterns = patterns;
        labels = new TextView[fields.length];
        time = (Calendar) initialTime.clone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < fields.length; i++) {
            LinearLayout row = new LinearLayout(getContext());
            labels[i] = new TextView(getContext());
            labels[i].setGravity(Gravity.CENTER);
            row.addView(button("-", fields[i], -1));
            row.addView(labels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(button("+", fields[i], 1));
            layout.addView(row);
        }
        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (onDateSetListener != null)
                onDateSetListener.onDateSet(this, getTime());
            dismiss();
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
        showTime();
    }

    private Button button(String text, int field, int step) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(v -> {
            time.add(field, step);
            showTime();
        });
        return b;
    }

    private void showTime() {
        setTitle(Labeler.label("yyyy-MM-dd HH:mm", time));
        for (int i = 0; i < labels.length; i++)
            if (labels[i] != null)
                labels[i].setText(Labeler.label(patterns[i], time));
    }

    public void setTime(Calendar c) {
        time = (Calendar) c.clone();
        showTime();
    }

    public Calendar getTime() {
        return (Calendar) time.clone();
    }
}
