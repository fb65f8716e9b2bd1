/*
 * Holds one banner's fields as raw strings set one at a time, and converts them only when they are
 * read: numbers through toInt, colours through toColor, and the image from Base64 into a Bitmap.
 * Every conversion falls back to a default instead of throwing, so a banner with missing or bad
 * values still shows. compareTo orders banners by messageTime parsed as an int, earliest first.
 */
package com.velvoza.mobile.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

/**
 * One banner message from the server (GetBanners): the values arrive as strings and are read as
 * numbers and colours when the banner is shown. Banners sort by their message time.
 */
public class Banner implements Comparable<Banner> {
    private String entry;
    private String foregroundColor;
    private String backgroundColor;
    private String messageTime;
    private String textSize;
    private String textStyle;
    private String image;
    private String speed;
    private String refreshRate;

    public void setEntry(String entry) { this.entry = entry; }
    public void setForegroundColor(String color) { this.foregroundColor = color; }
    public void setBackgroundColor(String color) { this.backgroundColor = color; }
    public void setMessageTime(String time) { this.messageTime = time; }
    public void setTextSize(String size) { this.textSize = size; }
    public void setTextStyle(String style) { this.textStyle = style; }
    public void setImage(String image) { this.image = image; }
    public void setSpeed(String speed) { this.speed = speed; }
    public void setRefreshRate(String rate) { this.refreshRate = rate; }

    public String getText() { return entry; }
    /**
     * Default speed 1; the refresh interval defaults to 0.
     */
    public int getSpeed() { return toInt(speed, 1); }
    public int getRefreshInterval() { return toInt(refreshRate, 0); }
    /**
     * The integer size is widened to float, with 16 when the value is missing or not a whole
     * number.
     */
    public float getTextSize() { return toInt(textSize, 16); }
    public int getTextColor() { return toColor(foregroundColor, Color.WHITE); }
    public int getBackgroundColor() { return toColor(backgroundColor, Color.DKGRAY); }

    /** The Base64 image of the banner, null when it has none or it cannot be decoded. */
    public Bitmap getIcon() {
        if (image == null || image.isEmpty()) return null;
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught. Bytes that are not an
            // image make decodeByteArray return null.
            byte[] bytes = Base64.decode(image, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int toInt(String value, int fallback) {
        try {
            // Whitespace is trimmed, so " 12 " gives 12, while "12.5" or "" gives the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int toColor(String value, int fallback) {
        try {
            // Adds a missing "#", so "FF0000" becomes "#FF0000". A name such as "red" becomes
            // "#red", fails to parse, and yields the fallback.
            return value == null ? fallback : Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Override
    public int compareTo(Banner other) {
        // Values that are not numbers, or that exceed 2147483647 such as a milliseconds count,
        // compare as 0 and sort first.
        return Long.compare(toInt(messageTime, 0), toInt(other.messageTime, 0));
    }
}
