package com.briratro.redbull;

import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.server.LogbookServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server stand-in on a free loopback port and points the app at it through its own
 * server setting, as a driver choosing a server would.
 */
public class LogbookServerRule extends ExternalResource {

    private final TemporaryFolder store = new TemporaryFolder();
    private LogbookServer server;

    @Override
    protected void before() throws Throwable {
        store.create();
        server = LogbookServer.start(0, store.getRoot());
        RestService.getInstance().setServerSelectedByUser(server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        store.delete();
    }

    public LogbookServer server() {
        return server;
    }
}
