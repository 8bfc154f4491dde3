/*
 * Lists the entries of a name-to-object map as JNDI name/class pairs, reporting each value's
 * runtime class name instead of the object itself. Like the binding enumeration, it reads the
 * map's entry set directly, and hasMore and next forward to hasMoreElements and nextElement.
 */
package com.miroro.axon.jms.jndi;

import java.util.Iterator;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class AxonNamingNameClassEnumeration implements NamingEnumeration<NameClassPair> {
    private Iterator<Map.Entry<String, Object>> bindingIterator;

    public AxonNamingNameClassEnumeration(final Map<String, Object> bindings) {
        this.bindingIterator = bindings.entrySet().iterator();
    }

    @Override
    public boolean hasMoreElements() {
        return this.bindingIterator.hasNext();
    }

    @Override
    public NameClassPair nextElement() {
        final Map.Entry<String, Object> entry = this.bindingIterator.next();
        // Each bound value must be non-null, since its class name is read from the object itself.
        return new NameClassPair(entry.getKey(), entry.getValue().getClass().getName());
    }

    @Override
    public void close() throws NamingException {
        // Releases the iterator, so close must come after every other call.
        this.bindingIterator = null;
    }

    @Override
    public boolean hasMore() throws NamingException {
        return hasMoreElements();
    }

    @Override
    public NameClassPair next() throws NamingException {
        return nextElement();
    }
}
