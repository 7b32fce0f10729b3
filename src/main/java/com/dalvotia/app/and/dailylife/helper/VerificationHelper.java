/*
 * Input checks: phone needs 11 digits, a leading 1 and a second digit 3–9; a password is weak
 * under 6 characters or in one character class.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.text.TextUtils;

public final class VerificationHelper {

	public static final boolean phone(String phone) {

		String telRegex = "[1][3-9]\\d{9}";
		return !TextUtils.isEmpty(phone) && phone.matches(telRegex);
	}

	public static final boolean weakPassword(String password) {

		if (password.length() < 6)
			return true;
		return password
				.matches("^\\d*?$|^[a-z]*?$|^[A-Z]*?$");

	}

}
