/*
 * Shows a member sign-up form and submits it. setupLayout binds the standard fields, hides or
 * marks them according to the flags in app.shopInfo, and builds one FormField per entry of the
 * memberFields JSON array; onCreate calls it, then prefills name, last name and email from intent
 * extras. The birthday picked through showDatePickerDialog lands in the year, month and day
 * fields, which dateSetListener writes, onSaveInstanceState and onRestoreInstanceState carry
 * across recreation, and registerAction reads. registerAction validates the inputs and either
 * gathers the errors into one alert or builds a UserApi with a hashed password and a key-to-value
 * map of custom fields and sends it through UserApi.registerCustomField.
 */
package com.garronia.module.member;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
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

import co.app.common.util.KeyboardHelper;
import co.app.common.util.RandomUtil;
import co.app.common.util.EmailValidator;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.base.DatePickerFragment;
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

public class RegisterCustomFieldActivity extends AbstractFragmentActivity {
	/**
	 * Holds the request built by the last submission that passed validation; stays null until
	 * then.
	 */
	private UserApi registerRequest = null;

	// general section
	private View codeContainer;
	private EditText codeInput;
	private TextView codeLabel;
	private View genderContainer;

	private RadioGroup genderGroup;
	private View telephoneContainer;
	private TextView telephoneLabel;

	private View birthdayContainer;
	private CheckBox birthdayCheckBox;
	private Button birthdayButton;
	/**
	 * Birthday parts as picked, with month 1-based (the picker's 0-based month plus one); all
	 * three stay 0 until a date is chosen, which showDatePickerDialog treats as no date yet.
	 */
	private int year;
	private int day;
	private int month;

	// profile info section
	private EditText nameInput;
	private TextView firstnameLabel;
	private EditText lastnameInput;
	private TextView lastnameLabel;
	private EditText telephoneInput;

	// contact info section
	private EditText emailInput;
	private TextView emailLabel;

	// login info section
	private EditText passwordInput;
	private TextView passwordLabel;
	private EditText confirmPasswordInput;
	private TextView confirmPasswordLabel;

	// custom fields section
	private LinearLayout customFieldContainer;
	/**
	 * One slot per entry of the memberFields JSON array, in the same order; a slot stays null when
	 * its entry has an unknown type or fails to parse, and every loop over this array skips null
	 * slots.
	 */
	private com.garronia.component.FormField[] customFieldViews;

	/**
	 * Sent as fbId with the registration; onCreate replaces it with the fb_id extra, which is null
	 * when extras exist without that key.
	 */
	private String facebookId = "";

	@Override
	protected void setupLayout() {
		super.setupLayout();

		// section containers
		customFieldContainer = (LinearLayout) findViewById(R.id.viewCustomField);
		codeContainer = findViewById(R.id.viewCode);
		birthdayContainer = findViewById(R.id.viewBirthday);
		genderContainer = findViewById(R.id.viewGender);
		telephoneContainer = findViewById(R.id.viewTelephone);

		telephoneLabel = (TextView) findViewById(R.id.lblTelephone);

		// login info section
		emailLabel = (TextView) findViewById(R.id.lblEmail);
		passwordLabel = (TextView) findViewById(R.id.lblPassword);
		confirmPasswordLabel = (TextView) findViewById(R.id.lblConfPassword);

		// personal info section

		codeLabel = (TextView) findViewById(R.id.lblCode);
		firstnameLabel = (TextView) findViewById(R.id.lblFirstname);
		lastnameLabel = (TextView) findViewById(R.id.lblLastname);

		codeInput = (EditText) findViewById(R.id.txtCode);
		nameInput = (EditText) findViewById(R.id.txtName);
		lastnameInput = (EditText) findViewById(R.id.txtLastname);
		telephoneInput = (EditText) findViewById(R.id.txtTelephone);

		emailInput = (EditText) findViewById(R.id.txtEmail);
		passwordInput = (EditText) findViewById(R.id.txtPassword);
		confirmPasswordInput = (EditText) findViewById(R.id.txtConfPassword);

		// From API level N on, Html.fromHtml takes a mode flag; older levels only have the
		// one-argument form, so each required label is built in both branches. The red asterisk
		// after the text marks the five fields registerAction always requires.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			emailLabel.setText(Html.fromHtml(getString(R.string.email) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));

			passwordLabel.setText(Html.fromHtml(getString(R.string.password) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));
			confirmPasswordLabel.setText(Html.fromHtml(getString(R.string.confirm_password) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));
			firstnameLabel.setText(Html.fromHtml(getString(R.string.firstname) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));
			lastnameLabel.setText(Html.fromHtml(getString(R.string.lastname) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));
		}
		else{
			emailLabel.setText(Html.fromHtml(getString(R.string.email) + " <span style='color: red;'>*</span>"));
			passwordLabel.setText(Html.fromHtml(getString(R.string.password) + " <span style='color: red;'>*</span>"));
			confirmPasswordLabel.setText(Html.fromHtml(getString(R.string.confirm_password) + " <span style='color: red;'>*</span>"));
			firstnameLabel.setText(Html.fromHtml(getString(R.string.firstname) + " <span style='color: red;'>*</span>"));
			lastnameLabel.setText(Html.fromHtml(getString(R.string.lastname) + " <span style='color: red;'>*</span>"));
		}

		birthdayCheckBox = (CheckBox) findViewById(R.id.chkSpecifyBirthday);
		birthdayButton = (Button) findViewById(R.id.btnDOB);
		// Starts hidden and is shown only while the checkbox below is checked; registerAction
		// sends a birthday only when that checkbox is checked, so the button's text alone never
		// decides dob.
		birthdayButton.setVisibility(View.GONE);

		Typeface notoSansThaiTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

		birthdayButton.setTypeface(notoSansThaiTypeface);
		((Button) findViewById(R.id.btnCancel)).setTypeface(notoSansThaiTypeface);
		((Button) findViewById(R.id.btnRegister)).setTypeface(notoSansThaiTypeface);

		birthdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					birthdayButton.setVisibility(View.VISIBLE);
				}
				else {
					birthdayButton.setVisibility(View.GONE);
				}
			}

		});

		genderGroup = (RadioGroup) findViewById(R.id.rdoGender);

		// Each section is hidden when its shop flag is 0. The code input needs both enableCode and
		// allowUserFillinCode, the same pair registerAction checks before copying the code into
		// the request.
		if (app.shopInfo.enableCode == 0 || app.shopInfo.allowUserFillinCode == 0) {
			codeContainer.setVisibility(View.GONE);
		}
		if (app.shopInfo.enableBirthday == 0) {
			birthdayContainer.setVisibility(View.GONE);
		}
		if (app.shopInfo.enableGender == 0) {
			genderContainer.setVisibility(View.GONE);
		}
		if (app.shopInfo.enableTelephone == 0) {
			telephoneContainer.setVisibility(View.GONE);
		}
		else {
			// An optional phone gets a label marked optional; a required one gets the red
			// asterisk, matching the check in registerAction that demands a number only when
			// enableTelephone and telephoneRequired are both 1.
			if (app.shopInfo.telephoneRequired == 0) {
				telephoneLabel.setText(R.string.telephone_number_with_option);
			}
			else {
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
					telephoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field) + " <span style='color: red;'>*</span>", Html.FROM_HTML_MODE_COMPACT));
				else
					telephoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field) + " <span style='color: red;'>*</span>"));
			}
		}

		try {
			JSONObject jsonObject = null;
			// all custom fields
			JSONArray customFieldArray = new JSONArray(app.shopInfo.memberFields);
			customFieldViews = new com.garronia.component.FormField[customFieldArray.length()];

			for (int i = 0; i < customFieldArray.length(); i++) {
				// Each entry is parsed in its own try, so a missing key, label, type or
				// is_required skips just that entry: the getString or getInt call throws before
				// the slot is filled or the view is added, leaving a null slot.
				try {
				jsonObject = customFieldArray.optJSONObject(i);
				// The type string picks the builder; any type not listed here leaves the slot null
				// and adds nothing. is_required counts as required only when it equals exactly 1.
				if (jsonObject.getString("type").equals("text")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);
					formField.addTextField(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				else if (jsonObject.getString("type").equals("email")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);
					formField.addEmailField(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				else if (jsonObject.getString("type").equals("textarea")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);
					formField.addTextAreaField(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				else if (jsonObject.getString("type").equals("single_choose")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);

					// Without a values array the choice field gets an empty option list; each
					// option is read as a string in array order.
					String[] values = new String[0];
					if (jsonObject.has("values")) {
						final JSONArray valuesArray = jsonObject.getJSONArray("values");
						values = new String[valuesArray.length()];

						for (int f = 0; f < valuesArray.length(); f++) {
							values[f] = valuesArray.getString(f);
						}
					}

					formField.addSingleChoiceField(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false, values);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				else if (jsonObject.getString("type").equals("multiple_choose")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);

					String[] values = new String[0];
					if (jsonObject.has("values")) {
						final JSONArray valuesArray = jsonObject.getJSONArray("values");
						values = new String[valuesArray.length()];

						for (int f = 0; f < valuesArray.length(); f++) {
							values[f] = valuesArray.getString(f);
						}
					}

					formField.addMultipleChoiceFieldWithDefaults(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false, values);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				else if (jsonObject.getString("type").equals("date")) {
					com.garronia.component.FormField formField = new com.garronia.component.FormField(this);
					formField.addEmptyDateField(jsonObject.getString("key"), jsonObject.getString("label"), (jsonObject.getInt("is_required") == 1) ? true : false);

					customFieldViews[i] = formField;
					customFieldContainer.addView(formField);
				}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_customfield);
		screenTag = RegisterCustomFieldActivity.class.getSimpleName();

		// When splashRedirected is set the activity returns before setupLayout, so none of the
		// view fields are bound.
		if (splashRedirected) {
			return;
		}

		setupLayout();
		setToolbarTitle(getString(R.string.register));

		// Extras prefill the profile fields; getStringExtra yields null for absent keys, which
		// setText shows as empty text.
		if (getIntent() != null && getIntent().getExtras() != null) {
			facebookId = getIntent().getStringExtra("fb_id");

			nameInput.setText(getIntent().getStringExtra("name"));
			lastnameInput.setText(getIntent().getStringExtra("lastname"));
			emailInput.setText(getIntent().getStringExtra("email"));

			// A Facebook sign-up that brought an email locks the email input and greys its
			// background, so the address sent is the one received; an empty email stays editable.
			if (getIntent().getBooleanExtra("via_facebook", false) && !TextUtils.isEmpty(emailInput.getText())) {
				emailInput.setEnabled(false);
				emailInput.setBackgroundResource(R.drawable.bg_lightgrey_container_drop_shadow);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reads back the parts onSaveInstanceState stored and redraws the birthday label. Strict
		// parsing rejects a string with month or day 00, so when no date had been picked the parse
		// throws, the catch logs it, and the label keeps its previous text.
		year = savedInstanceState.getInt("year");
		month = savedInstanceState.getInt("month");
		day = savedInstanceState.getInt("day");

		SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		requestFormat.setLenient(false);
		SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

		Date parseDate;
		try {
			parseDate = requestFormat.parse(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month, day));
			birthdayButton.setText(displayFormat.format(parseDate));
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreen("Member Register");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("year", year);
		outState.putInt("month", month);
		outState.putInt("day", day);
	}

	/**
	 * Hides the keyboard and closes without setting a result; the View parameter is unused.
	 */
	public void cancelAction(View view) {
		KeyboardHelper.hideKeyboard(this);
		this.finish();
	}

	public void registerAction(View view) {
		KeyboardHelper.hideKeyboard(this);

		// errorAlert collects one "- label" line per missing required value, errorInvalidAlert one
		// line per value that is present but wrong; the flags record whether each list got
		// anything, and the lists are only tested for emptiness before appending a newline.
		String errorAlert = "";
		String errorInvalidAlert = "";

		boolean invalidUsed = false;
		boolean requiredUsed = false;

		// Trimmed values are written back so the user sees what will be validated and sent; the
		// password fields are not trimmed, so leading or trailing spaces stay part of the
		// password.
		nameInput.setText(nameInput.getText().toString().trim());
		lastnameInput.setText(lastnameInput.getText().toString().trim());
		emailInput.setText(emailInput.getText().toString().trim());
		telephoneInput.setText(telephoneInput.getText().toString().trim());

		if (TextUtils.isEmpty(nameInput.getText().toString())) {
			requiredUsed = true;
			if (!errorAlert.equals("")) {
				errorAlert += "\n";
			}
			errorAlert += "- " + getString(R.string.firstname);
			nameInput.setError(getString(R.string.form_field_fillin_required));
		}
		if (TextUtils.isEmpty(lastnameInput.getText().toString())) {
			requiredUsed = true;
			if (!errorAlert.equals("")) {
				errorAlert += "\n";
			}
			errorAlert += "- " + getString(R.string.lastname);
			lastnameInput.setError(getString(R.string.form_field_fillin_required));
		}
		if (TextUtils.isEmpty(emailInput.getText().toString())) {
			requiredUsed = true;
			if (!errorAlert.equals("")) {
				errorAlert += "\n";
			}
			errorAlert += "- " + getString(R.string.email);
			emailInput.setError(getString(R.string.form_field_fillin_required));
		}
		else if (!EmailValidator.isValid(emailInput.getText().toString())) {
			invalidUsed = true;
			if (!errorInvalidAlert.equals("")) {
				errorInvalidAlert += "\n";
			}
			errorInvalidAlert += "- " + getString(R.string.error_invalid_email_address);
			emailInput.setError(getString(R.string.error_invalid_email_address));
		}
		if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			requiredUsed = true;
			if (!errorAlert.equals("")) {
				errorAlert += "\n";
			}
			errorAlert += "- " + getString(R.string.password);
			passwordInput.setError(getString(R.string.form_field_fillin_required));
		}
		if (TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
			requiredUsed = true;
			if (!errorAlert.equals("")) {
				errorAlert += "\n";
			}
			errorAlert += "- " + getString(R.string.confirm_password);
			confirmPasswordInput.setError(getString(R.string.form_field_fillin_required));
		}
		// An empty phone is an error only when the shop both shows and requires it, the same
		// condition that gave the label its asterisk.
		if (TextUtils.isEmpty(telephoneInput.getText().toString())) {
			if (app.shopInfo.enableTelephone == 1 && app.shopInfo.telephoneRequired == 1) {
				requiredUsed = true;
				if (!errorAlert.equals("")) {
					errorAlert += "\n";
				}
				errorAlert += "- " + getString(R.string.telephone_number_hint);
				telephoneInput.setError(getString(R.string.form_field_fillin_required));
			}
		}

		// Two empty password fields compare equal, so they appear only in the required list, not
		// as a mismatch.
		if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
			invalidUsed = true;
			if (!errorInvalidAlert.equals("")) {
				errorInvalidAlert += "\n";
			}
			errorInvalidAlert += "- " + getString(R.string.error_password_mismatch_confirm_password);
			passwordInput.setError(getString(R.string.error_password_mismatch_confirm_password));
		}

		if (customFieldViews != null) {
			com.garronia.component.FormField formField;
			for (int i = 0; i < customFieldViews.length; i++) {
				formField = customFieldViews[i];
				if (formField == null) {
					continue;
				}

				// Text-like and single-choice fields count as missing when their value is null or
				// empty, multiple-choice fields when no value is selected, date fields when no
				// date is set. Only the text-like and single-choice branch marks the field itself
				// with setError; the other two only add to the alert.
				if (formField.isRequired()) {
					if (formField.getType().equals("text") || formField.getType().equals("textarea") || formField.getType().equals("email") || formField.getType().equals("single_choose")) {
						if (formField.getValue() == null || formField.getValue().equals("")) {
							requiredUsed = true;
							if (!errorAlert.equals("")) {
								errorAlert += "\n";
							}
							errorAlert += "- " + formField.getLabel();
							formField.setError(getString(R.string.form_field_fillin_required));
						}
					}
					else if (formField.getType().equals("multiple_choose")) {
						if (formField.getValues() == null || formField.getValues().length == 0) {
							requiredUsed = true;
							if (!errorAlert.equals("")) {
								errorAlert += "\n";
							}
							errorAlert += "- " + formField.getLabel();
						}
					}
					else if (formField.getType().equals("date")) {
						if (formField.getValueDate() == null) {
							requiredUsed = true;
							if (!errorAlert.equals("")) {
								errorAlert += "\n";
							}
							errorAlert += "- " + formField.getLabel();
						}
					}
				}

				// A custom email field is format-checked whenever it holds text, required or not,
				// after trimming; its label is inserted into the error string.
				if (formField.getType().equals("email")) {
					if (!(formField.getValue() == null || formField.getValue().equals(""))) {
						if (!EmailValidator.isValid(formField.getValue().trim())) {
							invalidUsed = true;
							if (!errorInvalidAlert.equals("")) {
								errorInvalidAlert += "\n";
							}
							errorInvalidAlert += "- " + String.format(getString(R.string.error_invalid_email_address_for_field), formField.getLabel());
							formField.setError(getString(R.string.error_invalid_email_address));
						}
					}
				}
			}
		}

		// Worked example: a blank last name plus mismatched passwords gives the required-field
		// header, "- " and the last name label, a blank line, the "and review" header, then the
		// mismatch line; with only the mismatch, the shorter review header opens the alert
		// instead.
		boolean error = requiredUsed;
		String fullAlert = "";

		if (requiredUsed) {
			fullAlert = getString(R.string.error_enter_all_required_field) + "\n";
			fullAlert += errorAlert;
		}

		if (invalidUsed) {
			if (requiredUsed) {
				fullAlert += "\n\n";
				fullAlert += getString(R.string.error_and_review_some_information_below) + "\n";
			}
			else {
				fullAlert = getString(R.string.error_review_some_information_below) + "\n";
			}

			fullAlert += errorInvalidAlert;
		}

		// Nothing is sent unless both lists are empty; otherwise fullAlert is shown and all typed
		// input stays in place.
		if (!(error || invalidUsed)) {
			registerRequest = new UserApi();
			// The code is copied only when the code input was shown, so a hidden input never
			// reaches the request.
			if (app.shopInfo.enableCode == 1 && app.shopInfo.allowUserFillinCode == 1) {
				registerRequest.code = codeInput.getText().toString();
			}
			registerRequest.name = nameInput.getText().toString();
			registerRequest.lastname = lastnameInput.getText().toString();
			registerRequest.telephone = telephoneInput.getText().toString();
			registerRequest.email = emailInput.getText().toString();
			// The password goes out as RandomUtil.sha1 of the typed password with app.saltKey
			// appended; the plain text is not put in the request.
			registerRequest.password = RandomUtil.sha1(passwordInput.getText().toString().concat(app.saltKey));

			// Male maps to 1 and female to 2. A disabled gender section or the N/A choice gives 0;
			// with gender enabled and nothing checked, neither inner branch matches and sex keeps
			// whatever value the new UserApi starts with.
			if (app.shopInfo.enableGender == 1 && genderGroup.getCheckedRadioButtonId() != R.id.rdoGenderNA) {
				if (genderGroup.getCheckedRadioButtonId() == R.id.rdoGenderMale) {
					registerRequest.sex = 1;
				}
				else if (genderGroup.getCheckedRadioButtonId() == R.id.rdoGenderFemale) {
					registerRequest.sex = 2;
				}
			}
			else {
				registerRequest.sex = 0;
			}

			if (app.shopInfo.enableBirthday == 1 && birthdayCheckBox.isChecked()) {
				// Month is already 1-based here, so the picker's month index 2 with day 5 yields a
				// "-03-05" suffix after the four-digit year.
				registerRequest.dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month, day);
			}
			else {
				registerRequest.dob = null;
			}

			// Keyed by each field's key from the JSON: a single string for text-like and
			// single-choice fields, the selected values for multiple choice, and the date or an
			// empty string for date fields.
			Map<String, Object> customFields = new HashMap<>();
			com.garronia.component.FormField formField;

			if (customFieldViews != null) {
				for (int i = 0; i < customFieldViews.length; i++) {
					formField = customFieldViews[i];
					if (formField == null) {
						continue;
					}

					if (formField.getType().equals("text") || formField.getType().equals("textarea") || formField.getType().equals("email") || formField.getType().equals("single_choose")) {
						customFields.put(formField.getKey(), formField.getValue());
					}
					else if (formField.getType().equals("multiple_choose")) {
						customFields.put(formField.getKey(), formField.getValues());
					}
					else if (formField.getType().equals("date")) {
						if (formField.getValueDate() == null) {
							customFields.put(formField.getKey(), "");
						}
						else {
							customFields.put(formField.getKey(), formField.getValueDate());
						}
					}
				}
			}

			registerRequest.fbId = this.facebookId;

			// On success the returned member becomes ModuleResolver.currentMember and the success
			// message is shown; the activity finishes with RESULT_OK only after the user taps the
			// dialog. An error whose code equals app.goHomeErrorCode shows the exit dialog instead
			// of a plain alert.
			UserApi.registerCustomField(this, registerRequest, customFields, screenTag, new UserApi.RegisterCallback() {

				@Override
				public void onResult(UserApi userApi, ApiError error) {
					if (error == null) {
						ModuleResolver.currentMember = userApi;
						showMessageWithListener(getString(R.string.register_success), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								RegisterCustomFieldActivity.this.setResult(RESULT_OK);
								RegisterCustomFieldActivity.this.finish();
							}

						});
					}
					else {
						if (error.code.equals(app.goHomeErrorCode)) {
							showExitDialog(error.message);
						}
						else {
							showAlert(error.message);
						}
					}
				}

			});
		}
		else {
			showAlert(fullAlert);
		}
	}

	/**
	 * The picker reports a 0-based month; adding one stores the calendar month, and
	 * showDatePickerDialog subtracts one again before reopening. The parameter names shadow the
	 * fields, hence the qualified assignments.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			RegisterCustomFieldActivity.this.year = year;
			RegisterCustomFieldActivity.this.month = month + 1;
			RegisterCustomFieldActivity.this.day = day;

			// The picked parts are formatted as yyyy-MM-dd, parsed back, then shown as "MMM dd,
			// yyyy" in US English, so month 3 and day 5 show as "Mar 05, " followed by the year.
			SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

			Date parseDate;
			try {
				parseDate = requestFormat.parse(String.format(Locale.getDefault(), "%04d-%02d-%02d", RegisterCustomFieldActivity.this.year, RegisterCustomFieldActivity.this.month, RegisterCustomFieldActivity.this.day));
				birthdayButton.setText(displayFormat.format(parseDate));
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Opens the picker on the stored birthday when all three parts are positive, otherwise on
	 * today's date from Calendar, whose MONTH is already 0-based and so is passed unchanged. The
	 * chosen date comes back through dateSetListener.
	 */
	public void showDatePickerDialog(View v) {
		DatePickerFragment newFragment = new DatePickerFragment();

		Bundle args = new Bundle();
		if (year > 0 && month > 0 && day > 0) {
			args.putInt("year", year);
			args.putInt("month", month - 1);
			args.putInt("day", day);
		}
		else {
			Calendar c = Calendar.getInstance();
			args.putInt("year", c.get(Calendar.YEAR));
			args.putInt("month", c.get(Calendar.MONTH));
			args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
		}
		newFragment.setArguments(args);

		newFragment.setOnDateSetListener(dateSetListener);

		newFragment.show(this.getSupportFragmentManager(), "datePicker");
	}
}
