package com.callelio.nativstore.util;

/**
 * Named places and sources shared by the store: the ad slots of the lists (Section, stored in the
 * ads table's loc column by code), what started a download (Triggers.UpdateTrigger, stored in the
 * downloads table through AppStatus.triggerToCode) and which parts of a delivery are fetched
 * (Levels).
 */
public final class UpdateSections {

    /** Ad slots; code is the location the server names and the ads table keeps. */
    public enum Section {
        AFTER_TOP("AFTER_TOP"),
        MOST_POP3("MOST_POP3"),
        MOST_RATED4("MOST_RATED4"),
        MOST_LIKED("MOST_LIKED"),
        MORE_APPS2("MORE_APPS2"),
        MORE_APPS3("MORE_APPS3"),
        MORE_APPS5("MORE_APPS5"),
        MORE_APPS7("MORE_APPS7"),
        NEW_APPS2("NEW_APPS2"),
        NEW_APPS3("NEW_APPS3"),
        NEW_APPS5("NEW_APPS5"),
        NEW_APPS7("NEW_APPS7"),
        SEARCH3("SEARCH3"),
        ABOVE_ABOUT("ABOVE_ABOUT"),
        ABOVE_SUGGEST("ABOVE_SUGGEST");

        public final String code;

        Section(String code) {
            this.code = code;
        }
    }

    public static final class Triggers {
        /** What started a download or update. */
        public enum UpdateTrigger {
            DOWNLOAD_BUTTON,
            UPDATE_BUTTON,
            UPDATE_ALL_BUTTON,
            SERVER_SILENT
        }
    }

    /** Parts of an app delivery, in download order. */
    public enum Levels {
        ADDITIONAL_FIRST,
        ADDITIONAL_SECOND,
        WHOLE,
        SPLIT,
        PATCH
    }
}
