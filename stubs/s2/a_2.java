// Stand-in for Facebook's ShareDialog: g(content) (show) starts an ACTION_SEND chooser with the quote and the link.
package s2;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class a_2 {
    private final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void g(ShareLinkContent content) {
        String text = content.getQuote() == null ? "" : content.getQuote();
        if (content.getContentUrl() != null) {
            text = text.isEmpty() ? content.getContentUrl().toString() : text + "\n" + content.getContentUrl();
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
