/*
 * Unchecked base for HTTP failures, created bare or around the throwable that caused them.
 */
package com.belbelor.http.exception;

/**
 * HTTP异常的基类
 */
public class NieHttpException extends RuntimeException{

	public NieHttpException() {
        super();
    }

    public NieHttpException(Throwable throwable) {
        super(throwable);
    }
}
