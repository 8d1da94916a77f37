package com.quameria.java.bean;

/**
 * 操作异常
 */
public class ActionException extends RuntimeException {

    /**
     * 构造
     *
     * @param resultCode 结果码
     * @param message    信息
     * @param cause      原因
     */
    public ActionException(ResultCode resultCode, String message, Throwable cause) {
        // resultCode is not stored. Only the message and cause reach the superclass.
        super(message, cause);
    }
}
