/*
 * Read-only view of fifteen optional fields, fourteen strings and one boolean, shared by a
 * protobuf message and its builder. Each string has a text getter and a UTF-8 bytes getter, and
 * every field has a has method. Under the protobuf accessor contract the getters give the field
 * default rather than null when unset, so presence must be checked with the has methods.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface PostalAddressOrBuilder
        extends MessageOrBuilder {
    public abstract String getAddressLine1();

    /**
     * Same value as getAddressLine1, as UTF-8 bytes; the other Bytes getters below follow the same
     * pattern for their fields.
     */
    public abstract ByteString getAddressLine1Bytes();

    public abstract String getAddressLine2();

    public abstract ByteString getAddressLine2Bytes();

    public abstract String getCity();

    public abstract ByteString getCityBytes();

    public abstract String getDependentLocality();

    public abstract ByteString getDependentLocalityBytes();

    public abstract String getEmail();

    public abstract ByteString getEmailBytes();

    public abstract String getFirstName();

    public abstract ByteString getFirstNameBytes();

    /**
     * The only non-string field; it reads its default when unset, so check hasIsReduced for
     * presence.
     */
    public abstract boolean getIsReduced();

    public abstract String getLanguageCode();

    public abstract ByteString getLanguageCodeBytes();

    public abstract String getLastName();

    public abstract ByteString getLastNameBytes();

    public abstract String getName();

    public abstract ByteString getNameBytes();

    public abstract String getPhoneNumber();

    public abstract ByteString getPhoneNumberBytes();

    public abstract String getPostalCode();

    public abstract ByteString getPostalCodeBytes();

    public abstract String getPostalCountry();

    public abstract ByteString getPostalCountryBytes();

    public abstract String getSortingCode();

    public abstract ByteString getSortingCodeBytes();

    public abstract String getState();

    public abstract ByteString getStateBytes();

    /**
     * True only when the field was set, even if it was set to an empty string.
     */
    public abstract boolean hasAddressLine1();

    public abstract boolean hasAddressLine2();

    public abstract boolean hasCity();

    public abstract boolean hasDependentLocality();

    public abstract boolean hasEmail();

    public abstract boolean hasFirstName();

    public abstract boolean hasIsReduced();

    public abstract boolean hasLanguageCode();

    public abstract boolean hasLastName();

    public abstract boolean hasName();

    public abstract boolean hasPhoneNumber();

    public abstract boolean hasPostalCode();

    public abstract boolean hasPostalCountry();

    public abstract boolean hasSortingCode();

    public abstract boolean hasState();
}
