/*
 * Holds a result code, an optional message and a total count; the one-argument constructor leaves
 * message null and total zero.
 */
package com.example.record;

public class CodeResult {

    private int code;

    private String message;

    private int total;

    public CodeResult(int code) {
        this.code = code;
    }

    public CodeResult(int code, String message, int total) {
        this.code = code;
        this.message = message;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
