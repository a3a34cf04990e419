/*
 * Checks FieldValidator. isValid tests one value against named rules and appends any failure
 * message to the list that getErrors returns. The static validate picks format checks from the
 * field name and takes a flag that makes an empty value fail.
 */
package com.belmetix.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FieldValidatorTest {

	@Test
	public void eachValidationRejectsItsBadValues() {
		FieldValidator validator = new FieldValidator();
		assertFalse(validator.isValid("Name", "   ", new String[] { "required" }));
		// Values are trimmed first, so blanks alone fail required; likewise " 02139 " passes while
		// the ZIP+4 form fails.
		assertTrue(validator.isValid("Name", " Ada ", new String[] { "required" }));
		assertFalse(validator.isValid("Email", "ada@example", new String[] { "email" }));
		assertTrue(validator.isValid("Email", "ada.l+news@example.co.uk", new String[] { "email" }));
		assertFalse(validator.isValid("Zip", "02139-4307", new String[] { "uspostalcode" }));
		assertTrue(validator.isValid("Zip", " 02139 ", new String[] { "uspostalcode" }));
		// Only the three failing calls add messages, in call order, each starting with the field
		// name given.
		assertEquals(Arrays.asList("Name is required.", "Email must be a valid email address.",
				"Zip must be a valid US postal code."), validator.getErrors());
	}

	@Test
	public void aCallRecordsOnlyItsFirstErrorAndANullValueFailsWithoutOne() {
		FieldValidator validator = new FieldValidator();
		// An empty value fails both required and email, but only the required message is recorded.
		assertFalse(validator.isValid("Email", "", new String[] { "required", "email" }));
		assertEquals(Collections.singletonList("Email is required."), validator.getErrors());
		// A null value fails even with no rules and adds no message, while an empty value with no
		// rules passes; the list still holds one entry.
		assertFalse(validator.isValid("Phone", null, new String[0]));
		assertTrue(validator.isValid("Phone", "", new String[0]));
		assertEquals(1, validator.getErrors().size());
	}

	@Test
	public void validateAddsFormatChecksByFieldName() {
		// The field names email and zip bring format checks, an unknown name such as nickname
		// brings none, and the third argument makes an empty last_name fail.
		assertFalse(FieldValidator.validate("email", "ada", false));
		assertFalse(FieldValidator.validate("zip", "abcde", false));
		assertTrue(FieldValidator.validate("nickname", "ada", false));
		assertTrue(FieldValidator.validate("last_name", "", false));
		assertFalse(FieldValidator.validate("last_name", "", true));
	}
}
