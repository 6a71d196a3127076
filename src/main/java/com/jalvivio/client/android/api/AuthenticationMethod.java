package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * One way the server accepts to identify a guest: the names of the fields that must be
 * given together, e.g. printedCardNumber and registrationCode.
 */
public class AuthenticationMethod implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<String> fields;

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return String.valueOf(fields);
    }

}
