package com.miroro.axon.jms;

import com.miroro.axon.jms.referenceable.AxonJNDIBase;
import com.miroro.axon.utils.StringUtils;

import java.util.Properties;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.Topic;

/**
 * Topic Implementation of AXON
 *
 */
public final class AxonTopic extends AxonJNDIBase implements Topic, Destination {
  private String topicName;
  /**
   * The same key is used to read and write the name, so it round-trips through Properties.
   */
  private static final String TOPIC_NAME_PROP = "topicName";

  /**
   * Leaves the name unset so that setName or the properties can supply it later.
   */
  public AxonTopic() {
  }

  /**
   * Sets the name of this topic; the name can only be set once.
   *
   * @param topicName The name of the implementation Topics that this object represents.
   * @throws IllegalStateException if a name has already been set.
   *
   */
  @Override
  public void setName(String topicName) throws javax.jms.IllegalStateException {

    // The name can be replaced only while StringUtils.isEmpty holds for the current one. After
    // that it is fixed.
    if (StringUtils.isEmpty(this.topicName)) {
      this.topicName = topicName;
    } else {
      throw new javax.jms.IllegalStateException("Can not change a topic name once it has been set.");
    }
  }

  /**
   * Construct an Axon Topic with a specific name.
   *
   * @param topicName The name of the Axon Topics.
   * @throws InvalidDestinationException
   */
  public AxonTopic(String topicName) throws InvalidDestinationException {
    // This constructor requires a name, whereas the no-argument constructor leaves it unset.
    if (StringUtils.isEmpty(topicName)) {
      throw new InvalidDestinationException("A topic name is required for creation.");
    }
    this.topicName = topicName;
  }

  /**
   * Get the name of this Topic.
   *
   * @return The name for this Topic
   */
  @Override
  public String getTopicName() {
    return this.topicName;
  }

  @Override
  protected void buildFromProperties(Properties props) {
    buildFromProperties(props, TOPIC_NAME_PROP);
  }

  @Override
  protected void populateProperties(Properties props) {
    populateProperties(props, TOPIC_NAME_PROP, this.topicName);
  }

  @Override
  public String toString() {
    return "AxonTopic [topicName=" + this.topicName + "]";
  }
}
