/*
 * Sorts images in descending order of the second "!"-separated part of each time string, with
 * commas read as colons.
 */
package com.xc.hdscreen.image;

import com.xc.hdscreen.bean.ImageInfo;

import java.util.Comparator;

public class ImageLatestSortComprator implements Comparator<ImageInfo> {
    @Override
    public int compare(ImageInfo lhs, ImageInfo rhs) {
        return rhs.getTime().split("!")[1].replace(",", ":")
                .compareTo(lhs.getTime().split("!")[1].replace(",", ":"));
    }
}
