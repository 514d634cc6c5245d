package com.galtenor.lebian.base;

/**
 * Plain mutable pair of a response code and its body; unset fields stay 0 and null.
 */
final class ResultHolder {
    public int code;
    public String body;
}
