/*
 * Holds an image's four-byte uid, length, type, version and bytes.
 */
package com.pelvivo.swdevice;

public class ImageInfo {

    public byte[] uid = new byte[4];
    public int len;
    public Character imgType;
    public short ver;
    public byte[] fileBytes;
}
