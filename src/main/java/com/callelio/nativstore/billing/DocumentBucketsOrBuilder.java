/*
 * Read-only view of two repeated message fields; each offers a list, a count, indexed access and
 * OrBuilder views of the same elements, and neither has a has method because repeated fields track
 * size, not presence.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import java.util.List;

public abstract interface DocumentBucketsOrBuilder
        extends MessageOrBuilder {
    public abstract Bucket getBucket(int index);

    public abstract int getBucketCount();

    public abstract List<Bucket> getBucketList();

    public abstract BucketOrBuilder getBucketOrBuilder(int index);

    public abstract List<? extends BucketOrBuilder> getBucketOrBuilderList();

    public abstract Doc getDoc(int index);

    public abstract int getDocCount();

    public abstract List<Doc> getDocList();

    public abstract DocOrBuilder getDocOrBuilder(int index);

    public abstract List<? extends DocOrBuilder> getDocOrBuilderList();
}
