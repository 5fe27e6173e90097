package com.callelio.nativstore.model.app;

import com.callelio.nativstore.model.item.ad.AdItem;

/**
 * Image ad row (ads.html = 0).
 */
public final class AppDetailsCompact extends AdItem {
}
