/*
 * Holds the signed-in account's profile and API key pair, and runs the account flows against the
 * REST API: token login, session restore, guest and full registration, password recovery and
 * profile update. Each static flow builds an APIJsonRequest, sends it asynchronously and reports
 * back through a small success/fail callback interface. The current user lives in App, and login
 * state is persisted in DataManager under the keys email, password, origin, privateKey and
 * publicKey. Logging in takes two requests in sequence: POST token/ returns a KeyPair, which is
 * put on the current user before GET user/current fetches the full profile, and the keys and
 * password are then copied onto the fetched User, which becomes current. autologin tries the
 * stored keys first and falls back to login with the stored credentials, and forceLogin adds a
 * connect prompt when that fails.
 */
package com.lanvavel.slidybook.model;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.model.global.AbstractModel;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.facebook.AppEventsLogger;
import com.mobileapptracker.MobileAppTracker;

import org.json.JSONObject;

public class User extends AbstractModel{

    /**
     * Left empty, so a call with any key does nothing for this model.
     */
    @Override
    protected void addInArray(String p_srKey, JSONObject p_joObj) {}

    /**
     * Also left empty; User has no list to prepare for any key.
     */
    @Override
    protected void initArray(String p_srKey) {}

    /**
     * Fixed version id, so serialized User instances stay readable while the class remains
     * compatible.
     */
    private static final long serialVersionUID = -530665377273979920L;
    private int id;
    /**
     * Profile fields are filled from the user/current response; password is overwritten after each
     * fetch with the credential used to log in.
     */
    private String mail, pseudo, password, userTypeId, countryId, preferredCurrencyId, firstName, lastName, address, zipCode, city, birthDate, origin;
    private Lang lang;

    /**
     * A new User starts with the anonymous key pair; the login flows replace it with the stored
     * keys or freshly issued ones.
     */
    private String privateKey = ANONYMOUS_PRIVATE_KEY;
    private String publicKey = ANONYMOUS_PUBLIC_KEY;;

    public static final String ANONYMOUS_PUBLIC_KEY = "YOUR_ANONYMOUS_PUBLIC_KEY";
    public static final String ANONYMOUS_PRIVATE_KEY = "YOUR_ANONYMOUS_PRIVATE_KEY";

    /**
     * Works like autologin, but when that fails it asks whether to connect. Yes opens MainActivity
     * on tab 1 without animation and finishes the current screen, and callback gets no call in
     * that branch. No finishes the current screen unless it is MainActivity, then reports the
     * failure. Example: from a detail screen, No closes it and calls callback.onFail with the
     * value autologin passed, which is null in the flows of this class.
     */
    public static void forceLogin(final OnLoginUser callback){
        Log.d("API", "FORCE LOGIN");
        User.autologin(new OnLoginUser() {
            @Override
            public void onSuccess() {callback.onSuccess();}

            public void onFail(final APIResponse r){
                GlobalDialog.setYesNoQuestion(App.getCurrentActivity(), App.getContext().getResources().getString(R.string.error_you_have_to_be_connected),
                        App.getContext().getResources().getString(R.string.common_cancel),
                        App.getContext().getResources().getString(R.string.btn_account_connection),
                        new GlobalDialog.YesNoHandler() {
                            @Override
                            public void handleYesNo(boolean p_bYes) {
                                if (p_bYes) {
                                    Intent mainActivity = new Intent(App.getCurrentActivity(), MainActivity.class);
                                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    mainActivity.putExtra("tab", Integer.valueOf(1));
                                    App.getCurrentActivity().startActivity(mainActivity);
                                    App.getCurrentActivity().finish();
                                }
                                else {
                                    // MainActivity is not finished here; any other current
                                    // activity is closed before the failure is reported.
                                    if (!(App.getCurrentActivity() instanceof MainActivity))
                                        App.getCurrentActivity().finish();
                                    callback.onFail(r);
                                }
                            }
                        });

            }
        });
    }

    /**
     * Restores a session without user input. If a user is already current, it succeeds at once.
     * Otherwise it installs a User holding the saved key pair, asks user/current for the profile,
     * and on success persists email, password and origin and makes the fetched User current. On
     * error it shows the message, then falls back to login with the saved email and password, or
     * fails with null when the saved email is null.
     */
    public static void autologin(final OnLoginUser callback){
        Log.d("LOGIN", "AUTOLOGIN");
        if (App.getCurrentUser() == null) {
            final String email = DataManager.getString("email");
            final String password = DataManager.getString("password");

            final String privateKey = DataManager.getString("privateKey");
            final String publicKey = DataManager.getString("publicKey");
            User currentUser;
            if(App.getCurrentUser() == null){
                currentUser = new User();
            }
            else
                currentUser = App.getCurrentUser();
            currentUser.setPrivateKey(privateKey);
            currentUser.setPublicKey(publicKey);
            // The key pair has to be on the current user before the request goes out, because the
            // response handler reads it back from App.getCurrentUser().
            App.setUser(currentUser);

            APIJsonRequest<User> currentReq = new APIJsonRequest<>(User.class, "user/current", APIJsonRequest.Method.GET,
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User user) {
                            User u = App.getCurrentUser();
                            // The keys come from the User installed before the request and the
                            // password is the saved one, so the replacement keeps the same session
                            // and credentials.
                            user.setPrivateKey(u.getPrivateKey());
                            user.setPublicKey(u.getPublicKey());
                            user.setPassword(password);

                            // Persisting these lets a later autologin fall back to login; origin
                            // is saved alongside but is not read back in this class.
                            DataManager.addString("email", user.getMail());
                            DataManager.addString("password", user.getPassword());
                            DataManager.addString("origin", user.getOrigin());
                            App.setUser(user);
                            callback.onSuccess();
                        }
                    },
                    new APIErrorListener() {
                        @Override
                        public void onError(ApiError error) {
                            // The error message is shown even when the fallback login that follows
                            // succeeds.
                            GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());

                            // No session with the saved keys: log in with the saved credentials
                            if (email != null)
                                User.login(email, password, callback);
                            else
                                callback.onFail(null);
                        }
                    }
            );
            currentReq.send();
        }
        else
            callback.onSuccess();
    }

    /**
     * Logs in with email and credential through two chained requests. If either value is null, it
     * fails at once and sends nothing. The current user is set aside and cleared. POST token/
     * returns a KeyPair, which is saved to DataManager and put on a User. GET user/current then
     * fetches the profile, which receives those keys and the credential, is persisted and becomes
     * current. An error on either request shows its message, restores the previous user and calls
     * onFail(null).
     */
    public static void login(final String email, final String credential, final OnLoginUser callback){
        if (email == null || credential == null) {
            callback.onFail(null);
            return;
        }

        // Kept so that both error handlers can put back the user that was current before this
        // attempt.
        final User old = App.getCurrentUser();
        // Cleared while the token request runs, so the check in the token handler finds no user
        // unless one was set in the meantime.
        App.setUser(null);

        APIJsonRequest<KeyPair> autoRequest = new APIJsonRequest<>(KeyPair.class, "token/", APIJsonRequest.Method.POST,
                new Response.Listener<KeyPair>() {
                    @Override
                    public void onResponse(KeyPair o) {
                        // The keys are stored before the profile fetch, so they stay in
                        // DataManager even if that second request fails.
                        DataManager.addString("privateKey", o.getPrivateKey());
                        DataManager.addString("publicKey", o.getPublicKey());

                        User user;
                        if(App.getCurrentUser() == null){
                            user = new User();;
                        }
                        else
                            user = App.getCurrentUser();

                        user.setPrivateKey(o.getPrivateKey());
                        user.setPublicKey(o.getPublicKey());
                        // The new keys must be on the current user before user/current is sent,
                        // since its handler copies them from App.getCurrentUser().
                        App.setUser(user);

                        Log.d("API", App.getCurrentUser().toString());

                        APIJsonRequest<User> currentReq = new APIJsonRequest<>(User.class, "user/current", APIJsonRequest.Method.GET,
                                new Response.Listener<User>() {
                                    @Override
                                    public void onResponse(User user) {
                                        User u = App.getCurrentUser();
                                        user.setPrivateKey(u.getPrivateKey());
                                        user.setPublicKey(u.getPublicKey());
                                        // credential is the password argument, so DataManager ends
                                        // up holding the value passed to login rather than
                                        // anything from the response.
                                        user.setPassword(credential);

                                        DataManager.addString("email", user.getMail());
                                        DataManager.addString("password", user.getPassword());
                                        DataManager.addString("origin", user.getOrigin());
                                        App.setUser(user);
                                        callback.onSuccess();
                                    }
                                },
                                new APIErrorListener() {
                                    @Override
                                    public void onError(ApiError error) {
                                        Log.e("Error", email + " login failed - " + error.getCode() + " : " + error.getMessage());
                                        GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
                                        // Restores the user from before the attempt; the keys
                                        // already written to DataManager are left in place.
                                        App.setUser(old);
                                        callback.onFail(null);
                                    }
                                }
                        );
                        currentReq.send();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                            Log.e("Error", email + " login failed - " + error.getCode() + " : " + error.getMessage());
                            GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
                            App.setUser(old);
                            callback.onFail(null);
                    }
                });
        // The credentials are sent as request parameters named mail and password.
        autoRequest.addParam("mail", email);
        autoRequest.addParam("password", credential);

        autoRequest.setLoadingMessage(App.getContext().getResources().getString(R.string.title_connecting_to_slidybook));
        autoRequest.send();
    }

    /**
     * Registers a guest account, then logs into it. POST user/guest returns a User with mail and
     * password; it becomes current, those values are persisted, and login is called with them to
     * get keys and the full profile. A failure in either step is reported as onFail(null). If the
     * response lacks mail or password, login fails without sending a request.
     */
    public static void createGuestAccount(final OnCreateAccount callback){
        APIJsonRequest<User> req = new APIJsonRequest<>(User.class, "user/guest", APIJsonRequest.Method.POST,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User p_oObject) {
                        Log.d("API", p_oObject.getMail());
                        // Set as current before login runs, so login saves this guest as its
                        // previous user and restores it if the login fails.
                        App.setUser(p_oObject);

                        DataManager.addString("email", p_oObject.getMail());
                        DataManager.addString("password", p_oObject.getPassword());
                        DataManager.addString("origin", p_oObject.getOrigin());

                        User.login(p_oObject.getMail(), p_oObject.getPassword(), new User.OnLoginUser() {
                            @Override
                            public void onSuccess() {callback.onSuccess();}

                            @Override
                            public void onFail(APIResponse r) {
                                Log.d("GUEST", "Erreur de création d'un compte Guest");
                                callback.onFail(null);
                            }
                        });
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError p_oError) {
                        Log.e("API Guest", p_oError.getMessage());
                        callback.onFail(null);
                    }
                }
        );
        req.addParam("registrationPlatform", "android");
        req.send();
    }

    /**
     * Asks the server for password recovery for email. The response body is read as a plain Object
     * and ignored, so any success response leads to onSuccess and any error leads to onFail(null),
     * with no message shown.
     */
    public static void recoverPassword(final String email, final OnRecoverPassword callback){
        new APIJsonRequest<>(Object.class, "user/recoverPassword", APIJsonRequest.Method.POST,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object user) {
                        callback.onSuccess();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                        callback.onFail(null);
                    }
                }
        ).addParam("email", email)
                .setLoadingMessage(App.getContext().getResources().getString(R.string.title_connecting_to_slidybook))
                .send();
    }

    /**
     * Registers a full account. password is compared with equals, so it must not be null. A
     * mismatch shows the form error and fails without sending a request. On success, the
     * registration is recorded with MobileAppTracker and the Facebook app event logger before the
     * callback succeeds; the new account is not logged in here and the current user is left
     * unchanged.
     */
    public static void createAccount(final String email, final String login, String password, String passwordConfirm, final OnCreateAccount callback){

        if(!password.equals(passwordConfirm)){
            GlobalDialog.showMessage(App.getCurrentActivity(), App.getContext().getResources().getString(R.string.text_form_password_error));
            // Echec si mdp différent
            callback.onFail(null);
            return;
        }

        APIJsonRequest<User> req = new APIJsonRequest<>(User.class, "user/", APIJsonRequest.Method.POST,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User p_oObject) {
                        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                        mobileAppTracker.setUserEmail(email);
                        mobileAppTracker.setUserName(login);
                        mobileAppTracker.setUserId(String.valueOf(p_oObject.getId()));
                        mobileAppTracker.measureAction("registration");

                        AppEventsLogger.newLogger(App.getCurrentActivity()).logEvent("fb_mobile_complete_registration");

                        callback.onSuccess();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                        GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
                        callback.onFail(null);
                    }
                }
        );
        req.addParam("login", login);
        req.addParam("email", email);
        req.addParam("password", password);
        req.addParam("registrationPlatform", "android");
        // When a guest is current, its id is sent as guestId; for example, a guest with id 42 adds
        // guestId=42. isGuest requires userTypeId to be exactly Guest.
        if(App.getCurrentUser() != null && App.getCurrentUser().isGuest()){
            req.addParam("guestId", String.valueOf(App.getCurrentUser().getId()));
        }

        req.send();
    }

    /**
     * Sends the profile fields with PUT to user/ followed by the current user's id, so a current
     * user must exist because its id is read while the request is built. Local fields change only
     * in the success handler, so after an error the in-memory user keeps its old values. Example:
     * with user id 42, the request goes to user/42 with lastName, firstName, address, zipCode,
     * city and birthDate.
     */
    public static void saveProfile(final String lastName, final String firstName, final String address, final String zipCode, final String city, final String birthdate, final OnAccountAction callback){
        APIJsonRequest<Object> req = new APIJsonRequest<>(Object.class, "user/" + App.getCurrentUser().getId(), APIJsonRequest.Method.PUT,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object o) {
                        // The current user is read again at response time; it is the one whose id
                        // built the URL unless it was replaced in the meantime.
                        User user = App.getCurrentUser();
                        user.setLastName(lastName);
                        user.setFirstName(firstName);
                        user.setAddress(address);
                        user.setZipCode(zipCode);
                        user.setCity(city);
                        user.setBirthDate(birthdate);
                        callback.onSuccess();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                        GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
                        callback.onFail(null);
                    }
                }
        );
        req.addParam("lastName", lastName);
        req.addParam("firstName", firstName);
        req.addParam("address", address);
        req.addParam("zipCode", zipCode);
        req.addParam("city", city);
        req.addParam("birthDate", birthdate);

        req.send();
    }

    public static void setLocale(final OnAccountAction callback){
    }

	/**
	 * Get the user id
	 * 
	 * @return int - User id
	 */

	public int getId() {
		return this.id;
	}

	/**
	 * Set the user id
	 * 
	 * @param _id
	 *            int - user id
	 */

	public void setId(int _id) {
		this.id = _id;
	}

	/**
	 * Get the user mail
	 * 
	 * @return String - User mail
	 */

	public String getMail() {
		return this.mail;
	}

	/**
	 * Set the user mail
	 * 
	 * @param _mail
	 *            String - User mail
	 */

	public void setMail(String _mail) {
		this.mail = _mail;
	}
	
	
	/**
	 * Get the user pseudo
	 * 
	 * @return String - user pseudo
	 */
	
	public String getPseudo(){
		return this.pseudo;
	}
	
	/**
	 * Set the user pseudo
	 * 
	 * @param _pseudo
	 *            String - user pseudo
	 */
	
	public void setPseudo(String _pseudo){
		this.pseudo = _pseudo;
	}
	
	
	/**
	 * Get the user password
	 * 
	 * @return String - user password
	 */

	public String getPassword(){
		return this.password;
	}
	

	/**
	 * Set the user password
	 * 
	 * @param _password
	 *            String - user Password
	 */

	public void setPassword(String _password){
		this.password = _password;
	}
	
	/**
	 * Get the user userTypeId
	 * 
	 * @return String - userTypeId
	 */

	public String getUserTypeId(){
		return this.userTypeId;
	}
	

	/**
	 * Set the user userTypeId
	 * 
	 * @param _userTypeId
	 *            String - userTypeId
	 */

	public void setUserTypeId(String _userTypeId){
		this.userTypeId = _userTypeId;
	}

	/**
	 * Get the user countryId
	 * 
	 * @return String - user countryId
	 */

	public String getCountryId(){
		return this.countryId;
	}
	

	/**
	 * Set the user countryId
	 * 
	 * @param _countryId
	 *            String - user countryId
	 */

	public void setCountryId(String _countryId){
		this.countryId = _countryId;
	}

	/**
	 * Get the user preferredCurrencyId
	 * 
	 * @return String - user preferredCurrencyId
	 */

	public String getPreferredCurrencyId(){
		return this.preferredCurrencyId;
	}
	

	/**
	 * Set the user preferredCurrencyId
	 * 
	 * @param _preferredCurrencyId
	 *            String - user preferredCurrencyId
	 */

	public void setPreferredCurrencyId(String _preferredCurrencyId){
		this.preferredCurrencyId = _preferredCurrencyId;
	}
	
	
	/**
	 * Get the user firstName
	 * 
	 * @return String - user firstName
	 */

	public String getFirstName(){
		return this.firstName;
	}
	
	/**
	 * Set the user firstName
	 * 
	 * @param _firstName
	 *            String - user firstName
	 */

	public void setFirstName(String _firstName){
		this.firstName = _firstName;
	}
	
	/**
	 * Get the user lastName
	 * 
	 * @return String - lastName
	 */

	public String getLastName(){
		return this.lastName;
	}
	
	/**
	 * Set the user lastName
	 * 
	 * @param _lastName
	 *            String - user lastName
	 */

	public void setLastName(String _lastName){
		this.lastName = _lastName;
	}
	
	/**
	 * Get the user address
	 * 
	 * @return String -  user address
	 */

	public String getAddress(){
		return this.address;
	}
	
	/**
	 * Set the user address
	 * 
	 * @param _address
	 *            String - user address
	 */

	public void setAddress(String _address){
		this.address = _address;
	}
	
	/**
	 * Get the user zipCode
	 * 
	 * @return String - user zipCode
	 */

	public String getZipCode(){
		return this.zipCode;
	}
	

	/**
	 * Set the user zipCode
	 * 
	 * @param _zipCode
	 *            String - user zipcode
	 */

	public void setZipCode(String _zipCode){
		this.zipCode = _zipCode;
	}
	
	/**
	 * Get the user city
	 * 
	 * @return String - user city
	 */

	public String getCity(){
		return this.city;
	}
	

	/**
	 * Set the user city
	 * 
	 * @param _city
	 *            String - user city
	 */

	public void setCity(String _city){
		this.city = _city;
	}
	
	/**
	 * Get the user birthdate
	 * 
	 * @return String - user birthdate
	 */

	public String getBirthDate(){
		return this.birthDate;
	}
	

	/**
	 * Set the user birthdate
	 * 
	 * @param _birthDate
	 *            String - user birthdate
	 */

	public void setBirthdate(String _birthDate){
		this.birthDate = _birthDate;
	}

	/**
	 * Writes the same field as setBirthdate; this spelling matches getBirthDate and is the one
	 * saveProfile calls.
	 */
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

    /**
     * Exact, case-sensitive match, and a null userTypeId gives false. Example: Guest gives true,
     * while guest or Member gives false.
     */
    public boolean isGuest() {
        return (userTypeId != null && userTypeId.equals("Guest"));
    }

    /**
     * origin comes from the user/current or user/guest response and is persisted by those flows;
     * nothing in this class reads the stored value back.
     */
    public String getOrigin() {return origin;}
    public void setOrigin(String o) {origin = o;}

    public Lang getLang() {return lang;}
    public void setLang(Lang l) {lang = l;}

    /**
     * Set by autologin from DataManager and by login from the token response; a null argument
     * replaces the anonymous default.
     */
    public void setPrivateKey(String k){
        this.privateKey = k;
    }

    public void setPublicKey(String k){
        this.publicKey = k;
    }

    public String getPrivateKey(){
        return privateKey;
    }

    public String getPublicKey(){
        return publicKey;
    }

    /**
     * All five callback interfaces share this shape. Every onFail call made in this class passes
     * null, except forceLogin, which hands on the value it received, and that value is itself null
     * in these flows.
     */
    public interface OnLoginUser {
		void onSuccess();
		void onFail(final APIResponse r);
	}

    public interface OnCreateAccount {
        void onSuccess();
        void onFail(final APIResponse r);
    }

    public interface OnRecoverPassword {
        void onSuccess();
        void onFail(final APIResponse r);
    }

    public interface OnMergeAccount {
        void onSuccess();
        void onFail(final APIResponse r);
    }

    public interface OnAccountAction {
        void onSuccess();
        void onFail(final APIResponse r);
    }

}
