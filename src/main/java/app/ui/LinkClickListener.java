/*
 * Holds the dialog factory, link URL and activity for a link click in the play store message
 * dialog. The constructor only stores them.
 */
package app.ui;

import com.brilanex.app_sdk.activities.AppActivity;

/**
 * Link click listener.
 */
public final class LinkClickListener implements LinkTextView.OnTextLinkClickListener {
	public final DialogFactory factory;
	public final String url;
	public final AppActivity activity;

	public LinkClickListener(DialogFactory dialogFactory, String url, AppActivity appActivity){
		this.factory= dialogFactory;
		this.url=url;
		this.activity =appActivity;
	}
}
