/*
 * Shows a paged grid of video-on-demand covers, or a curated set of rows, for one navigation item
 * or one target passed in the fragment arguments. onCreateView picks a data provider and a themed
 * inflater from the library, then waits for the first measured layout to work out the grid span
 * count and item width. A navigation item, or the sub item chosen in a spinner, is resolved
 * asynchronously to a Path. Curated paths get a KatsomoCuratedAdapter; all other paths get a
 * ContentAdapter that pages through a ContentProvider and enables the sort menu. Only one of the
 * two adapter fields is set at a time, and setAdapterLayoutInfo runs both after layout and after
 * each adapter is created, so sizes are applied by whichever of the two happens later.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.ScreenViewName;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.controls.ListSpacingDecoration;
import com.welvofen.privirel.ng.ui.vod.ContentAdapter;
import com.welvofen.privirel.ng.ui.vod.ContentProvider;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.NamedItemSelectionAdapter;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.ng.ui.vod.VodHelper;
import com.welvofen.privirel.ng.ui.vod.VodTabFragmentBase;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.katsomo.KatsomoAPI;
import privirel.ng.katsomo.data.Category;
import privirel.ng.katsomo.data.Curated;
import privirel.ng.katsomo.data.NavigationItem;
import privirel.ng.katsomo.data.Path;
import privirel.ng.katsomo.data.Target;

public class KatsomoContentNavigationFragment extends VodTabFragmentBase implements KatsomoSortPopup.SortPopupListener
{
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private KatsomoDataProvider dataProvider;
    private Spinner subNavigationItemSpinner;
    private ContentAdapter contentAdapter;
    private KatsomoCuratedAdapter curatedAdapter;
    private MetaFactory.MetaProgramLibrary library;
    private NavigationItem navigationItem;
    private Target target;
    /**
     * This and availableItemWidth stay 0 until the first non-empty global layout;
     * setAdapterLayoutInfo does nothing while either is 0.
     */
    private int gridSpanCount;
    private int availableItemWidth;
    private int recyclerViewPadding;
    private ListSpacingDecoration recyclerViewDecorator;
    /**
     * True only while a ContentAdapter is active; decideMenuVisibility combines it with the
     * visibility flag.
     */
    private boolean showSortOption = false;
    /**
     * The path behind the current ContentAdapter, kept so a sort change can rebuild its provider.
     * It is null while curated content is shown, which makes onSortChanged a no-op.
     */
    private Path contentAdapterPath;


    public KatsomoContentNavigationFragment()
    {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        // Arguments are required here. If both keys are present, the navigation item takes
        // precedence over the target.
        navigationItem = args.getParcelable("navigation_item");
        target = args.getParcelable("target");

        library = MetaFactory.productIdToProgramLibraryMetaData(args.getLong("svod_product_id"));
        // Inflating through a ContextThemeWrapper applies the library's theme to every view in
        // this layout.
        LayoutInflater themedInflater = (LayoutInflater) new ContextThemeWrapper(getActivity(), library.theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The provider from getKatsomoDataProvider is used only for this one product id; every
        // other library uses the provider from getCmoreDataProvider.
        if (library.svodProductId == 9223372036854775806L) {
            dataProvider = PrivirelApplication.getInstance().getKatsomoDataProvider();
        } else {
            dataProvider = PrivirelApplication.getInstance().getCmoreDataProvider();
        }

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) themedInflater.inflate(R.layout.katsomo_content, container, false);

        // Recycler view
        recyclerViewPadding = getContext().getResources().getDimensionPixelSize(R.dimen.vod_side_margins);
        // The span count of 1 is a placeholder until the real width is known.
        gridLayoutManager = new GridLayoutManager(getContext(), 1);

        recyclerView = rootView.findViewById(R.id.content);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewDecorator = new ListSpacingDecoration(getContext(), R.dimen.vod_original_series_grid_horizontal_spacing, R.dimen.vod_original_series_grid_vertical_spacing);

        // Example: width 1000 and padding 20 give contentWidth 960; with a cover width of 300 that
        // is 3 spans and an item width of 320. A cover wider than the content gives 0 spans, which
        // is clamped to 1. A zero width returns early and keeps the listener registered; after one
        // successful pass it unregisters itself.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int contentWidth = recyclerView.getWidth() - (recyclerViewPadding * 2);

                if (contentWidth == 0) {
                    return;
                }

                int defaultItemWidth =  getResources().getDimensionPixelSize(R.dimen.vod_cover_width_landscape);
                gridSpanCount = contentWidth / defaultItemWidth;
                if (gridSpanCount < 1) {
                    gridSpanCount = 1;
                }


                availableItemWidth = contentWidth / gridSpanCount;
                setAdapterLayoutInfo();
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        subNavigationItemSpinner = rootView.findViewById(R.id.sub_navigation_spinner);

        if (navigationItem != null) {
            handleNavigationItem(navigationItem, savedInstanceState);
        } else if (target != null) {
            handleTarget(target);
        }

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.vod_menu, menu);

        MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
        int color = getResources().getColor(R.color.appbar_foreground);
        sortMenuItem.getIcon().setTint(color);
        sortMenuItem.getIcon().setTintMode(PorterDuff.Mode.SRC_ATOP);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_sort) {
            handleSortButton();
            return true;
        }

        // Only the sort item is handled here; every other item is reported as not consumed.
        return false;
    }


    @Override
    protected void decideMenuVisibility(boolean visible)
    {
        // The sort menu appears only when the fragment is visible and a content grid, not curated
        // rows, is showing.
        setHasOptionsMenu(visible && showSortOption);
    }


    private void handleSortButton()
    {
        KatsomoSortPopup sortPopup = new KatsomoSortPopup();
        Bundle args = new Bundle();
        args.putLong("library", library.svodCategoryId);
        sortPopup.setArguments(args);
        // The target fragment lets the popup report the chosen order back through onSortChanged.
        sortPopup.setTargetFragment(this, 0);
        sortPopup.show(getFragmentManager(), "sort_dialog");
    }


    @Override
    public void onSortChanged(KatsomoAPI.Sort sort)
    {
        // Nothing happens before a content adapter exists, or if the order is unchanged. Otherwise
        // the order is stored on the shared data provider, and the adapter gets a new provider for
        // the same path.
        if (contentAdapter != null && contentAdapterPath != null) {
            if (!sort.equals(dataProvider.getSort())) {
                dataProvider.setSort(sort);
                contentAdapter.setContentProvider(createContentProviderForPath(contentAdapterPath, sort));
            }
        }
    }


    private void handleNavigationItem(NavigationItem navItem, Bundle savedInstanceState)
    {
        final List<NavigationItem> subs = navItem.getSubs();

        // There are three cases: with no subs the item itself is shown, with several subs a
        // spinner is shown, and with exactly one sub that sub is shown directly with no spinner.
        if (Utility.isEmpty(subs)) {
            // No possible subs, show the content
            setActiveNavigationItem(navItem);
            subNavigationItemSpinner.setVisibility(View.GONE);
        } else if (subs.size() > 1) {
            // Show the sub navigation spinner if there is more than one
            // category.
            NamedItemSelectionAdapter spinnerAdapter = new NamedItemSelectionAdapter(getActivity(), NamedItemSelectionAdapter.AdapterType.SPINNER);
            spinnerAdapter.setItems(subs);

            subNavigationItemSpinner.setVisibility(View.VISIBLE);
            subNavigationItemSpinner.setAdapter(spinnerAdapter);

            // The spinner reports its initial selection as an event. This flag lets that first
            // event load the content while skipping the analytics event; it is an AtomicBoolean
            // only so the anonymous listener can change a captured local.
            final AtomicBoolean firstEvent = new AtomicBoolean(true);
            subNavigationItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    NavigationItem selected = (NavigationItem) subNavigationItemSpinner.getItemAtPosition(position);
                    setActiveNavigationItem(selected);

                    if (firstEvent.get()) {
                        // Nothing really selected, just select first item.
                        firstEvent.set(false);
                    } else if (selected.getTitle() != null) {
                        Analytics.event("Program library", "select category").label(selected.getTitle()).send();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // Restores the position stored by onSaveInstanceState. Without it the spinner starts
            // at its first item.
            if (savedInstanceState != null && savedInstanceState.containsKey("key_spinner_position_id")) {
                subNavigationItemSpinner.setSelection(savedInstanceState.getInt("key_spinner_position_id"));
            }
        } else {
            subNavigationItemSpinner.setVisibility(View.GONE);
            NavigationItem subItem = subs.get(0);
            setActiveNavigationItem(subItem);
        }
    }


    private void handleTarget(final Target target)
    {
        subNavigationItemSpinner.setVisibility(View.GONE);
        dataProvider.getPathForTarget(target, new Consumer<Path>() {
            @Override
            public void accept(Path path) throws Exception
            {
                // Path lookups finish asynchronously, so the result is dropped if the fragment has
                // been detached in the meantime.
                if (!isAdded() || path == null) {
                    return;
                }

                KatsomoAPI.Sort sort = null;

                // We have target parameters, extract sort parameter
                if (target.getPath() != null) {
                    // The sort order comes from the target path's "sort" query parameter. For
                    // example, "/x?sort=abc" passes "abc" to getSortFromString.
                    Uri dataUrl = Uri.parse(target.getPath());

                    if (dataUrl != null) {
                        sort = KatsomoAPI.Sort.getSortFromString(dataUrl.getQueryParameter("sort"));
                    }
                }

                createContentAdapter(path, sort);
            }
        }, null);
    }


    @Override
    protected void conditionalRefreshData()
    {
    }


    @Override
    protected void sendScreenView()
    {
        NavigationItem navItem = null;

        final Bundle bundle = getArguments();
        final String itemName = "navigation_item";
        // The instanceof check keeps a value of another type stored under this key from being used
        // as a navigation item.
        if (bundle != null && bundle.containsKey(itemName) && bundle.getParcelable(itemName) instanceof NavigationItem) {
            navItem = bundle.getParcelable(itemName);
        }

        if (navItem != null) {
            Analytics.screenView(ScreenViewName.getCategoryScreenName(library.svodCategoryId, navItem.getTitle())).send();
        }
    }


    private void setActiveNavigationItem(final NavigationItem navItem)
    {
        if (navItem != null) {
            // When selections change quickly, each resolved path builds its own adapter, and
            // whichever callback runs last decides what is shown.
            dataProvider.getPathForTarget(navItem, new Consumer<Path>() {
                @Override
                public void accept(Path path) throws Exception
                {
                    if (!isAdded() || path == null) {
                        return;
                    }

                    if (path.getType() == Path.Type.curated) {
                        createCuratedAdapter(path);
                    } else {
                        createContentAdapter(path, null);
                    }
                }
            }, null);
        }
    }


    private void createCuratedAdapter(final Path path)
    {
        // Clearing the content state hides the sort menu and makes onSortChanged ignore later
        // changes.
        contentAdapter = null;
        contentAdapterPath = null;
        showSortOption = false;

        decideMenuVisibility(getUserVisibleHint());

        curatedAdapter = new KatsomoCuratedAdapter(getContext(), library, curatedAdapterListener);
        setAdapterLayoutInfo();

        // Curated rows get only vertical padding. The content grid gets padding on all four sides.
        recyclerView.setPadding(0, recyclerViewPadding, 0, recyclerViewPadding);
        recyclerView.setAdapter(curatedAdapter);

        // The identity check below compares against this captured adapter, so a list requested for
        // a replaced adapter never reaches the new one.
        final KatsomoCuratedAdapter requestedAdapter = curatedAdapter;
        dataProvider.getCuratedFromDataUrl(path.getDataUrl(), new Consumer<List<Curated>>() {
            @Override
            public void accept(List<Curated> curatedList) throws Exception
            {
                // The curated list arrives asynchronously. If another path was activated
                // meanwhile or the fragment is detached, the late result is ignored.
                if (isAdded() && curatedAdapter != null && curatedAdapter == requestedAdapter) {
                    curatedAdapter.setContent(curatedList);
                    // Sizes are recomputed because the single-list check may depend on the content
                    // that has just arrived.
                    setAdapterLayoutInfo();
                }
            }
        }, null);
    }


    private void createContentAdapter(final Path path, final KatsomoAPI.Sort sortOrder)
    {
        curatedAdapter = null;
        contentAdapterPath = path;
        showSortOption = true;

        decideMenuVisibility(getUserVisibleHint());

        ContentProvider provider = createContentProviderForPath(path, sortOrder);
        contentAdapter = new ContentAdapter(getContext(), library, CoverOrientation.Landscape, provider);
        // Every item takes one span, so each row holds gridSpanCount covers.
        gridLayoutManager.setSpanSizeLookup(new KatsomoContentSpanSizeLookup());
        setAdapterLayoutInfo();

        recyclerView.setPadding(recyclerViewPadding, recyclerViewPadding, recyclerViewPadding, recyclerViewPadding);
        recyclerView.setAdapter(contentAdapter);
        // Removing the old listeners stops them from still driving the previous adapter.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerScrollListener(contentAdapter, gridLayoutManager));
    }


    private ContentProvider createContentProviderForPath(final Path path, final KatsomoAPI.Sort sortOrder)
    {
        return new ContentProvider()
        {
            @Override
            public void getContent(int start, final int limit, final ContentListener contentListener)
            {
                // The page index is start divided by limit. For example, start 40 with limit 20
                // requests page 2, and start 30 with limit 20 also gives page 1 by integer
                // division. A limit of 0 would throw.
                dataProvider.getContentFromDataUrl(path.getDataUrl(), path.getType(), start / limit, limit, sortOrder, new Consumer<List<? extends Content>>() {
                    @Override
                    public void accept(List<? extends Content> list) throws Exception
                    {
                        contentListener.contentReceived(list);
                    }
                }, null);
            }
        };
    }


    private void setAdapterLayoutInfo()
    {
        // The decoration is removed first, so repeated calls never stack it. It is added back only
        // for a single-list curated layout.
        recyclerView.removeItemDecoration(recyclerViewDecorator);

        if (availableItemWidth <= 0 || gridSpanCount <= 0) {
            // Not ready yet. Layout information set in onGlobalLayoutListener.
            return;
        }

        if (contentAdapter != null) {
            int itemWidth = availableItemWidth;
            contentAdapter.setItemWidth(itemWidth);
            gridLayoutManager.setSpanCount(gridSpanCount);
        }

        if (curatedAdapter != null) {
            if (curatedAdapter.isSingleListType()) {
                int gridColumns = getResources().getInteger(R.integer.vod_original_series_grid_columns);
                // This width comes from the full recycler width, not availableItemWidth. For
                // example, a width of 1080 with 3 configured columns gives 360 per item.
                curatedAdapter.setItemWidth(recyclerView.getWidth() / gridColumns);
                gridLayoutManager.setSpanCount(gridColumns);
                recyclerView.addItemDecoration(recyclerViewDecorator);
            } else {
                // Multi-row curated content uses one span per row and covers 1.5 times the grid
                // width. For example, 320 becomes 480.
                curatedAdapter.setItemWidth(((int) (availableItemWidth * 1.5f)));
                gridLayoutManager.setSpanCount(1);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // This can be called before onCreateView has created the spinner.
        if (subNavigationItemSpinner == null) {
            // Not created yet
            return;
        }

        // A position is saved only once the spinner has child views. Otherwise the next creation
        // falls back to the spinner's default selection.
        if (subNavigationItemSpinner.getChildCount() > 0) {
            outState.putInt("key_spinner_position_id", subNavigationItemSpinner.getSelectedItemPosition());
        }
    }


    private class KatsomoContentSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        @Override
        public int getSpanSize(int position)
        {
            return 1;
        }
    }


    private KatsomoCuratedAdapter.KatsomoCuratedAdapterListener curatedAdapterListener = new KatsomoCuratedAdapter.KatsomoCuratedAdapterListener()
    {
        @Override
        public void onTargetClicked(Target target)
        {
            if (target == null) {
                return;
            }

            String path = target.getPath();
            if (path == null) {
                return;
            }

            // For "/category/123", split gives "", "category" and "123", so the id parsed is 123.
            // A non-numeric last element, such as "category" from "/category/", throws inside the
            // try and the click is ignored.
            if (path.startsWith("/category/")) {
                // Open content details right away
                String[] elements = path.split("/");
                String categoryId = elements[elements.length-1];
                try {
                    final long categoryIdLong = Long.parseLong(categoryId);
                    dataProvider.getCategory(categoryIdLong, new Consumer<Category>() {
                        @Override
                        public void accept(Category category) throws Exception
                        {
                            // The category arrives asynchronously, so details are not opened once
                            // the fragment has been detached.
                            if (!isAdded()) {
                                return;
                            }

                            VodHelper.openContentDetails(category, library.svodCategoryId, getContext());
                        }
                    }, null);
                } catch (Exception e) {
                    // Cannot parse category id
                }
            } else {
                // Create new activity to show sub category
                Bundle args = new Bundle();
                // The new activity receives the same keys that onCreateView reads, with the
                // clicked target in place of a navigation item.
                args.putParcelable("target", target);
                args.putLong("svod_product_id", library.svodProductId);
                Intent subActivity = new Intent(getActivity(), KatsomoSubContentActivity.class);
                subActivity.putExtras(args);
                getActivity().startActivity(subActivity);
                // No animation for starting the activity
                getActivity().overridePendingTransition(0, 0);
            }
        }
    };
}
