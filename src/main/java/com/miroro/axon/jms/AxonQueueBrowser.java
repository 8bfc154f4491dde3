package com.miroro.axon.jms;

import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * Browses one queue across every active session of the owning session's context and merges the
 * results into a single enumeration.
 */
final class AxonQueueBrowser implements QueueBrowser
{
    private static final Logger LOG = Logger.Factory.getLogger();

    private final UUID id;
    private final AxonSession session;
    private final Queue queue;
    private final String messageSelector;
    private final List<QueueBrowser> activeQueueBrowsers = new ArrayList<QueueBrowser>();

    private boolean closed = false;

    /**
     * Basic constructor.
     * 
     * @param queue
     *            - The queue that will be browsed
     */
    public AxonQueueBrowser(AxonSession session, Queue queue) throws JMSException
    {
        // Validation runs before any field is set, so a null queue fails before an id is assigned.
        this.validateQueue(queue);
        this.id = UUID.randomUUID();
        this.session = session;
        this.queue = queue;
        // A null selector here tells init to create browsers without a selector.
        this.messageSelector = null;
    }

    /**
     * Basic constructor.
     * 
     * @param queue
     *            - The queue that will be browsed
     * @param messageSelector
     *            - The message selector filter that will be used to browse the
     *            queue
     */
    public AxonQueueBrowser(AxonSession session, Queue queue, String messageSelector) throws JMSException
    {
        this.validateQueue(queue);
        // This constructor refuses an empty selector; the two-argument constructor is the way to
        // browse without one.
        this.validateMessageSelector(messageSelector);
        this.id = UUID.randomUUID();
        this.session = session;
        this.queue = queue;
        this.messageSelector = messageSelector;
    }

    /**
     * Flag to show if the queue browser is closed or not.
     * 
     * @return true if the browser is closed, false if it is open.
     */
    boolean isClosed()
    {
        return closed;
    }

    /**
     * Test the AxonQueueBrowser state, if closed throw an exception.
     * 
     * @throws javax.jms.IllegalStateException
     *             - if the queue browser is closed
     */
    void handleState() throws javax.jms.IllegalStateException
    {
        if (this.isClosed())
        {
            throw new javax.jms.IllegalStateException("The queue browser is closed");
        }
    }

    /**
     * Test to make sure that the queue is not null.
     * 
     * @param queue
     * @throws javax.jms.IllegalStateException
     */
    private void validateQueue(Queue queue) throws javax.jms.IllegalStateException
    {
        if (queue == null)
        {
            throw new javax.jms.IllegalStateException(
                    "Unable to create a browser without a queue.");
        }
    }

    /**
     * Test to make sure that the messageSelector is not invalid.
     * 
     * @param messageSelector
     * @throws InvalidSelectorException
     */
    private void validateMessageSelector(String messageSelector) throws InvalidSelectorException
    {
        if (StringUtils.isEmpty(messageSelector))
        {
            throw new InvalidSelectorException(
                    "Invalid message selector, please validate. " + 
                    "If a message selector is not required, use another factory method.");
        }
    }

    /**
     * Initialize the queues that will be used for this browser.
     * 
     * @throws JMSException
     */
    void init() throws JMSException
    {
        // One underlying browser is created per active session, each on a queue with the same name
        // as this one.
        handleState();
        for (Session s : session.getSessionContext().getActiveSessions())
        {
            if( StringUtils.isEmpty(messageSelector) )
            {
                this.activeQueueBrowsers.add(s.createBrowser(s.createQueue(queue.getQueueName())));
            }
            else
            {
                this.activeQueueBrowsers.add( s.createBrowser( s.createQueue(queue.getQueueName()), messageSelector ) );
            }
        }
    }

    /**
     * Synchronized so that closing and rebuilding the browser list is not interleaved with another
     * reInit.
     */
    final synchronized void reInit() throws JMSException
    {
        for (QueueBrowser qb : activeQueueBrowsers)
        {
            try
            {
                qb.close();
            }
            catch (JMSException jmse)
            {
                // Only logged, the browsers are reset below
                LOG.debugPrintf("Failed to close the queue browser.", jmse);
            }
        }
        // The list is cleared even when some closes failed, so init never adds duplicates on top
        // of old browsers.
        activeQueueBrowsers.clear();

        // Throws IllegalStateException if this browser has already been closed.
        this.init();
    }

    /**
     * Get the id of the queue browser, used for map tracking in the session.
     * 
     * @return the id of the browser session.
     */
    UUID getId()
    {
        return this.id;
    }

    @Override
    public void close() throws JMSException
    {
        // A second close does nothing. If an underlying close throws, the browser stays open and
        // is not removed from the session.
        if (!isClosed())
        {
            for (QueueBrowser qb : activeQueueBrowsers)
            {
                qb.close();
            }
            session.removeQueueBrowser(id);
            closed = true;
        }
    }

    @Override
    public Enumeration getEnumeration() throws JMSException
    {
        this.handleState();
        
        // Every underlying enumeration is read to the end into one list, so the full contents are
        // held in memory and the order follows the session list.
        List<Object> out = new ArrayList<Object>();

        for (QueueBrowser qb : activeQueueBrowsers)
        {
            Enumeration e = qb.getEnumeration();
            while (e.hasMoreElements())
            {
                out.add(e.nextElement());
            }
        }
        
        return Collections.enumeration(out);
    }

    @Override
    public String getMessageSelector() throws JMSException
    {
        return messageSelector;
    }

    @Override
    public Queue getQueue() throws JMSException
    {
        return queue;
    }
}
