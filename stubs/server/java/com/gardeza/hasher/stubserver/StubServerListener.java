/*
 * Starts the stand-in for the Instagram, Twitter and Flickr servers once per test run, before any
 * test, with the data file named by the stub.data system property.
 */
package com.gardeza.hasher.stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start(System.getProperty("stub.data", "stubs/server/sample.json"));
    }
}
