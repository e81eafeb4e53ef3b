// Stand-in for the scanner vendor's native engine (com.scandit.recognition): one symbology group's
// settings (a_2.o one-dimensional codes, a_2.p matrix codes, a_2.s stacked codes). A disabled group
// is not decoded.
package com.scandit.recognition;

import java.util.HashMap;
import java.util.Map;

public class Group {
    boolean enabled = true;
    private int mode = j.c;
    private final Map<String, Boolean> properties = new HashMap<>();

    public void e(int mode) {
        this.mode = mode;
    }

    public void f(boolean enabled) {
        this.enabled = enabled;
    }

    public void g(String key, boolean value) {
        properties.put(key, value);
    }

    Group copy() {
        Group copy = new Group();
        copy.enabled = enabled;
        copy.mode = mode;
        copy.properties.putAll(properties);
        return copy;
    }
}
