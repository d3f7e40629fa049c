/*
 * Destination that SoundByteRequest passes to FileHelper.write: folder path and file name.
 */
package com.lanvavel.slidybook.request;

public class WriteSound {
    public String filePath;
    public String soundName;
}
