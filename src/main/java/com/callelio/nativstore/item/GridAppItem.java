/*
 * App item variant with no fields or overrides.
 */
package com.callelio.nativstore.item;

public final class GridAppItem extends AppItem {
}
