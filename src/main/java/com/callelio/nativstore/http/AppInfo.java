/*
 * Describes a store item to its callers: title, image URL, pricing, description, version code,
 * check-in details and download size.
 */
package com.callelio.nativstore.http;

import com.callelio.nativstore.billing.AndroidCheckinRequest;
import com.callelio.nativstore.billing.PriceInfo;

public interface AppInfo {
    String getTitle();
    String getImageUrl();
    PriceInfo getPricing();
    String getDescription();

    int getVersionCode();

    AndroidCheckinRequest getDetails();

    int getDownloadSize();
}
