// Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException: what HttpUtils reports on
// an I/O error or an HTTP status of 300 or more.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    /**
     * No status code is kept; xUtils 2 has getExceptionCode.
     */
    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
