/*
 * Stand-in for the licence panel's url codec, which is not served here. A plain stand-in: it
 * decodes nothing and returns the text it is given.
 */
package com.masterpanel.config;

public final class UrlCodec {
    private UrlCodec() {}

    public static String decode(String text) {
        return text;
    }
}
