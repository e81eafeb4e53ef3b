package com.brivono.fs.trframework;

/**
 * Each entry pairs a broker memory (EEPROM) address with its value's expected length, in bytes.
 */
enum BrokerMemoryField {
    IBeaconProperties(0xFFFF0000L + 0x5E,  0x11),
    LockCalibration  (0xFFFF0000L + 0x3A,  0x07),
    Upi              (0x00  + 0xCC,  0x04),
    TestStamp        (0x00  + 0x9C,  0x09),
    BluetoothMac     (0x00  + 0x1300, 0x06),
    IBeaconMac       (0x00  + 0x1306, 0x06),

    ;

    BrokerMemoryField(long address, int expectedLength) {
        this.address = address;
        this.length = expectedLength;
    }

    private long address = 0;
    private int length = 0;

    public long getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }
}
