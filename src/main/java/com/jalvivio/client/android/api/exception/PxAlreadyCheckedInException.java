/*
 * A checked exception that carries, besides its message, the short card number given at
 * construction, read back through getShortCardNumber.
 */
package com.jalvivio.client.android.api.exception;

public class PxAlreadyCheckedInException extends Exception {

    private static final long serialVersionUID = -1104093444426340593L;
    private String shortCardNumber;

    public PxAlreadyCheckedInException(String message, String shortCardNumber) {
        super(message);
        this.shortCardNumber = shortCardNumber;
    }

    public String getShortCardNumber() {
        return shortCardNumber;
    }

}
