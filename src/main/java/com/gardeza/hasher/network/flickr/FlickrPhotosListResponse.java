/*
 * Gson-mapped model of a JSON photo list reply: a top-level photos object holding paging counters
 * and a list of Photo entries, each carrying an id, title, and a square-size and medium-size URL
 * with their dimensions.
 */
package com.gardeza.hasher.network.flickr;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlickrPhotosListResponse {

    @SerializedName("photos")
    public Photos photos;

    /**
     * Paging block: page is the current page and pages the total; photo holds the entries on this
     * page.
     */
    public static class Photos {

        @SerializedName("page")
        public int page;

        @SerializedName("pages")
        public int pages;

        @SerializedName("perpage")
        public int perPage;

        @SerializedName("photo")
        public List<Photo> photos;
    }

    public static class Photo {

        @SerializedName("id")
        public String id;

        @SerializedName("url_sq")
        public String urlSq;

        /**
         * Heights and widths are held as strings and nothing here parses them into numbers.
         */
        @SerializedName("height_sq")
        public String heightSq;

        @SerializedName("width_sq")
        public String widthSq;

        @SerializedName("title")
        public String title;

        @SerializedName("url_m")
        public String urlM;

        @SerializedName("height_m")
        public String heightM;

        @SerializedName("width_m")
        public String widthM;
    }

}
