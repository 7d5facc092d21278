/*
 * Deep links pass through this short-lived activity: dispatchDeepLink packs a link, its title and
 * text, and a notification flag into an intent that starts it, and onCreate hands that intent to a
 * UriToIntentMapper and then finishes at once. Static helpers sort links by scheme and host.
 */
package com.welvofen.privirel.ng.ui.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import privirel.model.Utility;

public class LinkDispatcherActivity extends Activity {
    private final UriToIntentMapper mMapper = new UriToIntentMapper(this, false);

    public static void dispatchDeepLink(Context context,
                                        String link,
                                        String title,
                                        String text,
                                        boolean fromNotification) {
        // A null link starts nothing. The "from_notification" key is read back in onCreate, so
        // both spellings must stay the same.
        if (link != null) {
            Intent i = new Intent(context, LinkDispatcherActivity.class);
            i.setData(Uri.parse(link));
            i.putExtra("deep_link_info_title", title);
            i.putExtra("deep_link_info_text", text);
            i.putExtra("from_notification", fromNotification);
            context.startActivity(i);
        }
    }

    public static boolean isElisaLink(String link) {
        if (!Utility.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            // Only https links that have a host can match. A host matches exactly or through a
            // dot-prefixed suffix, so a subdomain matches, but a host that only ends in the same
            // letters without the dot does not.
            if ("https".equals(scheme) && (authority != null)) {
                return "elisa.fi".equals(authority) || authority.endsWith(".elisa.fi") ||
                        "elisaviihde.fi".equals(authority) || authority.endsWith(".elisaviihde.fi");
            }
        }
        return false;
    }

    public static boolean isElisaPrivirelScheme(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        // Lowercasing lets a mixed-case scheme match either accepted value.
        scheme = scheme.toLowerCase();
        return "x-elisaviihde".equals(scheme) || "x-elisaviihde-v2".equals(scheme);
    }

    public static boolean isViaplayLink(String link) {
        if (!Utility.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            if ("https".equals(scheme) && (authority != null)) {
                // Only this exact host matches, so subdomains return false.
                return "viaplay.fi".equals(authority);
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag defaults to false when the intent was not built by dispatchDeepLink. finish()
        // follows, so this activity does not stay open after it dispatches.
        mMapper.dispatchIntent(getIntent(),
                getIntent().getBooleanExtra("from_notification", false));
        finish();
    }

}
