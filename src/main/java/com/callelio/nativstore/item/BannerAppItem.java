/*
 * App item kind with no fields or overrides of its own.
 */
package com.callelio.nativstore.item;

public final class BannerAppItem extends AppItem {
}
