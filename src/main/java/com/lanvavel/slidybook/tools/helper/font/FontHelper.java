/*
 * Applies one of three bundled fonts to a TextView or a Button. Each FontType value maps to a font
 * asset path, the Typeface comes from FontCache.get, and the view gets that typeface with subpixel
 * text rendering turned on. The two overloads run the same steps on their own view type. If the
 * view is null, or no typeface is found, the view is left as it was.
 */
package com.lanvavel.slidybook.tools.helper.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class FontHelper
{
    public enum FontType { PT_SANS_NARROW, PT_SANS_NARROW_BOLD, BIRA }

    /**
     * A null fontType matches no branch, so tf stays null and nothing is applied.
     */
    public static void applyFont( TextView textView, FontType fontType ) {
        if ( textView != null ) {
            Typeface tf = null;
            
            if ( fontType == FontType.PT_SANS_NARROW ) {
                tf = FontCache.get( "fonts/PTSansNarrowRegular.ttf" );
            } else if ( fontType == FontType.PT_SANS_NARROW_BOLD ) {
                tf = FontCache.get( "fonts/PTSansNarrowBold.ttf" );
            } else if ( fontType == FontType.BIRA ) {
                tf = FontCache.get( "fonts/Bira.ttf" );
            }
            
            if ( tf != null ) {
                // The subpixel flag is OR-ed into the current paint flags, so flags already set on
                // the view stay on.
                textView.setPaintFlags( textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG );
    
                textView.setTypeface( tf );
            }
        }
    }
    
    /**
     * Same mapping and steps as the TextView overload, applied to a Button.
     */
    public static void applyFont( Button button, FontType fontType ) {
        if ( button != null ) {
            Typeface tf = null;
            
            if ( fontType == FontType.PT_SANS_NARROW ) {
                tf = FontCache.get( "fonts/PTSansNarrowRegular.ttf" );
            } else if ( fontType == FontType.PT_SANS_NARROW_BOLD ) {
                tf = FontCache.get( "fonts/PTSansNarrowBold.ttf" );
            } else if ( fontType == FontType.BIRA ) {
                tf = FontCache.get( "fonts/Bira.ttf" );
            }
            
            if ( tf != null ) {
                button.setPaintFlags( button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG );
    
                button.setTypeface( tf );
            }
        }
    }
}
