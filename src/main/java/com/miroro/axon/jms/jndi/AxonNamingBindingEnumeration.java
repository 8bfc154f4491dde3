/*
 * Adapts a map of names to bound objects into a JNDI binding enumeration. It walks the map's own
 * entry set and turns each entry into a Binding of its key and value, while the NamingEnumeration
 * methods hasMore and next simply forward to hasMoreElements and nextElement.
 */
package com.miroro.axon.jms.jndi;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class AxonNamingBindingEnumeration implements NamingEnumeration<Binding> {
    private Iterator<Map.Entry<String, Object>> bindingIterator;

    public AxonNamingBindingEnumeration(final Map<String, Object> bindings) {
        this.bindingIterator = bindings.entrySet().iterator();
    }

    @Override
    public boolean hasMoreElements() {
        return this.bindingIterator.hasNext();
    }

    @Override
    public Binding nextElement() {
        final Map.Entry<String, Object> entry = this.bindingIterator.next();
        return new Binding(entry.getKey(), entry.getValue());
    }

    @Override
    public void close() throws NamingException {
        // Releases the iterator, so close must be the last call made on this enumeration.
        this.bindingIterator = null;
    }

    @Override
    public boolean hasMore() throws NamingException {
        return hasMoreElements();
    }

    @Override
    public Binding next() throws NamingException {
        return nextElement();
    }
}
