/*
 * Builds the settings screen. It restyles the host top bar, wires the support button to the
 * drawer's support action and fills a language spinner from the "lang/all" endpoint. The spinner
 * and its two labels are set to GONE as soon as they are found, yet populateLangSpinner still runs
 * and fills them. Once the languages arrive, the spinner is preselected on the current user's
 * language. The changeItem counter keeps that first selection callback from being handled as a
 * user choice.
 */
package com.lanvavel.slidybook.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.Lang;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ParamsFragment extends AbstractFragment {

    /**
     * Filled from the response in populateLangSpinner, then used both as the adapter data and for
     * lookup by position in onItemSelected.
     */
    private List<Lang> langs;
    private Spinner selectLang;
    /**
     * Counts onItemSelected callbacks; only callbacks after the first one reach changeLang.
     */
    private int changeItem = 0;
    LinearLayout linearLayoutSupport;

    protected RelativeLayout parentTopBar;
    protected LinearLayout customTopBar;
    protected TextView customTitle;
    protected ImageView customIcon;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        linearLayoutSupport = (LinearLayout) inflater.inflate(R.layout.activity_home_params, container, false);

        // parent is inherited from AbstractFragment; it is reused later as the adapter Context and
        // inside the support click listener.
        parent = (MainActivity) App.getCurrentActivity();
        parentTopBar = parent.getTopBar();
        customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);

        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);

        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);

        parent.changeTopBarTitle(customTopBar);

        parentTopBar.setBackgroundResource(R.color.menu_item_background_grey);
        customIcon.setImageResource(R.drawable.menu_params);
        customTitle.setText(parent.getResources().getString(R.string.title_menu_params));

        selectLang = (Spinner) linearLayoutSupport.findViewById(R.id.selectLang);

        TextView titleParamsLang = (TextView) linearLayoutSupport.findViewById(R.id.titleParamsLang);
        TextView infosLang= (TextView) linearLayoutSupport.findViewById(R.id.infosLang);
        Button supportButton = (Button) linearLayoutSupport.findViewById(R.id.supportButton);
        TextView infosSupport = (TextView) linearLayoutSupport.findViewById(R.id.infosSupport);
        TextView titleSupport = (TextView) linearLayoutSupport.findViewById(R.id.titleSupport);


        // Views set to GONE stay in the layout tree and still receive the adapter set below, they
        // just take no space on screen.
        selectLang.setVisibility(View.GONE);
        titleParamsLang.setVisibility(View.GONE);
        infosLang.setVisibility(View.GONE);

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the same handler used by the drawer menu, passing the SUPPORT
                // entry, so the button opens what that menu item opens.
                DrawerDatas.callback(parent, DrawerDatas.Menu.SUPPORT);
            }
        });

        FontHelper.applyFont(titleParamsLang, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(infosLang, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(infosSupport, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(titleSupport, FontHelper.FontType.PT_SANS_NARROW);

        populateLangSpinner();

        // Return the view
        return linearLayoutSupport;
    }

    private void populateLangSpinner() {

        // The request is built and sent in one expression; no error listener is given, so on
        // failure the spinner simply stays empty.
        new APIJsonRequest<Lang[]>(
                Lang[].class,
                "lang/all",
                APIJsonRequest.Method.GET,
                new Response.Listener<Lang[]>() {
                    @Override
                    public void onResponse(Lang[] rLangs) {
                        langs = Arrays.asList(rLangs);

                        // ArrayAdapter shows each Lang through its toString, laid out with the
                        // spinner_default row layout.
                        ArrayAdapter<Lang> langsAdapter
                                = new ArrayAdapter<>(parent, R.layout.spinner_default, langs);

                        selectLang.setAdapter(langsAdapter);
                        selectLang.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(
                                            AdapterView<?> parent, View view, int position, long id)
                                    {
                                        // The first selection comes from the initial setup, not from the user
                                        if (changeItem > 0)
                                        {
                                            Log.i("CLICK", "Element clicked");

                                            // position indexes langs directly, because the same
                                            // list backs the adapter.
                                            changeLang(langs.get(position));
                                        }

                                        changeItem++;
                                    }


                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                }
                        );

                        // Select correct lang
                        if (langs != null && App.getCurrentUser().getLang() != null) {
                            // i follows the index in langs, which is also the spinner position.
                            // The loop stops at the first Lang whose id equals the user's language
                            // id; if none matches, setSelection is never called and the spinner
                            // keeps its default item.
                            int i=0;
                            for (Lang lang : langs) {
                                if (App.getCurrentUser().getLang().getId() == lang.getId()) {
                                    selectLang.setSelection(i);
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                }
        ).send();

    }

    private void changeLang(Lang lang) {
    }

    private void changeAndroidLang(String langCode) {
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        parent.getApplicationContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Return the Name of the Fragment
     * @return  : The name of the Fragment
     */
    @Override
    protected String getScreenName() {
        return "Paramètres";
    }
}
