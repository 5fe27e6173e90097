/*
 * App item variant that only reuses AppItem.
 */
package com.callelio.nativstore.item;

public final class ListAppItem extends AppItem {
}
