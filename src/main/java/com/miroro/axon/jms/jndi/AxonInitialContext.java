/*
 * Implements a JNDI Context whose bindings sit in one flat in-memory map keyed by the whole name
 * string. Names are never split, so "a/b" is a single key and lookup does not step into
 * subcontexts. A context is filled either from a map or from configuration loaded through
 * cloudName and configName. In both cases init clears the bindings, binds each entry and then
 * locks the context, after which bind and addToEnvironment are refused but rebind, rename, unbind,
 * destroySubcontext and removeFromEnvironment still make changes. A static cache lets the factory
 * hand out one context per name until close takes it out. Subcontexts keep a link to their parent,
 * which getNameInNamespace uses.
 */
package com.miroro.axon.jms.jndi;

import com.miroro.axon.IConfigurable;
import com.miroro.axon.config.AxonConfigurationProperties;
import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.config.builder.AxonNamingCloudConfigurationInitialContextBuilder;
import com.miroro.axon.jms.AxonConfigurationUtil;
import com.miroro.axon.jms.AxonJMSException;
import com.miroro.axon.jms.referenceable.AxonJNDIBase;
import com.miroro.axon.utils.AxonVersionUtil;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.Configuration;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.SizeLimitExceededException;
import javax.naming.spi.NamingManager;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("rawtypes")
public class AxonInitialContext extends AxonJNDIBase implements Context,
        IConfigurable {

    private static final Logger LOGGER = Logger.Factory.getLogger();
    private static final String ERROR_NAME_ALREADY_BOUND = "Name already bound";
    private static final String ERROR_NAME = "Name can't be null";
    private static final String ERROR_NAME_PREFIX = "Prefix can't be null";
    private static final String ERROR_NOT_FOUND = " not found";
    private static final String ERROR_BINDING_NAME = "Binding name ";

    /**
     * Static, so it is shared by every context. A second context cached under the same name
     * replaces the first.
     */
    private final static Map<String, AxonInitialContext> CONTEXT_CACHE = new ConcurrentHashMap<>();

    public static void cacheContext(AxonInitialContext context) {
        // Caches under the name the context has at this moment. close clears the name only after
        // removing the entry.
        CONTEXT_CACHE.put(context.getName(), context);
    }

    public static AxonInitialContext getCachedContext(String name) {
        return CONTEXT_CACHE.get(name);
    }

    public static AxonInitialContext removeCachedContext(String name) {
        return CONTEXT_CACHE.remove(name);
    }

    private final AxonNameParser nameParser = new AxonNameParser();
    /**
     * ConcurrentHashMap takes no null keys or values, so the bind and rebind paths reject nulls
     * before touching it.
     */
    private final Map<String, Object> bindings = new ConcurrentHashMap<>();
    /**
     * Empty until setContextName runs. The no-argument constructor leaves it empty.
     */
    private String name = "";
    private Properties namingProperties;
    private final Hashtable environment = new Hashtable();
    /**
     * Set only by createSubcontext, and used to walk upward when building the full name.
     */
    private AxonInitialContext parent;
    private final AtomicBoolean isLocked = new AtomicBoolean(false);
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * bind throws only when the size is already greater than 1000. So with 1000 entries a bind
     * still succeeds and makes 1001, and the next bind throws.
     */
    private final AtomicLong contextSize = new AtomicLong(1000);
    private String cloudName;
    private String configName;
    private Configuration scmConfiguration;
    
    public AxonInitialContext() {
    }

    /**
     * Loads no configuration and leaves namingProperties null. createSubcontext builds contexts
     * this way.
     */
    public AxonInitialContext(String contextName, Hashtable environment) throws NamingException {
        this.configName = AxonNamingConfigurationProperties.MAAS_JNDI_CONFIG;
        if(environment!=null) {
            this.environment.putAll(environment);
        }
        setContextName(contextName);
    }

    /**
     * Any failure while loading configuration becomes AxonNoInitialContextException, so
     * construction fails instead of leaving an empty context.
     */
    public AxonInitialContext(String contextName, Properties namingProperties, Hashtable environment) throws NamingException {
        this.configName = AxonNamingConfigurationProperties.MAAS_JNDI_CONFIG;
        setContextName(contextName);
        setNamingProperties(namingProperties);
        if (environment !=null) {
            this.environment.putAll(environment);
        }
        try {
            initializeSCMConfiguration();
        }
        catch (Exception jmse) {
            throw new AxonNoInitialContextException(jmse);
        }
        
    }


    public AxonInitialContext(String contextName, Map<String, Object> bindings, Properties namingProperties,
            Hashtable environment) throws NamingException {
        // Runs the two-argument constructor first, so name is set when init is passed the field
        // below.
        this(contextName, environment);
        setNamingProperties(namingProperties);
        init(name, bindings);
        
    }
    
    /**
     * Unlocks first because bind refuses changes on a locked context, and locks again only after
     * every entry is bound. An exception from bind, such as a null value, leaves the entries bound
     * so far in place and the context unlocked.
     */
    private final void init(String contextName,
            Map<String, Object> bindings) throws NamingException {
        isLocked.set(false);
        this.bindings.clear();
        setContextName(contextName);
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            bind(entry.getKey(), entry.getValue());
        }
        isLocked.set(true);
    }

    public String getName() {
        return name;
    }

    private void setContextName(String contextName) {
        // A null or empty name is replaced by the default component context name.
        name = StringUtils.defaultIfEmpty(contextName, AxonNamingConfigurationProperties.JAVA_COMPONENT_CONTEXT_NAME);
    }
    
    /**
     * Does nothing. The name changes only through setContextName and close.
     */
    @Override
    protected void setName(String name) throws javax.jms.IllegalStateException {}


    private void setNamingProperties(Properties namingProperties) {
        // A null argument is replaced by an empty Properties, so constructors that call this never
        // keep null.
        this.namingProperties = namingProperties!=null?namingProperties:new Properties();
    }

    private void checkIsLocked() throws NamingException {
        if (isLocked.get()) {
            throw new NamingException("Context is immutable");
        }
    }

    private void checkIsClosed() throws NamingException {
        if (isClosed.get()) {
            throw new NamingException("Context is closed");
        }
    }

    private void checkOpenAndMutable() throws NamingException{
        checkIsClosed();
        checkIsLocked();
    }

    private void checkSizeLimitExceeded() throws SizeLimitExceededException {
        if (bindings.size() > contextSize.get()) {
            throw new SizeLimitExceededException("Context Size exceeds the overflow limit.");
        }
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Checks the lock but not the closed state, and returns the value the key held before.
        // Hashtable.put throws NullPointerException on a null key or value.
        checkIsLocked();
        return environment.put(propName, propVal);
    }

    @Override
    public final void bind(Name name, Object object) throws NamingException {
        // The whole Name becomes one string key, and its parts are not resolved one by one.
        bind(name!=null?name.toString():null, object);
    }
    
    @Override
    public final void bind(String name, Object object) throws NamingException {
        
        if (name == null) {
            throw new InvalidNameException("Binding name is invalid should be not null");
        }
        
        if (object == null) {
            throw new NamingException("Binding object is invalid should be not null");
        }
        // The null checks come first, so a null name or object fails with that error even on a
        // closed or locked context.
        checkOpenAndMutable();
        checkSizeLimitExceeded();
        if (bindings.containsKey(name)) {
            throw new NameAlreadyBoundException(ERROR_NAME_ALREADY_BOUND);
        }
        bindings.put(name, object);
    }

    @Override
    public void close() throws NamingException {
        // Removed from the cache first, when it is the one cached under its name, so a later
        // factory call builds a fresh context instead of returning this closed one.
        CONTEXT_CACHE.remove(name, this);
        // Bindings are cleared without closing them, so subcontexts bound here stay open. Only
        // destroySubcontext closes a subcontext.
        isLocked.set(false);
        bindings.clear();
        parent = null;
        environment.clear();
        if (namingProperties !=null) {
            namingProperties.clear();
        }
        name = "";
        // From now on, every method that calls checkIsClosed throws NamingException.
        isClosed.set(true);
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }

        if (prefix == null) {
            throw new InvalidNameException(ERROR_NAME_PREFIX);
        }

        // Adds name to a copy of the prefix, so the caller's prefix is left as it was.
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        // Null strings pass through unparsed, so the Name overload raises its
        // InvalidNameException.
        return composeName((name!=null?nameParser.parse(name):null), (prefix!=null?nameParser.parse(prefix):null)).toString();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name!=null?name.toString():null);
    }
    
    @Override
    public Context createSubcontext(String name) throws NamingException {
        
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }
        // Only the closed state is checked here. On a locked context, or when the name is already
        // bound, the new subcontext is built and then bind throws, so it is never bound.
        checkIsClosed();

        // The subcontext receives the entries the parent's environment holds right now, and it
        // loads no configuration.
        AxonInitialContext subContext = new AxonInitialContext(name, environment);
        subContext.parent = this;
        bind(name, subContext);
        return subContext;
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name!=null?name.toString():null);
    }
    
    @Override
    public void destroySubcontext(String name) throws NamingException {
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }

        // A name bound to something other than a context is refused and stays bound.
        if (bindings.get(name) != null && !(bindings.get(name) instanceof AxonInitialContext)) {
            throw new NotContextException(name);
        }
        // A name with no binding is removed quietly, with no exception.
        AxonInitialContext subContext = (AxonInitialContext) bindings.remove(name);
        if (subContext != null) {
            subContext.close();
        }
    }

    @Override
    public Hashtable getEnvironment() throws NamingException {
        // Returns a copy, so a caller who changes it does not affect this context.
        Hashtable envs = new Hashtable();
        envs.putAll(environment);
        return envs;
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        AxonInitialContext c = this;
        Name nsName = nameParser.parse("");
        // Adds names from this context up through its parents, each in front of the last, so the
        // result runs parent first.
        while (c != null) {
            // The loop stops at the first context with no parent, so the result holds one name per
            // level from the top context down to this one.
            if (c.name != null) {
                nsName.add(0, c.name);
            }
            c = c.parent;
        }
        return nsName.toString();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        // Returns the same parser whatever name is given.
        return nameParser;
    }
    
    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return nameParser;
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(name!=null?name.toString():null);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        // The name argument is ignored, and all of this context's bindings are listed.
        checkIsClosed();
        return new AxonNamingNameClassEnumeration(bindings);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings((name!=null?name.toString():null));
    }
    
    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        checkIsClosed();
        // The name argument is ignored here too.
        return new AxonNamingBindingEnumeration(bindings);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(name!=null?name.toString():null);
    }
    
    @Override
    public Object lookup(String name) throws NamingException {
        
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }
        checkIsClosed();
        
        Object object = null;
        
        // An empty name returns a new context, not this one, rebuilt from configuration when this
        // one was loaded from it, else holding the same bindings.
        if (StringUtils.isEmpty(name)) {
            if (scmConfiguration != null) {
                // Builds the new context by loading configuration again, so a loading failure
                // shows up here as AxonNoInitialContextException.
                object = new AxonInitialContext(this.name, namingProperties, environment);  
            } else {
                // The new context binds the same object references and is locked when it is
                // returned.
                object = new AxonInitialContext(getName(), bindings, namingProperties, environment);  
            }
            
        } else {  
            // The comparison ignores case and happens before the map is searched. For a context
            // named "jms", lookup("JMS") returns the context itself, and a binding under that name
            // can't be reached through lookup.
            if (getName().equalsIgnoreCase(name)) {
                object = this;
            } else {
                // Looks up the literal key. "jms/queue" matches only a binding made under that
                // exact string.
                object = bindings.get(name);
                if (object == null) {
                    throw new NameNotFoundException(ERROR_BINDING_NAME + StringUtils.defaultString(name) + ERROR_NOT_FOUND);
                }
            }
           
        }
        
        return object;
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name!=null?name.toString():null);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }
        checkIsClosed();
        // Unlike lookup, an empty name or the context's own name is not handled specially here.
        Object object = bindings.get(name);
        if (object == null) {
            throw new NameNotFoundException(ERROR_BINDING_NAME + name + ERROR_NOT_FOUND);
        } else if (object instanceof LinkRef) {
            // Resolves the link target through lookup, so a target that is itself a LinkRef is
            // returned as it is and not followed.
            return lookup(((LinkRef) object).getLinkName());
        } else if (object instanceof Reference) {
            try {
                // Uses the standard NamingManager object-factory lookup. If that throws, the
                // exception is logged at debug level and the Reference itself is returned.
                return NamingManager.getObjectInstance(object, nameParser.parse(name), this, environment);
            } catch (Exception e) {
                LOGGER.debugPrintf("Failed to get the object instance.", new Object[] { e });
                return object;
            } 
            
        } else {
            return object;
        }
    }

    @Override
    public void rebind(Name name, Object object) throws NamingException {
        rebind((name!=null?name.toString():null), object);
    }

    @Override
    public void rebind(String name, Object object) throws NamingException {
        if (name == null) {
            throw new InvalidNameException("Rebind name is invalid should be not null");
        }
        
        if (object == null) {
            throw new NamingException("Rebind object is invalid should be not null");
        }
        // Checks the closed state but not the lock, so rebind can replace entries in a locked
        // context.
        checkIsClosed();
        bindings.remove(name);
        bindings.put(name, object);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        // Checked here because Hashtable.remove throws NullPointerException on a null key.
        if (propName == null) {
            throw new InvalidNameException("Property Name can't be null");
        }
        
        Object envObject = environment.remove(propName);
        // A missing property throws, where Hashtable would simply return null.
        if (envObject == null) {
            throw new NameNotFoundException("Enviornment propName " + propName + ERROR_NOT_FOUND);
        }
        return envObject;
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName!=null?oldName.toString():null, newName!=null?newName.toString():null);
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        if (oldName == null) {
            throw new InvalidNameException("Old Name can't be null");
        }
        if (newName == null) {
            throw new InvalidNameException("New Name can't be null");
        }
        // rename and unbind do not check lock or closed state. A new name already bound is refused.
        if (bindings.containsKey(newName)) {
            throw new NameAlreadyBoundException(ERROR_NAME_ALREADY_BOUND);
        }
        Object object = bindings.remove(oldName);
        if (object == null) {
            throw new NameNotFoundException(ERROR_BINDING_NAME + oldName + ERROR_NOT_FOUND);
        } else {
            bindings.put(newName, object);
        }
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind((name!=null?name.toString():null));
    }

    @Override
    public void unbind(String name) throws NamingException {
        if (name == null) {
            throw new InvalidNameException(ERROR_NAME);
        }
        Object object = bindings.remove(name);
        // A name that isn't bound throws NameNotFoundException instead of being ignored.
        if (object == null) {
            throw new NameNotFoundException(ERROR_BINDING_NAME + name + ERROR_NOT_FOUND);
        }
    }

    @Override
    public Reference getReference() throws NamingException {
        return null;
    }

    /**
     * Builds the full binding map from the loaded configuration and hands it to init, which
     * replaces every binding and locks the context. A NamingException is logged along with the
     * names in use and rethrown as AxonJMSException.
     */
    private final void cloudInit() throws JMSException {
        try {
            init(name, AxonNamingCloudConfigurationInitialContextBuilder.build(scmConfiguration));
        } catch (NamingException ne) {
            LOGGER.warn("Failed to initialize the naming context",
                    new Object[] {
                            LogVar.with("version", AxonVersionUtil.getVersion()),
                            LogVar.with("cloudName", cloudName),
                            LogVar.with("configName", configName),
                            LogVar.with("naming.initial.context", getName()),
                            LogVar.with("exception", ne)
                    });
            throw new AxonJMSException(ne);
        }
    }
    
    @Override
    public void reinit() {
        try {
            initializeSCMConfiguration();
        } catch (JMSException jmse) {
            LOGGER.error("Failed to reinit the naming context",
                    new Object[] {
                            LogVar.with("version", AxonVersionUtil.getVersion()),
                            LogVar.with("cloudName", cloudName),
                            LogVar.with("configName", configName),
                            LogVar.with("naming.initial.context", getName()),
                            LogVar.with("exception", jmse)
                    });
            throw new IllegalStateException(jmse);
        }
    }
    
    private final void initializeSCMConfiguration() throws JMSException {
        try {
            // Loading has to come first, because cloudInit builds the bindings from
            // scmConfiguration.
            scmConfiguration = AxonConfigurationUtil.loadSCMConfiguration(
                    cloudName, configName, this);
            cloudInit();  
        } catch (Exception ex) {
            LOGGER.warn("Failed to initialize from cloud configuration",
                    new Object[] {
                            LogVar.with("version", AxonVersionUtil.getVersion()),
                            LogVar.with("cloudName", cloudName),
                            LogVar.with("configName", configName),
                            LogVar.with("exception", ex)
                    });
            // Every failure, including AxonJMSException from cloudInit, is logged and rethrown as
            // a JMSException that carries only the text of the original exception.
            throw new JMSException("Failed to initialize from cloud configuration:" + ex.toString());
        }
    }
    
    @Override
    public void buildFromProperties(Properties props) {
        // getProperty returns null for a missing key, so a missing config name overwrites the
        // default set by the constructors.
        configName = props.getProperty(AxonConfigurationProperties.PROPERTY_CONFIG_NAME);
        cloudName = props.getProperty(AxonConfigurationProperties.PROPERTY_CLOUD_NAME);
    }

    @Override
    public void populateProperties(Properties props) {
        // Null or empty values are not written, so they are left out of the properties.
        if (StringUtils.isNotEmpty(configName)) {
            props.put(AxonConfigurationProperties.PROPERTY_CONFIG_NAME, configName);
        }
        if (StringUtils.isNotEmpty(cloudName)) {
            props.put(AxonConfigurationProperties.PROPERTY_CLOUD_NAME, cloudName);
        }
    }

}
