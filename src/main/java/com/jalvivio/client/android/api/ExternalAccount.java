package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * An account on another system linked to the card: the integration and the account's code there.
 */
public class ExternalAccount implements Serializable {

    private static final long serialVersionUID = 1L;
    private String integration;
    private String accountCode;

    public String getIntegration() {
        return integration;
    }

    public void setIntegration(String integration) {
        this.integration = integration;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

}
