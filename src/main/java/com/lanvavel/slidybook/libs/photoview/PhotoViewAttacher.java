package com.lanvavel.slidybook.libs.photoview;

/**
 * Zoom helper of the PhotoView library, of which only SDK16 is kept here. VignetteFragment
 * declares a field of this type but never creates or uses one, so the class has no members.
 */
public class PhotoViewAttacher {
}
