/*
 * Carries an IOException out of HttpMethod.go and Response.body, which declare no checked
 * exceptions.
 */
package com.belbelor.http.exception;

import java.io.IOException;

/**
 * IO异常
 */
public class UncheckedIOException extends NieHttpException{

	public UncheckedIOException() {
        super();
    }

    public UncheckedIOException(IOException IOException) {
        super(IOException);
    }
}
