/*
 * A TextView that holds link data and a click listener; each LinkSpan reacts to a click by
 * comparing its own url with the one carried by the listener.
 */
package app.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brilanex.app_sdk.activities.AppActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class LinkTextView extends TextView {

  public interface  OnTextLinkClickListener {
  }

  public final ArrayList<Link> links = new ArrayList<Link>();
  public SpannableString linkableText;
  public OnTextLinkClickListener linkClickListener;

  static {
    Pattern.compile("(@[a-zA-Z0-9_]+)");
    Pattern.compile("(#[a-zA-Z0-9_-]+)");
    Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");
  }

  public final ArrayList<Pattern> linkPatterns = new ArrayList<Pattern>();

  public LinkTextView(Context context){
    super(context, null);
  }

  public void setOnTextLinkClickListener(OnTextLinkClickListener clickListener){
    this.linkClickListener = clickListener;
  }

  public final class LinkSpan extends ClickableSpan {
    public final String url;

    public LinkSpan(String url){
      this.url = url;
    }

    @Override
    public final void onClick(View widget) {
      // The listener set through setOnTextLinkClickListener must be a LinkClickListener, or this
      // cast throws ClassCastException.
      LinkClickListener listener = (LinkClickListener)linkClickListener;
      // Only a case-insensitive match with the span's url opens the link externally, after which
      // the listener's activity is finished; other spans do nothing.
      if (url.equalsIgnoreCase(listener.url)) {
        AppActivity activity = listener.activity.getActivity();
        DialogFactory.openExternalLink(listener.url, activity);
        listener.activity.finish();
      }
    }
  }

  /**
   * Holds one link's text, its start and end offsets, and the span attached to it.
   */
  public static final class Link {
    public CharSequence text;
    public int start;
    public int end;
    public LinkSpan span;
  }
}
