/*
 * Models one app's detail page: summary, banner, developer, attachments, reviews, media and cache
 * lifetimes, plus sizeBytes inherited from SizeInfo. The nested types are plain data holders.
 * AppSummary, Media and Review define equals over chosen subsets of their fields, so objects that
 * differ only in other fields still compare equal. Only attachments and the review list start
 * filled in; summary, banner, developer, reviewList, media and cacheTtl start null.
 */
package com.callelio.nativstore.model;

import com.callelio.nativstore.util.UpdateSections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AppDetails extends SizeInfo {
    public AppSummary summary;
    public AppBanner banner;
    public Developer developer;
    /**
     * Starts as an empty list, so callers can add attachments directly.
     */
    public List<Attachment> attachments = new ArrayList<>();
    public ReviewList reviewList;
    public Media media;
    public CacheTtl cacheTtl;

    public static final class AppSummary {
        public String title;
        public String description;
        public int installs = 0;
        public int loginStatus;
        public int ratings = 0;
        public String sizeText = "";
        public String iconUrl = "";
        public String bannerUrl = "";
        public String category = "";
        public String price = "";
        public int minSdk;
        public int targetSdk;

        /**
         * Compares only installs, ratings and minSdk. Two summaries with different titles, prices
         * or targetSdk are equal when those three match.
         */
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof AppSummary))
                return false;
            final AppSummary other = (AppSummary) obj;
            return this.installs == other.installs
                    && this.ratings == other.ratings
                    && this.minSdk == other.minSdk;
        }
    }

    public static final class Media {
        public String mediaUrl;
        public String thumbUrl;
        public String mimeType;
        public long lengthMillis;
        public int mediaType;
        public String caption;

        /**
         * mediaUrl and mimeType must be non-null on this object, or the result is false even
         * against itself. thumbUrl and caption are not compared.
         */
        @Override
        public final boolean equals(Object obj) {

            if (!(obj instanceof Media))
                return false;
            final Media other = (Media) obj;
            return (this.mediaType == other.mediaType) && (this.mediaUrl != null
                    && this.mediaUrl.equals(other.mediaUrl)
                    &&
                    this.lengthMillis == other.lengthMillis
                    &&
                    (this.mimeType != null && this.mimeType.equals(other.mimeType)));
        }
    }

    public static final class AppBanner {
        public String title;
        public String message;
        public String imageUrl;
        public boolean visible;
        public String baseUrl;
    }

    public static final class Attachment {
        public String url;
        public String mimeType;
        public String name;
    }

    public static final class Developer {
        public String name;
        public boolean verified;
        public String website;
    }

    public static final class ReviewList {
        /**
         * Starts empty; Review objects are added by callers.
         */
        public List<Review> reviews = new ArrayList<>();

        public static final class Review {
            public UpdateSections.Section status;
            public String title;
            public String comment;
            public String author;
            public boolean edited;
            public boolean hidden;
            public long timestamp;

            /**
             * status, title and author must be non-null on this object. comment is compared
             * null-safely, so two null comments match. timestamp is not compared.
             */
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof Review))
                    return false;

                final Review other = (Review) obj;

                return this.status.equals(other.status) &&
                        this.title.equals(other.title) &&
                        ((this.comment == null && other.comment == null) || (this.comment != null && this.comment.equals(other.comment))) &&
                        this.author.equals(other.author) &&
                        this.edited == other.edited &&
                        this.hidden == other.hidden;
            }
        }
    }

    /**
     * Lifetimes are in milliseconds: daily is 86,400,000 (1 day), short and medium are 21,600,000
     * (6 hours each), and long is 1,209,600,000 (14 days).
     */
    public static final class CacheTtl {
        public long dailyTtl = TimeUnit.DAYS.toMillis(1);
        public long shortTtl = TimeUnit.HOURS.toMillis(6);
        public long mediumTtl = TimeUnit.HOURS.toMillis(6);
        public long longTtl = TimeUnit.DAYS.toMillis(14);
    }
}
