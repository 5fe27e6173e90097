package com.callelio.nativstore.model.record;

import java.util.ArrayList;
import java.util.List;

public final class DetailedRecord extends RecordBase {
    public List<String> permissions = new ArrayList<>();
    public boolean installed;
    public boolean visible = true;
    public String installer;
    public int versionCode;
    public String signature;
    public String changelog;
    public String iconUrl;
    public String label2;

    /**
     * Copies every base field through RecordBase's copy constructor. The added fields start at
     * their defaults, with visible true.
     */
    public DetailedRecord(RecordBase base) {
        super(base);
    }
}
