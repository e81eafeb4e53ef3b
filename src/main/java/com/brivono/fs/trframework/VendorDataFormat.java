package com.brivono.fs.trframework;

/**
 * Identifies which format the vendor-specific data of a beacon is encoded in
 */
enum VendorDataFormat
{
    /**
     * The vendor data is formatted according to the Supra specification.
     */
    TRBrokerAdvertisementVendorDataFormatSupra(0x01),
    /**
     * The vendor data is formatted as an event counter
     */
    TRBrokerAdvertisementVendorDataFormatEventCounter(0x02),
    /**
     * The vendor data is formatted as a block of event data
     */
    TRBrokerAdvertisementVendorDataFormatEventData(0x03),
    /**
     * An undefined (unknown, or unrecognized) data format
     */
    TRBrokerAdvertisementVendorDataFormatUndefined(0xFF);

    private int code;

    VendorDataFormat(int num)
    {
        code = num;
    }

    /**
     * An unknown code returns null, not the Undefined entry. Only an actual 0xFF maps to
     * Undefined.
     */
    static VendorDataFormat fromCode(int code)
    {
        for (VendorDataFormat val : VendorDataFormat.values())
        {
            if (val.getCode() == code)
                return val;
        }
        return null;
    }

    int getCode()
    {
        return code;
    }
}
