package com.pelvivio.aps.onsite;

import org.junit.rules.ExternalResource;

import standin.StandIn;

/** Runs the stand-in server (stubs/server) on the port of the app's environment config for each test. */
public class StandInRule extends ExternalResource {

    public StandIn server;

    @Override
    protected void before() throws Throwable {
        server = StandIn.start(StandIn.PORT);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
