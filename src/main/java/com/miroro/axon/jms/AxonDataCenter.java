/*
 * Represents a named data center that holds the native connection factory wrappers registered for
 * it, in the order they were added. Equality, hashing and ordering depend only on the name, so two
 * instances with the same name are interchangeable as map keys or in sorted sets, whatever
 * factories they hold. Factories are added through addNativeConnectionFactoryWrapper, and the
 * package reads them back through getConnectionFactories.
 */
package com.miroro.axon.jms;

import static com.miroro.platform.logmon.LogVar.with;

import com.miroro.platform.logmon.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AxonDataCenter implements Comparable<AxonDataCenter> {

    private static final Logger LOG = Logger.Factory.getLogger();
    private final String name;
    /**
     * A copy-on-write list lets readers iterate while factories are added, and each add copies the
     * backing array.
     */
    private final List<NativeConnectionFactoryWrapper> connectionFactories = new CopyOnWriteArrayList<>();

    public AxonDataCenter(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The result is a read-only view of the live list, not a copy, so factories added later show
     * up through it.
     */
    List<NativeConnectionFactoryWrapper> getConnectionFactories() {
        return Collections.unmodifiableList(this.connectionFactories);
    }

    /**
     * A ClassNotFoundException is logged and rethrown. Any other failure is logged and swallowed,
     * so no wrapper is added and the caller gets no signal.
     */
    public void addNativeConnectionFactoryWrapper(final String name, final String nativeClassName, final Properties properties, final Map<String, List<Object>> methodMap)
            throws ClassNotFoundException {
        try {
            final NativeConnectionFactoryWrapper ncfw
                    = new NativeConnectionFactoryWrapper(this.name, name, nativeClassName, properties, methodMap);
            this.connectionFactories.add(ncfw);
            LOG.debugPrintf("maas.version.datacenter.connectionfactory.create",
                    new Object[]{with("datacenter", this), with("server", name), with("connectionfactory", ncfw)});

        } catch (final ClassNotFoundException cnfe) {
            LOG.error("Connection Factory Class is not found.",
                    new Object[]{with("datacenter", this), with("server", name), with("connectionfactory", ""), with("classname", nativeClassName), with("exception", cnfe)});
            throw cnfe;
        } catch (final Exception e) {
            LOG.error("Unable to create a connection factory",
                    new Object[]{with("datacenter", this), with("server", name), with("connectionfactory", ""), with("classname", nativeClassName), with("exception", e)});
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AxonDataCenter that = (AxonDataCenter) o;

        // The name must be non-null, because equals, hashCode and compareTo all dereference it.
        return this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public int compareTo(final AxonDataCenter o) {
        return this.name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return "AxonDataCenter [name=" + name + ", connectionFactories=" + connectionFactories + "]";
    }

}
