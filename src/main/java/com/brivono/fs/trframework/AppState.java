/*
 * Defines three application states: unknown, foreground and background.
 */
package com.brivono.fs.trframework;

/**
 * Application state.
 */
enum AppState {
    Unknown,
    Foreground,
    Background
}
