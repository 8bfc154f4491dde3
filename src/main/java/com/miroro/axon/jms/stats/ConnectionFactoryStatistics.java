/*
 * Keeps a private metric registry for one connection factory and hands out named meters and
 * histograms from it. Each metric is created on its first request, and the same instance is
 * returned afterwards. Both get methods are synchronized, so the check and the creation happen as
 * one step per statistics object. Histograms use decaying reservoirs sized by the constructor
 * argument.
 */
package com.miroro.axon.jms.stats;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.util.SortedMap;

/**
 * Meters and histograms of a connection factory, kept in one metric registry.
 *
 */
public final class ConnectionFactoryStatistics {

    private final MetricRegistry metricRegistry = new MetricRegistry();
    private static final char SQ_OPN = '[';
    private static final char SQ_CLS = ']';
    private int sampleSize = 4096;
    // decay factor of the histogram reservoirs
    private static final double EXPONENTIAL_DECAY_FACTOR = 0.015;

    /**
     * A zero or negative size keeps the default of 4096 samples per histogram.
     */
    public ConnectionFactoryStatistics(final int aSampleSize) {
        if (aSampleSize > 0) {
            sampleSize = aSampleSize;
        }
    }

    /**
     * Wraps a name in square brackets; for example "orders" becomes "[orders]".
     */
    public static final String buildName(final String name) {
        final StringBuilder b = new StringBuilder();
        b.append(SQ_OPN).append(name).append(SQ_CLS);
        return b.toString();
    }

    /**
     * @return current state of all meters
     */
    public SortedMap<String, Meter> getMeters() {
        return metricRegistry.getMeters();
    }

    /**
     * get (or create) meter from metricRegistry
     */
    public synchronized Meter getMeter(final String name1, final String... names) {
        // MetricRegistry.name joins the parts with dots and skips null or empty ones, so ("a",
        // "b") gives "a.b".
        final String name = MetricRegistry.name(name1, names);
        Meter out = null;

        if (metricRegistry.getMeters().get(name) == null) {
            out = metricRegistry.meter(name);
        } else {
            out = metricRegistry.getMeters().get(name);
        }
        return out;
    }

    /**
     * @return current state of all histograms
     */
    public SortedMap<String, Histogram> getHistograms() {
        return metricRegistry.getHistograms();
    }

    /***
     * get (or create) histogram from metricRegistry
     */
    public synchronized Histogram getHistogram(final String name1, final String... names) {
        final String name = MetricRegistry.name(name1, names);
        Histogram out = null;

        // The histogram is built and registered by hand so that it gets this reservoir;
        // registering a name already held by another kind of metric makes the registry throw
        // IllegalArgumentException.
        if (metricRegistry.getHistograms().get(name) == null) {
            out = new Histogram(new ExponentiallyDecayingReservoir(sampleSize, EXPONENTIAL_DECAY_FACTOR));
            metricRegistry.register(name, out);
        } else {
            out = metricRegistry.getHistograms().get(name);
        }
        return out;
    }
}
