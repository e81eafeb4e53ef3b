/*
 * Names the four subsystems of a device, each with a numeric code, a display label and a
 * two-letter abbreviation. fromCode and fromLabel scan the constants in declaration order and
 * return null when none matches.
 */
package com.brivono.fs.trframework;

/**
 * Identifies a specific subsystem within a TR device.
 */
public enum DeviceType
{
    Hardware(0, "Hardware", "HW"),
    Controller(1, "Main Controller", "CP"),
    Bluetooth(2, "SOC Bluetooth", "ST"),
    Application(3, "SOC Application", "AP");

    private int code;
    private String label;
    private String abbreviation;

    DeviceType(int code, String labelStr, String abbreviationStr)
    {
        this.code = code;
        this.label = labelStr;
        this.abbreviation = abbreviationStr;
    }

    static DeviceType fromCode(int code)
    {
        for (DeviceType val : DeviceType.values())
        {
            if (val.code == code)
                return val;
        }
        return null;
    }

    /**
     * Matches the full label, such as "Main Controller", not the abbreviation, so "CP" returns
     * null.
     */
    static DeviceType fromLabel(String labelStr)
    {
        for (DeviceType val : DeviceType.values())
        {
            if (ByteStrings.equalsNullSafe(val.label, labelStr))
                return val;
        }
        return null;
    }

    public int getCode()
    {
        return code;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }
}
