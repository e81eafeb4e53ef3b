package com.brivono.fs.trframework;

/**
 * Why a GATT operation failed: an error status reported by the stack, or no answer in time.
 */
enum GattStatus {
    Error,
    Timeout
}
