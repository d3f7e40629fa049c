/*
 * Downloads the images and sounds a cinema page needs and reports one outcome per page through its
 * listener. The public downloadPage variants wrap the page in a PageDownload, and the core
 * downloadPage fills its image and sound sets. startDownload then arms a timeout, shows the loader
 * for foreground pages and handles each item, either marking it at once when FileHelper finds it
 * stored or sending a Volley request. Every answer, success or failure, marks its item downloaded
 * and calls checkForCompletePageDownload. That method reports an error or completion once all
 * items are marked or the timeout has fired, then removes the page from downloadsInProgress and
 * stops its loader.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.reader.cinema.Displayable;
import com.lanvavel.slidybook.model.reader.cinema.Page;
import com.lanvavel.slidybook.model.reader.cinema.Soundv3;
import com.lanvavel.slidybook.model.reader.cinema.View;
import com.lanvavel.slidybook.request.ImageByteRequest;
import com.lanvavel.slidybook.request.SoundByteRequest;
import com.lanvavel.slidybook.request.WriteImage;
import com.lanvavel.slidybook.request.WriteSound;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;
import com.lanvavel.slidybook.tools.loader.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class DownloadManager { // Gestionnaire de téléchargement
	
	// Classes de stockage du téléchargement d'une image et d'un son
	public class ImageDownload {
	
		public int width;
		public int height;
		public String imageUrl;
		public String imageName;
		/**
		 * Only the page's own image is marked mandatory; a failure of that image alone sets the
		 * page error.
		 */
		public boolean mandatory = false;
		/**
		 * Set on success, on failure or when the file is already stored, so it means the item is
		 * no longer awaited, not that the file exists.
		 */
		public boolean downloaded = false;
	
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((imageUrl == null) ? 0 : imageUrl.hashCode());
			return result;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ImageDownload other = (ImageDownload) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (imageUrl == null) {
				if (other.imageUrl != null)
					return false;
			} else if (!imageUrl.equals(other.imageUrl))
				return false;
			return true;
		}
	
		private DownloadManager getOuterType() {
			return DownloadManager.this;
		}
	};
	
	public class SoundDownload {
	
		public String soundUrl;
		public String soundName;
		public boolean downloaded = false;
	
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((soundUrl == null) ? 0 : soundUrl.hashCode());
			return result;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SoundDownload other = (SoundDownload) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (soundUrl == null) {
				if (other.soundUrl != null)
					return false;
			} else if (!soundUrl.equals(other.soundUrl))
				return false;
			return true;
		}
	
		private DownloadManager getOuterType() {
			return DownloadManager.this;
		}
	
	};
	
	// Stockage du téléchargement d'une page et listes des téléchargements d'images et de sons
	public class PageDownload { 
		
		public Page page;
		public boolean downloadImages;
		public boolean downloadSounds;
		/**
		 * Background pages neither start nor stop the Loader.
		 */
		public boolean inBackground;
		/**
		 * Set by the timeout runnable; it forces the page to be reported, and always as an error.
		 */
		public boolean timeoutExceeded = false;
		public boolean error = false;
		public HashSet<ImageDownload> images;
		public HashSet<SoundDownload> sounds;
		/**
		 * A random key passed to Loader start and stop for this page.
		 */
		public int identifier;
		public OnDownloadManagerListener onDownloadManagerListener;
		
		
		public PageDownload() {
			this.images = new HashSet<ImageDownload>();
			this.sounds = new HashSet<SoundDownload>();
			Random random = new Random();
			this.identifier = random.nextInt(); 
		}
	};
	
	// Liste des téléchargements en cours
	private List<PageDownload> downloadsInProgress;
	
	private ReadBookCinemaManager readBookCinemaManager;
	
	/**
	 * Milliseconds for postDelayed, so 20 seconds.
	 */
	private static int DOWNLOAD_MANAGER_TIMEOUT = 20000;
	
	/**
	 * Constructeur
	 * @param Manager du cinema
	 */
	public DownloadManager(ReadBookCinemaManager readBookCinemaManager){
		this.downloadsInProgress = new ArrayList<PageDownload>();
		this.readBookCinemaManager = readBookCinemaManager; 
	}
	
	/**
	 * Téléchargement d'une page en arrière plan
	 * @param Page à télécharger
	 */
	public void downloadPageInBackground(Page page, boolean downloadImages, boolean downloadSounds, OnDownloadManagerListener onDownloadManagerListener) {
		PageDownload pageDownload = new PageDownload();
		pageDownload.page = page;
		pageDownload.onDownloadManagerListener = onDownloadManagerListener;
		pageDownload.inBackground = true;
		this.downloadPage(pageDownload, downloadImages, downloadSounds);
	}
	
	/**
	 * Méthode de téléchargement d'une page
	 * @param Page à télécharger
	 */
	public void downloadPage(Page page, boolean downloadImages, boolean downloadSounds, OnDownloadManagerListener onDownloadManagerListener) {
		PageDownload pageDownload = new PageDownload();
		pageDownload.page = page;
		pageDownload.onDownloadManagerListener = onDownloadManagerListener;
		pageDownload.inBackground = false;
		this.downloadPage(pageDownload, downloadImages, downloadSounds);
	}
	
	/**
	 * Téléchargement d'une page
	 * @param PageDownload à télécharger
	 */
	public void downloadPage(final PageDownload pageDownload, boolean downloadImages, boolean downloadSounds) {
		// Création de l'Objet ImageDownload de la page
		ImageDownload imageDownload = new ImageDownload();
		// The page image is always added and mandatory, even for sounds-only downloads, so those
		// also wait on it.
		imageDownload.imageUrl = pageDownload.page.getImageUri(this.readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
		imageDownload.imageName = pageDownload.page.getImage();
		imageDownload.width = pageDownload.page.getWidth();
		imageDownload.height = pageDownload.page.getHeight();
		imageDownload.mandatory = true;
		pageDownload.images.add(imageDownload);
		
		pageDownload.downloadImages = downloadImages;
		pageDownload.downloadSounds = downloadSounds;
	
		// Généreu les images et les sons des views
		for(View view : pageDownload.page.getViews()) {
				
			if(downloadImages) {
				
				// Générer le nom et l'ImageUrl des displayable
				if(view.getDisplayables() != null && view.getDisplayables().size() > 0) {
					
					for(Displayable displayable : view.getDisplayables()) {
						ImageDownload imageDownloadD = new ImageDownload();
						imageDownloadD.imageUrl = displayable.getImageUri(this.readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
						imageDownloadD.imageName = displayable.getImage();
						imageDownloadD.width = (int) (((displayable.getWidth()/100) * pageDownload.page.getWidth())/this.readBookCinemaManager.getReadBookCinemaModel().getImageScale());
						imageDownloadD.height = (int)((displayable.getHeight()/100) * pageDownload.page.getHeight()/this.readBookCinemaManager.getReadBookCinemaModel().getImageScale());
						pageDownload.images.add(imageDownloadD);
					}
				}
			}
			
			if(downloadSounds) {
				// Générer l'url des sons de la view
				if(view.getSounds() != null && view.getSounds().size() > 0) {
					for(Soundv3 sound : view.getSounds()) {
						// Null entries in a view's sound list are skipped.
						if(sound != null) {
							SoundDownload soundDownload = new SoundDownload();
							// The URL is a fixed server path plus the filename, and the same
							// filename names the stored file.
							soundDownload.soundUrl = "http://www.books-host.example/static/sounds/" + sound.getFilename();
							soundDownload.soundName = sound.getFilename();
							pageDownload.sounds.add(soundDownload);
						}
					}
				}
			}
			
			Log.d("RESULT", "COUNT : " + pageDownload.sounds.size());
		}
		
		// The page must be listed before startDownload, because the completion check ignores
		// unlisted pages and stored items call it synchronously from there.
		this.downloadsInProgress.add(pageDownload);
		
		this.startDownload(pageDownload);
		
	}
	
	/**
	 * Lancemnet du téléchargement d'une page
	 * @param PageDownload à télécharger
	 */
	public void startDownload(final PageDownload pageDownload) {
		
		// Timeout de téléchargement
		Handler mainHandler = new Handler(App.getContext().getMainLooper());

		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	// Si le téléchargement n'est pas terminé
		    	if(downloadsInProgress.contains(pageDownload)) {
		    		pageDownload.timeoutExceeded = true;
			    	checkForCompletePageDownload(pageDownload);
		    	}
		    }
		};
		mainHandler.postDelayed(myRunnable, DOWNLOAD_MANAGER_TIMEOUT);
		
		if(!pageDownload.inBackground) {
			// Only a sounds-only download gets the sounds title; every other mix shows the page
			// title.
			if(pageDownload.downloadSounds && !pageDownload.downloadImages) {
				Loader.getInstance().start(App.getInstance().getResources().getString(R.string.title_downloading_sounds), pageDownload.identifier);
			}
			else {
				Loader.getInstance().start(App.getInstance().getResources().getString(R.string.title_downloading_page), pageDownload.identifier);
			}
		}
		
		// Items already stored complete inside these loops, so if every item is stored the page is
		// reported, and its loader stopped, before startDownload returns.
		for(ImageDownload imageDownload : pageDownload.images) {
			this.downloadImage(pageDownload, imageDownload);
		}
		for(SoundDownload soundDownload : pageDownload.sounds) {
			this.downloadSound(pageDownload, soundDownload);
		}
		
	}
	
	/**
	 * Téléchargement d'un son
	 * @param PageDownload
	 * @param SoundDownload
	 */
	public void downloadSound(final PageDownload pageDownload, final SoundDownload soundDownload) {
		if (!FileHelper.getPath("data/books/sounds/", soundDownload.soundName).equals("")) {
			
			Log.d("DownloadManager", "[" + pageDownload.page.getId() + "] Son déjà sur le device (" + soundDownload.soundName + ")");

			// No request in this branch: the item is marked and checked at once.
			soundDownload.downloaded = true;
			this.checkForCompletePageDownload(pageDownload);
			
		}
		else{				
			WriteSound writeSound = new WriteSound();
			writeSound.filePath = "data/books/sounds/";
			writeSound.soundName = soundDownload.soundName;
			// writeSound carries the folder and name handed to the request.
			SoundByteRequest dataRequest = new SoundByteRequest(soundDownload.soundUrl, new Response.Listener<byte[]>() {
	
				@Override
				public void onResponse(byte[] arg0) {
					
					soundDownload.downloaded = true;
					
					checkForCompletePageDownload(pageDownload);
				
					Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]" + "onResponse -> sound : " + soundDownload.soundUrl);
				}
				
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
					// A failed sound is still marked and sets no error, so missing sounds never
					// turn a page into an error.
					soundDownload.downloaded = true;
					
					checkForCompletePageDownload(pageDownload);
					
					Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]" + "onErrorResponse -> sound : " + soundDownload.soundUrl);
				
				}
			}, writeSound);
	
			App.getInstance().getRequestQueue().add(dataRequest);
		}
	}
	
	/**
	 * Téléchargement d'une image
	 * @param PageDownload
	 * @param ImageDownload
	 */
	public void downloadImage(final PageDownload pageDownload, final ImageDownload imageDownload) {

		if (!FileHelper.getPath("data/books/" + pageDownload.page.getBookId() + "/images/", imageDownload.imageName).equals("")) {
			Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]Image déjà sur le device (" + imageDownload.imageName + ")");
			
			imageDownload.downloaded = true;
			
			this.checkForCompletePageDownload(pageDownload);
			
		}
		else{
			
			File f = new File("data/books/" + pageDownload.page.getBookId() + "/images/", "." + imageDownload.imageName);
			Log.d("DownloadManager URL", "url : " + f.getAbsolutePath());
			
			Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]*** Image non présente sur le device (data/books/" + pageDownload.page.getBookId() + "/images/" + imageDownload.imageName + ")");
			WriteImage writeImage = new WriteImage();
			writeImage.filePath = "data/books/" + pageDownload.page.getBookId() + "/images/";
			writeImage.imageName = imageDownload.imageName;
			ImageByteRequest dataRequest = new ImageByteRequest(imageDownload.imageUrl, new Response.Listener<byte[]>() {
	
				@Override
				public void onResponse(byte[] arg0) {
					
					imageDownload.downloaded = true;
					
					checkForCompletePageDownload(pageDownload);
				
					Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]" + "onResponse -> image : " + imageDownload.imageUrl);
				}
				
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
					// Failed displayable images are tolerated; only the mandatory page image sets
					// the error.
					if(imageDownload.mandatory) {
						pageDownload.error = true;
					}
					
					imageDownload.downloaded = true;
					
					checkForCompletePageDownload(pageDownload);
					
					Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]" + "onErrorResponse -> image : " + imageDownload.imageUrl);
				
				}
			}, writeImage);
	
			App.getInstance().getRequestQueue().add(dataRequest);
		}

	}
	
	/**
	 * Vérification de la completion d'un PageDownload
	 * @param PageDownload
	 */
	public void checkForCompletePageDownload(final PageDownload pageDownload){
		// A page already finished (by its timeout) is not finished again by a late answer.
		if (!downloadsInProgress.contains(pageDownload)) return;
		
		// Vérification complétion chaque fois qu'un téléchargement d'image ou de son est fini
		Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]checkForCompletePageDownload");

		// Any unmarked image or sound makes the page incomplete. For example, with 3 images and 2
		// sounds where one sound is pending, nothing is reported, and that sound's later answer
		// runs this check again.
		boolean isComplete = true;
		
		for (ImageDownload imageDownload : pageDownload.images) {
			if (!imageDownload.downloaded) {
				isComplete = false;
				break;
			}
		}
		
		for (SoundDownload soundDownload : pageDownload.sounds) {
			if (!soundDownload.downloaded) {
				isComplete = false;
				break;
			}
		}
		
		// Si la page est complete ou le timeout de téléchargement est dépassé
		if (isComplete || pageDownload.timeoutExceeded) {
			Log.d("DownloadManager", "[" + pageDownload.page.getId() + "]===== FIN DU DL DE LA PAGE =====");
			
			// Si une exception d'image obligatoire est rencontré (affichage erreur)
			if (pageDownload.error || pageDownload.timeoutExceeded) {
				pageDownload.onDownloadManagerListener.onDownloadError();
			}
			else {
				pageDownload.onDownloadManagerListener.onDownloadComplete();
			}

			// After removal, late answers and the timeout runnable hit the guard at the top, so
			// each page is reported only once.
			this.downloadsInProgress.remove(pageDownload);
			
			// Stopped with the same identifier used at start, and only for foreground pages,
			// matching startDownload.
			if(!pageDownload.inBackground) {
				Loader.getInstance().stop(pageDownload.identifier);
			}
		}
	}
}
