/*
 * Checks deep links handled by LinkDispatcherActivity. The guide test first resolves a browsable
 * VIEW intent through the package manager, which proves the manifest routes the link to the
 * dispatcher. The dispatcher must then finish and start an intent carrying the channel number, and
 * a MainActivity built from that intent must show the guide fragment. The film test sends a link
 * with no title and expects ProgramLibraryActivity with the rental page view.
 */
package com.welvofen.privirel.ng.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.epg.EpgFragment;
import com.welvofen.privirel.ng.ui.mediamorph.ProgramLibraryActivity;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkDispatcherActivityTest {

    @Test
    public void aGuideLinkOpensTheGuideTab() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(context);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("x-elisaviihde://ohjelmaopas/kanava/3"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager exercises the manifest's intent filter (scheme and
        // browsable category) instead of naming the class directly.
        ResolveInfo handler = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(LinkDispatcherActivity.class.getName(), handler.activityInfo.name);

        Activity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class,
                view.setClassName(context, handler.activityInfo.name)).setup().get();
        Intent opened = shadowOf(dispatcher).getNextStartedActivity();
        assertTrue(dispatcher.isFinishing());
        // The link's trailing 3 must arrive as the channel extra; the -1 default would show that
        // the extra is missing.
        assertEquals(3, opened.getIntExtra("channel", -1));
        // Built from the forwarded intent, so the guide tab is chosen from its extras alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof EpgFragment);
    }

    @Test
    public void aFilmLinkWithoutATitleOpensTheRentalStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Explicit intent this time: only the dispatcher's routing is tested, not the intent
        // filter.
        Activity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("x-elisaviihde://elokuvat"), context, LinkDispatcherActivity.class)).setup().get();

        Intent opened = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(ProgramLibraryActivity.class.getName(), opened.getComponent().getClassName());
        // The film link carries no title, so the library must open on the rental page.
        assertEquals("static://rentalpage", opened.getStringExtra("view"));
    }
}
