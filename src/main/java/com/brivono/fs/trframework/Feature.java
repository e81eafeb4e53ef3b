package com.brivono.fs.trframework;

/**
 * These are optional features; each constant carries nothing beyond its name and ordinal.
 */
public enum Feature
{
    BeaconLogging,
    GeolocationSync;
}
