/*
 * Stand-in for com.c.a.a.d, an obfuscated outside class: one instance whose b lets go of what it
 * holds for an object. Nothing in this app gives it anything to hold, so b has nothing to do.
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
