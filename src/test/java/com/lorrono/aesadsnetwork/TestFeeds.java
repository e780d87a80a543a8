/*
 * Makes every URL whose protocol starts with "http" answer from a body stored in the System
 * property "feed:" plus the URL, or throw IOException when none is stored. install() sets the
 * JVM-wide handler factory, serve() stores bodies and clear() removes them all.
 */
package com.lorrono.aesadsnetwork;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/** http(s) answers from memory (System properties: seen by every sandbox); nothing reaches the network. */
public final class TestFeeds {
    public static void install() {
        try {
            // A JVM takes only one factory; a later call throws an Error, caught below, and the
            // first factory stays.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Null leaves other protocols, such as file or jar, to the built-in handlers.
                    return !protocol.startsWith("http") ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            // Keys use the URL's full text, so serve() needs the exact string that
                            // is opened; an added query string makes another key.
                            final String body = System.getProperty("feed:" + u);
                            if (body == null) throw new IOException("no network in tests: " + u);
                            return new URLConnection(u) {
                                @Override
                                public void connect() {
                                }

                                @Override
                                public InputStream getInputStream() {
                                    return new ByteArrayInputStream(body.getBytes());
                                }
                            };
                        }
                    };
                }
            });
        } catch (Error alreadyInstalled) {
            // installed by an earlier test
        }
    }

    public static void serve(String url, String body) {
        System.setProperty("feed:" + url, body);
    }

    public static void clear() {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("feed:")) System.clearProperty(name);
        }
    }
}
