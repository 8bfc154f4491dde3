package com.miroro.axon.jms;

import com.miroro.axon.utils.MessagePriorityComparator;
import com.miroro.platform.logmon.Logger;

import static com.miroro.platform.logmon.LogVar.with;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Buffers messages handed to a session and delivers them when the session runs, either to a
 * session level listener or spread over the consumers' listeners. The cache is a plain
 * PriorityQueue with no locking, so accept and start must not run at the same time.
 */
public class AxonSessionMessageDispatcher {

    private static final Logger LOG = Logger.Factory.getLogger() ;

    /**
     * Messages leave in the order set by the priority comparator, not in arrival order; 10 is only
     * the initial capacity.
     */
    private PriorityQueue<Message> messageCache = new PriorityQueue<Message>(10, new MessagePriorityComparator(false));

    private  AxonSession session ;

    private MessageListener messageListener ;

    private Boolean dispatchedBySessionPool = Boolean.FALSE;

    AxonSessionMessageDispatcher(AxonSession session) {
        this.session = session ;
    }

    /**
     * Returns true if session dispatch the messages directly to messagelistener
     *
     * @return is  dispatched by session pool ?
     */
    boolean isDispatchedBySessionPool(){
        return dispatchedBySessionPool ;
    }

    /**
     * Sets message listener for the session
     *
     * @param messageListener the session level listener, or null to dispatch to the consumers' listeners
     */
    void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener ;
        if(messageListener != null){
            dispatchedBySessionPool = true ;
        }else {
            dispatchedBySessionPool = false ;
        }

    }

    /**
     * get message listener
     *
     * @return the session level message listener
     */
    MessageListener getMessageListener(){
        return messageListener ;
    }

    /**
     * Adds a message to the 'run' queue.
     *
     * @param message the message to queue
     * @return true if the message was queued
     */
    boolean accept(Message message ) {

        // Null messages are rejected here because PriorityQueue does not allow null elements.
        if(message !=null ) {
            return messageCache.add(message);
        }

        return false ;

    }

    /**
     * Executes the messages from the 'run' queue.
     * With a session level listener all messages go to it, otherwise they are
     * dispatched to the consumers' listeners in round robin mode.
     */
    void start(){

        try
        {

            if(dispatchedBySessionPool){
                while(!messageCache.isEmpty()){
                    Message message = messageCache.poll() ;
                    try {
                        messageListener.onMessage(message);
                    }
                    catch(RuntimeException ex){
                        // A listener that fails on one message still gets the rest.
                        LOG.error("Failed to execute session.run", with("exception", ex));
                    }
                }
            }
            else {
                // The consumer listeners are snapshotted once per run; listeners set on consumers
                // during delivery are not used until the next run.
                List<MessageListener> listeners = new ArrayList<MessageListener>() ;
                for (Map.Entry<UUID, AxonMessageConsumer> consumerEntry : session.getMessageConsumers().entrySet()) {
                    AxonMessageConsumer consumer = consumerEntry.getValue() ;
                    if(consumer.getMessageListener() != null){
                        listeners.add(consumer.getMessageListener()) ;
                    }
                }
                if(!listeners.isEmpty()){
                    int listenerIndex = 0 ;
                    while(!messageCache.isEmpty()){
                        Message message = messageCache.poll() ;
                        // Example with listeners A, B and five queued messages: A gets 1, 3 and 5,
                        // B gets 2 and 4.
                        try {
                            listeners.get(listenerIndex++).onMessage(message);
                        }
                        catch(RuntimeException ex){
                            LOG.error("Failed to execute session.run", with("exception", ex));
                        }
                        if(listenerIndex >= listeners.size()){
                            listenerIndex = 0 ;
                        }
                    }
                }
                else {
                    LOG.warn("no listeners to process the message");
                }
            }
        }
        catch(Exception ex){
            LOG.error("Failed to execute session.run", with("exception", ex));
        }
        finally{
            // The cache is always emptied, so messages left when no listener exists are dropped,
            // not kept for the next run.
            messageCache.clear();
        }

    }

    void close(){
        messageCache.clear();
        dispatchedBySessionPool = false ;
        messageListener = null ;
    }

    public PriorityQueue<Message> getMessageCache() {
        return messageCache;
    }

    public AxonSession getSession() {
        return session;
    }

    public Boolean getDispatchedBySessionPool() {
        return dispatchedBySessionPool;
    }
}
