/*
 * Read-only view, shared by a protobuf message and its builder, of three nested message fields,
 * four string fields and one int field. Each nested field has an OrBuilder view, each string has a
 * UTF-8 bytes form, and every field has a has method, eight in all.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface PurchaseResponseOrBuilder
        extends MessageOrBuilder {
    public abstract AppDeliveryData getAppDeliveryData();

    public abstract AppDeliveryDataOrBuilder getAppDeliveryDataOrBuilder();

    public abstract String getBriefMessage();

    public abstract ByteString getBriefMessageBytes();

    public abstract String getInfoUrl();

    public abstract ByteString getInfoUrlBytes();

    public abstract LibraryDelta getLibraryUpdate();

    public abstract LibraryDeltaOrBuilder getLibraryUpdateOrBuilder();

    public abstract RejectedInstrument getRejectedInstrument();

    public abstract RejectedInstrumentOrBuilder getRejectedInstrumentOrBuilder();

    /**
     * Returns the field default when unset; hasStatus tells that case apart from a status actually
     * set to that value.
     */
    public abstract int getStatus();

    public abstract String getStatusMsg();

    public abstract ByteString getStatusMsgBytes();

    public abstract String getStatusTitle();

    public abstract ByteString getStatusTitleBytes();

    public abstract boolean hasAppDeliveryData();

    public abstract boolean hasBriefMessage();

    public abstract boolean hasInfoUrl();

    public abstract boolean hasLibraryUpdate();

    public abstract boolean hasRejectedInstrument();

    public abstract boolean hasStatus();

    public abstract boolean hasStatusMsg();

    public abstract boolean hasStatusTitle();
}
