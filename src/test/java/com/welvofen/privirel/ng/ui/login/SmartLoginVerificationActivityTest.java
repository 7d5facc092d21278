/*
 * Walks the TV activation flow. An activation link through LinkDispatcherActivity starts
 * SmartLoginVerificationActivity. A code entered while logged out raises a login prompt, whose OK
 * starts AccountLoginActivity. After signing in, the intent the login screen starts rebuilds the
 * verification screen, where a wrong code shows an error. The first code, typed in lower case,
 * then replaces the inputs with an animation. enterCode fills the six single-character fields and
 * presses confirm.
 */
package com.welvofen.privirel.ng.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartLoginVerificationActivityTest {

    @Test
    public void theCodeOfATvIsVerifiedAfterLoggingInAndAWrongCodeIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();
        AppStart.launch();
        // Only create() runs: the dispatcher has already started the activation intent by the end
        // of onCreate.
        Activity link = Robolectric.buildActivity(LinkDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("x-elisaviihde://aktivoi"))).create().get();
        Intent activation = shadowOf(link).getNextStartedActivity();
        SmartLoginVerificationActivity tv = Robolectric.buildActivity(SmartLoginVerificationActivity.class, activation).setup().get();

        // Entered while logged out, so a login prompt is expected instead of a check.
        enterCode(tv, "KXQWRT");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_prompt_dialog_title),
                ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
        prompt.findViewById(R.id.popup_ok_button).performClick();
        // Built from the intent the verification screen started when OK was pressed.
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class, shadowOf(tv).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.regs_login_username)).setText("ben@STANDIN");
        ((TextView) login.findViewById(R.id.regs_login_password)).setText("ben-pass");
        login.findViewById(R.id.regs_login_button).performClick();
        Intent[] back = new Intent[1];
        // Sign-in is asynchronous; the single-element array lets the lambda keep the intent it
        // dequeued, because the lambda cannot assign a local variable.
        Wait.until(() -> (back[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Built from the intent the login screen starts, which is the screen the user returns to.
        SmartLoginVerificationActivity again = Robolectric.buildActivity(SmartLoginVerificationActivity.class, back[0]).setup().get();

        enterCode(again, "AAAAAA");
        // A wrong code must show the error and keep the inputs.
        Wait.until(() -> again.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        // The first code in lower case must be accepted, so the test requires the match to ignore
        // case.
        enterCode(again, "kxqwrt");
        // Success removes the input fields and shows the animation.
        Wait.until(() -> again.findViewById(R.id.input_1) == null);
        assertTrue(again.findViewById(R.id.animation) != null);
    }

    private static void enterCode(Activity activity, String code) {
        // One field per character: code must be at least six characters long or substring throws,
        // and any characters after the sixth are ignored; for example, the code KXQWRT puts K in
        // input_1 and T in input_6.
        int[] fields = {R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4, R.id.input_5, R.id.input_6};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        // Confirm is pressed only after every field is set.
        activity.findViewById(R.id.confirm_button).performClick();
    }
}
