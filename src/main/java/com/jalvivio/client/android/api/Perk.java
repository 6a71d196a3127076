package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A perk attached to an account, identified by its code.
 */
public class Perk implements Serializable {

    private static final long serialVersionUID = 1L;
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
