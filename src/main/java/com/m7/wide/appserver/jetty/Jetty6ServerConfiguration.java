/*
 * Server configuration for Jetty 6: it reuses the Jetty 5 configuration and then overrides two
 * properties and the validator.
 */
package com.m7.wide.appserver.jetty;

import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.Validator;

import java.util.Map;

public class Jetty6ServerConfiguration extends Jetty5ServerConfiguration {
    Jetty6ServerConfiguration(ApplicationServer appServer) {
        super(appServer);
    }

    @Override
    public void init(Map properties) {
        // Do super's initialization
        super.init(properties);
        // These are put after super.init so they replace any values the Jetty 5 initialization
        // stored under the same keys.
        mPropertyMap.put("JSR_045", Boolean.TRUE);
        mPropertyMap.put("NAME", Jetty6ApplicationServer.name());
    }

    @Override
    public Validator getValidator() {
        return new Jetty6Validator();
    }
}
