/*
 * Restores and saves the reader's position in a book, both on the server and in local storage.
 * restoreProgress fetches the server record, unless the reset flag is set. It then picks whichever
 * of the server save and the local save has the newer timestamp, initialises the model with that
 * view id and reports success. saveOnlineProgress posts the current view id to the same endpoint.
 * saveOfflineProgress writes the view id and a seconds timestamp under per-user, per-book keys
 * that restoreProgress reads back.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import com.android.volley.Response;
import com.lanvavel.slidybook.model.reader.cinema.BookProgress;
import com.lanvavel.slidybook.model.reader.cinema.View;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

public class ProgressManager
{

    private ReadBookCinemaManager   readBookCinemaManager;
    /**
     * When true, the next restoreProgress skips the server and leaves the model as it is; the flag
     * is cleared after that one use.
     */
    private boolean                 reset = false;

    public ProgressManager(ReadBookCinemaManager readBookCinemaManager)
    {
        this.readBookCinemaManager = readBookCinemaManager;
    }

    public void restoreProgress(final OnProgressManagerListener onProgressManagerListener)
    {
        if (reset)
        {
            reset = false;
            onProgressManagerListener.onSuccess();
        }
        else
        {

            // The GET path embeds the current user id and the book id, so the book must already be
            // set on the model when this runs.
            APIJsonRequest<BookProgress> bookProgressAPIJsonRequest = new APIJsonRequest<BookProgress>(BookProgress.class,
                                                                                                       "user/" + App.getCurrentUser().getId() + "/book/" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId() + "/progress",
                                                                                                       APIJsonRequest.Method.GET, new Response.Listener<BookProgress>() {
                @Override
                public void onResponse(BookProgress bookProgress)
                {

                    // A view id of 0 means the server holds no position; success is reported
                    // without touching the model or looking at the local save.
                    if (bookProgress.getCurrentViewId() == 0)
                    {
                        onProgressManagerListener.onSuccess();
                        return;
                    }

                    // The most recent of the online and the local save wins
                    int localSaveTimestamp = DataManager.getInt("progressLastSaveDate_" + App.getCurrentUser().getId() + "_" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
                    int onlineSaveTimestamp = bookProgress.getUserProgressDateTimestamp();

                    // Ties go to the server: online 1200 and local 1200 loads the server view,
                    // while online 1000 and local 1200 loads the locally stored view id.
                    if (onlineSaveTimestamp >= localSaveTimestamp)
                    {
                        readBookCinemaManager.getReadBookCinemaModel().initWithViewId(bookProgress.getCurrentViewId());
                    }
                    else
                    {
                        int currentViewId = DataManager.getInt("progressCurrentViewIdBook_" + App.getCurrentUser().getId() + "_" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
                        readBookCinemaManager.getReadBookCinemaModel().initWithViewId(currentViewId);
                    }

                    onProgressManagerListener.onSuccess();


                }
            });

            bookProgressAPIJsonRequest.send();
        }
    }

    public void saveOnlineProgress()
    {
        final View currentView = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();
        final int bookId = readBookCinemaManager.getReadBookCinemaModel().getBook().getId();

        if (currentView != null)
        {
            // Fire-and-forget POST with no response listener; nothing is sent when there is no
            // current view.
            APIJsonRequest<BookProgress> bookProgressAPIJsonRequest = new APIJsonRequest<BookProgress>("user/" + App.getCurrentUser().getId() + "/book/" + bookId + "/progress", APIJsonRequest.Method.POST);
            bookProgressAPIJsonRequest.addParam("viewId", String.valueOf(currentView.getId()));
            bookProgressAPIJsonRequest.send();
        }
    }

    public void saveOfflineProgress()
    {
        // Seconds since the epoch, cast to int; for example 5250 ms becomes 5. restoreProgress
        // compares this value directly with the server's timestamp.
        int currentTimestamp = (int) (System.currentTimeMillis() / 1000);

        // Both keys must keep the exact format restoreProgress reads, a fixed prefix followed by
        // user id, underscore and book id, or saved progress is never found.
        DataManager.addInt("progressCurrentViewIdBook_" + App.getCurrentUser().getId() + "_" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId(),
                           readBookCinemaManager.getReadBookCinemaModel().getCurrentView().getId());
        DataManager.addInt("progressLastSaveDate_" + App.getCurrentUser().getId() + "_" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId(), currentTimestamp);
    }

    public boolean isReset()
    {
        return reset;
    }

    public void setReset(boolean reset)
    {
        this.reset = reset;
    }

    public interface OnProgressManagerListener
    {
        public void onSuccess();

        public void onFail();
    }

}
