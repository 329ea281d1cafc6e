package com.prilavia.solxf;

import com.prilavia.sma.SmaException;

/**
 * Validates a session's guaranteed subscriptions when the session starts. Implementations are
 * loaded by class name and need a public no-arg constructor.
 */
public interface ISolValidator {

    /**
     * Validates the subscriptions held in the given context.
     *
     * @param context The binding's connection details and subscriptions.
     * @throws SmaException To fail the start of the session.
     */
    void validate(ISolContext context) throws SmaException;
}
