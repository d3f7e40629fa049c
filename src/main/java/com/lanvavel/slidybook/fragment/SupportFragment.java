/*
 * Shows a support form that sends a free-text message to the server once a checkbox is ticked.
 * onCreateView inflates the form, puts a custom title bar into the MainActivity top bar and wires
 * two buttons. The send button checks the checkbox and that the message is not blank before
 * calling sendTicket, and the back button returns to the parameters menu through DrawerDatas.
 * sendTicket posts the message and hides the send button until the server answers: success clears
 * the form and shows the result text, and failure only brings the button back.
 */
package com.lanvavel.slidybook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class SupportFragment extends AbstractFragment {
		
	/**
	 * Layout du fragment.
	 */
	LinearLayout linearLayoutSupport;
	
	protected RelativeLayout parentTopBar;
	protected LinearLayout customTopBar;
	protected TextView customTitle;
	protected ImageView customIcon;
	
	private EditText supportMessage;
	private CheckBox supportCheckbox;

	private TextView supportResult;
	
	private Button supportBackButton;
	private Button supportButton;
	
	final String API = "sendTicket";

	/**
	 * Constructeur.
	 */
	public SupportFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate le layout.
		linearLayoutSupport = (LinearLayout) inflater.inflate(
				R.layout.activity_home_support,
				container, false);
		
		// The cast requires the current activity to be a MainActivity. parent is used here for the
		// top bar, and later by the toasts in both click handlers and in the request callbacks.
		parent = (MainActivity)App.getCurrentActivity();
		
		parentTopBar = parent.getTopBar();

		customTopBar = (LinearLayout) inflater.inflate(
				R.layout.fragment_template_top_bar, container, false);

		customTitle = (TextView) customTopBar
				.findViewById(R.id.templateTopBarTitle);
		
		// Choisie la police.
		FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);

		customIcon = (ImageView) customTopBar
				.findViewById(R.id.templateTopBarLogo);

		// The inflated bar replaces the activity's title area. The grey background is set on the
		// activity's shared top bar, not on the inflated bar.
		parent.changeTopBarTitle(customTopBar);
		parentTopBar.setBackgroundResource(R.color.menu_item_background_grey);
		customIcon.setImageResource(R.drawable.mon_compte_support);
		
		customTitle.setText(parent.getResources().getString(R.string.title_menu_support));
		
		supportMessage = (EditText) linearLayoutSupport.findViewById(R.id.supportMessage);
		supportCheckbox = (CheckBox) linearLayoutSupport.findViewById(R.id.supportCheckbox);
		supportButton = (Button) linearLayoutSupport.findViewById(R.id.supportButton);
		supportBackButton = (Button) linearLayoutSupport.findViewById(R.id.supportBackButton);
		supportResult = (TextView) linearLayoutSupport.findViewById(R.id.supportResult);
		
		// The result text stays hidden until a send succeeds.
		supportResult.setVisibility(View.GONE);
		
		FontHelper.applyFont(supportMessage, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(supportCheckbox, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(supportBackButton, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(supportButton, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(supportResult, FontHelper.FontType.PT_SANS_NARROW);
		
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox is tested first, so while it is unticked the message is not looked
				// at. A message made only of spaces or line breaks trims to empty and is refused
				// with a toast instead of being sent.
				if (supportCheckbox.isChecked()) {
					String message = supportMessage.getText().toString();
					if (!message.trim().equals("")) {				
						sendTicket(message);
					} else {
						Toast.makeText(parent, getResources().getString(R.string.text_support_too_short), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(parent, getResources().getString(R.string.text_support_cgu_valid), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		supportBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this form through the drawer callback, opening the PARAMS menu entry.
				DrawerDatas.callback(parent, DrawerDatas.Menu.PARAMS);
			}
		});
		
		return linearLayoutSupport;
	}
	
	/**
	 * Envoie le message de support au serveur.
	 */
	private void sendTicket( String message ) {
		supportResult.setVisibility(View.GONE);
		// Hiding the send button while the request is in flight keeps a second tap from posting
		// the same message twice.
		supportButton.setVisibility(View.GONE);
		
		// The response is typed as plain Object and onResponse never reads it, so any successful
		// answer counts as sent.
		new APIJsonRequest<Object>(
			Object.class,
			"support/",
			APIJsonRequest.Method.POST,
			new Response.Listener<Object>() {
				@Override
				public void onResponse(Object pResponse) {
					// After success the button stays hidden, so this view sends only one message.
					// The cleared text and unticked box would also fail the checks in the click
					// handler.
					supportMessage.setText("");
					supportCheckbox.setChecked(false);
					
					supportResult.setVisibility(View.VISIBLE);
					supportButton.setVisibility(View.GONE);
					
					Toast.makeText(parent, parent.getResources().getString(R.string.text_support_sent), Toast.LENGTH_LONG).show();
				}
			},
			new APIErrorListener() {
				@Override
				public void onError(ApiError error) {										
					// On error the typed message and the checkbox state are kept, so showing the
					// button again lets the user retry unchanged.
					supportButton.setVisibility(View.VISIBLE);
					Toast.makeText(parent, parent.getResources().getString(R.string.text_support_failed), Toast.LENGTH_LONG).show();
				}
			}
		).addParam("message", message).send();
	}
	
	@Override
	protected String getScreenName() {
		// Name this screen gives to AbstractFragment.
		return "Support";
	}
}
