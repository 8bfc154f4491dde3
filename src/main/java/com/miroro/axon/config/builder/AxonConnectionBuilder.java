/*
 * Describes one connection to a datacenter and registers it. fromName() fixes a trimmed, non-blank
 * name, factoryClass() checks that the class can be loaded and instantiated, property() and
 * properties() gather factory settings, and build() adds a native connection factory wrapper to
 * the given AxonDataCenter. build() needs a factory class and at least one property. Failures
 * reach callers as AxonConfigException, except in fromName, which throws IllegalArgumentException
 * directly.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.config.exception.AxonConfigException;
import com.miroro.axon.jms.AxonConnectionPolicy;
import com.miroro.axon.jms.AxonDataCenter;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class AxonConnectionBuilder {

  private static final Logger LOGGER = Logger.Factory.getLogger();
  private static final String MSG_NO_PROPERTIES = "No datacenters connection node properties specified";
  private static final String MSG_NO_CLASSNAME = "Datacenters connection factory className is not specified";
  private static final String SETTER_PREFIX = "set";
  private AxonConnectionPolicy connectionPolicy;
  /**
   * Starts empty rather than null so that property() and properties() can add to it at once; a
   * later put replaces an earlier value for the same key.
   */
  private Properties properties = new Properties();
  private String name;
  private String factoryClass;

  private AxonConnectionBuilder(String name) {
    this.name = name;
  }

  public static AxonConnectionBuilder fromName(String name) {
    String nodeName = StringUtils.defaultString(name).trim();
    if (nodeName.isEmpty()) {
      LOGGER.error("Invalid datacenters connection node name " + name);
      throw new IllegalArgumentException("Invalid datacenters connection node name " + name);
    }
    return new AxonConnectionBuilder(nodeName);
  }

  public AxonConnectionBuilder factoryClass(String factoryClass) throws AxonConfigException {
    try {
      String fclass = StringUtils.defaultString(factoryClass).trim();
      if (fclass.isEmpty()) {
        LOGGER.error(MSG_NO_CLASSNAME, LogVar.with("connection", toString()));
        throw new IllegalArgumentException(MSG_NO_CLASSNAME);
      }
      // The instance is thrown away; creating it only shows that the class loads and has an
      // accessible no-argument constructor before the name is stored.
      Class.forName(fclass).newInstance();

      this.factoryClass = fclass;
      return this;
    } catch (Exception ex) {
      throw new AxonConfigException("Failed to load factory class.", ex);
    }
  }

  public AxonConnectionBuilder property(String name, String value) {
    String propertyName = StringUtils.defaultString(name).trim();
    String propertyValue = StringUtils.defaultString(value).trim();
    properties.put(propertyName, propertyValue);
    return this;
  }

  /**
   * Entries are merged in, so a key already set by property() takes the given value.
   */
  public AxonConnectionBuilder properties(Properties properties) {
    this.properties.putAll(properties);
    return this;
  }

  public AxonConnectionBuilder connectionPolicy(AxonConnectionPolicy connectionPolicy) {
    this.connectionPolicy = connectionPolicy;
    return this;
  }

  public AxonDataCenter build(AxonDataCenter datacenter) throws AxonConfigException {
    try {
      // Checked again here because calling factoryClass() is not required before build().
      if (factoryClass == null || factoryClass.trim().isEmpty()) {
        LOGGER.error(MSG_NO_CLASSNAME, LogVar.with("connection", toString()));
        throw new IllegalArgumentException(MSG_NO_CLASSNAME);
      }
      if (properties.isEmpty()) {
        // Logs the factory's setter names as a hint before failing; it relies on factoryClass
        // having passed the check above.
        listProperties();
        throw new IllegalArgumentException(MSG_NO_PROPERTIES);
      }
      LOGGER.debugPrintf("building connection from configuration", LogVar.with("connection", toString()));

      // The data center is returned so the caller can keep chaining or reuse it.
      datacenter.addNativeConnectionFactoryWrapper(name, factoryClass, properties, null);
      return datacenter;
    } catch (Exception ex) {
      throw new AxonConfigException("Failed to build the data center.", ex);
    }
  }

  /**
   * Collects the names of the factory's declared set* methods, with "set" stripped, as the
   * candidate property names, and logs them; a factory without such methods logs nothing.
   */
  private void listProperties() throws AxonConfigException {
    try {
      Object factoryClassObject = Class.forName(factoryClass).newInstance();
      Method[] methods = factoryClassObject.getClass().getDeclaredMethods();
      List<String> props = new ArrayList<>();
      for (Method method : methods) {
        String methodName = method.getName();
        if (methodName.startsWith(SETTER_PREFIX)) {
          props.add(methodName.substring(SETTER_PREFIX.length()));
        }
      }
      if (!props.isEmpty()) {
        String message = "No properties specified for the connection factory, please specify one or more properties from availables";
        LOGGER.error(message, LogVar.with("connection", props.toString()));
      }
    } catch (Exception ex) {
      throw new AxonConfigException("Failed to list set methods.", ex);
    }
  }

  @Override
  public String toString() {
    return "AxonConnectionBuilder [connectionPolicy=" + connectionPolicy + ", properties=" + properties + ", name="
        + name + ", factoryClass=" + factoryClass + "]";
  }

}
