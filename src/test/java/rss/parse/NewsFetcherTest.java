package rss.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rss.model.RssFeedList;

/** The decoy news reader loads a feed over HTTP (a server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class NewsFetcherTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Local</title>"
            + "<item><title>First</title><link>http://127.0.0.1/a</link><pubDate>Mon, 14 Dec 2026</pubDate>"
            + "<description>&lt;p&gt;One&lt;/p&gt;</description></item>"
            + "<item><title>Second</title><link>http://127.0.0.1/b</link></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void itemsOfTheFeedBecomeRows() {
        RssFeedList feed = new NewsFetcher().fetch(base + "/feed.xml");

        assertEquals(2, feed.getItems().size());
        assertEquals("First", feed.getItems().get(0).getSourceId());
        assertEquals("http://127.0.0.1/a", feed.getItems().get(0).getUrl());
        assertEquals("One", feed.getItems().get(0).getName());
        assertEquals("Second", feed.getItems().get(1).getSourceId());
    }

    @Test
    public void aMissingFeedGivesNothing() {
        assertNull(new NewsFetcher().fetch(base + "/none.xml"));
    }
}
