/*
 * Wraps one KatsomoAPI service and turns its reactive calls into callback pairs: a consumer for
 * the result and an optional consumer for errors. The navigation tree and the path list are
 * fetched once and then served from memory. getNavigationTree depends on getPaths, dropping leaf
 * menu items that have no path of a supported type, and getPathForTarget reuses the same cached
 * path list. Content and curated requests pass straight through uncached, using a provider-wide
 * sort when the caller gives none.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.katsomo.KatsomoAPI;
import privirel.ng.katsomo.data.Asset;
import privirel.ng.katsomo.data.Category;
import privirel.ng.katsomo.data.Curated;
import privirel.ng.katsomo.data.NavigationItem;
import privirel.ng.katsomo.data.Path;
import privirel.ng.katsomo.data.Target;

public class KatsomoDataProvider {
    private KatsomoAPI api;
    /**
     * Default sort for content requests that pass no sort; changed with setSort.
     */
    private KatsomoAPI.Sort sort = KatsomoAPI.Sort.Alphabetical;
    /**
     * Caches filled by the first successful fetch; a null or empty cache causes a new fetch on the
     * next call.
     */
    private List<NavigationItem> navigationItems;
    private List<Path> paths;
    /**
     * Path types whose menu entries can be shown; leaf navigation items that map only to other
     * types are removed.
     */
    private static final List<Path.Type> SUPPORTED_PATH_TYPES = Collections.unmodifiableList(
            Arrays.asList(Path.Type.curated, Path.Type.assets, Path.Type.categories));

    public KatsomoDataProvider(KatsomoAPI.Service svc) {
        // Any service other than Katsomo gets the API returned by getCmoreAPI.
        this.api = (svc == KatsomoAPI.Service.Katsomo ?
                PrivirelApplication.getInstance().getKatsomoAPI() : PrivirelApplication.getInstance().getCmoreAPI());
    }

    public void getNavigationTree(final Consumer<List<NavigationItem>> listener, final Consumer<Throwable> errorListener) {
        if (Utility.isEmpty(navigationItems)) {
            api.getNavigationTree().subscribe(new Consumer<List<NavigationItem>>() {
                @Override
                public void accept(final List<NavigationItem> navigationItems) throws Exception {
                    // Paths are needed to judge each leaf item, so they are fetched, or taken from
                    // cache, before filtering.
                    getPaths(new Consumer<List<Path>>() {
                        @Override
                        public void accept(List<Path> paths) throws Exception {
                            Iterator<NavigationItem> iter = navigationItems.iterator();
                            while(iter.hasNext()) {
                                NavigationItem item = iter.next();
                                // Only items without sub items are checked; items with subs are
                                // kept as they are. A leaf with path "/x" survives only if the
                                // path list has "/x" with type curated, assets or categories.
                                if (Utility.isEmpty(item.getSubs())) {
                                    boolean shouldRemove = true;
                                    for (Path path : paths) {
                                        if (path.getPath().equals(item.getPath())
                                                && SUPPORTED_PATH_TYPES.contains(path.getType())) {
                                            shouldRemove = false;
                                            break;
                                        }
                                    }
                                    if (shouldRemove) {
                                        iter.remove();
                                    }
                                }
                            }
                            // Cached only after filtering, so later calls get the filtered list.
                            KatsomoDataProvider.this.navigationItems = navigationItems;
                            listener.accept(navigationItems);
                        }
                    }, errorListener);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (errorListener != null)
                        errorListener.accept(throwable);
                }
            });
        } else {
            // Exceptions thrown by the listener when serving the cached list are caught and
            // ignored.
            try {
                listener.accept(navigationItems);
            } catch(Exception e) {
            }
        }
    }

    public void getPaths(final Consumer<List<Path>> listener, final Consumer<Throwable> errorListener) {
        if (Utility.isEmpty(paths)) {
            api.getPaths().subscribe(new Consumer<List<Path>>() {
                @Override public void accept(List<Path> response) throws Exception {
                    for(Path path : response) {
                        // Data URLs are encoded once, when the list is fetched, and the cached
                        // paths are handed out already encoded.
                        path.setDataUrl(Utility.encodeUrl(path.getDataUrl()));
                    }
                    paths = response;
                    listener.accept(response);
                }
            }, new Consumer<Throwable>() {
                @Override public void accept(Throwable error) throws Exception {
                    if (errorListener != null) errorListener.accept(error);
                }
            });
        } else {
            try {
                listener.accept(paths);
            } catch (Exception e) {
            }
        }
    }

    public void getPathForTarget(final Target target, final Consumer<Path> listener, final Consumer<Throwable> errorListener) {
        getPaths(new Consumer<List<Path>>() {
            @Override
            public void accept(List<Path> response) throws Exception {
                // The query string is ignored for matching: "/category/news?page=2" is looked up
                // as "/category/news".
                String targetPath = target.getPath().split("\\?")[0];
                for(Path path : response) {
                    if (path.getPath().equals(targetPath)) {
                        listener.accept(path);
                        return;
                    }
                }
                // No matching path yields null rather than an error.
                listener.accept(null);
            }
        }, errorListener);
    }

    public void getCategory(long categoryId, final Consumer<Category> listener, final Consumer<Throwable> errorListener) {
        api.getCategory(categoryId).subscribe(new Consumer<Category>() {
            @Override public void accept(Category category) throws Exception {
                if (listener != null) listener.accept(category);
            }
        }, new Consumer<Throwable>() {
            @Override public void accept(Throwable error) throws Exception {
                if (errorListener != null) errorListener.accept(error);
            }
        });
    }

    public void getContentFromDataUrl(String dataUrl, Path.Type type, final int start, final int size, final KatsomoAPI.Sort sort, final Consumer<List<? extends Content>> listener,
                                      final Consumer<Throwable> errorListener) {
        // A null sort falls back to the provider's current sort.
        api.getContentFromDataUrl(getClazz(type), dataUrl, type, start, size, sort == null ? this.sort : sort).subscribe(new Consumer<List<? extends Content>>() {
            @Override public void accept(List<? extends Content> items) throws Exception {
                if (listener != null) listener.accept(items);
            }
        }, new Consumer<Throwable>() {
            @Override         public void accept(Throwable error) throws Exception {
                if (errorListener != null) errorListener.accept(error);
            }
        });
    }

    /**
     * assets maps to Asset; every other type, including curated and categories, maps to Category.
     */
    private <T extends Content> Class<T> getClazz(Path.Type type) {
        if (type == Path.Type.assets) {
            return (Class<T>)Asset.class;
        } else {
            return (Class<T>)Category.class;
        }
    }

    public void getCuratedFromDataUrl(String dataUrl, final Consumer<List<Curated>> listener, final Consumer<Throwable> errorListener) {
        api.getCuratedFromDataUrl(dataUrl).subscribe(new Consumer<List<Curated>>() {
            @Override
            public void accept(List<Curated> items) throws Exception {
                if (listener != null) listener.accept(items);
            }
        }, new Consumer<Throwable>() {
            @Override         public void accept(Throwable error) throws Exception {
                if (errorListener != null) errorListener.accept(error);
            }
        });
    }

    public void setSort(KatsomoAPI.Sort sort) {
        this.sort = sort;
    }

    public KatsomoAPI.Sort getSort() {
        return this.sort;
    }
}
