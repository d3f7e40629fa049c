package com.lanvavel.slidybook.tools.helper.font;

import android.graphics.Typeface;

import com.lanvavel.slidybook.tools.global.App;

import java.util.HashMap;

/**
 * Keeps each typeface loaded from the assets, so a font file is read only once.
 */
public class FontCache
{
    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    /**
     * @param assetPath path of the font in the assets, e.g. "fonts/Bira.ttf"
     * @return the typeface, or null when the font cannot be loaded
     */
    public static Typeface get( String assetPath ) {
        Typeface typeface = fontCache.get( assetPath );

        if ( typeface == null ) {
            try {
                typeface = Typeface.createFromAsset( App.getContext().getAssets(), assetPath );
            } catch ( Exception e ) {
                return null;
            }
            fontCache.put( assetPath, typeface );
        }

        return typeface;
    }
}
