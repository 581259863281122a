/*
 * Stand-in for com.c.a.a.d, an obfuscated outside class: one instance that holds objects
 * and lets them go.
 */
package com.c.a.a;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class d {
    private static final d instance = new d();

    private final Set<Object> held = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    public static d a() {
        return instance;
    }

    public void b(Object object) {
        held.remove(object);
    }
}
