package com.miroro.axon.jms.jndi;

import com.miroro.axon.config.builder.AxonNamingCloudConfigurationInitialContextBuilder;
import com.miroro.axon.config.builder.AxonNamingConfigurationPropertiesBuilder;
import com.miroro.axon.config.builder.AxonNamingResourceFilePropertiesInitialContextBuilder;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI entry point that reuses a cached context by name and otherwise builds one from cloud
 * configuration, a resource file or an empty default.
 */
public class AxonInitialContextFactory implements InitialContextFactory {
    
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
       Context context = null;
       Properties namingProperties = AxonNamingConfigurationPropertiesBuilder.newInstance().build(environment);
       String namingContext = namingProperties.getProperty("com.miroro.platform.config.jndi.contextName");
       // Two threads missing the cache together can each build a context; the last cached one
       // wins.
       context = AxonInitialContext.getCachedContext(namingContext);
       if (context == null) {
           if (AxonNamingConfigurationPropertiesBuilder.isCloudConfiguration(namingProperties)) { 
               context =  AxonNamingCloudConfigurationInitialContextBuilder.fromProperties(environment, namingProperties).build();    
           } else if (AxonNamingConfigurationPropertiesBuilder.isResourceFileConfiguration(namingProperties)) { 
               context =  AxonNamingResourceFilePropertiesInitialContextBuilder.fromProperties(environment, namingProperties).build();
           } else {
               // Environment-only context with no bindings loaded.
               context = new AxonInitialContext("java:comp/env/", environment);
           }
           // The cast assumes every builder returns an AxonInitialContext.
           AxonInitialContext.cacheContext((AxonInitialContext)context);
        }
       
       return context;
    }
}
