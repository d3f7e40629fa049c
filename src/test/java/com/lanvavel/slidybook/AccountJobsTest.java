/*
 * Drives the account screens of MainActivity under Robolectric and checks each flow twice: once in
 * the UI, and once in the server's user/current record read through TestSupport.server. Every test
 * starts with home() or homeAs(), reaches a screen through drawer() and the private open() helper,
 * types into forms and taps buttons. It then waits on a condition, because each reply arrives
 * after the tap returns. State shared across the process is reset inside the tests that depend on
 * it, just before the step that needs it. That state is App's current user, DataManager's saved
 * credentials, Robolectric's recorded toasts and the Facebook singletons.
 */
package com.lanvavel.slidybook;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Session;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.SupportFragment;
import com.lanvavel.slidybook.fragment.account.CreateAccountFragment;
import com.lanvavel.slidybook.fragment.account.EditAccountFragment;
import com.lanvavel.slidybook.fragment.account.ForgotAccountFragment;
import com.lanvavel.slidybook.fragment.account.HomeAccountFragment;
import com.lanvavel.slidybook.fragment.account.LoginFragment;
import com.lanvavel.slidybook.fragment.account.MyAccountFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.lanvavel.slidybook.Screens.drawer;
import static com.lanvavel.slidybook.Screens.home;
import static com.lanvavel.slidybook.Screens.homeAs;
import static com.lanvavel.slidybook.Screens.isUser;
import static com.lanvavel.slidybook.Screens.member;
import static com.lanvavel.slidybook.Screens.overlay;
import static com.lanvavel.slidybook.Screens.string;
import static com.lanvavel.slidybook.Screens.tap;
import static com.lanvavel.slidybook.Screens.toastIs;
import static com.lanvavel.slidybook.Screens.type;
import static com.lanvavel.slidybook.Screens.unique;
import static com.lanvavel.slidybook.Screens.untilShown;
import static com.lanvavel.slidybook.TestSupport.popup;
import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.server;
import static com.lanvavel.slidybook.TestSupport.text;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Create account, login, forgot password, account home, personal details, Facebook
 * sign-in and merge; then the form checks, a wrong password and the OAuth id with no account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The exact toast text the wrong-password tests expect. It is compared verbatim, both through
     * toastIs and with ShadowToast's latest text, so any difference from the server's wording
     * fails both tests.
     */
    private static final String SERVER_REFUSAL = "Adresse e-mail ou mot de passe incorrect.";
    /**
     * The toast text expected when a save is sent with session keys the restarted server no longer
     * knows. It is also compared verbatim.
     */
    private static final String KEYS_REFUSED = "Clés d'accès inconnues, veuillez vous reconnecter.";

    @Test
    public void createAccountSignsInTheNewMemberAndShowsHome() throws Exception {
        MainActivity main = home();
        // The guest's id is kept so the assertion further down can show that signing up turns this
        // same user into a member, rather than replacing it with a new one.
        int guest = App.getCurrentUser().getId();
        // Entry 0 of the bottom drawer list: for a guest it leads to MyAccountFragment, which
        // open() waits for before tapping.
        drawer(main, R.id.leftMenuContentBottom, 0);
        View form = open(main, MyAccountFragment.class, R.id.myAccountCreateAccountButton, CreateAccountFragment.class);
        String mail = unique("nina");
        fillCreate(form, mail, "Nina", "secret1", "secret1");
        tap(form, R.id.createAccountButton);
        waitFor(isUser(mail));
        untilShown(main, HomeFragment.class);
        assertEquals(guest, App.getCurrentUser().getId());
        assertFalse(App.getCurrentUser().isGuest());
        // The pseudo typed in the form must appear in the server's current-user record. This
        // proves the create request carried it, not just the local model.
        assertTrue(server("GET", "user/current", null).contains("\"pseudo\":\"Nina\""));
    }

    @Test
    public void loginSavesTheCredentialsAndShowsHome() throws Exception {
        String mail = unique("leo");
        // The account exists on the server before the app starts, so the login form is the first
        // thing in the app to use it.
        member(mail, "pass42");
        MainActivity main = home();
        drawer(main, R.id.leftMenuContentBottom, 0);
        View form = open(main, MyAccountFragment.class, R.id.myAccountLoginButton, LoginFragment.class);
        type(form, R.id.loginAccountMailEditText, mail);
        type(form, R.id.loginAccountPasswordEditText, "pass42");
        tap(form, R.id.loginAccountButton);
        waitFor(isUser(mail));
        untilShown(main, HomeFragment.class);
        // A successful login stores the typed credentials under the "email" and "password" keys.
        // The wrong-password test writes the same keys to force a login at start-up.
        assertEquals(mail, DataManager.getString("email"));
        assertEquals("pass42", DataManager.getString("password"));
        // A userTypeId of Member on the server shows that the session now belongs to the logged-in
        // account, not to the guest.
        assertTrue(server("GET", "user/current", null).contains("\"userTypeId\":\"Member\""));
    }

    @Test
    public void forgotPasswordShowsTheServerOutcome() throws Exception {
        String mail = unique("zoe");
        member(mail, "pass42");
        MainActivity main = home();
        drawer(main, R.id.leftMenuContentBottom, 0);
        open(main, MyAccountFragment.class, R.id.myAccountLoginButton, LoginFragment.class);
        final View form = open(main, LoginFragment.class, R.id.forgotAccountButton, ForgotAccountFragment.class);
        // One result view serves both attempts below. textIs also requires it to be visible, so
        // text left over while the view is hidden never counts.
        final TextView result = (TextView) form.findViewById(R.id.resultFormTextView);

        // An unknown mail is tried first. The error text shows and the send button stays visible,
        // so the user can try again on the same form.
        type(form, R.id.forgotAccountMailEditText, unique("nobody"));
        tap(form, R.id.sendForgotAccountButton);
        waitFor(textIs(result, string(R.string.text_recover_password_error)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.sendForgotAccountButton).getVisibility());

        // The same form then sends the member's mail. Success hides the send button and the mail
        // field, and relabels the cancel button as back.
        type(form, R.id.forgotAccountMailEditText, mail);
        tap(form, R.id.sendForgotAccountButton);
        waitFor(textIs(result, string(R.string.text_recover_password_success)));
        assertEquals(View.GONE, form.findViewById(R.id.sendForgotAccountButton).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.forgotAccountMailEditText).getVisibility());
        assertEquals(string(R.string.btn_back), ((Button) form.findViewById(R.id.cancelForgotAccountButton)).getText().toString());
    }

    @Test
    public void accountHomeGreetsTheMemberAndOpensItsTiles() throws Exception {
        String mail = unique("max");
        member(mail, "pass42");
        MainActivity main = homeAs(mail, "pass42");
        drawer(main, R.id.leftMenuContentBottom, 0);
        // For a signed-in member, the same drawer entry 0 opens HomeAccountFragment directly, not
        // MyAccountFragment.
        untilShown(main, HomeAccountFragment.class);
        View page = screen(main).getView();
        // The greeting is common_hello, a single space, then the member's mail.
        assertEquals(string(R.string.common_hello) + " " + mail,
                ((TextView) page.findViewById(R.id.titleMyHomeAccount)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonMyInformations).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonMyBooks).getVisibility());
        // The badges tile stays hidden while the details and books tiles show.
        assertEquals(View.GONE, page.findViewById(R.id.buttonMyBadges).getVisibility());
        tap(page, R.id.buttonMyParams);
        untilShown(main, SupportFragment.class);
    }

    @Test
    public void personalDetailsAreSavedOnTheServerAndPrefilledAtTheNextLogin() throws Exception {
        String mail = unique("eva");
        member(mail, "pass42");
        MainActivity main = homeAs(mail, "pass42");
        View form = openEdit(main);
        fillEdit(form, "Durand", "Eva", "3 rue du Port", "29200", "Brest");
        // DatePicker months are zero-based, so (1990, 2, 7) is 7 March 1990, and the field shows
        // it as 07/03/1990.
        pickDate(form, 1990, 2, 7);
        assertEquals("07/03/1990", ((TextView) form.findViewById(R.id.editAccountBirthdateEditText)).getText().toString());
        tap(form, R.id.editAccountButton);
        waitFor(toastIs(string(R.string.text_account_datas_updated)));
        // Polls the server until all three fields have arrived. The date travels as 1990-03-07,
        // year first, while the form shows day first.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String user = server("GET", "user/current", null);
                return user.contains("\"lastName\":\"Durand\"") && user.contains("\"city\":\"Brest\"")
                        && user.contains("\"birthDate\":\"1990-03-07\"");
            }
        });
        // Opened again in the same session: the saved details fill the form
        form = openEdit(main);
        assertEquals("Brest", text(form, R.id.editAccountCityEditText));

        // Saved again and left before the server answers: the answer still shows its message
        org.robolectric.shadows.ShadowToast.reset();
        tap(form, R.id.editAccountButton);
        // Back is pressed right after the tap, before the server has answered. The toast must
        // still appear once the answer comes.
        main.onBackPressed();
        waitFor(toastIs(string(R.string.text_account_datas_updated)));

        // With the in-memory user dropped, home() starts over, and the reopened form must be
        // filled from what the server stored.
        App.setUser(null);
        main = home();
        form = openEdit(main);
        assertEquals("Durand", text(form, R.id.editAccountLastNameEditText));
        assertEquals("29200", text(form, R.id.editAccountZipCodeEditText));
        // On this path the date reads 07-03-1990 with dashes, unlike the slashes the picker writes
        // in the same field.
        assertEquals("07-03-1990", text(form, R.id.editAccountBirthdateEditText));

        // A new server knows none of the session's keys: the save is refused with its message
        org.robolectric.shadows.ShadowToast.reset();
        TestSupport.restartServer();
        // The form is the one opened before the restart, so the save goes out with keys the new
        // server never issued.
        tap(form, R.id.editAccountButton);
        waitFor(toastIs(KEYS_REFUSED));
    }

    @Test
    public void facebookUserWithoutAccountMergesThroughThePopup() throws Exception {
        // The current nanosecond count serves as a Facebook id that no earlier run has used.
        String id = String.valueOf(System.nanoTime());
        String mail = unique("fb");
        MainActivity main = facebookHome(id, mail);
        // Kept so the end of the test can show the merge upgraded this guest rather than making a
        // new user.
        int guest = App.getCurrentUser().getId();
        PopupWindow popup = mergePopup(main);
        type(popup.getContentView(), R.id.mergeAccountPasswordInput, "fbpass1");
        tap(popup.getContentView(), R.id.tryToMergeAccountButton);
        waitFor(isUser(mail));
        untilShown(main, HomeFragment.class);
        waitFor(toastIs(string(R.string.text_account_merge_success)));
        // After a successful merge, both the popup and the dimming overlay behind it are gone.
        assertFalse(popup.isShowing());
        assertFalse(overlay(main).isVisible());
        assertEquals(guest, App.getCurrentUser().getId());
        assertFalse(App.getCurrentUser().isGuest());
    }

    @Test
    public void formChecksShowTheFormMessagesAndSendNothing() throws Exception {
        String mail = unique("ana");
        member(mail, "pass42");
        MainActivity main = homeAs(mail, "pass42");
        // Entry 1 of the bottom list leads a signed-in member to MyAccountFragment and, from
        // there, to the create form.
        drawer(main, R.id.leftMenuContentBottom, 1);
        View form = open(main, MyAccountFragment.class, R.id.myAccountCreateAccountButton, CreateAccountFragment.class);
        String other = unique("other");
        // The three attempts each break one rule: a malformed mail, an empty pseudo, then a
        // password that differs from its confirmation. Each one must give its own message and
        // leave the screen unchanged.
        fillCreate(form, "not-a-mail", "Ana", "a", "a");
        refused(main, form, R.id.createAccountButton, R.string.text_form_email_error);
        fillCreate(form, other, "", "a", "a");
        refused(main, form, R.id.createAccountButton, R.string.text_form_fill_form);
        fillCreate(form, other, "Ana", "a", "b");
        refused(main, form, R.id.createAccountButton, R.string.text_form_password_error);
        // The member is still the current user after all three refusals, so none of them signed
        // anyone in or out.
        waitFor(isUser(mail));

        form = openEdit(main);
        // An empty city is refused with the general fill-the-form message.
        fillEdit(form, "Roy", "Ana", "1 quai", "56000", "");
        refused(main, form, R.id.editAccountButton, R.string.text_form_fill_form);
        fillEdit(form, "Roy", "Ana", "1 quai", "56000", "Vannes");
        // Month 0 is January, so this is 1 January 2090, a date in the future, which the form
        // refuses with the date message.
        pickDate(form, 2090, 0, 1);
        refused(main, form, R.id.editAccountButton, R.string.text_form_date_error);
        // The server's lastName is still empty, so neither refused save reached it.
        assertTrue(server("GET", "user/current", null).contains("\"lastName\":\"\""));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndAFailedSavedLoginFallsBackToAGuest() throws Exception {
        String mail = unique("tom");
        member(mail, "right1");
        MainActivity main = home();
        int guest = App.getCurrentUser().getId();
        drawer(main, R.id.leftMenuContentBottom, 0);
        View form = open(main, MyAccountFragment.class, R.id.myAccountLoginButton, LoginFragment.class);
        type(form, R.id.loginAccountMailEditText, mail);
        type(form, R.id.loginAccountPasswordEditText, "wrong1");
        tap(form, R.id.loginAccountButton);
        waitFor(toastIs(SERVER_REFUSAL));
        // The refused login leaves the user on LoginFragment, and the guest id is unchanged.
        assertTrue(screen(main) instanceof LoginFragment);
        assertEquals(guest, App.getCurrentUser().getId());

        // The next start finds these saved credentials, the login fails, a new guest is made
        org.robolectric.shadows.ShadowToast.reset();
        // Wrong credentials are saved and the user is dropped, so the home() below starts the way
        // a cold start with saved credentials would.
        DataManager.addString("email", mail);
        DataManager.addString("password", "wrong1");
        App.setUser(null);
        home();
        assertTrue(App.getCurrentUser().isGuest());
        // The failed automatic login falls back to a guest with a new id, different from the one
        // recorded earlier.
        assertTrue(guest != App.getCurrentUser().getId());
        assertEquals(SERVER_REFUSAL, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oauthIdWithoutAccountGetsTheMergePopupWithItsWayOut() throws Exception {
        String mail = unique("kim");
        member(mail, "right1");
        // The mail belongs to an existing member while the Facebook id is new, so the app offers
        // the merge popup.
        MainActivity main = facebookHome(String.valueOf(System.nanoTime()), mail);
        PopupWindow popup = mergePopup(main);
        // A wrong password gives the info toast and leaves the popup open, so the user can try
        // again.
        type(popup.getContentView(), R.id.mergeAccountPasswordInput, "wrong1");
        tap(popup.getContentView(), R.id.tryToMergeAccountButton);
        waitFor(toastIs(string(R.string.text_account_merge_exists_info)));
        assertTrue(popup.isShowing());

        org.robolectric.shadows.ShadowToast.reset();
        // Cancel closes the popup and the overlay, returns to MyAccountFragment, shows the info
        // toast again, closes the Facebook session and keeps the guest.
        tap(popup.getContentView(), R.id.cancelMergeButton);
        untilShown(main, MyAccountFragment.class);
        waitFor(toastIs(string(R.string.text_account_merge_exists_info)));
        assertFalse(popup.isShowing());
        assertFalse(overlay(main).isVisible());
        assertFalse(Session.getActiveSession().isOpened());
        assertTrue(App.getCurrentUser().isGuest());

        // A second try through the Facebook button brings the popup back. Its close button leads
        // to LoginFragment instead, again with the session closed.
        tap(screen(main).getView(), R.id.mainRegistrationPopupFacebook);
        popup = mergePopup(main);
        tap(popup.getContentView(), R.id.globalPopupCloseButton);
        untilShown(main, LoginFragment.class);
        assertFalse(popup.isShowing());
        assertFalse(Session.getActiveSession().isOpened());
    }

    /** A guest on the account screen after a tap on the Facebook button, signed in as this user. */
    private static MainActivity facebookHome(String id, String mail) throws Exception {
        // The handler and the sign-in stand-in are process singletons: drop the earlier tests' ones
        Field instance = FacebookHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field makes the next use build a fresh FacebookHandler.
        instance.set(null, null);
        Field helpers = Session.class.getDeclaredField("trackingHelpers");
        helpers.setAccessible(true);
        ((List<?>) helpers.get(null)).clear();
        Session.setActiveSession(null);
        // The id and mail the Facebook sign-in reports in this test are passed through these
        // system properties. They must be set before the button is tapped.
        System.setProperty("stub.facebook.id", id);
        System.setProperty("stub.facebook.email", mail);

        MainActivity main = home();
        drawer(main, R.id.leftMenuContentBottom, 0);
        untilShown(main, MyAccountFragment.class);
        // The tap on MyAccountFragment's Facebook button starts the sign-in. Callers then wait for
        // the merge popup, which only some paths show.
        tap(screen(main).getView(), R.id.mainRegistrationPopupFacebook);
        return main;
    }

    private static PopupWindow mergePopup(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // popup(id) is polled until a popup containing the merge button is showing.
                return popup(R.id.tryToMergeAccountButton) != null;
            }
        });
        // The overlay must be visible while the merge popup is up; the tests later check it is
        // hidden again.
        assertTrue(overlay(main).isVisible());
        return popup();
    }

    /** Taps a button of the current screen and waits for the next screen. */
    private static View open(MainActivity main, Class<?> from, int button, Class<?> to) throws Exception {
        // Waiting for the source screen first ensures the tap lands on that screen's view and not
        // on one still being replaced.
        untilShown(main, from);
        tap(screen(main).getView(), button);
        untilShown(main, to);
        return screen(main).getView();
    }

    private static View openEdit(MainActivity main) throws Exception {
        // For a signed-in member, drawer entry 0 leads to HomeAccountFragment, whose details tile
        // opens the edit form.
        drawer(main, R.id.leftMenuContentBottom, 0);
        return open(main, HomeAccountFragment.class, R.id.buttonMyInformations, EditAccountFragment.class);
    }

    private static void refused(MainActivity main, View form, int button, int message) throws Exception {
        // The current screen is remembered, so the end can show the refusal did not navigate away.
        Object screen = screen(main);
        org.robolectric.shadows.ShadowToast.reset();
        tap(form, button);
        waitFor(toastIs(string(message)));
        // Applies any fragment transaction the tap may have queued, so a navigation would show up
        // in the comparison instead of slipping past it.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(screen, screen(main));
    }

    private static void fillCreate(View form, String mail, String pseudo, String password, String confirmation) {
        type(form, R.id.createAccountMailEditText, mail);
        type(form, R.id.createAccountPseudoEditText, pseudo);
        type(form, R.id.createAccountPasswordEditText, password);
        type(form, R.id.createAccountPasswordConfirmationEditText, confirmation);
    }

    private static void fillEdit(View form, String last, String first, String address, String zip, String city) {
        type(form, R.id.editAccountLastNameEditText, last);
        type(form, R.id.editAccountFirstNameEditText, first);
        type(form, R.id.editAccountAddressEditText, address);
        type(form, R.id.editAccountZipCodeEditText, zip);
        type(form, R.id.editAccountCityEditText, city);
    }

    /** Taps the date field and sets the date in the dialog it opens. */
    private static void pickDate(View form, int year, int month, int day) {
        tap(form, R.id.editAccountBirthdateEditText);
        // The tap on the date field opens a DatePickerDialog, which becomes ShadowDialog's latest
        // dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // Only the positive button applies the date to the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the field's text is updated before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Requires visibility as well as equal text, so a matching text in a hidden view
                // does not end the wait.
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        };
    }

    @Test
    public void anAccountCreatedWithNoUserInTheAppReportsItsSuccess() throws Exception {
        home();
        // The account is created with no current user in the app; onSuccess must still be called
        // in that case.
        App.setUser(null);
        // A one-element array, so the anonymous callback can set a flag the test thread reads.
        final boolean[] created = {false};
        User.createAccount(unique("lou"), "Lou", "secret1", "secret1", new User.OnCreateAccount() {
            public void onSuccess() {
                created[0] = true;
            }

            // A failure leaves the flag false, so the wait below does not succeed.
            public void onFail(APIResponse r) {
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return created[0];
            }
        });
    }

    @Test
    public void forgotPasswordLeftBeforeTheServerAnswers() throws Exception {
        MainActivity main = home();
        // A synchronized list, because the request paths are recorded while the test thread polls
        // the list.
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        TestSupport.recordRequests(asked);
        drawer(main, R.id.leftMenuContentBottom, 0);
        open(main, MyAccountFragment.class, R.id.myAccountLoginButton, LoginFragment.class);
        View form = open(main, LoginFragment.class, R.id.forgotAccountButton, ForgotAccountFragment.class);
        type(form, R.id.forgotAccountMailEditText, unique("nobody"));
        tap(form, R.id.sendForgotAccountButton);
        // Back is pressed right after the send, before any answer has come back.
        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asked.contains("user/recoverPassword");
            }
        });
        // Runs the main-thread work queued by the late answer. The screen must still be
        // LoginFragment afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof LoginFragment);
    }
}
