/*
 * Checks Settings and the support form as a logged-in member rather than a guest. support()
 * registers a new account on the server and starts the app logged in with it. It then opens
 * Account, taps the params tile, waits for SupportFragment and returns that fragment's view,
 * setting main as a side effect. Each test starts from that form. The tests either step back to
 * ParamsFragment to read the language list, or fill in the form and check the toast and the form's
 * state after sending or refusing.
 */
package com.lanvavel.slidybook.catalogue;

import android.view.View;
import android.widget.*;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.Screens;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.*;
import com.lanvavel.slidybook.fragment.account.HomeAccountFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.text;
import static com.lanvavel.slidybook.TestSupport.texts;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static com.lanvavel.slidybook.catalogue.Ui.*;
import static org.junit.Assert.*;

/** Settings (support button, language list) and the support ticket. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSupportTest {

    /**
     * Set by support(), which every test calls first.
     */
    private MainActivity main;

    /** A member (an account of the server, saved as after a login) starts the app, then taps Account > params tile. */
    private View support() throws Exception {
        // A new mail each call, so the account created next is a separate member.
        String mail = Screens.unique("lecteur");
        Screens.member(mail, "phare42");
        main = Screens.homeAs(mail, "phare42");
        drawer(main, DrawerDatas.Menu.ACCOUNT);
        Screens.untilShown(main, HomeAccountFragment.class);
        // This tile leads to SupportFragment, as the wait below requires; ParamsFragment is
        // reached by going back from it.
        screen(main).getView().findViewById(R.id.buttonMyParams).performClick();
        Screens.untilShown(main, SupportFragment.class);
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Support"));
        return screen(main).getView();
    }

    @Test
    public void settingsLoadTheLanguageListAndOpenSupport() throws Exception {
        support().findViewById(R.id.supportBackButton).performClick();
        // The adapter is waited for because the language list arrives from the server after the
        // screen shows.
        waitFor(() -> screen(main) instanceof ParamsFragment && ((Spinner) screen(main).getView().findViewById(R.id.selectLang)).getAdapter() != null);
        View params = screen(main).getView();
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Paramètres"));
        // The server's languages (lang/all), the user's one selected; the section stays hidden as the code says
        Spinner langs = (Spinner) params.findViewById(R.id.selectLang);
        assertEquals(2, langs.getAdapter().getCount());
        assertEquals("Français", langs.getAdapter().getItem(0).toString());
        assertEquals("Anglais", langs.getAdapter().getItem(1).toString());
        assertEquals(1, App.getCurrentUser().getLang().getId());
        // The user's language has id 1 and stands first in the server's list, so position 0 is
        // selected.
        assertEquals(0, langs.getSelectedItemPosition());
        assertEquals(View.GONE, langs.getVisibility());
        params.findViewById(R.id.supportButton).performClick();
        Screens.untilShown(main, SupportFragment.class);
    }

    @Test
    public void supportTicketIsSent() throws Exception {
        final View form = support();
        ((EditText) form.findViewById(R.id.supportMessage)).setText("La page 2 du Phare ne se charge pas.");
        ((CheckBox) form.findViewById(R.id.supportCheckbox)).setChecked(true);
        form.findViewById(R.id.supportButton).performClick();
        // The result view appearing marks the server's answer.
        waitFor(() -> form.findViewById(R.id.supportResult).getVisibility() == View.VISIBLE);
        assertEquals("Message envoyé.", ShadowToast.getTextOfLatestToast());
        // After sending, the message and the checkbox are reset and the send button is hidden.
        assertEquals("", text(form, R.id.supportMessage));
        assertFalse(((CheckBox) form.findViewById(R.id.supportCheckbox)).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.supportButton).getVisibility());
    }

    @Test
    public void supportFormNeedsTheTermsCheckedAndAMessage() throws Exception {
        View form = support();
        EditText message = (EditText) form.findViewById(R.id.supportMessage);
        CheckBox terms = (CheckBox) form.findViewById(R.id.supportCheckbox);
        View send = form.findViewById(R.id.supportButton);
        // Terms not checked: refused, even with a message
        ShadowToast.reset();
        message.setText("Bonjour");
        send.performClick();
        assertEquals("Veuillez accepter les conditions d'utilisation.", ShadowToast.getTextOfLatestToast());
        // Terms checked, a blank message: refused
        terms.setChecked(true);
        // A message of spaces only is refused as too short.
        message.setText("   ");
        send.performClick();
        assertEquals("Votre message est trop court.", ShadowToast.getTextOfLatestToast());
        // Nothing was sent: the form stays as it was
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.supportResult).getVisibility());
        assertTrue(terms.isChecked());
        // Exactly one toast per refused tap.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void supportTicketSentThenLeftBeforeTheAnswerStillSaysItWasSent() throws Exception {
        View form = support();
        ((EditText) form.findViewById(R.id.supportMessage)).setText("La page 2 du Phare ne se charge pas.");
        ((CheckBox) form.findViewById(R.id.supportCheckbox)).setChecked(true);
        form.findViewById(R.id.supportButton).performClick();
        // The user leaves before the server answers; the confirmation toast must still appear.
        main.onBackPressed();
        waitFor(() -> "Message envoyé.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
