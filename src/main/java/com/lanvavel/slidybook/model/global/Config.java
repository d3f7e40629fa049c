package com.lanvavel.slidybook.model.global;

/**
 * Application-wide settings. SHITTY_DEVICE, IMAGE_QUALITY and EXTERNAL_STORAGE_WRITABLE are set
 * by App.onCreate from the device it runs on; the others are fixed here.
 */
public final class Config {

	/** Turns on the debug logs. */
	public static final boolean DEV_MODE = false;

	/** Base URL of the v3 API; APIJsonRequest appends its end point, e.g. "book/12/cinema". */
	public static final String API_URL = "https://www.app.example/apiv3/";

	/** A device with less max heap than MIN_MEMORY bytes, or fewer than MIN_CPU cores, is weak. */
	public static final long MIN_MEMORY = 64L * 1024L * 1024L;
	public static final int MIN_CPU = 2;

	/** Weak device: the cinema reader then does not prefetch the next pages. */
	public static boolean SHITTY_DEVICE = false;

	/** Image and zip quality: "sd", "md", or "" for the full quality ("hd"). Never null. */
	public static String IMAGE_QUALITY = "";

	/** Whether FileHelper may fall back to the external storage. */
	public static boolean EXTERNAL_STORAGE_WRITABLE = false;

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String MOBILE_APP_TRACKING_ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";
	public static final String MOBILE_APP_TRACKING_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";

	private Config() {
	}
}
