/*
 * Stand-in for com.c.a.a.d, an obfuscated outside class: one instance that lets go of the
 * objects handed to it. Nothing in this app hands it any, so there is nothing to let go of.
 */
package com.c.a.a;

public class d {
    private static final d instance = new d();

    public static d a() {
        return instance;
    }

    public void b(Object object) {
    }
}
