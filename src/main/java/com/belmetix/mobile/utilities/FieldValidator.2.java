package com.belmetix.mobile.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The field validator is responsible for field validation in offers.  It also
 * keeps track of the errors it finds and can be queried for those errors.
 *
 */
public class FieldValidator {

    /**
     * Validation names are matched exactly and case-sensitively. isValid ignores names it does not
     * know.
     */
    private static final String ValidationRequired = "required";
    private static final String ValidationUSPostalCode = "uspostalcode";
    private static final String ValidationEmail = "email";
    private ArrayList<String> errors;

    /**
     * Default no-arg ctor
     */
    public FieldValidator() {
        this.errors = new ArrayList<String>();
    }

    /**
     * Validates the given information against the given validations.
     * @param fieldName
     * field name
     * @param theValue
     * value
     * @param required
     * required
     * @return
     * true if valid, otherwise false
     */
    public static boolean validate(String fieldName, String theValue, boolean required) {
        // Checks run in this order: required, then email, then zip. The first failure ends
        // validation.
        ArrayList<String> validations = new ArrayList<String>();
        if(required) {
            validations.add(ValidationRequired);
        }
        // fieldName must not be null. Only the exact names "email" and "zip" get format checks.
        if(fieldName.equals("email")) {
            validations.add(ValidationEmail);
        }
        if(fieldName.equals("zip")) {
            validations.add(ValidationUSPostalCode);
        }
        // A fresh validator is used for each call, so its errors are dropped and only the result
        // survives.
        FieldValidator validator = new FieldValidator();
        return validator.isValid(fieldName, theValue, validations.toArray(new String[0]));
    }

    /**
     * Does the actual validation of the value
     * @param fieldName
     * The field name used in error messages
     * @param theValue
     * The value to check
     * @param validations
     * The validations to apply
     * @return
     * true if the value passes every validation, otherwise false
     */
    public boolean isValid(String fieldName, String theValue, String[] validations) {
        // A null value fails even when the field is not required, and no error is recorded.
        if(theValue == null) { return false; }

        // The value is trimmed first. " 12345 " passes the zip check, and a blank value fails
        // required.
        theValue = theValue.trim();

        // An empty email or zip fails its format check even when the field is not required.
        for(String validation : validations) {
            if(validation.equals(ValidationRequired)) {
                if(theValue.length() == 0) {
                    addError(fieldName + " is required.");
                    // Returning at the first failure leaves at most one error per isValid call.
                    return false;
                }
            } else if(validation.equals(ValidationUSPostalCode)) {
                if(isZipCode(theValue) == false) {
                    addError(fieldName + " must be a valid US postal code.");
                    return false;
                }
            } else if(validation.equals(ValidationEmail)) {
                if(isEmail(theValue) == false) {
                    addError(fieldName + " must be a valid email address.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if there are any errors registered with the validator right now.
     * @return
     * If true, there are errors.
     */
    public boolean hasErrors() {
        return getErrors().size() > 0;
    }

    /**
     *
     * @return
     * Returns the {@link java.util.List} of errors.
     */
    public List<String> getErrors() {
        if(errors == null) {
            errors = new ArrayList<String>();
        }

        return errors;
    }

    /**
     * Adds an error
     * @param error
     * The error to add
     */
    private void addError(String error) {
        errors.add(error);
    }

    /**
     * Determines if the provided string is a valid email
     * @param emailToCheck
     * The string to check
     * @return
     * True if the string represents a valid email, false otherwise
     */
    private boolean isEmail(String emailToCheck) {
        // The whole string must match: a local part, then @, then a domain containing a dot, then
        // 2 to 4 letters. A final label of 5 letters fails.
        if(emailToCheck == null) { return false; }

        //This is some bs email regular expression
        return Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", emailToCheck);
    }

    /**
     * Determines if the provided string is a valid US zip code.
     * @param zipCodeToCheck
     * The string to check
     * @return
     * True if the string represents a valid zip code, false otherwise.
     */
    private boolean isZipCode(String zipCodeToCheck) {
        if(zipCodeToCheck == null) { return false; }

        // Exactly five digits are required. The 9-digit form with a hyphen fails.
        return Pattern.matches("[0-9]{5}", zipCodeToCheck);
    }
}
