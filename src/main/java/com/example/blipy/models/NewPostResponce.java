/*
 * Holds one integer count that has no getter or setter.
 */
package com.example.blipy.models;

public class NewPostResponce {
    int count;
}
