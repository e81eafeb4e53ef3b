package com.brivono.fs.trframework;

/**
 * A payload request in progress; while the controller holds one, autosync is skipped.
 */
final class PayloadRequest {
}
