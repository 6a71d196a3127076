package com.jalvivio.client.android.api.exception;

/**
 * Registration failed because the value of a field that must be unique is already in use. Carries
 * the name of that field.
 */
public class PxUniquenessException extends Exception {

    private static final long serialVersionUID = 1L;
    private String field;

    public PxUniquenessException(String field) {
        super("Not unique: " + field);
        this.field = field;
    }

    public String getField() {
        return field;
    }

}
