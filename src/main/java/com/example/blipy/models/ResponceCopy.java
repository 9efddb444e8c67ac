package com.example.blipy.models;

import java.util.HashMap;

/**
 * The envelope with a text map as data, as a plain class that Gson can be handed directly.
 */
public class ResponceCopy extends Responce<HashMap<String, String>> {
}
