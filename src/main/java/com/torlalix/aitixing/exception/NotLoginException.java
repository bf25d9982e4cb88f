/*
 * IOException subtype carrying only a caller-supplied message, with no cause or extra state.
 */
package com.torlalix.aitixing.exception;

import java.io.IOException;

public class NotLoginException extends IOException {
    public NotLoginException(String message) {
        super(message);
    }
}
