/*
 * Base type holding a size in bytes, inherited by AppDetails.
 */
package com.callelio.nativstore.model;

public class SizeInfo {
    public long sizeBytes;
}
