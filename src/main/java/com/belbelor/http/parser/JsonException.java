/*
 * Unchecked error thrown when SimpleJson cannot parse its input text.
 */
package com.belbelor.http.parser;

/**
 * Json异常
 */
public class JsonException extends RuntimeException{
	
    public JsonException() {
        super();
    }

    public JsonException(Throwable throwable) {
        super(throwable);
    }
}
