/*
 * Declares an empty class with no fields, methods or declared constructor.
 */
package com.example.blipy.models;

public class VerifyCodeData {
}
