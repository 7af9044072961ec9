/*
 * Package-private holder of six string fields, all set by the constructor, which takes id before
 * data, unlike the field order.
 */
package com.prinetec.m3u8capturer;

public class MediaDetail {
    String data;
    String id;
    String name;
    String imgsrc;
    String size;
    String date;

    MediaDetail(String id, String data, String name,String size,String imgsrc,String date) {
        this.data = data;
        this.id = id;
        this.name = name;
        this.size = size;
        this.imgsrc = imgsrc;
        this.date = date;
    }
}
