/*
 * Single-method contract for switching on StrictMode checking.
 */
package com.dalnerel.yellowandwhitepages.location.util.base;

public interface IStrictMode {
    void enableStrictMode();
}
