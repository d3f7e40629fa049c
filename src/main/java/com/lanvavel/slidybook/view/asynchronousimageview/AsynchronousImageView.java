package com.lanvavel.slidybook.view.asynchronousimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * ImageView qui télécharge son image en arrière-plan. The download goes through the image loader
 * that App sets up, so it carries the API session cookies. Set the URL and the format, then call
 * startDownload().
 */
public class AsynchronousImageView extends ImageView {

	private String imageUrl;

	/**
	 * Format of the downloaded image. JPEG has no transparency, so it is decoded without an alpha
	 * channel, which halves the memory it takes.
	 */
	private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

	public AsynchronousImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setFormat(Bitmap.CompressFormat format) {
		this.format = format;
	}

	/**
	 * Lance le téléchargement de l'image.
	 */
	public void startDownload() {
		startDownload(null);
	}

	/**
	 * Lance le téléchargement de l'image. The listener, if any, is called once the image is shown
	 * in the view; it is not called when the download fails.
	 */
	public void startDownload(final OnAsynchronousImageViewListener listener) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.bitmapConfig(format == Bitmap.CompressFormat.JPEG ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888)
				.build();

		ImageLoader.getInstance().displayImage(imageUrl, this, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (listener != null) {
					listener.onFinish();
				}
			}
		});
	}
}
