package com.lanvavel.slidybook.catalogue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.ParamsFragment;
import com.lanvavel.slidybook.fragment.SupportFragment;
import com.lanvavel.slidybook.fragment.account.HomeAccountFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import java.net.URLEncoder;

import static com.lanvavel.slidybook.catalogue.Ui.api;
import static com.lanvavel.slidybook.catalogue.Ui.screen;
import static com.lanvavel.slidybook.catalogue.Ui.texts;
import static com.lanvavel.slidybook.catalogue.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 19 and 20: settings (support button, language list) and the support ticket. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSupportTest {

    private MainActivity main;

    /**
     * A member (an account made on the server, its credentials saved as after a login) starts the
     * app, then opens Account > params tile, which leads to the support screen.
     */
    private View support() throws Exception {
        TestSupport.startServer();
        App.setUser(null);
        String mail = "lecteur" + System.nanoTime() + "@mail.example";
        api("POST", "user/", "login=Lecteur&email=" + URLEncoder.encode(mail, "UTF-8") + "&password=phare42");
        DataManager.addString("email", mail);
        DataManager.addString("password", "phare42");
        main = TestSupport.launch();
        waitFor(() -> screen(main) instanceof HomeFragment && "Member".equals(App.getUser_2().getUserTypeId()));
        Ui.drawer(main, DrawerDatas.Menu.ACCOUNT);
        waitFor(() -> screen(main) instanceof HomeAccountFragment);
        screen(main).getView().findViewById(R.id.buttonMyParams).performClick();
        waitFor(() -> screen(main) instanceof SupportFragment);
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Support"));
        return screen(main).getView();
    }

    @Test
    public void settingsLoadTheLanguageListAndOpenSupport() throws Exception {
        support().findViewById(R.id.supportBackButton).performClick();
        waitFor(() -> screen(main) instanceof ParamsFragment
                && ((Spinner) screen(main).getView().findViewById(R.id.selectLang)).getAdapter() != null);
        View params = screen(main).getView();
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Paramètres"));
        // The language list of the server (lang/all); the user's language is selected
        Spinner langs = (Spinner) params.findViewById(R.id.selectLang);
        assertEquals(2, langs.getAdapter().getCount());
        assertEquals("Français", langs.getAdapter().getItem(0).toString());
        assertEquals("Anglais", langs.getAdapter().getItem(1).toString());
        assertEquals(1, App.getUser_2().getLang().getId());
        assertEquals(0, langs.getSelectedItemPosition());
        // The section stays hidden, as the code says; the support section is shown
        assertEquals(View.GONE, langs.getVisibility());
        assertEquals(View.VISIBLE, params.findViewById(R.id.supportButton).getVisibility());

        params.findViewById(R.id.supportButton).performClick();
        waitFor(() -> screen(main) instanceof SupportFragment);
    }

    @Test
    public void supportTicketIsSent() throws Exception {
        final View form = support();
        ((EditText) form.findViewById(R.id.supportMessage)).setText("La page 2 du Phare ne se charge pas.");
        ((CheckBox) form.findViewById(R.id.supportCheckbox)).setChecked(true);
        form.findViewById(R.id.supportButton).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.supportButton).getVisibility());
        waitFor(() -> form.findViewById(R.id.supportResult).getVisibility() == View.VISIBLE);
        assertEquals("Message envoyé.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) form.findViewById(R.id.supportMessage)).getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.supportCheckbox)).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.supportButton).getVisibility());
    }

    @Test
    public void supportFormNeedsTheTermsCheckedAndAMessage() throws Exception {
        View form = support();
        EditText message = (EditText) form.findViewById(R.id.supportMessage);
        CheckBox terms = (CheckBox) form.findViewById(R.id.supportCheckbox);
        View send = form.findViewById(R.id.supportButton);

        // Terms not checked: refused whatever the message (even an empty one)
        message.setText("Bonjour");
        send.performClick();
        assertEquals("Veuillez accepter les conditions d'utilisation.", ShadowToast.getTextOfLatestToast());
        message.setText("");
        ShadowToast.reset();
        send.performClick();
        assertEquals("Veuillez accepter les conditions d'utilisation.", ShadowToast.getTextOfLatestToast());

        // Terms checked, a blank message: refused
        terms.setChecked(true);
        message.setText("   ");
        send.performClick();
        assertEquals("Votre message est trop court.", ShadowToast.getTextOfLatestToast());

        // Nothing was sent: the form stays as it was
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.supportResult).getVisibility());
        assertTrue(terms.isChecked());
        assertEquals("   ", message.getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
