/*
 * JUnit rule that gives each test a LogbookServer and an S3Server on free ports, both keeping
 * their files in one temporary folder. It also undoes the JVM-wide proxy settings afterwards.
 * before starts the parts in order, and after stops both servers before deleting the folder.
 */
package com.briratro.redbull;

import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.server.S3Server;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server stand-in on a free loopback port and points the app at it through its own
 * server setting, as a driver choosing a server would. Starts the S3 stand-in beside it and makes
 * it the JVM's HTTPS proxy, trusting its certificate (settings only: the AWS SDK's
 * HttpURLConnection follows them, the REST client does not).
 */
public class LogbookServerRule extends ExternalResource {

    private final TemporaryFolder store = new TemporaryFolder();
    private LogbookServer server;
    private S3Server s3;

    @Override
    protected void before() throws Throwable {
        store.create();
        server = LogbookServer.start(0, store.getRoot());
        RestService.getInstance().setServerSelectedByUser(server.getBaseUrl());
        // The S3 server gets its own subfolder of the store and a secret key taken from
        // LogbookServer's default data file.
        s3 = new S3Server(0, store.newFolder("s3"), S3Server.secretKey(new File(LogbookServer.DEFAULT_DATA_FILE)));
        useAsHttpsProxy(s3);
    }

    /** Sends the JVM's HTTPS (the app's S3 uploads) through this S3 stand-in and trusts its certificate. */
    public static void useAsHttpsProxy(S3Server s3) throws Exception {
        // These settings are JVM-wide: every HttpsURLConnection opened from now on goes through
        // this port until after clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s3.getPort()));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(S3Server.keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; the trusted certificates are
        // only those in S3Server.keyStore.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Override
    protected void after() {
        server.stop();
        s3.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // Deleted last, once both servers have stopped using it.
        store.delete();
    }

    public LogbookServer server() {
        return server;
    }

    public S3Server s3() {
        return s3;
    }
}
