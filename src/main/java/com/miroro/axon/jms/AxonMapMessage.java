package com.miroro.axon.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;

/**
 * MapMessage body kept as typed AxonMessageProperty entries. Typed getters read a value back only
 * under the exact type it was written with, and do no conversion.
 */
final class AxonMapMessage extends AbstractAxonMessage implements IAxonMessage, MapMessage {

  /**
   * The message map needs to be maintained internally since it can be altered. The mapProperties
   * is allocated once and persists.
   */
  private final Map<String, AxonMessageProperty> mapProperties = new HashMap<>();

  /**
   * Verify that the map message has a property that can be read by the methods defined in the
   * MapMessage class. If the the property does not exist or the property is not the correct type
   * an exception will be thrown.
   *
   * @param mapProperties The map properties map to look through.
   * @param type The type that the property should resolve to.
   * @param key The key of the messages in the map.
   * @throws JMSException If either the property does not exist or the property is not the correct
   * type an exception will be thrown.
   */
  private static void validateReadableMapProperty(final Map<String, AxonMessageProperty> mapProperties,
                                                  final AxonMessageProperty.Type type, final String key) throws JMSException {
    // A missing key raises MessageNotReadableException, not the null or default value a lenient
    // reader might expect.
    if (!mapProperties.containsKey(key)) {
      throw new MessageNotReadableException("The property you have requested does not exist.");
    }

    final AxonMessageProperty prop = mapProperties.get(key);

    // An exact type match is required: a value stored with setInt cannot be read with getLong, and
    // a value stored with setString cannot be read with getInt.
    if (!prop.isType(type)) {
      throw new MessageFormatException("The property can not be converted to the requested type.");
    }
  }

  /**
   * Getter for internal properties of the map message.
   *
   * @param key The key to look up in the map.
   * @return Returns the message map property associated with the key.
   */
  AxonMessageProperty getMapMessagePropertyByKey(String key) {
    return mapProperties.get(key);
  }

  @Override
  public boolean getBoolean(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.BOOLEAN, key);

    return (Boolean) mapProperties.get(key).getValue();
  }

  @Override
  public byte getByte(String key) throws JMSException {

    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.BYTE, key);

    return (Byte) mapProperties.get(key).getValue();
  }

  @Override
  public byte[] getBytes(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.BYTE_ARRAY, key);

    // Returns the stored array itself, not a copy, so a caller who changes it changes the message
    // body.
    return (byte[]) mapProperties.get(key).getValue();
  }

  @Override
  public char getChar(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.CHAR, key);

    return (Character) mapProperties.get(key).getValue();
  }

  @Override
  public double getDouble(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.DOUBLE, key);

    return (Double) mapProperties.get(key).getValue();
  }

  @Override
  public float getFloat(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.FLOAT, key);

    return (Float) mapProperties.get(key).getValue();
  }

  @Override
  public int getInt(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.INTEGER, key);

    return (Integer) mapProperties.get(key).getValue();
  }

  @Override
  public long getLong(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.LONG, key);

    return (Long) mapProperties.get(key).getValue();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Enumeration getMapNames() throws JMSException {
    // A view over the live key set, so writing to the map while enumerating it may fail.
    return Collections.enumeration(mapProperties.keySet());
  }

  @Override
  public Object getObject(String key) throws JMSException {
    // Any stored type is returned unchecked. A key that exists but holds null gives null.
    if (mapProperties.containsKey(key)) {

      return mapProperties.get(key).getValue();
    } else {
      throw new MessageNotReadableException("The property you have requested is not of the valid: (" + key + ")");
    }
  }

  @Override
  public short getShort(String key) throws JMSException {
    validateReadableMapProperty(mapProperties, AxonMessageProperty.Type.SHORT, key);

    return (Short) mapProperties.get(key).getValue();
  }

  @Override
  public String getString(String key) throws JMSException {
    if (mapProperties.containsKey(key)) {

      // Converts any stored type with toString, unlike the strict typed getters. A key that holds
      // null gives null.
      return Objects.toString(mapProperties.get(key).getValue(), null);
    } else {
      throw new MessageNotReadableException("The property you have requested is not of the valid: (" + key + ")");
    }
  }

  @Override
  public boolean itemExists(String key) throws JMSException {
    return mapProperties.containsKey(key);
  }

  @Override
  public void setBoolean(String key, boolean value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.BOOLEAN, value));
  }

  @Override
  public void setByte(String key, byte value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.BYTE, value));
  }

  @Override
  public void setBytes(String key, byte[] value) throws JMSException {

    validateWritableProperty();

    // Copies the array so later changes by the caller do not alter the message. A null value
    // throws NullPointerException.
    final byte[] copiedValue = Arrays.copyOf(value, value.length);

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.BYTE_ARRAY, copiedValue));
  }

  @Override
  public void setBytes(String key, byte[] value, int offset, int length) throws JMSException {

    validateWritableProperty();

    // Stores length bytes from offset. For example offset=2, length=5 stores five bytes.
    final byte[] copiedValue = Arrays.copyOfRange(value, offset, offset + length);

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.BYTE_ARRAY, copiedValue));
  }

  @Override
  public void setChar(String key, char value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.CHAR, value));
  }

  @Override
  public void setDouble(String key, double value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.DOUBLE, value));
  }

  @Override
  public void setFloat(String key, float value) throws JMSException {
    validateWritableProperty();
    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.FLOAT, value));
  }

  @Override
  public void setInt(String key, int value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.INTEGER, value));
  }

  @Override
  public void setLong(String key, long value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.LONG, value));
  }

  @Override
  public void setObject(String key, Object value) throws JMSException {
    validateWritableProperty();

    // The value is stored as OBJECT, so it can be read only through getObject or getString. Every
    // typed getter rejects it.
    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.OBJECT, value));
  }

  @Override
  public void setShort(String key, short value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.SHORT, value));
  }

  @Override
  public void setString(String key, String value) throws JMSException {
    validateWritableProperty();

    mapProperties.put(key, new AxonMessageProperty(AxonMessageProperty.Type.STRING, value));
  }

  @Override
  public void clearBody() throws JMSException {
    // No writability check is made, and the map is emptied even if the message is read-only.
    mapProperties.clear();
  }

  @Override
  public <T> T getBody(Class<T> aClass) throws JMSException {
    // An empty map gives null before the class is checked, so an incompatible class is not
    // rejected when the body is empty.
    if(mapProperties.isEmpty()) {
      return null;
    }

    if (isBodyAssignableTo(aClass)) {
      // Builds a new plain map, so changes to the result do not affect the message.
      final Map<String, Object> bodyMap = new HashMap<>();

      for (Map.Entry<String, AxonMessageProperty> messageBodyEntry : mapProperties.entrySet()) {
        bodyMap.put(messageBodyEntry.getKey(), messageBodyEntry.getValue().getValue());
      }

      return (T) bodyMap;
    } else {
      throw new MessageFormatException(getBodyFailureMessage(aClass, Map.class));
    }
  }

  @Override
  public boolean isBodyAssignableTo(Class aClass) throws JMSException {
    // True for Map and its supertypes, such as Object. False for HashMap, since the check runs
    // against the Map interface.
    return aClass.isAssignableFrom(Map.class);
  }
}
