/*
 * A single shared progress dialog that stands for several overlapping loading tasks. Each start
 * adds a LoaderContent entry and raises loaderCount. The first counted start shows a new
 * ProgressDialog, and later starts retitle it to the newest entry. Each stop lowers the count and
 * removes the entry by identifier. At zero the dialog is dismissed; otherwise it shows the entry
 * added last. All dialog work is posted to the current activity's UI thread, and starts are
 * skipped when there is no usable activity. Int ids are stored as decimal strings, so start(5)
 * pairs with stop("5").
 */
package com.lanvavel.slidybook.tools.loader;

import android.app.ProgressDialog;
import android.util.Log;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;

import java.util.concurrent.CopyOnWriteArrayList;

public class Loader
{
    private static Loader loaderInstance = null;
    /**
     * Counted starts minus stops. Starts are counted only while an activity is usable, but every
     * stop decrements, so the value can go below zero until getInstance resets it.
     */
    private static int loaderCount = 0;

    /**
     * Set by the first counted start on the UI thread and reused by later starts and stops. It is
     * never cleared, and the next start with a count of one replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * Pending entries in start order; the last one is shown after a stop. Being copy-on-write, the
     * list lets stopAllLoaders iterate a snapshot while stop removes entries.
     */
    private CopyOnWriteArrayList<LoaderContent> loaders = new CopyOnWriteArrayList<LoaderContent>();

    private Loader()
    {

    }

    public static Loader getInstance()
    {
        // Brings back to zero a count that was driven negative by stops without matching counted
        // starts.
        if (loaderCount < 0)
            loaderCount = 0;

        if (loaderInstance == null) {
            loaderInstance = new Loader();
        }
        return loaderInstance;
    }

    /**
     * Data for one pending loader. Title is null for starts without one, and the identifier is
     * kept as a string so int and string ids compare alike.
     */
    public class LoaderContent
    {
        public String title;
        public String message;
        public String identifier;

        public LoaderContent(String title, String message, String identifier)
        {
            this.title = title;
            this.message = message;
            this.identifier = identifier;
        }
    }

    public void start(final String title, final String message, int id)
    {
        Log.d("LOADER", "start : " + title + " : " + message + " - " + id + " Activity : " + (App.getCurrentActivity() != null ? App.getCurrentActivity().getTitle() : null));

        // When no usable activity exists, nothing is recorded, yet a later stop for this id still
        // decrements the count.
        if (checkCurrentActivity()) {
            loaderCount++;

            LoaderContent loaderContent = new LoaderContent(title, message, "" + id);
            loaders.add(loaderContent);

            // A count of one means no other loader is active, so a dialog is created. With more,
            // the existing dialog switches to this loader's text. Example: start A then start B
            // raises the count to 1 and then 2, and the dialog shows A's text, then B's.
            if (loaderCount == 1) {
                // ProgressDialog is a view, so creating or changing it is posted to the UI thread.
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(App.getCurrentActivity(), title, message);
                    }
                });
            } else {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setTitle(title);
                        progressDialog.setMessage(message);
                    }
                });
            }

        }
    }

    /**
     * Same steps as the titled start, with a null title, which also clears any title left by an
     * earlier loader.
     */
    public void start( final String message, int id)
    {
        Log.d("LOADER", "start : " + message + " - " + id + " Activity : " + (App.getCurrentActivity() != null ? App.getCurrentActivity().getTitle() : null));

        if (checkCurrentActivity()) {
            loaderCount++;

            LoaderContent loaderContent = new LoaderContent(null, message, "" + id );
            loaders.add(loaderContent);

            if (loaderCount == 1) {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(App.getCurrentActivity(), null, message);
                    }
                });
            } else {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setTitle(null);
                        progressDialog.setMessage(message);
                    }
                });
            }

        }
    }

    /**
     * Records the given identifier unchanged and shows the app's common loading-in-progress text.
     */
    public void start( final String identifier)
    {
        Log.d("LOADER", "start with no message - " + identifier + " Activity : " + (App.getCurrentActivity() != null ? App.getCurrentActivity().getTitle() : null));

        if (checkCurrentActivity()) {
            loaderCount++;

            LoaderContent loaderContent = new LoaderContent(null,
                    App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress),
                    identifier);

            loaders.add(loaderContent);

            if (loaderCount == 1) {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(App.getCurrentActivity(), null,
                                App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress));
                    }
                });
            } else {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setTitle(null);
                        progressDialog.setMessage(App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress));
                    }
                });
            }
        }
    }


    /**
     * Int form of the identifier start; the id is stored as its decimal string.
     */
    public void start( final int identifier)
    {
        Log.d("LOADER", "start with no message - " + identifier + " Activity : " + (App.getCurrentActivity() != null ? App.getCurrentActivity().getTitle() : null));

        if (checkCurrentActivity()) {
            loaderCount++;

            LoaderContent loaderContent = new LoaderContent(null,
                    App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress),
                    "" + identifier );

            loaders.add(loaderContent);

            if (loaderCount == 1) {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(App.getCurrentActivity(), null,
                                App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress));
                    }
                });
            } else {
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setTitle(null);
                        progressDialog.setMessage(App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress));
                    }
                });
            }

        }
    }

    /**
     * Changes the dialog directly on the calling thread, only while the count is positive; a null
     * argument leaves that field unchanged. Stored entries are not updated, so a later stop may
     * bring back an entry's original text.
     */
    public void update( final String title, final String message )
    {
        if (loaderCount > 0) {
            if (title != null)
                progressDialog.setTitle( title );

            if (message != null)
                progressDialog.setMessage( message );
        }
    }

   public void stop(final int id )
   {
       Log.d("LOADER", "stop - " + id );
       // The count and the list change before the activity check, so bookkeeping advances even
       // when the dialog can't be touched.
       loaderCount--;

       removeLoaderFromList( ""+id );
       // With no current activity there is no window left to update.
       if (App.getCurrentActivity() == null) return;
       // At zero the dialog closes; otherwise the remaining entry added last is shown. Example:
       // start A, start B, stop B leaves count 1 and the dialog shows A again.
       if (loaderCount == 0 && progressDialog != null)
       {
           App.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Dismissal runs only if the dialog is still on screen.
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                        progressDialog.cancel();
                    }
               }
           });

       } else {
           App.getCurrentActivity().runOnUiThread(new Runnable() {
               public void run() {
                   LoaderContent newLoaderContent = pickNewLoader();
                   if (newLoaderContent != null) {
                       progressDialog.setTitle( newLoaderContent.title );
                       progressDialog.setMessage(newLoaderContent.message);
                   }
               }
           });
       }
   }


    /**
     * String-identifier form of stop(int), with the same steps.
     */
    public void stop( final String identifier )
    {
        Log.d( "LOADER", "stop - " + identifier );


        loaderCount--;

        removeLoaderFromList(identifier);
        if (App.getCurrentActivity() == null) return;

        if( loaderCount == 0 && progressDialog != null ) {
            App.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if( progressDialog.isShowing() ) {
                        progressDialog.dismiss();
                        progressDialog.cancel();
                    }
                }
            });
        } else {
            App.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    LoaderContent newLoaderContent = pickNewLoader();

                    if(newLoaderContent!=null) {
                        progressDialog.setTitle( newLoaderContent.title);
                        progressDialog.setMessage( newLoaderContent.message);
                    }
                }
            });
        }
    }

    /**
     * Calls stop once per entry of a snapshot, lowering the count by the number of entries. When
     * count and list were in step, the count reaches zero and the dialog is dismissed.
     */
    public void stopAllLoaders() {
        if (loaders != null && loaders.size() > 0) {
            for (LoaderContent loaderContent : loaders) {
                this.stop(loaderContent.identifier);
            }
        }
    }

    /**
     * Returns the entry added last, or null when the list is empty.
     */
    public LoaderContent pickNewLoader(){

        if(loaders.size() == 0) return null;

        return loaders.get(loaders.size() - 1);
    }

    /**
     * When several entries share an identifier, only the first one is removed, so each needs its
     * own stop. An identifier not in the list removes nothing.
     */
    public void removeLoaderFromList( String identifier )
    {
        // Starting past the end marks "not found"; the removal below runs only after a real match.
        int index = loaders.size();

        for(int i = 0; i < loaders.size(); i++)
        {
            LoaderContent loaderContent = loaders.get( i );

            if( loaderContent.identifier.equals( identifier ) )
            {
                index = i;
                break;
            }
        }

        if( index < loaders.size() )
            loaders.remove( index );
    }

    /**
     * Start methods use this to skip loaders when no activity is set or the current one is
     * finishing.
     */
    public boolean checkCurrentActivity()
    {
        return( App.getCurrentActivity() != null && !App.getCurrentActivity().isFinishing() );
    }
}
