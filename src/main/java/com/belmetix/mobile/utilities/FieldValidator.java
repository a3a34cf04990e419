/*
 * Checks one form field's value against a list of rule keywords and records a message for the
 * first rule that fails. The static validate builds the rules from the required flag and the field
 * name, then runs them on a new validator, so the caller gets only the boolean. An instance used
 * directly through isValid keeps its messages for hasErrors and getErrors.
 */
package com.belmetix.mobile.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FieldValidator {
	// Validation keywords
	private static final String ValidationRequired = "required";
	private static final String ValidationUSPostalCode = "uspostalcode";
	private static final String ValidationEmail = "email";
	
	// Instance attributes
	private ArrayList<String> errors = new ArrayList<String>();
	
	
	public static boolean validate(String fieldName, String value, boolean isRequired) {
		ArrayList<String> validations = new ArrayList<String>();
		if (isRequired) {
			validations.add(ValidationRequired);
		}
		if (fieldName.equals("email")) {
			validations.add(ValidationEmail);
		}
		if (fieldName.equals("zip")) {
			validations.add(ValidationUSPostalCode);
		}
		
		FieldValidator validator = new FieldValidator();
		return validator.isValid(fieldName, value, validations.toArray(new String[]{}));
	}
	
	/**
	 * A null value fails without a message. The value is trimmed first, so "  " fails the required
	 * rule and " 12345 " passes the postal code rule. Rules run in array order and the first
	 * failure returns false, so each call adds at most one message.
	 */
	public boolean isValid(String fieldName, String value, String[] validations) {
		if (value == null) {
			return false;
		}
		value =	value.trim();
		for (String validation : validations) {
			if (validation.equals(ValidationRequired) && value.length() == 0) {
				addError(fieldName + " is required.");
				return false;
			}
			if (validation.equals(ValidationUSPostalCode) && !isZipCode(value)) {
				addError(fieldName + " must be a valid US postal code.");
				return false;				
			}
			if (validation.equals(ValidationEmail) && !isEmail(value)) {
				addError(fieldName + " must be a valid email address.");
				return false;								
			}
		}
		return true;
	}
	
	public boolean hasErrors() {
		return getErrors().size() > 0;
	}
	
	public List<String> getErrors() {
		if (errors == null) {
			errors = new ArrayList<String>();
		}
		return errors;
	}
	
	private void addError(String description) {
		errors.add(description);
	}

	private boolean isEmail(String string) {
		if (string == null) {
			return false;
		}
		return Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", string);
	}

	private boolean isZipCode(String string) {
		if (string == null) {
			return false;
		}
		// The value must be exactly five digits, so 12345-6789 fails.
		return Pattern.matches("[0-9]{5}", string);
	}
}
