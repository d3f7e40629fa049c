/*
 * Image downloader that sends the API client's cookies with every image request. It takes the
 * connection opened by BaseImageDownloader and adds a Cookie header. That header holds the name
 * and value of each cookie in APIRequest's shared HTTP client store, so image requests carry the
 * same cookies as API calls.
 */
package com.lanvavel.slidybook.tools.image;

import android.content.Context;

import com.lanvavel.slidybook.tools.api.APIRequest;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.cookie.Cookie;

public class CustomImageDownloader extends BaseImageDownloader
{
    public CustomImageDownloader( Context context )
    {
        super( context );
    }
    
    @Override
    protected HttpURLConnection createConnection( String url, Object extra ) throws IOException
    {
        // The base class opens and configures the connection; the header is added before it is
        // returned for use.
        HttpURLConnection conn = super.createConnection( url, extra );
        
        String cookiesString = "";
        for ( Cookie cookie : APIRequest.getHttpClient().getCookieStore().getCookies() )
        {
            // Pairs are joined with semicolons: cookies a=1 and b=2 give "a=1; b=2".
            if ( !cookiesString.equals( "" ) ) cookiesString += "; ";
            
            cookiesString += cookie.getName() + "=" + cookie.getValue();
        }
        // The header is set even when the store holds no cookies, and then its value is empty.
        conn.setRequestProperty( "Cookie", cookiesString );
    
        return conn;
    }
}
