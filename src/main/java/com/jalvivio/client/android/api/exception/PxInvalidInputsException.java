package com.jalvivio.client.android.api.exception;

import java.util.List;
import java.util.Map;

/**
 * The server rejected some inputs. Maps each field name to the error codes reported for it.
 */
public class PxInvalidInputsException extends Exception {

    private static final long serialVersionUID = 1L;
    private Map<String, List<String>> errorsByField;

    public PxInvalidInputsException(Map<String, List<String>> errorsByField) {
        super("Invalid inputs: " + errorsByField);
        this.errorsByField = errorsByField;
    }

    public Map<String, List<String>> getErrorsByField() {
        return errorsByField;
    }

}
