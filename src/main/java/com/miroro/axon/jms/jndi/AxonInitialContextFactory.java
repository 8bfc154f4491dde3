/*
 * Answers JNDI requests for an initial context. It reads the context name from the naming
 * properties built from the environment and returns the cached context with that name if there is
 * one. Otherwise it builds a context from cloud configuration, from a resource file, or as an
 * empty context with the default name, and then caches it. Callers asking for the same name get
 * the same instance until close removes it from the cache.
 */
package com.miroro.axon.jms.jndi;

import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.config.builder.AxonNamingCloudConfigurationInitialContextBuilder;
import com.miroro.axon.config.builder.AxonNamingConfigurationPropertiesBuilder;
import com.miroro.axon.config.builder.AxonNamingResourceFilePropertiesInitialContextBuilder;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class AxonInitialContextFactory implements InitialContextFactory {
    
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
       Properties namingProperties = AxonNamingConfigurationPropertiesBuilder.newInstance().build(environment);
       String namingContext = namingProperties.getProperty(AxonNamingConfigurationProperties.JNDI_PROVIDER_CONTEXT_NAME);
       // A closed context has already removed itself from the cache, so in that case a fresh
       // context is built.
       Context context = AxonInitialContext.getCachedContext(namingContext);
       if (context == null) {
           if (AxonNamingConfigurationPropertiesBuilder.isCloudConfiguration(namingProperties)) { 
               context = AxonNamingCloudConfigurationInitialContextBuilder.fromProperties(environment, namingProperties).build();    
           } else if (AxonNamingConfigurationPropertiesBuilder.isResourceFileConfiguration(namingProperties)) { 
               context = AxonNamingResourceFilePropertiesInitialContextBuilder.fromProperties(environment, namingProperties).build();
           } else {
               // Neither cloud nor resource-file settings were found, so this is an empty,
               // unlocked context that uses the default name and not namingContext.
               context = new AxonInitialContext(AxonNamingConfigurationProperties.JAVA_COMPONENT_CONTEXT_NAME, environment);
           }
           // Cached under the new context's own name. For the fallback context that name is the
           // default one, which may differ from namingContext.
           AxonInitialContext.cacheContext((AxonInitialContext)context);
        }
       
       return context;
    }
}
