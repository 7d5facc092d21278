/*
 * Draws one tutorial page from the block, index and page count in its arguments: image, title,
 * description, page indicator and navigation buttons. Pages whose block sets the show-login flag
 * offer login and registration instead of previous and next. Skip ends onboarding through
 * OnboardingActivity, while previous and next ask the host activity to move the pager, which
 * assumes the host is an OnboardingActivity.
 */
package com.welvofen.privirel.ng.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.ui.PageIndicator;
import com.squareup.picasso.Picasso;

import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.OnboardingBlock;

public class OnboardingPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_page, container, false);

        ImageView imageView = view.findViewById(R.id.image);
        PageIndicator pageIndicator = view.findViewById(R.id.page_indicator);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);

        View skip = view.findViewById(R.id.skip);
        Button login = view.findViewById(R.id.login_button);
        Button register = view.findViewById(R.id.register_button);
        View previous = view.findViewById(R.id.previous);
        View next = view.findViewById(R.id.next);

        // Marks onboarding complete and replaces the task with the home screen.
        skip.setOnClickListener(v -> OnboardingActivity.finishOnboarding(requireActivity()));

        login.setOnClickListener(v -> {
            // Opens login over the onboarding screen without finishing it.
            Intent intent = IntentHelper.newLoginIntent(requireActivity(), null, null);
            requireActivity().startActivity(intent);
        });

        register.setOnClickListener(v -> {
            Intent intent = IntentHelper.newRegistrationIntent(requireActivity(), true);
            requireActivity().startActivity(intent);
        });

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        previous.setOnClickListener(v -> ((OnboardingActivity)requireActivity()).previousPage());
        next.setOnClickListener(v -> ((OnboardingActivity)requireActivity()).nextPage());

        Bundle args = getArguments();
        // Without arguments the views keep their layout defaults, and no button visibility is set.
        if (args != null) {
            final OnboardingBlock block = (OnboardingBlock) args.getSerializable("block");
            // getInt returns 0 for a missing key.
            int index = args.getInt("page_index");
            int pageCount = args.getInt("page_count");

            pageIndicator.setPageInfo(index, pageCount);

            Link image = block.getMarketingImageMobile();
            // Loads the image only when both the link and its href exist; otherwise the ImageView
            // keeps its layout content.
            if (image != null && image.getHref() != null) {
                Picasso.get().load(image.getHref()).into(imageView);
            }
            title.setText(block.getTitle());
            description.setText(block.getDescription());

            // On a login page, login and registration replace the previous and next buttons.
            if (block.isShowLogin()) {
                previous.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                login.setVisibility(View.VISIBLE);
                register.setVisibility(View.VISIBLE);
            } else {
                login.setVisibility(View.GONE);
                register.setVisibility(View.GONE);
                // Example with pageCount 3: index 0 hides previous and shows next, index 2 shows
                // previous and hides next, and index 1 shows both.
                previous.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
                next.setVisibility(index < pageCount - 1 ? View.VISIBLE : View.GONE);
            }
        }

        return view;
    }
}
