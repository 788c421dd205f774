/*
 * Edits the current member's profile: first and last name, plus telephone, gender and birthday
 * when the shop flags turn them on, plus custom fields described by a JSON array in the shop info.
 * onCreate sets the content view and calls setupLayout, which looks up views, applies the flags
 * and then calls fillProfileFields to prefill inputs from ModuleResolver.currentMember and build
 * one FormField per custom field definition. The birthday lives in birthYear, birthMonth and
 * birthDay, which the prefill, the date picker listener, instance state save and restore, and
 * submitAction all share. submitAction validates everything, builds a UserApi request and a custom
 * field map, and sends them with UserApi.editProfileCustomField. On success it replaces the
 * current member and finishes with RESULT_OK.
 */
package com.garronia.module.member;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.app.common.util.EmailValidator;
import co.app.common.util.KeyboardHelper;

import com.garronia.app.R;
import com.garronia.base.DatePickerFragment;
import com.garronia.component.FormField;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing the member profile, including fields the shop defines at runtime.
 */
public class EditProfileCustomFieldActivity extends AbstractFragmentActivity {

    /**
     * Birthday parts with a 1-based month. All three at 0 means no date was ever chosen, which
     * showDatePickerDialog treats as "start from today".
     */
    private int birthYear, birthMonth, birthDay;

    private View
            birthdayLayout,
            phoneLayout,
            genderLayout;

    private TextView
            phoneLabel,
            firstNameLabel,
            lastNameLabel;

    private EditText
            nameInput,
            lastNameInput,
            phoneInput;

    private CheckBox
            birthdayCheckBox;

    private Button
            birthdayButton;

    private RadioGroup
            genderGroup;

    /**
     * Request built only once submitAction finds no errors, and filled from the inputs just before
     * it is sent.
     */
    private UserApi profileRequest = null;

    /**
     * One slot per custom field definition, in definition order. Slots stay null for unknown types
     * and for definitions that threw while being built. The whole array stays null if the
     * definitions JSON fails to parse.
     */
    private FormField[] customFields;

    /**
     * Container that fillProfileFields adds the generated FormField views to.
     */
    private LinearLayout customFieldLayout;

    /**
     * Fills the inputs from the current member profile in ModuleResolver.currentMember and builds the
     * custom field views. It must run after every view lookup in setupLayout, including
     * genderGroup, because it writes to those views.
     */
    private void fillProfileFields() {
        nameInput.setText(ModuleResolver.currentMember.name);
        lastNameInput.setText(ModuleResolver.currentMember.lastname);

        // The telephone is only prefilled when the shop enables it, matching the hidden layout in
        // setupLayout.
        if (app.shopInfo.enableTelephone == 1) {
            phoneInput.setText(ModuleResolver.currentMember.telephone);
        }

        if (app.shopInfo.enableGender == 1) {
            // Stored sex 0, 1 and 2 select N/A, male and female. Any other value leaves the group
            // as the layout set it.
            switch (ModuleResolver.currentMember.sex) {
                case 0:
                    genderGroup.check(R.id.rdoGenderNA);
                    break;

                case 1:
                    genderGroup.check(R.id.rdoGenderMale);
                    break;

                case 2:
                    genderGroup.check(R.id.rdoGenderFemale);
                    break;
            }
        }

        if (app.shopInfo.enableBirthday == 1) {
            // An empty string or the all-zero date counts as no birthday, so the box is left
            // unchecked and the button stays hidden.
            if (ModuleResolver.currentMember.dob != null && !ModuleResolver.currentMember.dob.equals("") && !ModuleResolver.currentMember.dob.equals("0000-00-00")) {
                birthdayCheckBox.setChecked(true);

                Calendar calendar = Calendar.getInstance();
                // The stored format is parsed, and the button shows a display form. For example,
                // "1990-05-07" is shown as "May 07, 1990".
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                try {
                    Date date = dateFormat.parse(ModuleResolver.currentMember.dob);

                    calendar.setTime(date);

                    birthYear = calendar.get(Calendar.YEAR);
                    // birthMonth is kept 1-based, like the value set by the date picker
                    birthMonth = calendar.get(Calendar.MONTH) + 1;
                    birthDay = calendar.get(Calendar.DAY_OF_MONTH);

                    birthdayButton.setText(dateFormat2.format(date));
                } catch (Exception ex) {
                    // If the stored date cannot be parsed, the box is unchecked so no half-filled
                    // birthday is shown or submitted.
                    birthdayCheckBox.setChecked(false);
                }
            } else {
                birthdayCheckBox.setChecked(false);
            }
        }

        // Builds one input per custom field definition, prefilled from the member's stored values
        try {
            // Each element is expected to have "type", "key", "label" and "is_required" (1 means
            // required). Any missing key throws a JSONException, which skips that field, while
            // later fields are still built.
            JSONArray customField = new JSONArray(app.shopInfo.memberFields);
            JSONObject field;
            // The array is sized before the loop so each built field lands at the same index as
            // its definition.
            customFields = new FormField[customField.length()];
            for (int i = 0; i < customField.length(); i++) {
                try {
                field = customField.optJSONObject(i);
                if (field.getString("type").equals("text")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    // A stored value is used only when the key exists, is not JSON null and is not
                    // the literal string "null". Otherwise an empty field is built.
                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null"))
                        formField.addTextFieldWithValue(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, ModuleResolver.currentMember.fields.getString(field.getString("key")));
                    else
                        formField.addTextField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                } else if (field.getString("type").equals("email")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null"))
                        formField.addEmailFieldWithValue(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, ModuleResolver.currentMember.fields.getString(field.getString("key")));
                    else
                        formField.addEmailField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                } else if (field.getString("type").equals("textarea")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null"))
                        formField.addTextAreaFieldWithValue(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, ModuleResolver.currentMember.fields.getString(field.getString("key")));
                    else
                        formField.addTextAreaField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                } else if (field.getString("type").equals("single_choose")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    // Choices default to an empty array when the definition has no "values" list.
                    String[] values = new String[0];

                    if (field.has("values")) {
                        JSONArray jsonValues = field.getJSONArray("values");
                        values = new String[jsonValues.length()];
                        for (int j = 0; j < jsonValues.length(); j++)
                            values[j] = jsonValues.getString(j);
                    }

                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null"))
                        formField.addSingleChoiceFieldWithSelection(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, values, ModuleResolver.currentMember.fields.getString(field.getString("key")));
                    else
                        formField.addSingleChoiceField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, values);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                } else if (field.getString("type").equals("multiple_choose")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    String[] values = new String[0];

                    if (field.has("values")) {
                        JSONArray jsonValues = field.getJSONArray("values");
                        values = new String[jsonValues.length()];
                        for (int j = 0; j < jsonValues.length(); j++)
                            values[j] = jsonValues.getString(j);
                    }

                    // A stored multiple choice value is a JSON array held as a string, such as
                    // ["A","B"]. The extra empty-string check sends "" to the default-selection
                    // variant instead of failing to parse it.
                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.get(field.getString("key")).equals("") && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null")) {
                        // A stored string that is not a JSON array throws here, which skips this
                        // field through the catch at the end of the loop body.
                        JSONArray jsonValues = new JSONArray(ModuleResolver.currentMember.fields.getString(field.getString("key")));
                        String[] value = new String[jsonValues.length()];
                        for (int j = 0; j < value.length; j++) {
                            value[j] = jsonValues.getString(j);
                        }

                        formField.addMultipleChoiceField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, values, value);
                    } else
                        formField.addMultipleChoiceFieldWithDefaults(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, values);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                } else if (field.getString("type").equals("date")) {
                    FormField formField = new FormField(EditProfileCustomFieldActivity.this);

                    if (ModuleResolver.currentMember.fields.has(field.getString("key")) && !ModuleResolver.currentMember.fields.isNull(field.getString("key")) && !ModuleResolver.currentMember.fields.getString(field.getString("key")).equals("null")) {
                        // The pattern uses the device default locale. A stored "1990-05-07" yields
                        // that date, and an unparsable value falls back to an empty date field
                        // rather than skipping the field.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("y-MM-d");
                        try {
                            formField.addDateField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1, dateFormat.parse(ModuleResolver.currentMember.fields.getString(field.getString("key"))));
                        } catch (ParseException e) {
                            formField.addEmptyDateField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1);
                        }
                    } else
                        formField.addEmptyDateField(field.getString("key"), field.getString("label"), field.getInt("is_required") == 1);

                    customFields[i] = formField;
                    customFieldLayout.addView(formField);
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard before closing, so it does not linger over the previous screen.
     * Nothing is sent, and no result is set.
     */
    public void cancelAction(View view) {
        KeyboardHelper.hideKeyboard(EditProfileCustomFieldActivity.this);
        finish();
    }

    @Override
    protected void setupLayout() {
        // Must run after setContentView in onCreate, since every lookup below depends on the
        // inflated layout.
        super.setupLayout();

        setToolbarTitle(getString(R.string.edit_profile));

        nameInput = (EditText) findViewById(R.id.txtName);
        lastNameInput = (EditText) findViewById(R.id.txtLastname);
        phoneInput = (EditText) findViewById(R.id.txtTelephone);
        birthdayLayout = findViewById(R.id.viewBirthday);
        phoneLayout = findViewById(R.id.viewTelephone);
        genderLayout = findViewById(R.id.viewGender);

        customFieldLayout = (LinearLayout) findViewById(R.id.viewCustomField);

        phoneLabel = (TextView) findViewById(R.id.lblTelephone);
        firstNameLabel = (TextView) findViewById(R.id.lblFirstname);
        lastNameLabel = (TextView) findViewById(R.id.lblLastname);

        // The two-argument Html.fromHtml overload exists only from Android N, so older versions
        // use the one-argument form. The red asterisk marks first and last name as required, which
        // submitAction enforces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            firstNameLabel.setText(Html.fromHtml(getString(R.string.firstname) + " <span style='color: red;'>*</span>", 63));
            lastNameLabel.setText(Html.fromHtml(getString(R.string.lastname) + " <span style='color: red;'>*</span>", 63));
        } else {
            firstNameLabel.setText(Html.fromHtml(getString(R.string.firstname) + " <span style='color: red;'>*</span>"));
            lastNameLabel.setText(Html.fromHtml(getString(R.string.lastname) + " <span style='color: red;'>*</span>"));
        }

        birthdayCheckBox = (CheckBox) findViewById(R.id.chkSpecifyBirthday);
        birthdayButton = (Button) findViewById(R.id.btnDOB);
        // The date button starts hidden and is shown only through the checkbox listener below.
        birthdayButton.setVisibility(View.GONE);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        Typeface typeFace2 = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        birthdayButton.setTypeface(typeFace2);
        ((Button) findViewById(R.id.btnSubmit)).setTypeface(typeFace);
        ((Button) findViewById(R.id.btnCancel)).setTypeface(typeFace);

        // Registered before fillProfileFields checks the box, so loading a stored birthday also
        // makes the date button visible.
        birthdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                birthdayButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // With telephone disabled the whole row is hidden. When enabled, the label shows either
        // the optional wording or a red asterisk, matching the requirement check in submitAction.
        if (app.shopInfo.enableTelephone == 0) {
            phoneLayout.setVisibility(View.GONE);
        } else {
            if (app.shopInfo.telephoneRequired == 0) {
                phoneLabel.setText(R.string.telephone_number_with_option);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    phoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field) + " <span style='color: red;'>*</span>", 63));
                else
                    phoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field) + " <span style='color: red;'>*</span>"));
            }
        }

        // These flags decide visibility here, and fillProfileFields and submitAction check the
        // same flags before reading or writing these views.
        if (app.shopInfo.enableBirthday == 0)
            birthdayLayout.setVisibility(View.GONE);
        else
            birthdayLayout.setVisibility(View.VISIBLE);

        if (app.shopInfo.enableGender == 0)
            genderLayout.setVisibility(View.GONE);
        else
            genderLayout.setVisibility(View.VISIBLE);

        // Looked up last because fillProfileFields, called next, checks radio buttons in this
        // group.
        genderGroup = (RadioGroup) findViewById(R.id.rdoGender);

        fillProfileFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_custom_field);

        // screenTag is also passed to the API call in submitAction.
        screenTag = EditProfileCustomFieldActivity.class.getSimpleName();

        // When the base class has set splashRedirected, setup is skipped, so no views are looked
        // up and no fields are built.
        if (splashRedirected)
            return;

        setupLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved values replace the birthday that fillProfileFields
        // parsed from the stored profile.
        birthYear = savedInstanceState.getInt("year");
        birthMonth = savedInstanceState.getInt("month");
        birthDay = savedInstanceState.getInt("day");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects the unset state 0, 0, 0: "0000-00-00" has month 00, so it throws.
        // The exception is caught and the button text is left as it was.
        dateFormat.setLenient(false);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        try {
            // For example, 1990, 5 and 7 format to "1990-05-07" and then display as "May 07,
            // 1990".
            Date date = dateFormat.parse(String.format(Locale.getDefault(), "%04d-%02d-%02d", birthYear, birthMonth, birthDay));

            birthdayButton.setText(dateFormat2.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, not just on first creation.
        trackScreen("Member Edit Profile");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onRestoreInstanceState, so a chosen birthday survives
        // recreation.
        outState.putInt("year", birthYear);
        outState.putInt("month", birthMonth);
        outState.putInt("day", birthDay);
    }

    /**
     * Its View parameter fits the click handler signature, and it opens the picker at the stored
     * birthday or at today.
     */
    public void showDatePickerDialog(View view) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();

        // The picker takes a 0-based month, so the stored 1-based month is converted back. For
        // example, birthMonth 3 becomes 2 for March. If any part is 0, today's date is used
        // instead.
        if (birthYear > 0 && birthMonth > 0 && birthDay > 0) {
            bundle.putInt("year", birthYear);
            bundle.putInt("month", birthMonth - 1);
            bundle.putInt("day", birthDay);
        } else {
            Calendar calendar = Calendar.getInstance();
            bundle.putInt("year", calendar.get(Calendar.YEAR));
            bundle.putInt("month", calendar.get(Calendar.MONTH));
            bundle.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        }

        datePickerFragment.setArguments(bundle);
        // The listener is attached on each show, so the chosen date always flows back into the
        // shared birthday fields.
        datePickerFragment.setOnDateSetListener(dateSetListener);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            birthYear = year;
            // The picker reports months 0-based, so choosing March gives month 2, which is stored
            // as 3 to match the rest of the code.
            birthMonth = month + 1;
            birthDay = day;

            // The picked parts are reformatted for display. Year 2001, month 11 and day 9 become
            // "2001-11-09" and show as "Nov 09, 2001".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            try {
                Date date = dateFormat.parse(String.format(Locale.getDefault(), "%04d-%02d-%02d", birthYear, birthMonth, birthDay));

                birthdayButton.setText(dateFormat2.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    public void submitAction(View view) {
        KeyboardHelper.hideKeyboard(EditProfileCustomFieldActivity.this);

        // Missing required fields and invalid emails are collected separately, so the final
        // message can show them under different headings.
        String error = "";
        boolean isEmailNotValid = false;
        String errorEmail = "";

        // The trimmed text is written back into the inputs, so both the empty checks and the
        // request see it. A name of only spaces therefore counts as missing.
        nameInput.setText(nameInput.getText().toString().trim());
        lastNameInput.setText(lastNameInput.getText().toString().trim());
        phoneInput.setText(phoneInput.getText().toString().trim());

        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            // Entries are joined with newlines, giving lines like "- First name" followed by "-
            // Last name".
            if (!error.equals("")) error += "\n";
            error += "- " + getString(R.string.firstname);
        }

        if (TextUtils.isEmpty(lastNameInput.getText().toString())) {
            if (!error.equals("")) error += "\n";
            error += "- " + getString(R.string.lastname);
        }

        // An empty phone is an error only when telephone is both enabled and required.
        if (TextUtils.isEmpty(phoneInput.getText().toString()) && app.shopInfo.enableTelephone == 1 && app.shopInfo.telephoneRequired == 1) {
            if (!error.equals("")) error += "\n";
            error += "- " + getString(R.string.telephone_number_hint);
        }

        // Null slots are skipped, so definitions that were never built are not validated.
        if (customFields != null) {
            for (int i = 0; i < customFields.length; i++) {
                FormField field = customFields[i];
                if (field == null) continue;
                if (field.isRequired()) {
                    // Text-like and single choice fields need a non-empty value, multiple choice
                    // needs at least one selection, and date needs a chosen date.
                    if (field.getType().equals("text") || field.getType().equals("textarea") || field.getType().equals("email") || field.getType().equals("single_choose")) {
                        if (field.getValue() == null || field.getValue().equals("")) {
                            if (!error.equals("")) error += "\n";
                            error += "- " + field.getLabel();
                        }
                    } else if (field.getType().equals("multiple_choose")){
                        if (field.getValues() == null || field.getValues().length == 0) {
                            if (!error.equals("")) error += "\n";

                            error += "- " + field.getLabel();
                        }
                    } else if (field.getType().equals("date")){
                        if (field.getValueDate() == null) {
                            if (!error.equals("")) error += "\n";

                            error += "- " + field.getLabel();
                        }
                    }
                }

                // Email format is checked even on optional fields, but only when something was
                // entered. The value is trimmed before validation.
                if (field.getType().equals("email") && field.getValue() != null && !field.getValue().equals("") && !EmailValidator.isValid(field.getValue().trim())) {
                    isEmailNotValid = true;
                    if (!errorEmail.equals("")) errorEmail += "\n";

                    errorEmail += "- " + String.format(getString(R.string.error_invalid_email_address_for_field), field.getLabel());
                }
            }
        }

        // The header appears only when something required is missing. For example, an empty first
        // name plus one bad email gives the required header, "- First name", a blank line, the
        // "and review" header and the email line.
        StringBuilder message = new StringBuilder(error.equals("") ? "" : getString(R.string.error_enter_all_required_field) + "\n" + error);

        if (isEmailNotValid) {
            if (!error.equals("")) message.append("\n\n").append(getString(R.string.error_and_review_some_information_below)).append("\n");
            else message.append(getString(R.string.error_review_some_information_below)).append("\n");

            message.append(errorEmail);
        }

        // Nothing is sent unless both the required check and the email check pass.
        if (!isEmailNotValid && error.equals("")) {
            profileRequest = new UserApi();
            profileRequest.name = nameInput.getText().toString();
            profileRequest.lastname = lastNameInput.getText().toString();
            profileRequest.telephone = phoneInput.getText().toString();

            // Sex is 1 for male and 2 for female. When gender is disabled or N/A is chosen, it is
            // 0, matching the values read back in fillProfileFields.
            if (app.shopInfo.enableGender == 1 && genderGroup.getCheckedRadioButtonId() != R.id.rdoGenderNA) {
                if (genderGroup.getCheckedRadioButtonId() == R.id.rdoGenderMale) {
                    profileRequest.sex = 1;
                } else if (genderGroup.getCheckedRadioButtonId() == R.id.rdoGenderFemale) {
                    profileRequest.sex = 2;
                }
            } else {
                profileRequest.sex = 0;
            }

            // The date goes out as zero-padded year-month-day, so 1990, 5 and 7 send "1990-05-07".
            // It is null when birthday is disabled or the box is unchecked, even if a date was
            // picked earlier.
            if (app.shopInfo.enableBirthday == 1 && birthdayCheckBox.isChecked())
                profileRequest.dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", birthYear, birthMonth, birthDay);
            else
                profileRequest.dob = null;

            // Map from custom field key to its value: a string for text-like and single choice
            // fields, a String array for multiple choice, and a Date or "" for date fields.
            Map<String, Object> customField = new HashMap<>();

            for (int i = 0; i < customFields.length; i++) {
                FormField formField = customFields[i];
                if (formField == null) continue;
                if (formField.getType().equals("text") || formField.getType().equals("textarea") || formField.getType().equals("email") || formField.getType().equals("single_choose"))
                    customField.put(formField.getKey(), formField.getValue());
                else if (formField.getType().equals("multiple_choose"))
                    customField.put(formField.getKey(), formField.getValues());
                else if (formField.getType().equals("date")) {
                    if (formField.getValueDate() == null)
                        customField.put(formField.getKey(), "");
                    else
                        customField.put(formField.getKey(), formField.getValueDate());
                }
            }

            // The callback handles both outcomes, and a failure leaves the screen open with the
            // inputs intact for another try.
            UserApi.editProfileCustomField(EditProfileCustomFieldActivity.this, profileRequest, customField, screenTag, new UserApi.EditProfileCallback() {
                @Override
                public void onResult(UserApi result, ApiError error) {
                    if (error == null) {
                        // The current member is replaced with the server result, so later reads of
                        // ModuleResolver.currentMember see the saved profile.
                        ModuleResolver.currentMember = result;

                        showMessageWithListener(getString(R.string.profile_was_updated_desc), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK is set only after the user dismisses the success
                                // message, and the screen then closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        // Error codes the app defines take special paths: one shows an exit dialog
                        // and one a member prompt. Any other error shows a plain alert.
                        if(error.code.equals(app.goHomeErrorCode))
                            showExitDialog(error.message);
                        else if(error.code.equals(app.memberErrorCode))
                            showMemberPrompt(error.message);
                        else
                            showAlert(error.message);
                    }
                }
            });
        } else {
            // Shows the combined message from above: required fields, invalid emails, or both.
            showAlert(message.toString());
        }
    }
}
