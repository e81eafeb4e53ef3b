// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the scan settings a
// recognizer works with. Areas are normalized frame coordinates (0..1), hot spots points in them.
package com.scandit.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    RectF primaryArea;
    RectF secondaryArea;
    RectF restrictedArea;
    PointF primaryHotSpot;
    PointF secondaryHotSpot;
    int rotation = b_2.g;
    private int focusMode;
    private int profile;
    private final Map<String, Boolean> properties = new HashMap<>();
    private final Map<Integer, Boolean> flags = new HashMap<>();
    private final Map<Integer, Group> groups = new HashMap<>();

    public void u(RectF area) {
        secondaryArea = area;
    }

    public void v(RectF area) {
        primaryArea = area;
    }

    public void z(RectF area) {
        restrictedArea = area;
    }

    public void s(PointF hotSpot) {
        secondaryHotSpot = hotSpot;
    }

    public void t(PointF hotSpot) {
        primaryHotSpot = hotSpot;
    }

    /** A b_2 rotation type: how frames are turned before decoding. */
    public void q(int rotationType) {
        rotation = rotationType;
    }

    public void w(int focusMode) {
        this.focusMode = focusMode;
    }

    public void setProperty(String key, boolean value) {
        properties.put(key, value);
    }

    public void setFlag(int flag, boolean enabled) {
        flags.put(flag, enabled);
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public Group getGroup(int id) {
        Group group = groups.get(id);
        if (group == null) {
            group = new Group();
            groups.put(id, group);
        }
        return group;
    }

    boolean isEnabled(int groupId) {
        Group group = groups.get(groupId);
        return group == null || group.enabled;
    }

    d_2 copy() {
        d_2 copy = new d_2();
        copy.primaryArea = primaryArea == null ? null : new RectF(primaryArea);
        copy.secondaryArea = secondaryArea == null ? null : new RectF(secondaryArea);
        copy.restrictedArea = restrictedArea == null ? null : new RectF(restrictedArea);
        copy.primaryHotSpot = primaryHotSpot == null ? null : new PointF(primaryHotSpot.x, primaryHotSpot.y);
        copy.secondaryHotSpot = secondaryHotSpot == null ? null : new PointF(secondaryHotSpot.x, secondaryHotSpot.y);
        copy.rotation = rotation;
        copy.focusMode = focusMode;
        copy.profile = profile;
        copy.properties.putAll(properties);
        copy.flags.putAll(flags);
        for (Map.Entry<Integer, Group> entry : groups.entrySet()) {
            copy.groups.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }
}
