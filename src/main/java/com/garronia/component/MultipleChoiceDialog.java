package com.garronia.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A form field for several choices: shows the chosen items and, when tapped, a dialog with a
 * check box per option; OK reports the checks (aligned with the options) to the listener.
 */
public class MultipleChoiceDialog extends TextView {

    public interface OnChoicesSelectedListener {
        void onChoicesSelected(boolean[] checked);
    }

    private List<String> options = new ArrayList<>();
    private boolean[] checked = new boolean[0];
    private OnChoicesSelectedListener listener;

    public MultipleChoiceDialog(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
    }

    /**
     * Options are pre-checked when they appear in defaultValues (which may be null).
     */
    public void setChoices(List<String> options, String[] defaultValues, OnChoicesSelectedListener listener) {
        this.options = options == null ? new ArrayList<String>() : options;
        this.listener = listener;
        this.checked = new boolean[this.options.size()];
        List<String> defaults = defaultValues == null ? new ArrayList<String>() : Arrays.asList(defaultValues);
        for (int i = 0; i < this.options.size(); i++) {
            checked[i] = defaults.contains(this.options.get(i));
        }
        showChoices();
    }

    private void showDialog() {
        final boolean[] pending = checked.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(options.toArray(new String[0]), pending, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        pending[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked = pending;
                        showChoices();
                        if (listener != null) {
                            listener.onChoicesSelected(checked.clone());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showChoices() {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if (checked[i]) {
                chosen.add(options.get(i));
            }
        }
        setText(chosen.isEmpty() ? "-" : TextUtils.join(", ", chosen));
    }
}
