/*
 * Shows a promotion screen for another app. Its description text is made tappable, and its button
 * records an analytics event and then opens that app or its store page. attachBaseContext runs
 * before onCreate, so the strings loaded in onCreate already follow the app's current locale.
 */
package com.welvofen.privirel.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.StoreUtil;

public class ViaplayActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Portrait is locked only when the resource flag is true, so resource qualifiers can decide
    // this for each device class.
    if (this.getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.viaplay_promo);
    TextView description = findViewById(R.id.description);

    // A SpannableString lets stripUnderline change the link spans in place; LinkMovementMethod
    // then makes those links respond to taps.
    SpannableString promotionText = new SpannableString(getText(R.string.viaplay_description));
    AppUtility.stripUnderline(promotionText);
    description.setText(promotionText);
    description.setMovementMethod(LinkMovementMethod.getInstance());

    findViewById(R.id.open_viaplay).setOnClickListener(this::openViaplay);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Sent from onResume, so a screen view is counted each time the activity returns to the
    // foreground.
    Analytics.screenView("viaplay");
  }

  private void openViaplay(View view) {
    Analytics.event("viaplay", "Open").send();
    StoreUtil.openAppOrStore(this, "com.viaplay.android");
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
  }
}
