package com.callelio.nativstore.model.record;

import java.util.ArrayList;
import java.util.List;

public final class DetailedRecord extends RecordBase {
    public List<String> permissions = new ArrayList<>();
    public boolean installed;
    public boolean visible = true;
    public String installer;
    public String signature;
    public String changelog;
    public String label2;
    public String descriptionShort;
    public String creator;
    public String containsAds;
    public String price;
    public boolean isFree;
    public int offerType;
    public String developerName;
    // From the store's answer: the Play description may replace the store's (AppInfoLoader).
    public boolean descriptionFromPlay;
    // Play's detailsReusable flag of the last details answer; not stored.
    public boolean detailsReusable;

    /**
     * Copies every base field through RecordBase's copy constructor. The added fields start at
     * their defaults, with visible true.
     */
    public DetailedRecord(RecordBase base) {
        super(base);
    }
}
