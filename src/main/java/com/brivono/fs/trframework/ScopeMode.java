package com.brivono.fs.trframework;

/**
 * Enum holding the mode of the scope feature
 */
public enum ScopeMode {
    /**
     * Scoping is turned off
     */
    Off,

    /**
     * Scope only the first received buffer
     */
    First,

    /**
     * Scope all received buffers
     */
    All
}
