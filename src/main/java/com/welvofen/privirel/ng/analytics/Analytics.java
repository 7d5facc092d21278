/*
 * Builds Google Analytics hits (events, screen views, exceptions and timings) through fluent
 * builders and sends them to the application's tracker. Each static factory returns a Builder
 * subclass that wraps one HitBuilders proxy. Its setters write straight into that proxy, and
 * send() passes the proxy to the private send method. Custom dimensions and metrics from the queue
 * methods are shared static state: the next hit sent by any builder takes all of them and empties
 * the queues. screenView hands the name to the application when the builder is created, not when
 * the hit is sent.
 */
package com.welvofen.privirel.ng.analytics;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Pending values that wait for the next hit of any kind. Queuing the same dimension twice
     * keeps only the latest value. Both this map and queuedMetrics are locked on themselves, both
     * where values are queued and where they are drained in send.
     */
    private static final Map<CustomDimension, String> queuedDimensions = new HashMap<CustomDimension, String>();
    private static final Map<CustomMetric, Float> queuedMetrics = new HashMap<CustomMetric, Float>();

    public static Event event() {
        return new Event();
    }

    public static Event event(String category, String action) {
        return new Event().category(category).action(action);
    }

    public static ScreenView screenView(String screenName) {
        PrivirelApplication.getInstance().setScreenName(screenName);

        return new ScreenView();
    }

    /**
     * The description is only exception.getMessage(), which can be null; neither the exception
     * class nor its stack trace is sent.
     */
    public static Analytics.Exception exception(java.lang.Exception exception, boolean isFatal) {
        Analytics.Exception ex = new Analytics.Exception();
        ex.fatal(isFatal);
        ex.description(exception.getMessage());
        return ex;
    }

    public static Timing timing() {
        return new Timing();
    }

    public static void queueCustomDimension(CustomDimension dimension, String value) {
        synchronized (queuedDimensions) {
            queuedDimensions.put(dimension, value);
        }
    }

    public static void queueCustomMetric(CustomMetric metric, float value) {
        synchronized (queuedMetrics) {
            queuedMetrics.put(metric, value);
        }
    }

    /**
     * Copies every queued dimension and metric onto hitBuilder and empties the queues. It then
     * builds the parameter map once and sends that same map to the main tracker and, if one is
     * set, to the additional tracker. Queued values are applied after any set through the
     * builder's own dimension() or metric() calls.
     */
    private static <T, H extends HitBuilderProxy<T>> void send(H hitBuilder, Tracker additionalTracker) {
        Tracker tracker = PrivirelApplication.getInstance().getTracker();

        // Attach all queued dimensions
        synchronized (queuedDimensions) {
            for (Map.Entry<CustomDimension, String> entry : queuedDimensions.entrySet()) {
                hitBuilder.setCustomDimension(entry.getKey().getIndex(), entry.getValue());
            }
            // Clearing inside the same lock as the loop means a value queued at the same moment
            // either goes out with this hit or stays for the next one.
            queuedDimensions.clear();
        }

        // Attach all queued metrics
        synchronized (queuedMetrics) {
            for (Map.Entry<CustomMetric, Float> entry : queuedMetrics.entrySet()) {
                hitBuilder.setCustomMetric(entry.getKey().getIndex(), entry.getValue());
            }
            queuedMetrics.clear();
        }

        Map<String, String> params = hitBuilder.build();
        tracker.send(params);

        if (additionalTracker != null) {
            additionalTracker.send(params);
        }
    }

    public static void optOut(boolean flag) {
        PrivirelApplication.getInstance().getAnalytics().setAppOptOut(flag);
    }

    /**
     * The HitBuilders subclasses already have public methods with these signatures, so the empty
     * proxy classes below meet this interface by inheritance alone. That gives send one common
     * type for four otherwise unrelated builders.
     */
    private interface HitBuilderProxy<T> {
        T setCustomDimension(int key, String value);
        T setCustomMetric(int key, float value);
        T setCampaignParamsFromUrl(String url);
        T addProduct(Product product);
        T setProductAction(ProductAction productAction);
        Map<String, String> build();
    }

    private static class EventBuilderProxy extends HitBuilders.EventBuilder implements HitBuilderProxy<HitBuilders.EventBuilder>{}
    private static class ScreenViewBuilderProxy extends HitBuilders.ScreenViewBuilder implements HitBuilderProxy<HitBuilders.ScreenViewBuilder>{}
    private static class ExceptionBuilderProxy extends HitBuilders.ExceptionBuilder implements HitBuilderProxy<HitBuilders.ExceptionBuilder>{}
    private static class TimingBuilderProxy extends HitBuilders.TimingBuilder implements HitBuilderProxy<HitBuilders.TimingBuilder>{}

    /**
     * T is the concrete subclass, so chained calls return it. The unchecked (T) this cast holds
     * only because each subclass passes itself as T.
     */
    public static class Builder<T extends Builder, B, H extends HitBuilderProxy<B>> {

        protected final H proxy;
        /**
         * Stays null unless setAdditionalTracker is called, and in that case the hit goes only to
         * the application's tracker.
         */
        private Tracker additionalTracker;

        protected Builder(H proxy) {
            this.proxy = proxy;
        }

        public T dimension(CustomDimension key, String value) {
            proxy.setCustomDimension(key.getIndex(), value);
            return (T) this;
        }

        public T metric(CustomMetric key, float value) {
            proxy.setCustomMetric(key.getIndex(), value);
            return (T) this;
        }

        public T campaignParams(String url) {
            proxy.setCampaignParamsFromUrl(url);
            return (T) this;
        }

        public T addProduct(Product product) {
            proxy.addProduct(product);
            return (T) this;
        }

        public T setProductAction(ProductAction productAction) {
            proxy.setProductAction(productAction);
            return (T) this;
        }

        /**
         * The proxy is not reset, so a second call sends the same parameters again, plus any
         * values queued since the first call.
         */
        public void send() {
            Analytics.send(proxy, additionalTracker);
        }

        public T setAdditionalTracker(Tracker tracker) {
            additionalTracker = tracker;
            return (T) this;
        }
    }

    public static class Event extends Builder<Event, HitBuilders.EventBuilder, EventBuilderProxy> {

        private Event() {
            super(new EventBuilderProxy());
        }

        public Event category(String category) {
            proxy.setCategory(category);
            return this;
        }

        public Event action(String action) {
            proxy.setAction(action);
            return this;
        }

        public Event label(String label) {
            proxy.setLabel(label);
            return this;
        }
        public Event value(long value) {
            proxy.setValue(value);
            return this;
        }

        public Event set(String key, String value) {
            proxy.set(key, value);
            return this;
        }

    }

    public static class ScreenView extends Builder<ScreenView, HitBuilders.ScreenViewBuilder, ScreenViewBuilderProxy> {

        private ScreenView() {
            super(new ScreenViewBuilderProxy());
        }

    }

    /**
     * Inside Analytics this nested type hides java.lang.Exception, which is why the exception
     * factory spells out the full name of its parameter.
     */
    public static class Exception extends Builder<Exception, HitBuilders.ExceptionBuilder, ExceptionBuilderProxy> {

        private Exception() {
            super(new ExceptionBuilderProxy());
        }

        public Exception description(String description) {
            proxy.setDescription(description);
            return this;
        }

        public Exception fatal(boolean fatal) {
            proxy.setFatal(fatal);
            return this;
        }

    }


    public static class Timing extends Builder<Timing, HitBuilders.TimingBuilder, TimingBuilderProxy> {

        private Timing() {
            super(new TimingBuilderProxy());
        }

        public Timing variable(String variable) {
            proxy.setVariable(variable);
            return this;
        }

        public Timing value(long value) {
            proxy.setValue(value);
            return this;
        }

        public Timing category(String category) {
            proxy.setCategory(category);
            return this;
        }

        public Timing label(String label) {
            proxy.setLabel(label);
            return this;
        }

    }

}
