package com.lanvavel.slidybook.reader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The v2 layer (APIRequest) uses Apache's DefaultHttpClient. Robolectric's android-all holds a few
 * legacy org.apache.http classes that clash with httpclient 4.5 over https, so this runner leaves
 * the whole package to the test class path (httpclient 4.5.14, ahead of android-all there). The
 * clashing class is also named: sandboxes are shared by equal configurations, and their equality
 * looks at classes, not packages.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
