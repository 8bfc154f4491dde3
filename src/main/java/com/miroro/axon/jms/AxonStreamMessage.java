/*
 * Holds a JMS stream message body as a series of type-tagged values in an in-memory buffer,
 * written in order and read back in the same order. Write methods create the buffer on first use
 * through initializeWriting and append each value with MarshallingSupport. reset() turns the
 * buffer into content and makes the body read-only, after which read methods open a
 * DataInputStream over content on first use. Each reader marks the stream, reads the marker and
 * converts where the allowed conversions permit; on a null or wrong marker it rewinds, so another
 * read method can still take the value. clearBody returns the message to an empty, writable state.
 */
package com.miroro.axon.jms;

import com.miroro.platform.logmon.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

import org.apache.activemq.util.ByteSequence;
import org.apache.activemq.util.MarshallingSupport;

/**
 * Stream message body. Every value is preceded by a one-byte type marker
 * written through MarshallingSupport: 0 null, 1 boolean, 2 byte, 3 char,
 * 4 short, 5 int, 6 long, 7 double, 8 float, 9 string, 10 byte array,
 * 13 big string.
 */
public class AxonStreamMessage extends AbstractAxonMessage implements IAxonMessage, StreamMessage {

  private final static Logger LOG = Logger.Factory.getLogger();

  private static final String ERR_MSG_EOD = "reached end of data";


  private static final String ERR_MSG_DATA_CVN_BOOLEAN = "Cannot convert NULL value to boolean";
  private static final String ERR_MSG_DATA_RESET = "Unable to reset the datastream";

  /**
   * Write-side streams; they are non-null only between the first write and the next reset or
   * clearBody, and storeContent drops them once their bytes are copied into content.
   */
  private transient DataOutputStream dataOut;
  private transient ByteArrayOutputStream bytesOut;
  /**
   * Read cursor over content, created by the first read after reset; its position is the position
   * of the next value, so every read method advances the same stream.
   */
  private transient DataInputStream dataIn;
  /**
   * State of a byte array being read in pieces by readBytes: -1 means no array is in progress, a
   * positive value counts the bytes still unread, and 0 means the array is used up, so the next
   * readBytes returns -1 and sets it back to -1.
   */
  private transient int remainingBytes = -1;

  /**
   * False while writing and true after reset; checkReadOnlyBody and checkWriteOnlyBody test it so
   * each side throws when the body is in the other mode.
   */
  private boolean readOnlyBody;
  /**
   * Bytes frozen by storeContent; null when nothing was written before reset, which
   * initializeReading treats as an empty body.
   */
  private ByteSequence content;

  /**
   * Drops the buffer, the reader and the content and goes back to write mode, so the next write
   * starts a fresh buffer and a read before reset throws MessageNotReadableException.
   */
  @Override
  public void clearBody() throws JMSException {
    this.dataOut = null;
    this.dataIn = null;
    this.bytesOut = null;
    this.remainingBytes = -1;
    this.readOnlyBody = false;
    this.content = null;
  }

  /**
   * Accepts a boolean marker or a string marker; the string goes through Boolean.valueOf, so
   * "TRUE" gives true and any other text, such as "yes", gives false instead of failing.
   */
  @Override
  public boolean readBoolean() throws JMSException {
    initializeReading();
    try {
      // The mark sits before the marker byte, so reset() puts the marker back and the value is
      // left unread.
      dataIn.mark(10);
      int type = dataIn.read();
      // read() returns -1 only when every byte of the body has been consumed.
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.BOOLEAN_TYPE) {
        return dataIn.readBoolean();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Boolean.valueOf(dataIn.readUTF());
      } else if (type == MarshallingSupport.NULL) {
        // A null value is rewound and refused, so readObject or readString can still take it and
        // return null.
        dataIn.reset();
        throw new JMSException(ERR_MSG_DATA_CVN_BOOLEAN);
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a boolean type");
      }
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  /**
   * Accepts a byte marker or a string parsed by Byte.valueOf; a string out of range, such as
   * "300", throws NumberFormatException.
   */
  @Override
  public byte readByte() throws JMSException {
    initializeReading();
    try {
      dataIn.mark(10);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Byte.valueOf(dataIn.readUTF()).byteValue();
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to byte.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a byte type");
      }
    } catch (NumberFormatException mfe) {
      // Rewinds to the marker so the value that failed to parse stays readable by another method;
      // a failing rewind is only logged, and the original NumberFormatException is passed on
      // unwrapped.
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public int readBytes(byte[] value) throws JMSException {
    // Reads a byte array in pieces across calls. Example: a 10-byte array read with a 4-byte
    // buffer returns 4 (6 left), 4 (2 left), then 2 with remainingBytes set to 0, and a fourth
    // call returns -1 and clears the state so the next call starts the next value.
    initializeReading();
    try {
      // Checked before any byte is read, so a null buffer leaves the stream where it was.
      if (value == null) {
        throw new JMSException("null values");
      }
      // Only at the start of a new array are the marker and the four-byte length read; later calls
      // resume from remainingBytes.
      if (this.remainingBytes == -1) {
        dataIn.mark(value.length + 1);
        int type = dataIn.read();
        if (type == -1) {
          throw new MessageEOFException(ERR_MSG_EOD);
        }
        if (type != MarshallingSupport.BYTE_ARRAY_TYPE) {
          // The marker is left unread, so another read method can still take the value.
          dataIn.reset();
          throw new MessageFormatException("Not a byte array");
        }
        int len = dataIn.readInt();
        // The marker and length have been read at this point and remainingBytes stays -1.
        if (len < 0) {
          throw new MessageFormatException("Invalid byte array length: " + len);
        }
        this.remainingBytes = len;
      } else if (this.remainingBytes == 0) {
        this.remainingBytes = -1;
        return -1;
      }
      // The buffer fits inside what is left, so it is filled completely; readFully throws
      // EOFException if the body ends early.
      if (value.length <= this.remainingBytes) {
        // small buffer
        this.remainingBytes -= value.length;
        dataIn.readFully(value);
        return value.length;
      } else {
        // big buffer
        int rc = dataIn.read(value, 0, this.remainingBytes);
        this.remainingBytes = 0;
        return rc;
      }
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public char readChar() throws JMSException {
    // Only a char marker is accepted; unlike the numeric readers, a string value is not converted.
    initializeReading();
    try {
      dataIn.mark(Character.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.CHAR_TYPE) {
        return dataIn.readChar();
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to char.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a char type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public double readDouble() throws JMSException {
    // Accepts a double, a float widened to double, or a string parsed by Double.valueOf, such as
    // "1.5".
    initializeReading();
    try {
      dataIn.mark(Double.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.DOUBLE_TYPE) {
        return dataIn.readDouble();
      } else if (type == MarshallingSupport.FLOAT_TYPE) {
        return dataIn.readFloat();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Double.valueOf(dataIn.readUTF());
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to double.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a double type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public float readFloat() throws JMSException {
    // Accepts a float or a string parsed by Float.valueOf; a double marker is refused, since
    // narrowing could lose precision.
    initializeReading();
    try {
      dataIn.mark(Float.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.FLOAT_TYPE) {
        return dataIn.readFloat();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Float.valueOf(dataIn.readUTF());
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to float.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a float type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public int readInt() throws JMSException {
    // Accepts an int, or a short or byte widened to int, or a string parsed with Integer.parseInt,
    // so "12" gives 12 and "1.5" throws NumberFormatException after a rewind.
    initializeReading();
    try {
      dataIn.mark(Integer.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.INTEGER_TYPE) {
        return dataIn.readInt();
      } else if (type == MarshallingSupport.SHORT_TYPE) {
        return dataIn.readShort();
      } else if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Integer.parseInt(dataIn.readUTF());
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to int.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not an int type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public long readLong() throws JMSException {
    // Same widening as readInt with a long marker added; a string is parsed with Long.parseLong.
    initializeReading();
    try {
      dataIn.mark(Long.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.LONG_TYPE) {
        return dataIn.readLong();
      } else if (type == MarshallingSupport.INTEGER_TYPE) {
        return dataIn.readInt();
      } else if (type == MarshallingSupport.SHORT_TYPE) {
        return dataIn.readShort();
      } else if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Long.parseLong(dataIn.readUTF());
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to long.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a long type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.jms.StreamMessage#readObject()
   */
  @Override
  public Object readObject() throws JMSException {
    // Returns each value boxed in the wrapper of its written type, so a short comes back as a
    // Short, not an Integer; a null marker returns null instead of throwing.
    initializeReading();
    try {
      dataIn.mark(Long.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.NULL) {
        // A big string marker carries text read with MarshallingSupport.readUTF8, used for strings
        // too long for readUTF's length field.
        return null;
      } else if (type == MarshallingSupport.BIG_STRING_TYPE) {
        return MarshallingSupport.readUTF8(dataIn);
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return dataIn.readUTF();
      } else if (type == MarshallingSupport.LONG_TYPE) {
        return dataIn.readLong();
      } else if (type == MarshallingSupport.INTEGER_TYPE) {
        return dataIn.readInt();
      } else if (type == MarshallingSupport.SHORT_TYPE) {
        return dataIn.readShort();
      } else if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte();
      } else if (type == MarshallingSupport.FLOAT_TYPE) {
        return new Float(dataIn.readFloat());
      } else if (type == MarshallingSupport.DOUBLE_TYPE) {
        return new Double(dataIn.readDouble());
      } else if (type == MarshallingSupport.BOOLEAN_TYPE) {
        return dataIn.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
      } else if (type == MarshallingSupport.CHAR_TYPE) {
        return dataIn.readChar();
      } else if (type == MarshallingSupport.BYTE_ARRAY_TYPE) {
        int len = dataIn.readInt();
        if (len < 0) {
          throw new MessageFormatException("Invalid byte array length: " + len);
        }
        // The length is checked against the bytes left before allocating, so a length larger than
        // the rest of the body raises an end-of-data error instead of allocating a large array.
        if (len > dataIn.available()) {
          throw new EOFException(ERR_MSG_EOD);
        }
        byte[] value = new byte[len];
        dataIn.readFully(value);
        return value;
      } else {
        // Any marker not handled above is rewound and refused.
        dataIn.reset();
        throw new MessageFormatException("unknown type");
      }

    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      throw mfe;
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public short readShort() throws JMSException {
    // Accepts a short, a byte widened to short, or a string parsed by Short.valueOf.
    initializeReading();
    try {
      dataIn.mark(Short.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }
      if (type == MarshallingSupport.SHORT_TYPE) {
        return dataIn.readShort();
      } else if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte();
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return Short.valueOf(dataIn.readUTF()).shortValue();
      } else if (type == MarshallingSupport.NULL) {
        dataIn.reset();
        throw new JMSException("Cannot convert NULL value to short.");
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a short type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn(ERR_MSG_DATA_RESET + ioe.getMessage());
      }
      // Unlike the other numeric readers, a string that fails to parse is wrapped in
      // AxonJMSException instead of being passed on as NumberFormatException.
      throw new AxonJMSException(mfe);
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public String readString() throws JMSException {
    // Turns every scalar type into its text form, such as int 42 into "42" or boolean true into
    // "true"; a null marker returns null, and a byte array falls through to the refusal at the
    // end.
    initializeReading();
    try {
      dataIn.mark(Long.SIZE + 1);
      int type = dataIn.read();
      if (type == -1) {
        throw new MessageEOFException(ERR_MSG_EOD);
      }

      if (type == MarshallingSupport.NULL) {
        return null;
      } else if (type == MarshallingSupport.BIG_STRING_TYPE) {
        return MarshallingSupport.readUTF8(dataIn);
      } else if (type == MarshallingSupport.STRING_TYPE) {
        return dataIn.readUTF();
      } else if (type == MarshallingSupport.LONG_TYPE) {
        return dataIn.readLong() + "";
      } else if (type == MarshallingSupport.INTEGER_TYPE) {
        return dataIn.readInt() + "";
      } else if (type == MarshallingSupport.SHORT_TYPE) {
        return dataIn.readShort() + "";
      } else if (type == MarshallingSupport.BYTE_TYPE) {
        return dataIn.readByte() + "";
      } else if (type == MarshallingSupport.FLOAT_TYPE) {
        return dataIn.readFloat() + "";
      } else if (type == MarshallingSupport.DOUBLE_TYPE) {
        return dataIn.readDouble() + "";
      } else if (type == MarshallingSupport.BOOLEAN_TYPE) {
        return (dataIn.readBoolean() ? Boolean.TRUE : Boolean.FALSE).toString();
      } else if (type == MarshallingSupport.CHAR_TYPE) {
        return dataIn.readChar() + "";
      } else {
        dataIn.reset();
        throw new MessageFormatException(" not a String type");
      }
    } catch (NumberFormatException mfe) {
      try {
        dataIn.reset();
      } catch (IOException ioe) {
        LOG.warn("failed to reset the datastream " + ioe.getMessage());
      }
      throw new AxonJMSException(mfe);
    } catch (EOFException e) {
      throw new AxonJMSException(e);
    } catch (IOException e) {
      throw new AxonJMSException(e);
    }
  }

  @Override
  public void reset() throws JMSException {
    // storeContent must run before the streams are cleared, or the bytes written would be lost.
    // With no writes since the last reset, content is kept, and clearing dataIn makes reading
    // start again from the first value.
    storeContent();
    this.bytesOut = null;
    this.dataIn = null;
    this.dataOut = null;
    this.remainingBytes = -1;
    setReadOnlyBody(true);
  }

  /**
   * Like every writer here, initializeWriting throws MessageNotWriteableException after reset, and
   * the marshal call writes the type marker before the value.
   */
  @Override
  public void writeBoolean(boolean value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalBoolean(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeByte(byte value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalByte(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }

  }

  @Override
  public void writeBytes(byte[] value) throws JMSException {
    // Writes the whole array as one byte array value, which readBytes or readObject read back.
    writeBytes(value, 0, value.length);
  }

  @Override
  public void writeBytes(byte[] value, int offset, int length) throws JMSException {
    initializeWriting();
    try {
      // Only the slice from offset for length bytes is written, with length as the stored array
      // length.
      MarshallingSupport.marshalByteArray(dataOut, value, offset, length);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeChar(char value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalChar(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeDouble(double value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalDouble(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeFloat(float value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalFloat(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeInt(int value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalInt(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeLong(long value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalLong(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeObject(Object value) throws JMSException {
    // The read-only check runs before the type is examined, so a read-only body throws
    // MessageNotWriteableException even for an unsupported type.
    initializeWriting();
    // Each supported wrapper is routed to its typed writer, so writeObject(Integer 5) and
    // writeInt(5) give the same bytes; null gets a null marker, and any other class throws
    // MessageFormatException.
    if (value == null) {
      try {
        MarshallingSupport.marshalNull(dataOut);
      } catch (IOException ioe) {
        throw new AxonJMSException(ioe);
      }
    } else if (value instanceof String) {
      writeString(value.toString());
    } else if (value instanceof Character) {
      writeChar(((Character) value).charValue());
    } else if (value instanceof Boolean) {
      writeBoolean(((Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      writeByte(((Byte) value).byteValue());
    } else if (value instanceof Short) {
      writeShort(((Short) value).shortValue());
    } else if (value instanceof Integer) {
      writeInt(((Integer) value).intValue());
    } else if (value instanceof Float) {
      writeFloat(((Float) value).floatValue());
    } else if (value instanceof Double) {
      writeDouble(((Double) value).doubleValue());
    } else if (value instanceof byte[]) {
      writeBytes((byte[]) value);
    } else if (value instanceof Long) {
      writeLong(((Long) value).longValue());
    } else {
      throw new MessageFormatException("Unsupported Object type: " + value.getClass());
    }
  }

  @Override
  public void writeShort(short value) throws JMSException {
    initializeWriting();
    try {
      MarshallingSupport.marshalShort(dataOut, value);
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  @Override
  public void writeString(String value) throws JMSException {
    initializeWriting();
    try {
      // A null string is stored as a null marker, so readString and readObject return null for it
      // while the numeric readers refuse it.
      if (value == null) {
        MarshallingSupport.marshalNull(dataOut);
      } else {
        MarshallingSupport.marshalString(dataOut, value);
      }
    } catch (IOException ioe) {
      throw new AxonJMSException(ioe);
    }
  }

  /**
   * The buffer is created once per write phase with a starting capacity of 1024 bytes, which grows
   * as needed; later writes append to it until reset hands its bytes to storeContent.
   */
  private void initializeWriting() throws MessageNotWriteableException {
    checkReadOnlyBody();
    if (dataOut == null) {
      this.bytesOut = new ByteArrayOutputStream(1024);
      this.dataOut = new DataOutputStream(this.bytesOut);
    }
  }

  /**
   * Used by the readers; it throws until reset has switched the body to read-only.
   */
  protected void checkWriteOnlyBody() throws MessageNotReadableException {
    if (!readOnlyBody) {
      throw new MessageNotReadableException("Message body is write-only");
    }
  }

  /**
   * Used by the writers; it throws once reset has switched the body to read-only.
   */
  protected void checkReadOnlyBody() throws MessageNotWriteableException {
    if (readOnlyBody) {
      throw new MessageNotWriteableException("Message body is read-only");
    }
  }

  private void initializeReading() throws MessageNotReadableException {
    checkWriteOnlyBody();
    // The reader is built once per read phase; reset and clearBody set it to null, so the next
    // read starts again from the first byte.
    if (this.dataIn == null) {
      ByteSequence data = getContent();
      if (data == null) {
        // A body with no content is read as zero bytes, so the first read gets -1 and throws
        // MessageEOFException.
        data = new ByteSequence(new byte[0], 0, 0);
      }
      // The stream covers only the offset and length range of the sequence, not the whole backing
      // array.
      this.dataIn = new DataInputStream(new ByteArrayInputStream(data.getData(), data.getOffset(), data.getLength()));
    }
  }

  private void setReadOnlyBody(boolean readOnlyBody) {
    this.readOnlyBody = readOnlyBody;
  }

  private void storeContent() throws JMSException {
    // Runs only when something was written since the last reset; otherwise the earlier content is
    // left as it is.
    if (dataOut != null) {
      try {
        // Closing flushes the DataOutputStream into bytesOut before its bytes are copied.
        this.dataOut.close();
        setContent(new ByteSequence(bytesOut.toByteArray(), 0, bytesOut.toByteArray().length));
        bytesOut = null;
        dataOut = null;
      } catch (IOException ioe) {
        throw new AxonJMSException(ioe);
      }
    }
  }

  private void setContent(ByteSequence content) {
    this.content = content;
  }

  private ByteSequence getContent() {
    return this.content;
  }

  @Override
  public <T> T getBody(Class<T> c) throws JMSException {
    // Returns null for a body that has no content; any body with content throws, whatever class is
    // asked for.
    if (this.content == null) {
      return null;
    }
    throw new MessageFormatException("GetBody not supported for StreamMessage");
  }

  @Override
  public boolean isBodyAssignableTo(Class c) throws JMSException {
    // Returns false for every class, in line with getBody refusing any body that has content.
    return false;
  }
}
