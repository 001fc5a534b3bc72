/*
 * Signal raised by Response.body when the status code is 502.
 */
package com.belbelor.http.exception;

/**
 * 服务器出错502
 */
public class ServerDownException extends NieHttpException{

	public ServerDownException() {
        super();
    }

    public ServerDownException(Throwable throwable) {
        super(throwable);
    }
	
}
