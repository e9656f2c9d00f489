/*
 * Declares a callback interface that returns a class, plus a call method that always returns null.
 */
package com.bradarix.framework;

public class F {
    public interface Call {
        Class<? extends Object> call();
    }

    public Class<? extends Object> call() {
        return null;
    }
}
