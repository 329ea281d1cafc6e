package com.prilavia.solxf.impl;

import com.prilavia.solxf.ISolContext;
import com.prilavia.solxf.ISolValidator;

/**
 * Validator used when none is configured: accepts any subscriptions.
 */
public final class SolNoopValidator implements ISolValidator {

    public SolNoopValidator() {
    }

    @Override
    public final void validate(ISolContext context) {
    }
}
