/*
 * Central hub of the cinema reader. It keeps the activity and the reading model and builds one
 * instance of each helper manager. It passes itself to each one, so every manager can reach the
 * activity, the model and its sibling managers through these getters.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import com.lanvavel.slidybook.model.reader.cinema.ReadBookCinemaModel;

public class ReadBookCinemaManager
{

    private ReadBookCinemaActivity  readBookCinemaActivity;
    /**
     * Managers fetch the model through getReadBookCinemaModel on each use, as ProgressManager
     * does, so a model swapped in by setReadBookCinemaModel is seen by their later calls.
     */
    private ReadBookCinemaModel     readBookCinemaModel;
    private NavigationManager       navigationManager;
    private LinkManager             linkManager;
    private DownloadManager         downloadManager;
    private DisplayableManager      displayableManager;
    private TutorialManager         tutorialManager;
    private MenuManager             menuManager;
    private ProgressManager         progressManager;

    public ReadBookCinemaManager(ReadBookCinemaActivity readBookCinemaActivity)
    {
        this.readBookCinemaActivity = readBookCinemaActivity;
        readBookCinemaModel = new ReadBookCinemaModel();

        //Instanciation des managers
        navigationManager = new NavigationManager(this);
        linkManager = new LinkManager(this);
        downloadManager = new DownloadManager(this);
        displayableManager = new DisplayableManager(this);
        tutorialManager = new TutorialManager(this);
        menuManager = new MenuManager(this);
        progressManager = new ProgressManager(this);
    }

    public ReadBookCinemaActivity getReadBookCinemaActivity()
    {
        return readBookCinemaActivity;
    }

    public ReadBookCinemaModel getReadBookCinemaModel()
    {
        return readBookCinemaModel;
    }

    public void setReadBookCinemaModel(ReadBookCinemaModel readBookCinemaModel)
    {
        this.readBookCinemaModel = readBookCinemaModel;
    }

    public NavigationManager getNavigationManager()
    {
        return navigationManager;
    }

    public LinkManager getLinkManager()
    {
        return linkManager;
    }

    public DownloadManager getDownloadManager()
    {
        return downloadManager;
    }

    public DisplayableManager getDisplayableManager()
    {
        return displayableManager;
    }

    public TutorialManager getTutorialManager()
    {
        return tutorialManager;
    }

    public MenuManager getMenuManager()
    {
        return menuManager;
    }

    public ProgressManager getProgressManager()
    {
        return progressManager;
    }
}
