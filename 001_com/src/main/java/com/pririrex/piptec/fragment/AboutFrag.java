/*
 * About screen. It tints its four cards light or dark from the app theme setting and registers
 * itself as click listener on four link buttons. Each click sends an analytics event with category
 * UX, action Button and a label for that button, then starts a view intent. One button opens a
 * store search by publisher and the other three open web pages. onStart sends a UI/Open event
 * labelled about each time the fragment starts.
 */
package com.pririrex.piptec.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;

public class AboutFrag extends Fragment implements OnClickListener {

	public static final String FRAG_TAG = "about";
	public ImageButton button;

	public AboutFrag() {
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
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_about, container,
				false);
		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		CardView mCard1 = (CardView) view.findViewById(R.id.cardview1);
		CardView mCard2 = (CardView) view.findViewById(R.id.cardview2);
		CardView mCard3 = (CardView) view.findViewById(R.id.cardview3);
		CardView mCard4 = (CardView) view.findViewById(R.id.cardview4);

		// A theme value of 0 picks the light card colour, and any other value picks dark, the same
		// rule IconDialog uses.
		if (CommonSettings.getAppTheme(getActivity()) == 0) {
			mCard1.setCardBackgroundColor(getResources().getColor(R.color.cardview_light_background));
			mCard2.setCardBackgroundColor(getResources().getColor(R.color.cardview_light_background));
			mCard3.setCardBackgroundColor(getResources().getColor(R.color.cardview_light_background));
			mCard4.setCardBackgroundColor(getResources().getColor(R.color.cardview_light_background));
		} else {
			mCard1.setCardBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
			mCard2.setCardBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
			mCard3.setCardBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
			mCard4.setCardBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
		}

		// These four ids are the only ones onClick handles, so a new button needs both an id here
		// and a case below.
		for (int id : new int[] { R.id.visitbigdxthemes, R.id.visitbigdxblog, R.id.followbigdx, R.id.gplusbigdx })
			view.findViewById(id).setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		// Fragment requires the superclass call, and the screen-open event is sent after it.
		super.onStart();

		// Track screen open.
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
				.setCategory("UI")
				.setAction("Open")
				.setLabel("about")
				.build());
	}

	/**
	 * Handles the four link buttons (onViewCreated sets this listener on them); other ids fall
	 * through with no action.
	 */
	@Override
	public void onClick(View v) {

		// The view id picks the link. An id not listed falls through and does nothing.
		switch (v.getId()) {

			case R.id.visitbigdxthemes:
				// Track About Event.
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_examplestudio_playstore")
						.build());

				// The market scheme asks a store app to run a publisher search instead of loading
				// a web page. The analytics event is sent before the intent starts.
				Intent playstore = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:ExampleStudio"));

				startActivity(playstore);

				break;

			case R.id.visitbigdxblog:
				// Track About Event.
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("visit_examplestudio_blog")
						.build());

				// A plain http address, so any app that handles web links can open it.
				Intent blog = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.examplestudio.example/"));

				startActivity(blog);

				break;

			case R.id.followbigdx:
				// Track About Event.
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("follow_examplestudio")
						.build());

				// The analytics label for this button is follow_examplestudio.
				Intent twitter = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("http://www.twitter.com/examplestudio"));

				startActivity(twitter);

				break;

			case R.id.gplusbigdx:
				// Track About Event.
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Button")
						.setLabel("gplus_examplestudio")
						.build());

				// This case follows the same pattern: send the tracking event, then open the page.
				Intent gplus = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/+ExampleStudio/posts"));

				startActivity(gplus);

				break;


		}
	}

}
