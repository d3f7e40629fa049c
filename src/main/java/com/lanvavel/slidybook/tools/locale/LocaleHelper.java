/*
 * Returns the language code of the app's current configuration locale, such as "en".
 */
package com.lanvavel.slidybook.tools.locale;

import com.lanvavel.slidybook.tools.global.App;

public class LocaleHelper
{
    public static String getCurrentLanguage() {
        return App.getInstance().getResources().getConfiguration().locale.getLanguage();
    }
}
