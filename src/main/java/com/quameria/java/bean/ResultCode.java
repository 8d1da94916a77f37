package com.quameria.java.bean;

/**
 * 结果码
 */
public enum ResultCode {

    /**
     * 错误
     */
    ERROR
}
