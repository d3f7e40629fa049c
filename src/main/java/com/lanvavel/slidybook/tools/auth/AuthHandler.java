package com.lanvavel.slidybook.tools.auth;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response.Listener;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.KeyPair;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.User.OnLoginUser;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest.Method;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.GlobalDialog;

import java.util.Observer;

/**
 * This file handles OAuth login <br/>
 * Handlers with this interface :
 * {@link FacebookHandler}
 */
public abstract class AuthHandler implements Observer {
	
	/**
	 * Interface to disconnect the user
	 */
	public abstract void disconnect();
	
	/**
	 * This methods are loaded in the {@link MainActivity} to be sure
	 * they are initialized at the good moment and to synch with the 
	 * Android life cycle
	 */
	public abstract void onResume();
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onSaveInstanceState(Bundle outState);
	public abstract void onPause();
	public abstract void onDestroy();
	
	/**
	 * Generic method to login with OAuth to Slidybook <br/>
	 * Get the {@link KeyPair} (public and private key) <br/>
	 * Send the currentUser
	 * @param uniqueId
	 * @param callback
	 */
	protected void loginWithOAuth(String uniqueId, final OnLoginUser callback) {
		APIJsonRequest<KeyPair> req = new APIJsonRequest<>(KeyPair.class, "token/oauth", Method.POST, new Listener<KeyPair>() {
			@Override
			public void onResponse(KeyPair keyPair) {
				// Set up the public and private key datas
				DataManager.addString("privateKey", keyPair.getPrivateKey());
				DataManager.addString("publicKey", keyPair.getPublicKey());
				
				// Set up the user with new datas
				User currentUser;
				if(App.getCurrentUser() == null) {
					currentUser = new User();
				} else {
					currentUser = App.getCurrentUser();
				}
				
				currentUser.setPrivateKey(keyPair.getPrivateKey());
				currentUser.setPublicKey(keyPair.getPublicKey());
				
				App.setUser(currentUser);
				
				// Fetch the current user
				APIJsonRequest<User> curr = new APIJsonRequest<>(User.class, "user/current", Method.GET, new Listener<User>() {
					@Override
					public void onResponse(User user) {
						
						User storedUser = App.getCurrentUser();
						
						user.setPrivateKey(storedUser.getPrivateKey());
						user.setPublicKey(storedUser.getPublicKey());
						
						DataManager.addString("email", user.getMail());
						DataManager.addString("password", user.getPassword());
						DataManager.addString("origin", user.getOrigin());
						
						App.setUser(user);
						
						callback.onSuccess();
					}	
				}, new APIErrorListener() {
					@Override
					public void onError(ApiError error) {
						if(error.getCode().equals("400UC00")) {
							callback.onFail(null);
						} else {
							GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
						}
					}
				});					
				curr.send();
			}
		}, new APIErrorListener() {
			@Override
			public void onError(ApiError error) {
				GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
			}
		});
		
		req.addParam("oauthToken", uniqueId);
		if(App.getCurrentUser() != null && App.getCurrentUser().isGuest()) {
			req.addParam("guestId", String.valueOf(App.getCurrentUser().getId()));
		}
		req.setLoadingMessage(App.getInstance().getResources().getString(R.string.title_connecting_to_slidybook));
		req.send();	
	}
	
	/**
	 * Generic method to merge an account <br/>
	 * If the merge has succeeded, log the user <br/>
	 * If the merge failed, call the fail callback
	 * @param email
	 * @param credential
	 * @param platform
	 * @param uniqueId
	 * @param token
	 * @param callback
	 */
	protected void mergeWithOAuth(String email, String credential, String platform, final String uniqueId, String token, final OnLoginUser callback) {
		APIJsonRequest<KeyPair> req = new APIJsonRequest<>(KeyPair.class, "token/mergeOauth", Method.POST, new Listener<KeyPair>() {
			@Override
			public void onResponse(KeyPair keyPair) {
				loginWithOAuth(uniqueId, callback);
			}
		}, new APIErrorListener() {	
			@Override
			public void onError(ApiError error) {
				callback.onFail(null);
			}
		});
		req.addParam("email", email);
		req.addParam("platform", platform);
		req.addParam("uniqueId", uniqueId);
		req.addParam("credential", credential);
		req.addParam("token", token);
		req.setLoadingMessage(App.getInstance().getResources().getString(R.string.title_merging_accout));		
		req.send();
	}
	
}
