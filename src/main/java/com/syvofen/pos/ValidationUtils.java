package com.syvofen.pos;

import android.util.Patterns;

import unnamed.ma0;

public final class ValidationUtils {

    public static final ValidationUtils INSTANCE = new ValidationUtils();

    private ValidationUtils() { }

    /**
     * Null is rejected before any check. The pattern and both later checks use the converted
     * value, not the raw input.
     */
    public final boolean isValidEmail(String email) {
        if (email == null || ma0.F0(email)) {
            return false;
        }
        String cleanEmail = ma0.N0(email).toString();

        boolean isPatternValid = Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches();
        return isPatternValid
                && ma0.A0(cleanEmail, "@", false)
                && ma0.A0(cleanEmail, ".", false);
    }
}
