/*
 * App item variant adding nothing beyond AppItem.
 */
package com.callelio.nativstore.item;

public final class FeaturedAppItem extends AppItem {
}
