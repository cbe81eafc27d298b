/*
 * Pairs a numeric code with a message; only a code of zero counts as success.
 */
package com.e1c.mobile;

public class OperationResult {

    public OperationResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    int code;

    String message;

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
