/*
 * Declares a final public class with no members.
 */
package com.brivono.fs.trframework;

public final class TrFrameworkHolder {
}
