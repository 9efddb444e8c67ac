/*
 * Process-wide static holder for one code string, null until setCode is called.
 */
package com.example.blipy.helpers;

public class CodeCashe {
    static String code;

    public static String getCode() {
        return code;
    }

    public static void setCode(String code) {
        CodeCashe.code = code;
    }
}
