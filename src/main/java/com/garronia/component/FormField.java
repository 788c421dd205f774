/*
 * Builds one labelled form row whose input kind is chosen by a single add call: text, email,
 * textarea, date, single choice or multiple choice. Each add method stores the key, label, type
 * and required flag, builds the input with the shared margins and text style, and appends it to
 * contentView. It then attaches a listener that writes user edits back into value, valueDate or
 * values. Callers use getType to know which of those three getters holds the answer. Each add call
 * appends another view and overwrites the shared fields, so one add call per instance keeps them
 * consistent.
 */
package com.garronia.component;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A LinearLayout whose children come from view_form_field; the label view and contentView found
 * there are filled in by the add methods.
 */
public class FormField extends LinearLayout {

    private Context context;
    private TextView labelView;
    private LinearLayout contentView;
    /**
     * Set only by the text, email and textarea builders, which are also the only types for which
     * setError touches it.
     */
    private EditText inputView;
    private String key;
    private String label;
    /**
     * Holds one of "text", "date", "single_choose", "multiple_choose", "email" or "textarea";
     * setError compares against these literals, so a new type must use a matching string there.
     */
    private String type;
    /**
     * Written only by the date builder and its picker callback; stays null for every other type.
     */
    private Date valueDate;
    private View rootView;
    /**
     * The answer for the text, email, textarea and single-choice types, kept current by their
     * listeners.
     */
    private String value;
    /**
     * The answer for the multiple-choice type only; it starts as the caller's default array and is
     * replaced by a new array whenever the dialog reports a selection.
     */
    private String[] values;
    private boolean required = false;
    private Typeface typeface;
    private MyApplication app;

    public FormField(Context context) {
        super(context);
        this.context = context;
        // The font file is loaded from assets on every construction. It is applied to the text
        // inputs and the date button but not to the label, spinner or multiple-choice view.
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;

        li = (LayoutInflater) context.getSystemService(inflater);
        this.app = (MyApplication) this.context.getApplicationContext();
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // rootView is this FormField and the lookups below search its inflated children.
        this.rootView = li.inflate(R.layout.view_form_field, this);
        this.contentView = (LinearLayout) rootView.findViewById(R.id.contentView);
        this.labelView = (TextView) rootView.findViewById(R.id.lblFormFieldLabel);
    }

    /**
     * Same as the WithValue variant, starting with an empty string, so getValue returns "" rather
     * than null before any typing.
     */
    public void addTextField(String key, String label, boolean required) {
        addTextFieldWithValue(key, label, required, "");
    }

    /**
     * The label is parsed as HTML here, unlike the other builders that set it as plain text, so
     * markup characters in label are interpreted.
     */
    public void addTextFieldWithValue(String key, String label, boolean required, String value) {
        this.type = "text";
        this.label = label;
        this.key = key;
        this.value = value;
        this.required = required;

        // The two-argument fromHtml with a mode flag exists from API 24; older devices fall back
        // to the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The red asterisk is appended only when required is set, and only for text
            // fields; other field types set the plain label.
            this.labelView.setText(Html.fromHtml(label + (required ? " <span style='color: red;'>*</span>" : ""), Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.labelView.setText(Html.fromHtml(label + (required ? " <span style='color: red;'>*</span>" : "")));
        }

        this.inputView = new EditText(this.context);

        // Horizontal margins use medium_margin_gap and vertical ones margin_gap; getDimension
        // returns pixels as a float, truncated by the int cast.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        this.inputView.setLayoutParams(layoutParams);
        this.inputView.setTypeface(this.typeface);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being scaled
        // a second time.
        this.inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        // The watcher is attached only after this call, so setting the starting text does not fire
        // it; that is why value is assigned directly above.
        this.inputView.setText(value);
        this.inputView.setMaxLines(1);
        this.inputView.setBackgroundResource(R.drawable.bg_white_edittext_container_drop_shadow);
        this.inputView.setTextColor(Color.BLACK);

        // ContextCompat.getColor is used from API 23, with the older Resources.getColor call below
        // that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.inputView.setHintTextColor(ContextCompat.getColor(context, R.color.black_alpha_color));
        } else {
            this.inputView.setHintTextColor(getResources().getColor(R.color.black_alpha_color));
        }

        // Each edit copies the whole current text into value, so getValue always returns the
        // latest text without reading the EditText.
        this.inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                FormField.this.value = s.toString();
            }
        });

        this.contentView.addView(this.inputView);
    }

    /**
     * A null value shows the please_choose_date placeholder, and getValueDate stays null until the
     * user picks a date.
     */
    public void addDateField(String key, String label, boolean required, Date value) {
        this.type = "date";
        this.key = key;
        this.label = label;
        this.valueDate = value;
        this.required = required;
        this.labelView.setText(label);

        SimpleDateFormat sdfr = new SimpleDateFormat("y-M-d");
        // Displays the chosen date as an abbreviated month name, day without padding and year, in
        // the default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y");

        final Button button = new Button(this.context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        button.setLayoutParams(layoutParams);
        button.setTypeface(this.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        button.setTextColor(Color.BLACK);

        if(this.valueDate == null) {
            button.setText(R.string.please_choose_date);
        } else {
            button.setText(sdf.format(this.valueDate));
        }

        this.contentView.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DatePickerFragment datePicker = new DatePickerFragment();
                Bundle args = new Bundle();
                // Starts at the current moment, so with no stored date the picker opens on today.
                Calendar calendar = Calendar.getInstance();

                if(valueDate != null) {
                    calendar.setTime(valueDate);
                }

                args.putInt("year", calendar.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is sent as 0; the onDateSet callback
                // below gets the month in the same zero-based form and writes it back unchanged.
                args.putInt("month", calendar.get(Calendar.MONTH));
                args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.setArguments(args);
                datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced, so the resulting Date keeps the
                        // time of day at which the user confirmed the picker.
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(Calendar.YEAR, year);
                        newDate.set(Calendar.MONTH, monthOfYear);
                        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        valueDate = newDate.getTime();

                        if (valueDate == null) {
                            button.setText(R.string.please_choose_date);
                        } else {
                            button.setText(sdf.format(valueDate));
                        }
                    }
                });

                // The context given to the constructor must be an AppCompatActivity, or this cast
                // throws when the button is clicked.
                datePicker.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
            }
        });
    }

    public void addSingleChoiceField(String key, String label, boolean required, final String[] options) {
        addSingleChoiceFieldWithSelection(key, label, required, options, "");
    }

    /**
     * If defaultValue matches no option, the first option is selected.
     */
    public void addSingleChoiceFieldWithSelection(String key, String label, boolean required, final String[] options, String defaultValue) {
        this.type = "single_choose";
        this.key = key;
        this.label = label;
        this.required = required;
        this.labelView.setText(label);

        // The loop does not stop at the first match, so with duplicate options the last match
        // wins: options {"A","B","A"} and default "A" give selected 2.
        int selected = 0;

        ArrayList<String> arrayList = new ArrayList<>();

        for (int i = 0; i < options.length; i++) {
            if(options[i].equals(defaultValue)) {
                selected = i;
            }

            arrayList.add(options[i]);
        }

        // Uses the platform's stock spinner item and dropdown layouts, so this text does not get
        // the custom typeface or size.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, arrayList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinnerView = new Spinner(this.context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        spinnerView.setLayoutParams(layoutParams);
        spinnerView.setAdapter(dataAdapter);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes straight into options because the adapter list was copied from
                // options in the same order.
                value = options[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first option, or to "" when there are no options at all.
                if (options.length == 0) {
                    value = "";
                } else {
                    value = options[0];
                }
            }
        });

        // value is set at once so getValue is correct before the spinner's listener runs. With no
        // options, value keeps whatever it held before.
        if (options.length > 0) {
            value = options[selected];

            if(selected < options.length) {
                spinnerView.setSelection(selected);
            }

        }

        this.contentView.addView(spinnerView);
    }

    /**
     * defaultValues is stored as values as-is, so getValues returns the caller's array until the
     * user changes the selection.
     */
    public void addMultipleChoiceField(String key, String label, boolean required, final String[] options, final String[] defaultValues) {
        this.type = "multiple_choose";
        this.key = key;
        this.label = label;
        this.values = defaultValues;
        this.required = required;
        this.labelView.setText(label);

        List<String> arrayList = new ArrayList<>();

        for (int i = 0; i < options.length; i++) {
            (arrayList).add(options[i]);
        }

        // The listener below receives one flag per entry in arrayList, in the same order as
        // options.
        MultipleChoiceDialog multipleChoiceInput = new MultipleChoiceDialog(this.context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        multipleChoiceInput.setLayoutParams(layoutParams);
        multipleChoiceInput.setChoices(arrayList, defaultValues, new MultipleChoiceDialog.OnChoicesSelectedListener() {
            @Override
            public void onChoicesSelected(boolean[] selectedChoices) {
                // Two passes: count the true flags to size the array, then fill it in option
                // order. For example, flags {true,false,true} over options {"A","B","C"} give
                // values {"A","C"}.
                int length = 0;

                for (int i = 0; i < selectedChoices.length; i++) {
                    if (selectedChoices[i]) {
                        length++;
                    }
                }

                values = new String[length];
                int index = 0;

                for (int i = 0; i < selectedChoices.length; i++) {
                    if (selectedChoices[i]) {
                        // Index i comes from selectedChoices, so that array must be no longer than
                        // options or this line throws.
                        values[index] = options[i];

                        index++;
                    }
                }
            }
        });

        this.contentView.addView(multipleChoiceInput);
    }

    public boolean isRequired() {
        return required;
    }

    public void addEmailField(String key, String label, boolean required) {
        addEmailFieldWithValue(key, label, required, "");
    }

    /**
     * Same construction as the text field, except the label is plain text, no asterisk is added,
     * and the keyboard is set for email input.
     */
    public void addEmailFieldWithValue(String key, String label, boolean required, String value) {
        this.type = "email";
        this.key = key;
        this.label = label;
        this.value = value;
        this.required = required;
        this.labelView.setText(label);

        this.inputView = new EditText(this.context);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        this.inputView.setLayoutParams(layoutParams);
        this.inputView.setTypeface(this.typeface);
        this.inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        this.inputView.setText(value);
        this.inputView.setMaxLines(1);
        this.inputView.setBackgroundResource(R.drawable.bg_white_edittext_container_drop_shadow);
        this.inputView.setTextColor(Color.BLACK);
        // Text class with the email variation; value is captured by the watcher below.
        this.inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.inputView.setHintTextColor(ContextCompat.getColor(context, R.color.black_alpha_color));
        } else {
            this.inputView.setHintTextColor(getResources().getColor(R.color.black_alpha_color));
        }

        this.inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                FormField.this.value = s.toString();
            }
        });

        this.contentView.addView(this.inputView);
    }

    /**
     * Passes an empty array rather than null, so getValues returns a zero-length array before any
     * selection.
     */
    public void addMultipleChoiceFieldWithDefaults(String key, String label, boolean required, String[] options) {
        addMultipleChoiceField(key, label, required, options, new String[]{});
    }

    public void addTextAreaField(String key, String label, boolean required) {
        addTextAreaFieldWithValue(key, label, required, "");
    }

    /**
     * Unlike the single-line text field, no maximum line count is set, so the box grows from its
     * three-line minimum as text is entered.
     */
    public void addTextAreaFieldWithValue(String key, String label, boolean required, String value) {
        this.type = "textarea";
        this.key = key;
        this.label = label;
        this.value = value;
        this.required = required;
        this.labelView.setText(label);

        this.inputView = new EditText(this.context);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.medium_margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));
        this.inputView.setLayoutParams(layoutParams);
        this.inputView.setTypeface(this.typeface);
        this.inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        // Keeps text at the top of the taller box instead of centred vertically.
        this.inputView.setGravity(Gravity.TOP);
        this.inputView.setText(value);
        this.inputView.setMinLines(3);
        this.inputView.setBackgroundResource(R.drawable.bg_white_edittext_container_drop_shadow);
        this.inputView.setTextColor(Color.BLACK);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.inputView.setHintTextColor(ContextCompat.getColor(context, R.color.black_alpha_color));
        } else {
            this.inputView.setHintTextColor(getResources().getColor(R.color.black_alpha_color));
        }

        this.inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                FormField.this.value = s.toString();
            }
        });

        this.contentView.addView(this.inputView);
    }

    /**
     * Delegates with a null date, so the button shows the placeholder until a date is picked.
     */
    public void addEmptyDateField(String key, String label, boolean b) {
        addDateField(key, label, b, null);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    /**
     * Holds the answer for the text, email, textarea and single-choice types; it is not set by the
     * date or multiple-choice builders.
     */
    public String getValue() {
        return value;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public String[] getValues() {
        return this.values;
    }

    /**
     * An add method must run first, because type is dereferenced here. Only the EditText-based
     * types show the message; date and choice fields ignore it.
     */
    public void setError(String errorMessage) {
        if (this.type.equals("text") || this.type.equals("textarea")) {
            this.inputView.setError(errorMessage);
        } else if (this.type.equals("email")) {
            this.inputView.setError(errorMessage);
        }
    }
}
