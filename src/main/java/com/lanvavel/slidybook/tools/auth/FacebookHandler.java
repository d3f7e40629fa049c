package com.lanvavel.slidybook.tools.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.account.LoginFragment;
import com.lanvavel.slidybook.fragment.account.MyAccountFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.User.OnLoginUser;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.FormButton;
import com.lanvavel.slidybook.view.form.FormEditText;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * This file handles Facebook methods <br/>
 * @see {@link AuthHandler} {@link MainActivity} 
 */
public class FacebookHandler extends AuthHandler {
	/*
	 * Used by all Facebook managements
	 */
	private Session facebookSession;
	
	/*
	 * FB Platform
	 */
	public static String platform = "facebook";
	
	/*
	 * Permissions used by the Facebook managements
	 */
	private static final String PENDING_PUBLISH_KEY	= "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS_TO_PUBLISH = Collections.singletonList("publish_actions");
    public static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
	
	private boolean pendingPublishReauthorization = false;
	
	/*
	 * Callback that will be used for Android lifecycle events and 
	 * Facebook lifecycle events
	 */
	private UiLifecycleHelper uiHelper;
	
	/*
	 * Bundle will send to Facebook to post to the Wall
	 * Access Token is used on all queries as a unique identification
	 */
	private Bundle datasToPublish;
	private String accessToken;
	
	/*
	 * Singleton 
	 */
	private static FacebookHandler instance = null;
	private FacebookHandler(MainActivity parent) {
		this.parent = parent;
		instance = this;
	}
	
	public static FacebookHandler getInstance() {
		if (instance == null) {
			new FacebookHandler((MainActivity) App.getCurrentActivity());
		}
		return instance;
	}
	
	/*
	 * Current activity / Android call with all lifecycle methods
	 */
	MainActivity parent = null;

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Opens the merge po-up in case of conflict <br/>
	 * When the user is already logged with another method
	 * @param email
	 * @param uniqueId
	 */
	private void openMergePopup(final String email, final String uniqueId) {
		LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.global_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		popupWindow.setFocusable(true);
		popupWindow.update();
		
		if(Device.isTablet()) {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(50));
		} else {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(80));
		}
		
		LinearLayout popupContainer = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);
		LinearLayout popupRegistration = (LinearLayout) layoutInflater.inflate(R.layout.activity_main_merge_account_popup, null);
		popupContainer.addView(popupRegistration);
		
		ResizerHelper.applyPadding(popupRegistration, 3, 9, 3, 9);
		
		if(App.getCurrentActivity() == null || App.getCurrentActivity().isFinishing()) {
			return;
		}
		
		FrameLayout container = (FrameLayout) App.getCurrentActivity().findViewById(R.id.container);
		
		popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
		parent.displayOverlay();
		
		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		
		popupCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
				
				// if the user cancels the merge, log out
				disconnect();
				
				// go the login fragment again
				LoginFragment loginFragment = new LoginFragment();
				
				FragmentTransaction transaction = App.getFragmentManager().beginTransaction();
				
				transaction.replace(R.id.realtabcontent, loginFragment, "myaccount");
				transaction.commit();
			}
		});
		
		final FormEditText mergeAccountPasswordInput = (FormEditText) popupRegistration.findViewById(R.id.mergeAccountPasswordInput);
		
		FormButton tryToMergeAccountButton = (FormButton) popupRegistration.findViewById(R.id.tryToMergeAccountButton);
		
		tryToMergeAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = mergeAccountPasswordInput.getText().toString();
				
				mergeWithOAuth(email, password, platform, uniqueId, accessToken, new User.OnLoginUser() {
					@Override
					public void onSuccess() {
						((MainActivity)App.getCurrentActivity()).hideOverlay();
						popupWindow.dismiss();
						
						Toast.makeText(parent.getApplicationContext(), parent.getResources().getString(R.string.text_account_merge_success), Toast.LENGTH_LONG).show();

						HomeFragment homeFrag = new HomeFragment();

						FragmentTransaction transaction = App.getFragmentManager().beginTransaction();
						
						transaction.replace(R.id.realtabcontent, homeFrag, "myaccount");
						transaction.commit();	
					}
					
					@Override
					public void onFail(APIResponse response) {
						Toast.makeText(parent.getApplicationContext(), parent.getResources().getString(R.string.text_account_merge_exists_info), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		FormButton cancelMergeButton = (FormButton) popupRegistration.findViewById(R.id.cancelMergeButton);
		
		cancelMergeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
				disconnect();
				
				Toast.makeText(parent.getApplicationContext(), parent.getResources().getString(R.string.text_account_merge_exists_info), Toast.LENGTH_LONG).show();
				
				MyAccountFragment accountFragment = new MyAccountFragment();
				
				FragmentTransaction transaction = App.getFragmentManager().beginTransaction();
				transaction.replace(R.id.realtabcontent, accountFragment, "myaccount");
				transaction.commit();
			}
		});
	}
	
    /**
     * Called when the Facebook session state changes <br/>
     * Behavior : when the session is opened, fetch the Facebook user and log him/her on Slidybook <br/>
     * 			  if the login fails, open the merge popup <br/>
     * 			  publish the pending story once the publish permission is granted <br/>
     * 			  when the session is closed, disconnect the user <br/>
     * @param session
     * @param state
     * @param exception
     */
    private void onSessionStateChange(Session session, final SessionState state, Exception exception) {
        if (state.isOpened()) {
        	facebookSession = session;
        	Log.i("FACEBOOK SESSION CHANGE", "CHANGING");
        	
        	accessToken = session.getAccessToken();
        	
        	// Fetch the Facebook user
        	Request request = Request.newMeRequest(session, new GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser user, Response response) {
                    if (user != null) {
                    	Object emailProperty = user.getProperty("email");
                    	final String email     = emailProperty != null ? emailProperty.toString() : null;
                    			
                    	final String uniqueId  = user.getId();
                    	
                    	FacebookHandler.this.connect(user, accessToken, new User.OnLoginUser() {					
							@Override
							public void onSuccess() {
								// Call the callback
								DrawerDatas.callback(parent, DrawerDatas.Menu.HOME);
							}
						
							@Override
							public void onFail(APIResponse response) {
								// The user has another account under his email
								openMergePopup(email, uniqueId);
							}
						});
                    }
                    if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED) && facebookSession.isPermissionGranted(PERMISSIONS_TO_PUBLISH.get(0))) {
                    	pendingPublishReauthorization = false;
                    	publishStory(datasToPublish);
                    }
                }
            });
            Request.executeBatchAsync(request);
            
        } else if (state.isClosed()) {
        	disconnect();
        }
    }
    
    public void connect(final GraphUser user, String accessToken, OnLoginUser callback) {    	
		Object emailProperty = user.getProperty("email");
		final String email     = emailProperty != null ? emailProperty.toString() : null;
		final String uniqueId  = user.getId();
		// Only log in when the Facebook user has an email
		if(email != null) {
			this.loginWithOAuth(uniqueId, callback);						
		}
    }
    
    /*
     * Presents the share dialog and tracks its pending call
     */
	public void trackPendingDialogCall(FacebookDialog shareDialog) {
	    uiHelper.trackPendingDialogCall(shareDialog.present());
	}
    
	/*
	 * Ease of use method for all Fragments (instead of passing the datas by hand)
	 * the datas will be passed thought the datasToPublish Bundle
	 */
	public void publishStory(Bundle datasToPublish) {
		try {
			this.publishStory(datasToPublish.getString("name"), datasToPublish.getString("caption"), datasToPublish.getString("description"), datasToPublish.getString("link"), datasToPublish.getString("picture"));
		} catch(Exception e) {
			GlobalDialog.showMessage(App.getCurrentActivity(), App.getContext().getResources().getString(R.string.text_facebook_publish_error));
		}
	}
	
	/**
	 * Ease the posting of articles on the facebook wall
	 * Asks for the publish permission first if it is missing
	 * @param name : title of the activity
	 * @param caption : caption of the article
	 * @param description : what is the user doing
	 * @param link : on which page
	 * @param picture : picture of the article
	 */
	public void publishStory(String name, String caption, String description, String link, String picture) {
	    Session session = Session.getActiveSession();

	    if (session != null){

	    	facebookSession = session;
	        
	        datasToPublish = new Bundle();
	        datasToPublish.putString("name", name);
	        datasToPublish.putString("caption", caption);
	        datasToPublish.putString("description", description);
	        datasToPublish.putString("link", link);
	        datasToPublish.putString("picture", picture);

	        pendingPublishReauthorization = false;
	        
	        // Check for publish permissions 
	        List<String> permissions = facebookSession.getPermissions();
	        if (!isSubsetOf(PERMISSIONS_TO_PUBLISH, permissions)) {
	        	pendingPublishReauthorization = true;
	        	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(App.getCurrentActivity(), PERMISSIONS_TO_PUBLISH);
	        	facebookSession.requestNewPublishPermissions(newPermissionsRequest);
	             return;
	        }
	        
	        // Give the user a feedback of the publish request
	        Request.Callback callback= new Request.Callback() {
	        	public void onCompleted(Response response) {
	        		GlobalDialog.dismissProgressDialog();
		            FacebookRequestError error = response.getError();
		            if (error != null) {
		                Toast.makeText(App.getCurrentActivity().getApplicationContext(), App.getCurrentActivity().getResources().getString(R.string.text_facebook_publish_error), Toast.LENGTH_SHORT).show();
		            } else {
		            	Toast.makeText(App.getCurrentActivity().getApplicationContext(), App.getCurrentActivity().getResources().getString(R.string.text_facebook_publish_ok), Toast.LENGTH_LONG).show();
		            }   
		        }
		    };

	        Request request = new Request(facebookSession, "me/feed", datasToPublish, HttpMethod.POST, callback);
	        RequestAsyncTask task = new RequestAsyncTask(request);
	        GlobalDialog.setProgressDialog(App.getCurrentActivity(), App.getCurrentActivity().getResources().getString(R.string.text_facebook_is_publishing));
	        task.execute();
	    }
	}
	
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
    public void setPendingPublishReauthorization(boolean val) {
    	pendingPublishReauthorization = val;
    }

	
	/**
	 * Checks if the user previously connected and reopens the session from the cache
	 */
    public void checkForSessionState() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session = Session.openActiveSessionFromCache(App.getCurrentActivity());
            if (session != null) {
            	facebookSession = session;
            }
        }
    }
    
	/**
	 * Log out the user from Facebook
	 */
	@Override
	public void disconnect() {
    	if(facebookSession != null) {
    		facebookSession.closeAndClearTokenInformation();
    		facebookSession = null;
    		Log.i("FACEBOOK LOGIN", "Logged out...");
    	}
	}
    
	@Override
    public void onResume() {
		if(uiHelper != null) {
			uiHelper.onResume();
	        AppEventsLogger.activateApp(parent, "YOUR_FACEBOOK_APP_ID");
	        checkForSessionState();			
		} else {
			Log.e("FB", "Loggin out force !");
			disconnect();
		}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        uiHelper = new UiLifecycleHelper(parent, callback);
        uiHelper.onCreate(savedInstanceState);
        checkForSessionState();
        
        if (savedInstanceState != null) {
        	pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
    }

	/**
	 * Forwards the result to the Facebook helper and keeps the active session
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);        
        Session session = Session.getActiveSession();
        if (session != null) {
        	facebookSession = session;
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		if(uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
			
	        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
			
	        uiHelper.onSaveInstanceState(outState);		
		}
    }

	@Override
    public void onPause() {
		if(uiHelper != null) {
			uiHelper.onPause();
		}
    }

	@Override
    public void onDestroy() {
		if(uiHelper != null) {
			uiHelper.onDestroy();			
		}
    }

	@Override
	public void update(Observable observable, Object data) {}
	
	public UiLifecycleHelper getUiHelper() {
		return uiHelper;
	}

	public void setUiHelper(UiLifecycleHelper uiHelper) {
		this.uiHelper = uiHelper;
	}
}
