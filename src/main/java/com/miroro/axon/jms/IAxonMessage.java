package com.miroro.axon.jms;

import javax.jms.Message;

/**
 * The {@link Message} interface for Axon transport
 */
interface IAxonMessage extends Message {

    /**
     * Set the current native message for operations relating to the message (e.g. headers)
     */
    void setNativeMessage(final Message message);

    /**
     * @return true if message is acknowledged
     */
    boolean isAcknowledged();
}
