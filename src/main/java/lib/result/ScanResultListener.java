package lib.result;

/**
 * Receives the data of a scanned code and where it was found.
 *
 * @param <T> the type of the location
 */
public interface ScanResultListener<T> {
    void onScanResult(String data, T location);
}
