/*
 * Shows a loading state (a progress bar, a text line, or both) inside a padded vertical layout,
 * and swaps visibility with an optional partner view. Every show method hides the partner and
 * shows this view, and hide() reverses that. The partner can be given as an id, either from an XML
 * attribute or a setter, or as a view. An id is resolved lazily through the parent's view tree and
 * then cached. Every constructor runs init, which inflates the children that all show methods rely
 * on.
 */
package bratania.android.fad7.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.R;

public class LoadingView extends LinearLayout {

	private ProgressBar progressBar;
	private TextView textInfo;

	/**
	 * Cached partner. It stays null until getPartnerView finds it or setPartnerView(View) supplies
	 * it.
	 */
	private View partnerView;
	/**
	 * NO_ID means no lookup is attempted, so getPartnerView returns only what is already cached.
	 */
	private int partnerViewId = View.NO_ID;

	public LoadingView(Context context) {
		super(context);
		init(null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	private final void init(AttributeSet attrs) {
		// The attribute can only be read when the view is inflated from XML, because the
		// one-argument constructor passes null here.
		if (attrs != null) {
			TypedArray arr = getContext().obtainStyledAttributes(attrs,
					R.styleable.Fad7_f5f48ccd__widget__LoadingView);
			try {
				partnerViewId = arr.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView,
						View.NO_ID);
			} finally {
				// Recycling in finally releases the TypedArray even if the lookup throws.
				arr.recycle();
			}
		}

		// A default id is assigned only when none exists, so an id given in XML is kept.
		if (getId() == View.NO_ID) setId(R.id.fad7_f5f48ccd__widget__loading_view);

		setOrientation(VERTICAL);
		final int PAD = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
		setPadding(PAD, PAD, PAD, PAD);

		// Passing attachToRoot as true adds the inflated children to this layout, which lets the
		// findViewById calls below find them.
		LayoutInflater.from(getContext())
		              .inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);

		progressBar = (ProgressBar) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
		textInfo = (TextView) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__text__info);
	}//private final void init(AttributeSet attrs)

	public View getPartnerView() {
		if (partnerView == null && partnerViewId != View.NO_ID) {
			ViewParent p = getParent();
			// Only the direct parent's subtree is searched. If the view is not yet attached or the
			// id is absent, the field stays null and the lookup is retried on the next call.
			if (p instanceof View) partnerView = ((View) p).findViewById(partnerViewId);
		}
		return partnerView;
	}//public View getPartnerView()

	/** Get progress bar. This method is to assist developers for special cases. */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/** Get text view. This method is to assist developers for special cases. */
	public TextView getTextView() {
		return textInfo;
	}

	public void hide() {
		setVisibility(GONE);
		setPartnerViewVisibility(VISIBLE);
	}

	public void setPartnerView(int viewId) {
		this.partnerViewId = viewId;
		// Clearing the cache forces the next lookup to use the new id.
		this.partnerView = null;
	}

	public void setPartnerView(View v) {
		this.partnerView = v;
		// A view without an id yields NO_ID. The view itself is still cached, so it keeps working.
		this.partnerViewId = partnerView == null ? View.NO_ID : partnerView.getId();
	}

	protected void setPartnerViewVisibility(int visibility) {
		View pview = getPartnerView();
		// Nothing happens when no partner is resolved.
		if (pview != null) pview.setVisibility(visibility);
	}

	public void showProgressBar() {
		showProgressBar(true);
	}

	/**
	 * Switches to determinate mode and hides the text. For example, max 200 with progress 50 shows
	 * the bar a quarter full.
	 */
	public void showProgressBar(int max, int progress) {
		textInfo.setVisibility(GONE);
		progressBar.setIndeterminate(false);
		progressBar.setMax(max);
		progressBar.setProgress(progress);
		progressBar.setVisibility(VISIBLE);

		setPartnerViewVisibility(GONE);
		setVisibility(VISIBLE);
	}

	public void showProgressBar(boolean indeterminate) {
		textInfo.setVisibility(GONE);
		progressBar.setIndeterminate(indeterminate);
		progressBar.setVisibility(VISIBLE);

		setPartnerViewVisibility(GONE);
		setVisibility(VISIBLE);
	}

	public void showProgressBarAndTextView(int textResId) {
		showProgressBarAndTextView(getResources().getText(textResId));
	}

	public void showProgressBarAndTextView(int progressMax, int progressValue, int textResId) {
		showProgressBarAndTextView(progressMax, progressValue, getResources().getText(textResId));
	}

	/**
	 * Unlike showProgressBar, this keeps the text line visible under the bar.
	 */
	public void showProgressBarAndTextView(int progressMax, int progressValue, CharSequence text) {
		progressBar.setIndeterminate(false);
		progressBar.setMax(progressMax);
		progressBar.setProgress(progressValue);
		progressBar.setVisibility(VISIBLE);

		textInfo.setText(text);
		textInfo.setVisibility(VISIBLE);

		setPartnerViewVisibility(GONE);
		setVisibility(VISIBLE);
	}

	public void showProgressBarAndTextView(CharSequence text) {
		showProgressBarAndTextView(true, text);
	}

	public void showProgressBarAndTextView(boolean indeterminate, CharSequence text) {
		progressBar.setIndeterminate(indeterminate);
		progressBar.setVisibility(VISIBLE);

		textInfo.setText(text);
		textInfo.setVisibility(VISIBLE);

		setPartnerViewVisibility(GONE);
		setVisibility(VISIBLE);
	}

	/**
	 * Shows the text without changing its content, so it displays whatever was last set.
	 */
	public void showTextView() {
		progressBar.setVisibility(GONE);
		textInfo.setVisibility(VISIBLE);

		setPartnerViewVisibility(GONE);
		setVisibility(VISIBLE);
	}

	public void showTextView(int resId) {
		showTextView(getResources().getText(resId));
	}

	public void showTextView(CharSequence text) {
		textInfo.setText(text);
		showTextView();
	}

}//public class LoadingView extends LinearLayout
