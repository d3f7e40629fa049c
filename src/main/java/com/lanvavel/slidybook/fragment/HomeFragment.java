package com.lanvavel.slidybook.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.CreateAccountPopup;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class of the "home" screen : use all type of SubGroup Layout to present different data
 * in function of what the user want
 */
public class HomeFragment extends AbstractFragment {

    ListView homeListView;
    LinearLayout linearLayoutHome;

    /**
     * Dates are stored and parsed with this same pattern, so the popup limit works per calendar
     * day, not per 24 hours.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    boolean fragmentCleaned = false;

    /**
     * Creation of the Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Don't save the state of the Fragment
        setRetainInstance(false);
    }

    /**
     * Creation of the view
     * Add all of the different layout in the View
     *
     * @return The view of the Fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linearLayoutHome = (LinearLayout) inflater.inflate(R.layout.activity_home, container, false);

        //Initialisation of the Slideshow
        Slideshow ss = (Slideshow) linearLayoutHome.findViewById(R.id.slideshowPage);
        ss.init();

        // Find layouts
        SubGroupLayout subgroupNews = (SubGroupLayout) linearLayoutHome.findViewById(R.id.subgroupNews);
        SubGroupLayout subgroupTopSells = (SubGroupLayout) linearLayoutHome.findViewById(R.id.subgroupTopSells);
        SubGroupLayout subgroupCollections = (SubGroupLayout) linearLayoutHome.findViewById(R.id.subgroupCollections);
        SubGroupLayout subgroupTopBooks = (SubGroupLayout) linearLayoutHome.findViewById(R.id.subgroupTopBooks);

        // Change type of the SubGroups layouts
        subgroupNews.changeType(SubGroupLayout.Type.NEWS);
        subgroupTopSells.changeType(SubGroupLayout.Type.TOP_SELL);
        subgroupTopBooks.changeType(SubGroupLayout.Type.TOP_BOOK);
        subgroupCollections.changeType(SubGroupLayout.Type.COLLECTIONS);

        // Guests are offered to create an account at most once a day
        if(App.getCurrentUser() != null && App.getCurrentUser().getUserTypeId().equals("Guest")){
            String lastPopup = DataManager.getString("last_account_popup");
            if(lastPopup == null) showAccountPopup();
            else {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateFormat.parse(lastPopup));
                    Calendar now = Calendar.getInstance();
                    // Both fields are compared so that the same day-of-year in two different years
                    // still counts as a new day.
                    if(cal.get(Calendar.YEAR) != now.get(Calendar.YEAR) || cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)){
                        showAccountPopup();
                    }
                } catch (ParseException e) {
                    // If the stored value can't be parsed, no popup is shown for this view. Only
                    // showAccountPopup rewrites the stored value.
                    e.printStackTrace();
                }
            }
        }

        Log.d("POPUP", "App started since "+ App.getUptime()+"ms");

        // Return the view
        return linearLayoutHome;
    }

    /**
     * Shows the account popup only once the app has run for more than 15 minutes, and records
     * today's date only when it is actually shown.
     */
    public void showAccountPopup() {
        // 15*60*1000 = 900000 ms. Before that, nothing is shown or stored, so the check runs again
        // the next time the view is created.
        if(App.getUptime() > 15*60*1000){
            CreateAccountPopup popup = new CreateAccountPopup(getContext());
            popup.showAt(linearLayoutHome);

            Calendar cal = Calendar.getInstance();
            DataManager.addString("last_account_popup", dateFormat.format(cal.getTime()));
        }
    }

    /**
     * Called when the view is destroyed
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the destroyed view is not kept alive by this fragment.
        linearLayoutHome = null;
        homeListView = null;
        fragmentCleaned = true;
    }

    /**
     * Return the Name of the Fragment
     *
     * @return The name of the Fragment
     */
    @Override
    protected String getScreenName() {
        return "Accueil";
    }


}
