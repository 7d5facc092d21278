/*
 * Supplies ViewPager pages built on demand. instantiateItem inflates either an intro page filled
 * from the three resource arrays at the given position or, past the end of those arrays, the login
 * page layout, and adds it to the container. destroyItem removes it again, and the page view
 * itself is the key object matched in isViewFromObject. notifyDataSetChanged also forwards to an
 * optional DataSetListener after the pager has been told.
 */
package com.welvofen.privirel.ng.ui.login;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.DataSetListener;

/**
 * Pages of an intro flow: one page per image, title and text (the three arrays are read by the same
 * index). With loginPage set, a last page inflated from loginPageLayout follows them.
 */
public class LoginFlowAdapter extends PagerAdapter {

    /**
     * Only the length of images decides the page count, so titles and texts must hold at least as
     * many entries, or binding an intro page beyond their end throws.
     */
    private final int[] images;
    private final int[] titles;
    private final int[] texts;
    private final boolean loginPage;
    @LayoutRes
    private final int loginPageLayout;

    private DataSetListener dataSetListener;

    public LoginFlowAdapter(int[] images, int[] titles, int[] texts, boolean loginPage, @LayoutRes int loginPageLayout) {
        this.images = images;
        this.titles = titles;
        this.texts = texts;
        this.loginPage = loginPage;
        this.loginPageLayout = loginPageLayout;
    }

    public void setDataSetListener(DataSetListener dataSetListener) {
        this.dataSetListener = dataSetListener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Null-checked because the listener is optional; the pager itself is notified before the
        // listener.
        if (dataSetListener != null) {
            dataSetListener.onDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Example: three images with loginPage set give 4 pages, positions 0 to 2 being intro
        // pages and 3 the login page.
        return images.length + (loginPage ? 1 : 0);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        final View page;

        // A position at or after images.length is reached only with loginPage set, since getCount
        // stops at images.length otherwise.
        if (position < images.length) {
            page = inflater.inflate(R.layout.login_flow_page, container, false);
            ((ImageView) page.findViewById(R.id.login_flow_page_image)).setImageResource(images[position]);
            ((TextView) page.findViewById(R.id.login_flow_page_title)).setText(titles[position]);
            ((TextView) page.findViewById(R.id.login_flow_page_text)).setText(texts[position]);
        } else {
            page = inflater.inflate(loginPageLayout, container, false);
        }

        // The page was inflated with attachToRoot false, so it is added here and returned as the
        // key object for this position.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }
}
