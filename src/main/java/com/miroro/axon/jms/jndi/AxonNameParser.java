package com.miroro.axon.jms.jndi;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the {@link AxonInitialContext}: components read left to right, separated by
 * '/'.
 */
public class AxonNameParser implements NameParser {

    /**
     * One set of syntax settings, shared by every parse and only filled in here.
     */
    private static final Properties SYNTAX = new Properties();

    static {
        // For example, "queues/orders" parses into the two components "queues" and then "orders".
        SYNTAX.put("jndi.syntax.direction", "left_to_right");
        SYNTAX.put("jndi.syntax.separator", "/");
    }

    @Override
    public Name parse(String name) throws NamingException {
        return new CompoundName(name, SYNTAX);
    }
}
