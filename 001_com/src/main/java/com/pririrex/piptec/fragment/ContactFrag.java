/*
 * Contact screen. It sets the action bar title and hooks up a floating button from the activity
 * layout and four link views from its own layout. The button turns the typed message into an email
 * send intent shown through a chooser. The link views open addresses from string resources through
 * launchLink. Each click and each onStart sends an analytics event. The message box is emptied
 * when the view is created and again on every resume.
 */
package com.pririrex.piptec.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;

public class ContactFrag extends Fragment implements OnClickListener {

	public static final String FRAG_TAG = "contact";

	EditText txtMessage;
	FloatingActionButton mFabContact;

	public ContactFrag() {
		// empty constructor
	}

	/*
			 * (non-Javadoc)
			 * 
			 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
			 * android.os.Bundle)
			 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact, container,
				false);
		return rootView;
	}

	/**
	 * This matches Fragment.onViewCreated's signature, so it runs as the override even without the
	 * annotation.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {

		((MainActivity) getActivity()).mActionBar.setTitle(getString(R.string.drawer_social));

		// The button is looked up in the activity, not in this fragment's view, because it belongs
		// to the activity layout. Calling setOnClickListener again replaces the earlier listener.
		mFabContact = (FloatingActionButton) getActivity().findViewById(R.id.fab_contact);
		mFabContact.setOnClickListener(this);

		txtMessage = (EditText) view.findViewById(R.id.editText);
		txtMessage.setText("");

		view.findViewById(R.id.web_chrome).setOnClickListener(this);
		view.findViewById(R.id.social_gplus).setOnClickListener(this);
		view.findViewById(R.id.social_twitter).setOnClickListener(this);
		view.findViewById(R.id.web_blog).setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Track screen open.
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
				.setCategory("UI")
				.setAction("Open")
				.setLabel("contact")
				.build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Text typed before leaving the screen is cleared on return, so a draft does not survive a
		// pause.
		txtMessage.setText("");

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// This case works only because onViewCreated registered this fragment on the
			// activity's fab.
			case R.id.fab_contact:
				// Track Contact Event
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("contact_email")
						.build());

				String message = txtMessage.getText().toString();

				Intent email = new Intent(Intent.ACTION_SEND);

				email.setType("text/plain");
				// EXTRA_EMAIL takes an array of addresses, so the single configured address is
				// wrapped in one.
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getResources().getString(R.string.app_email)});
				// The subject is the fixed prefix plus the app name, for example "Theme Support
				// for " followed by the app_name string.
				email.putExtra(Intent.EXTRA_SUBJECT, "Theme Support for " + getActivity().getResources().getString(R.string.app_name));
				email.putExtra(Intent.EXTRA_TEXT, message);

				// The chooser lets the user pick a mail app, and the intent is started from the
				// host activity.
				getActivity().startActivity(Intent.createChooser(email, "Send eMail.."));
				break;
			case R.id.web_chrome:
				// Track Contact Event
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_website")
						.build());

				// The address comes from a string resource, so changing the link needs no code
				// change.
				launchLink(getString(R.string.app_website));
				break;
			case R.id.web_blog:
				// Track Contact Event
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_blog")
						.build());

				launchLink(getString(R.string.app_blog));
				break;
			case R.id.social_gplus:
				// Track Contact Event
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_gplus")
						.build());

				launchLink(getString(R.string.app_gplus));
				break;
			case R.id.social_twitter:
				// Track Contact Event
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_twitter")
						.build());

				launchLink(getString(R.string.app_twitter));
				break;
		}
	}

	/**
	 * Any RuntimeException from building or starting the view intent is printed and logged to
	 * Crashlytics as a non-fatal. This includes ActivityNotFoundException when no app handles the
	 * link. The click then does nothing instead of ending the app.
	 */
	public void launchLink(String link) {
		try {
			Intent intentLink = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(link));
			startActivity(intentLink);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Crashlytics.getInstance().core.logException(e);
		}
	}
}
