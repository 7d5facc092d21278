/*
 * Checks the Cast options the app hands the Cast framework. The test stores the StandIn
 * environment, reads the provider class name from the manifest meta-data and builds that provider
 * by reflection, as the framework would. It then checks the receiver application id and the
 * expanded controller activity it returns.
 */
package com.welvofen.privirel.cast;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.welvofen.privirel.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {

    /** The Cast framework builds its options from the provider that the manifest names. */
    @Test
    public void castingUsesTheReceiverOfTheServerEnvironment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.select();
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(
                "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");

        // The provider needs a public no-argument constructor. If the meta-data entry is missing,
        // name is null and Class.forName throws.
        CastOptions options = ((OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance())
                .getCastOptions(context);

        assertEquals("DEV_RECEIVER_APP_ID", options.getReceiverApplicationId());
        assertEquals(CastPlayerActivity.class.getName(),
                options.getCastMediaOptions().getExpandedControllerActivityClassName());
    }
}
