/*
 * Reads a flat key/value Configuration and assembles an AxonConfiguration from a connection
 * policy, a statistics switch and sample size, an ordered list of datacenters carrying connection
 * factories, and a usage policy. from() runs the private constructor, which fills the fields
 * through the same fluent setters that newInstance() callers use, and then calls build().
 * Datacenter keys are grouped by prefix. The URL or hostname values at datacenter level each
 * become a connection on the first datacenter, and node keys become one connection per node on
 * every listed datacenter. primaryPolling then puts the datacenter matching the runtime context's
 * cloud first.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.config.AxonConfigurationProperties;
import com.miroro.axon.config.exception.AxonConfigException;
import com.miroro.axon.jms.AxonConfiguration;
import com.miroro.axon.jms.AxonConnectionPolicy;
import com.miroro.axon.jms.AxonDataCenter;
import com.miroro.axon.usage.AxonConfigUsagePolicy;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.context.Context;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class AxonConfigurationBuilder implements AxonConfigurationProperties {

  private static final Logger LOGGER = Logger.Factory.getLogger();
  private static final String MSG_NO_DATACENTERS = "No datacenters specified in the configuration, atleast one "
      + "datacenter node configuration should to be specified.";

  private static final String MSG_INCOMPLETE_DC_CONFIG = "Datacenter configuration is incomplete, no dc nodes are "
      + "configured, please configure one or more nodes to dc.";

  private static final String MSG_NO_DATACENTERS_NODES = "No datacenters connection nodes specified for dc.";

  private static final String STRING_LITERAL_URL = "url";
  private static final String STRING_LITERAL_HOSTNAME = "hostname";
  private static final String STRING_LITERAL_COMMA = ",";

  /**
   * Used when the sample size is zero, which is also what NumberUtils.toInt yields for a missing
   * or non-numeric setting.
   */
  private static final int DEFAULT_STAT_SAMPLE_SIZE = 30;

  private AxonConnectionPolicy connectionPolicy;
  private boolean isStatisticsEnabled;
  private int statsSampleSize;
  private AxonConfigUsagePolicy usagePolicy;
  private List<AxonDataCenter> datacenters;
  /**
   * Source for every build* helper; only the Configuration constructor sets it, so a builder from
   * newInstance() has it null.
   */
  private Configuration configuration;

  private AxonConfigurationBuilder() {
  }

  private AxonConfigurationBuilder(Configuration configuration) throws AxonConfigException {
    this.configuration = configuration;
    // The connection policy is set first because buildDatacenters and buildFromDatacenterNodes
    // read the connectionPolicy field when they create connections; reordering the chain would
    // hand them null.
    connectionPolicy(buildConnectionPolicy())
        .statistics(BooleanUtils.toBoolean(configuration.getString(MAAS_CONNECTION_POLICY_STATISTICS_ENABLE)))
        .statsSampleSize(NumberUtils.toInt(configuration.getString(MAAS_CONNECTION_POLICY_STAT_SAMPLE_SIZE)))
        .datacenters(primaryPolling(buildDatacenters(), configuration.getContext()))
        .usagePolicy(buildUsagePolicy());
  }

  public static AxonConfiguration from(Configuration configuration) throws AxonConfigException {
    return new AxonConfigurationBuilder(configuration).build();
  }

  public static AxonConfigurationBuilder newInstance() {
    return new AxonConfigurationBuilder();
  }

  public AxonConfigurationBuilder connectionPolicy(AxonConnectionPolicy connectionPolicy) {
    this.connectionPolicy = connectionPolicy;
    return this;
  }

  public AxonConfigurationBuilder statistics(boolean isEnabled) {
    this.isStatisticsEnabled = isEnabled;
    return this;
  }

  public AxonConfigurationBuilder statsSampleSize(int statsSampleSize) {
    this.statsSampleSize = statsSampleSize;
    return this;
  }

  public AxonConfigurationBuilder datacenters(List<AxonDataCenter> datacenters) {
    this.datacenters = datacenters;
    return this;
  }

  public AxonConfigurationBuilder usagePolicy(AxonConfigUsagePolicy usagePolicy) {
    this.usagePolicy = usagePolicy;
    return this;
  }

  public AxonConfiguration build() {
    // Zero stands for unset and becomes 30; negative sizes pass through.
    return new AxonConfiguration(connectionPolicy, isStatisticsEnabled, datacenters, usagePolicy,
        statsSampleSize == 0 ? DEFAULT_STAT_SAMPLE_SIZE : statsSampleSize);
  }

  /**
   * Returns the datacenters keyed by name in insertion order, with the first configured name
   * always as the first key; primaryPolling keeps this as its base order.
   */
  Map<String, AxonDataCenter> buildDatacenters() throws AxonConfigException {
    Map<String, AxonDataCenter> dcs = new LinkedHashMap<>();
    // assume only one dc present in client configuration, build dc from
    // hostname level connections
    String[] dcNames = StringUtils
        .split(StringUtils.defaultString(configuration.getString(MAAS_DATACENTERS)), STRING_LITERAL_COMMA);
    // StringUtils.split drops empty tokens, so a missing key, "" or ",," all give zero names and
    // fail here.
    if (dcNames.length == 0) {
      LOGGER.error(MSG_NO_DATACENTERS);
      throw new IllegalArgumentException(MSG_NO_DATACENTERS);
    }
    // Only the first name gets datacenter-level connections; the rest get connections only from
    // their node keys.
    String dcName = dcNames[0];
    AxonDataCenter dc = AxonDataCenterBuilder.fromName(dcName).build();
    dcs.put(dcName, dc);
    String className = StringUtils.defaultString(
        configuration.getString(MessageFormat.format(MAAS_DATACENTER_FACTORY_CLASS, dcName)));
    Properties dcProps = buildDatacenterProperties(dcName);
    // Because of the break below, only the first key whose name contains "url" or "hostname" in
    // any case is used, in Properties iteration order. Example: the value "h1,h2" creates two
    // connections, each with that key set to one host and the other properties shared.
    for (Entry<Object, Object> prop : dcProps.entrySet()) {
      String property = StringUtils.defaultString((String) prop.getKey());
      if (property.toLowerCase().contains(STRING_LITERAL_URL)
          || property.toLowerCase().contains(STRING_LITERAL_HOSTNAME)) {
        String propertyValue = StringUtils.defaultString((String) prop.getValue());
        String[] uris = StringUtils.split(propertyValue, STRING_LITERAL_COMMA);
        // The key is present, but its value is blank or holds only commas.
        if (uris.length == 0) {
          String errorMessage = MessageFormat.format(MSG_INCOMPLETE_DC_CONFIG, dcName);
          LOGGER.error(errorMessage);
          throw new IllegalArgumentException(errorMessage);
        }
        for (String uri : uris) {
          // Every connection here uses the datacenter-wide factory class; a blank class makes
          // factoryClass() throw AxonConfigException.
          AxonConnectionBuilder.fromName(uri).factoryClass(className)
              .properties(buildDcConnectionProperties(dcProps, uri)).connectionPolicy(connectionPolicy).build(dc);
        }
        break;
      }
    }
    // Runs after the first datacenter is in the map, so its node connections are added to that
    // same AxonDataCenter rather than to a new one.
    buildFromDatacenterNodes(dcs, connectionPolicy);
    if (dcs.isEmpty()) {
      LOGGER.error(MSG_NO_DATACENTERS);
      throw new IllegalArgumentException(MSG_NO_DATACENTERS);
    }
    return dcs;
  }

  /**
   * Splits the datacenter list again and, for each name, creates the datacenter if it is absent,
   * then adds one connection per node listed under its nodes key, using that node's own factory
   * class key.
   */
  void buildFromDatacenterNodes(Map<String, AxonDataCenter> datacenters, AxonConnectionPolicy connectionPolicy)
      throws AxonConfigException {
    // check if there are any individual nodes specified
    String[] dcNames = StringUtils
        .split(StringUtils.defaultString(configuration.getString(MAAS_DATACENTERS)), STRING_LITERAL_COMMA);

    for (String dcName : dcNames) {
      // reuse the datacenter if already built, otherwise create it
      AxonDataCenter dc = datacenters.get(dcName);

      if (dc == null) {
        dc = AxonDataCenterBuilder.fromName(dcName).build();
        datacenters.put(dcName, dc);
      }

      String dcNodes = StringUtils.defaultString(
          configuration.getString(MessageFormat.format(MAAS_DATACENTERS_NODES, dcName)));
      String[] nodeNames = StringUtils.split(dcNodes, STRING_LITERAL_COMMA);

      // A datacenter with no nodes only logs a warning; it stays in the map with whatever
      // connections it already has.
      if (dcNodes.isEmpty() || nodeNames.length == 0) {
        LOGGER.warn(MSG_NO_DATACENTERS_NODES, dcName);
      }
      for (String nodeName : nodeNames) {
        Properties nodeProperties = buildNodeProperties(dcName, nodeName);
        // If several keys match, the last one iterated wins; if none match, the empty name makes
        // fromName throw IllegalArgumentException.
        String nodeUrl = "";

        for (Entry<Object, Object> nodeProperty : nodeProperties.entrySet()) {
          String property = StringUtils.defaultString((String) nodeProperty.getKey());
          if (property.toLowerCase().contains(STRING_LITERAL_URL)
              || property.toLowerCase().contains(STRING_LITERAL_HOSTNAME)) {
            nodeUrl = StringUtils.defaultString((String) nodeProperty.getValue());
          }
        }
        // The node's whole property set, URL key included, goes to the connection.
        AxonConnectionBuilder
            .fromName(nodeUrl).factoryClass(StringUtils.defaultString(configuration.getString(
                MessageFormat.format(MAAS_DATACENTERS_NODE_FACTORY_CLASS, dcName, nodeName))))
            .properties(nodeProperties).connectionPolicy(connectionPolicy).build(dc);
      }
    }
  }

  /**
   * Copies each key below the node prefix with the prefix and its dot cut off, so prefix P and key
   * P.port give port. Missing values become "", and the class name key is skipped by a
   * case-sensitive match.
   */
  Properties buildNodeProperties(String dcName, String nodeName) {
    Properties properties = new Properties();
    String dcNodeName = MessageFormat.format(MAAS_DATACENTERS_NODE, dcName, nodeName);

    for (String propName : configuration.getKeys()) {
      // The dot after the node name keeps node n1 from taking the keys of node n10.
      if (propName.startsWith(dcNodeName + ".")) {
        int pindex = dcNodeName.length() + 1;
        String connectionProp = propName.substring(pindex);
        if (PROPERTY_CLASS_NAME.equals(connectionProp)) {
          continue;
        }
        String connectionPropValue = StringUtils.defaultString(configuration.getString(propName));
        properties.put(connectionProp, connectionPropValue);
      }
    }
    return properties;
  }

  /**
   * Copies the datacenter properties with trimmed values, and sets every url or hostname key to
   * the single given uri, so each connection sees one host.
   */
  Properties buildDcConnectionProperties(Properties datacenterProperties, String uri) {
    Properties properties = new Properties();
    for (Entry<Object, Object> property : datacenterProperties.entrySet()) {
      String name = (String) property.getKey();
      String value = StringUtils.defaultString((String) property.getValue()).trim();
      if (name.toLowerCase().contains(STRING_LITERAL_URL) || name.toLowerCase().contains(STRING_LITERAL_HOSTNAME)) {
        properties.put(name, uri);
      } else {
        properties.put(name, value);
      }
    }
    return properties;
  }

  Properties buildDatacenterProperties(String dcName) {
    Properties properties = new Properties();
    String dcPropertyPrefix = MessageFormat.format(MAAS_DATACENTER, dcName);
    // Keys containing this nodes prefix anywhere are excluded, which keeps node settings out of
    // the datacenter-wide set.
    String dcNodePropertyPrefix = MessageFormat.format(MAAS_DATACENTERS_NODES, dcName);

    for (String propName : configuration.getKeys()) {
      // The dot after the datacenter name keeps dc1 from taking the keys of dc10.
      if (propName.startsWith(dcPropertyPrefix + ".") && !propName.contains(dcNodePropertyPrefix)) {
        int pindex = dcPropertyPrefix.length() + 1;
        String connectionProp = propName.substring(pindex);
        // Class name and clouds settings are left out in any letter case, unlike the
        // case-sensitive check in buildNodeProperties.
        if (!PROPERTY_CLASS_NAME.equalsIgnoreCase(connectionProp)
            && !PROPERTY_CLOUDS.equalsIgnoreCase(connectionProp)) {
          String connectionPropValue = StringUtils.defaultString(configuration.getString(propName));
          properties.put(connectionProp, connectionPropValue);
        }
      }
    }
    return properties;
  }

  /**
   * Returns every datacenter in the map's iteration order, with the elected primary also placed at
   * the front. The primary is the first entry whose key equals the context cloud ignoring case, or
   * whose clouds setting lists that cloud; once one is found, later entries are not checked.
   */
  List<AxonDataCenter> primaryPolling(Map<String, AxonDataCenter> datacenters, Context messageContext) {
    List<AxonDataCenter> dcList = new ArrayList<>();
    if (!datacenters.isEmpty()) {
      // A blank or null context cloud matches nothing, because datacenter names and the cloud
      // entries checked are never empty, so no primary is elected.
      String runOnCloudOrDc = StringUtils.defaultString(messageContext.getCloud()).trim();
      Iterator<Entry<String, AxonDataCenter>> dcIter = datacenters.entrySet().iterator();
      AxonDataCenter primaryDc = null;
      while (dcIter.hasNext()) {
        Entry<String, AxonDataCenter> dcEntry = dcIter.next();
        if (null == primaryDc) {
          // Search for dc matching datacenter config properties format.
          if (dcEntry.getKey().equalsIgnoreCase(runOnCloudOrDc)) {
            primaryDc = dcEntry.getValue();
            LOGGER.info("Elected primary dc as {} for runOnDataCenter {}", dcEntry.getValue().getName(),
                runOnCloudOrDc);
          } else {
            // Check in applicable clouds config property for datacenters to be
            // chosen.
            String dcClouds = configuration
                .getString(MessageFormat.format(MAAS_DATACENTER_CLOUDS, dcEntry.getValue().getName()));
            // Example: the clouds value "c1,c2" with context cloud "C2" elects this datacenter;
            // the empty piece from a missing setting is skipped below.
            String[] runOnClouds = StringUtils.defaultString(dcClouds).trim().split(STRING_LITERAL_COMMA);
            for (String dcCloud : runOnClouds) {
              if (!StringUtils.isEmpty(dcCloud)) {
                if (dcCloud.equalsIgnoreCase(runOnCloudOrDc)) {
                  primaryDc = dcEntry.getValue();
                  LOGGER.info("Elected primary dc as {} for cloud {} and runOnDataCenter {}",
                      dcEntry.getValue().getName(), dcCloud, runOnCloudOrDc);
                }
              }
            }
          }
        }
        dcList.add(dcEntry.getValue());
      }
      // Put the chosen primary datacenter at the beginning of the list so it
      // is preferred over the others.
      if (null != primaryDc && primaryDc != dcList.get(0)) {
        dcList.add(0, primaryDc);
      }
    }
    return dcList;
  }

  /**
   * Missing numeric keys become 0 and missing text keys become "", and they are passed as such to
   * AxonConnectionPolicyBuilder.
   */
  AxonConnectionPolicy buildConnectionPolicy() {
    return AxonConnectionPolicyBuilder.newInstance()
        .clientId(StringUtils.defaultString(configuration.getString(MAAS_CONNECTION_POLICY_CLIENTID)).trim())
        .connectionAttemptCount(NumberUtils.toInt(configuration.getString(MAAS_CONNECTION_POLICY_ATTEMPT_COUNT)))
        .connectionAttemptDelay(NumberUtils.toLong(configuration.getString(MAAS_CONNECTION_POLICY_ATTEMPT_DELAY)))
        .connectionResetTimeout(NumberUtils.toLong(configuration.getString(MAAS_CONNECTION_POLICY_RESET_TIMEOUT)))
        .primaryDCRecoveryTimeout(
            NumberUtils.toLong(configuration.getString(MAAS_CONNECTION_POLICY_PRIMARY_DC_RECOVERY_TIMEOUT)))
        .reconnectAttemptCount(
            NumberUtils.toInt(configuration.getString(MAAS_CONNECTION_POLICY_RECONNECT_ATTEMPT_COUNT)))
        .reconnectAttemptDelay(
            NumberUtils.toLong(configuration.getString(MAAS_CONNECTION_POLICY_RECONNECT_ATTEMPT_DELAY)))
        .topology(StringUtils.defaultString(configuration.getString(MAAS_CONNECTION_POLICY_TOPOLOGY)).trim())
        .loadBalancer(StringUtils.defaultString(configuration.getString(MAAS_CONNECTION_POLICY_LOAD_BALANCER)).trim())
        .enableCorrelationId(BooleanUtils.toBoolean(configuration.getString(MAAS_CONNECTION_POLICY_CORRELATIONID_ENABLE)))
        .build();
  }

  /**
   * Inside the limit builder, a blank strategy and type fall back to FACTORY and NO_WAIT, and zero
   * limits and timeouts fall back to the policy defaults.
   */
  private AxonConfigUsagePolicy buildUsagePolicy() {
    return AxonConfigUsagePolicyBuilder.newInstance()
        .policies(configuration.getString(MAAS_USAGE_POLICIES))
        .usageLimitPolicy(AxonConfigUsageLimitPolicyBuilder.newInstance()
            .strategy(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_STRATEGY))
            .type(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_TYPE))
            .connections(NumberUtils.toInt(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_CONNECTIONS)))
            .sessions(NumberUtils.toInt(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_SESSIONS)))
            .connectionTimeout(
                NumberUtils.toLong(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_CONNECTION_TIMEOUT)))
            .sessionTimeout(
                NumberUtils.toLong(configuration.getString(MAAS_USAGE_POLICIES_LIMIT_SESSION_TIMEOUT)))
            .build())
        .build();
  }

}
