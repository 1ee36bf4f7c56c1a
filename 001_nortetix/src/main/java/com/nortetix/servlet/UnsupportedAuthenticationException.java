/*
 * Signals a non-Basic Authorization header or credentials missing their colon.
 */
package com.nortetix.servlet;

import javax.servlet.ServletException;

public class UnsupportedAuthenticationException extends ServletException {
    UnsupportedAuthenticationException(String s) {
        super(s);
    }
}
