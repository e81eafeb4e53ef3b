/*
 * Carries the progress of a firmware update as a Parcelable whose entire content is one JSON
 * string. writeToParcel serializes the fields through toJson. CREATOR rebuilds an object through
 * the private constructor, which parses that string and passes it to loadFromJson. Both directions
 * use the JsonKey constant names as keys, and the update state travels as the ordinal of
 * UpdateState.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FirmwareUpdateStatus implements Parcelable
{

    public static final Parcelable.Creator<FirmwareUpdateStatus> CREATOR =
            new Parcelable.Creator<FirmwareUpdateStatus>()
            {
                @Override
                public FirmwareUpdateStatus createFromParcel(Parcel source)
                {
                    return new FirmwareUpdateStatus(source);
                }

                @Override
                public FirmwareUpdateStatus[] newArray(int size)
                {
                    return new FirmwareUpdateStatus[size];
                }
            };

    /**
     * The constant names are the JSON keys. The flash keys differ from the field names; for
     * example, flashMainController holds mainControllerFlashed. Renaming a constant changes the
     * string format on both sides.
     */
    private enum JsonKey
    {
        device,
        firmwareSet,
        flashMainController,
        flashSOCBluetooth,
        flashSOCApplication,
        postFlashTimeout,
        postFlashDiscoveryDelay,
        state,
        imageProgress
    }

    AccessDevice device;
    FirmwareInfo firmwareSet;
    boolean mainControllerFlashed;
    boolean socBluetoothFlashed;
    boolean socApplicationFlashed;
    long postFlashTimeout;
    long postFlashDiscoveryDelay;
    UpdateState state;
    final ArrayList<ImageProgress> imageProgress = new ArrayList<>();

    /**
     * If the string does not parse to an object, nothing is loaded and the fields keep their
     * defaults: null references, false, 0 and an empty list.
     */
    private FirmwareUpdateStatus(Parcel source)
    {
        JSONObject obj = JsonUtils.parseObject(source.readString());
        if (obj != null)
            loadFromJson(obj);
    }

    private void loadFromJson(JSONObject obj)
    {
        this.device = AccessDevice.fromJsonValue(obj, JsonKey.device);
        this.firmwareSet = FirmwareInfo.fromJson(obj, JsonKey.firmwareSet);
        this.mainControllerFlashed = JsonUtils.getBoolean(obj, JsonKey.flashMainController.name());
        this.socBluetoothFlashed = JsonUtils.getBoolean(obj, JsonKey.flashSOCBluetooth.name());
        this.socApplicationFlashed = JsonUtils.getBoolean(obj, JsonKey.flashSOCApplication.name());
        this.postFlashTimeout = JsonUtils.getLong(obj, JsonKey.postFlashTimeout.name());
        this.postFlashDiscoveryDelay = JsonUtils.getLong(obj, JsonKey.postFlashDiscoveryDelay.name());
        this.state = UpdateState.fromOrdinal(JsonUtils.getInt(obj, JsonKey.state.name()));
        // The list is final, so it is emptied and refilled in place rather than replaced; without
        // clear, a second load would append to the old entries.
        this.imageProgress.clear();
        ArrayList<ImageProgress> imageProgressList = ImageProgress.fromJson(obj, JsonKey.imageProgress);
        this.imageProgress.addAll(imageProgressList);
    }

    private JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        if (this.device != null)
            JsonUtils.put(obj, JsonKey.device, this.device.toJson());
        if (this.firmwareSet != null)
            JsonUtils.put(obj, JsonKey.firmwareSet, this.firmwareSet.toJson());
        JsonUtils.put(obj, JsonKey.flashMainController, this.mainControllerFlashed);
        JsonUtils.put(obj, JsonKey.flashSOCBluetooth, this.socBluetoothFlashed);
        JsonUtils.put(obj, JsonKey.flashSOCApplication, this.socApplicationFlashed);
        JsonUtils.put(obj, JsonKey.postFlashTimeout, this.postFlashTimeout);
        JsonUtils.put(obj, JsonKey.postFlashDiscoveryDelay, this.postFlashDiscoveryDelay);
        // A null state is simply left out. Otherwise the ordinal is written, so FlashImages
        // becomes 2, and reordering UpdateState would change what stored values mean.
        if (this.state != null)
            JsonUtils.put(obj, JsonKey.state, this.state.ordinal());
        ArrayList<JSONObject> imageProgressList = new ArrayList<>();
        for (ImageProgress value : this.imageProgress)
            imageProgressList.add(value.toJson());
        JsonUtils.putList(obj, JsonKey.imageProgress, imageProgressList);
        return obj;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJson().toString());
    }

    /**
     * Firmware flashing states
     */
    public enum UpdateState
    {
        NotStarted,
        Prepare,
        FlashImages,
        Finish,
        Complete;

        /**
         * Returns the constant at ordinal i, or null for anything outside 0 to 4, such as 5.
         */
        static UpdateState fromOrdinal(int i)
        {
            for (UpdateState s : values()) {
                if (s.ordinal() == i)
                    return s;
            }
            return null;
        }
    }
}
