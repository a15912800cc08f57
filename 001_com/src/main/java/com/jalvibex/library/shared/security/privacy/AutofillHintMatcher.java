package com.jalvibex.library.shared.security.privacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells which autofill hints of a view mark it as sensitive: passwords and payment card data.
 * The match is exact, as for the Compose ContentType hints.
 */
final class AutofillHintMatcher {
    private static final Set<String> SENSITIVE_HINTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "password",
            "newPassword",
            "creditCardNumber",
            "creditCardSecurityCode",
            "creditCardExpirationDate",
            "creditCardExpirationMonth",
            "creditCardExpirationYear",
            "creditCardExpirationDay")));

    private AutofillHintMatcher() {
    }

    static boolean isSensitiveHint(String hint) {
        return hint != null && SENSITIVE_HINTS.contains(hint);
    }
}
