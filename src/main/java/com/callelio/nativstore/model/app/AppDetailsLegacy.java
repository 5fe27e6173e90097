package com.callelio.nativstore.model.app;

import com.callelio.nativstore.model.item.ad.AdItem;

/**
 * HTML (web page) ad row (ads.html = 1).
 */
public final class AppDetailsLegacy extends AdItem {
}
