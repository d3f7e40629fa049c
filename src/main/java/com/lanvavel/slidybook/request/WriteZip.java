/*
 * Plain public-field holder with no behaviour; unset fields stay null or zero.
 */
package com.lanvavel.slidybook.request;

public class WriteZip {

    public String filename;
    public String url;
    public int size;
    public int bookId;
    public int files;
}
