package com.pelvivio.aps.onsite;

import org.junit.rules.ExternalResource;

import standin.StandIn;

/**
 * Runs the stand-in server (stubs/server) on the port of the app's environment config for each test, and starts and
 * ends each test with no app service in memory, as a new process would (the app keeps it in statics, which outlive a
 * Robolectric test).
 */
public class StandInRule extends ExternalResource {

    public StandIn server;

    @Override
    protected void before() throws Throwable {
        Screens.stopApp();
        server = StandIn.start(StandIn.PORT);
    }

    @Override
    protected void after() {
        Screens.stopApp();
        server.stop();
    }
}
