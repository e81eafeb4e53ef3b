package com.brivono.fs.trframework;

/**
 * Each entry pairs a characteristic id with the value length it is expected to have, in bytes.
 */
enum GattCharacteristicId {
    IBeaconProperties(0xFFFF0000L + 0x5E,  0x11),
    LockCalibration  (0xFFFF0000L + 0x3A,  0x07),
    Upi              (0x00  + 0xCC,  0x04),
    TestStamp        (0x00  + 0x9C,  0x09),
    BluetoothMac     (0x00  + 0x1300, 0x06),
    IBeaconMac       (0x00  + 0x1306, 0x06),

    ;

    GattCharacteristicId(long uuid, int expectedLength) {
        this.uuidValue = uuid;
        this.length = expectedLength;
    }

    private long uuidValue = 0;
    private int length = 0;

    public long getUuidValue() {
        return uuidValue;
    }

    public int getLength() {
        return length;
    }
}
