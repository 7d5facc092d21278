/*
 * Shows the partner login process layout for one PartnerData. newInstance stores that PartnerData
 * in the fragment arguments under the same key the failure fragment uses, and onCreate reads it
 * back before the view is built. Both back-navigation hooks answer false.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.login.BackNavigationSupport;

public class PartnerLoginProcessFragment extends Fragment implements BackNavigationSupport
{
    private PartnerData partnerData;

    /**
     * The PartnerData is stored as a parcelable and read back in onCreate.
     */
    public static PartnerLoginProcessFragment newInstance(@NonNull PartnerData partnerData)
    {
        PartnerLoginProcessFragment result = new PartnerLoginProcessFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA", partnerData);
        result.setArguments(args);
        return result;
    }

    @Override
    public boolean isBackNavigationAllowed()
    {
        return false;
    }

    @Override
    public boolean handleBackNavigation()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments partnerData stays null, and onCreateView then throws
        // NullPointerException when it calls getUiData.
        if (args != null)
        {
            partnerData = args.getParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_partner_login_process, container, false);
        ImageView partnerLogo = (ImageView)view.findViewById(R.id.partner_logo);
        PartnerUiData uiData = partnerData.getUiData();
        Resources res = getResources();
        return view;
    }
}
