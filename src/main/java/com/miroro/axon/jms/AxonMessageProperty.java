package com.miroro.axon.jms;

/**
 * A typed value of a message property or of a map message's body: the value together with the
 * type under which it was set, so that it is read back only as that type.
 */
final class AxonMessageProperty {

	/**
	 * The types a value can be set as.
	 */
	enum Type {
		BOOLEAN, BYTE, BYTE_ARRAY, CHAR, DOUBLE, FLOAT, INTEGER, LONG, OBJECT, SHORT, STRING
	}

	private final Type type;

	private final Object value;

	AxonMessageProperty(final Type type, final Object value) {
		this.type = type;
		this.value = value;
	}

	Type getType() {
		return this.type;
	}

	Object getValue() {
		return this.value;
	}

	/**
	 * Identity comparison is exact for enum constants. A property made with a null type matches
	 * only a null argument.
	 */
	boolean isType(final Type type) {
		return this.type == type;
	}
}
