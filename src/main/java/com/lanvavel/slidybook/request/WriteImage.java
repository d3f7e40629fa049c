/*
 * Destination that ImageByteRequest passes to FileHelper.write: folder path and file name.
 */
package com.lanvavel.slidybook.request;

public class WriteImage {
    public String filePath;
    public String imageName;
}
