/*
 * Checks that an email string is non-blank and, after trimming, matches Android's email address
 * pattern and also contains both "@" and ".".
 */
package com.syvofen.pos;

import android.util.Patterns;

import kotlin.text.StringsKt;

public final class ValidationUtils {

    public static final ValidationUtils INSTANCE = new ValidationUtils();

    private ValidationUtils() { }

    public final boolean isValidEmail(String email) {
        // Null, empty or whitespace-only input is rejected before any pattern matching.
        if (email == null || StringsKt.isBlank(email)) {
            return false;
        }
        String cleanEmail = StringsKt.trim(email).toString();

        boolean isPatternValid = Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches();
        return isPatternValid
                && StringsKt.contains(cleanEmail, "@", false)
                && StringsKt.contains(cleanEmail, ".", false);
    }
}
