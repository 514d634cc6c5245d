package com.galtenor.lebian.base;

/**
 * Plain mutable pair of a result code and its label; unset fields stay 0 and null.
 */
final class ResultHolder {
    public int code;
    public String label;
}
