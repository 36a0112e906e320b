/*
 * Runs the push client end to end against a local stub service on a free port, covering sign-in,
 * every push kind, queries, aliases, domain switching, proxy probing, HTTP failures and domain
 * fusing. All tests share one client and one stub, and ids differ per test, for example c2a or
 * a13, so aliases and tags left by one test cannot match another's.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IBatch;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.*;
import com.gexin.rp.sdk.exceptions.PushAppException;
import com.gexin.rp.sdk.exceptions.PushSingleException;
import com.gexin.rp.sdk.http.client.GtHttpClient;
import com.gexin.rp.sdk.http.utils.OSDomainWrapper;
import com.gexin.rp.sdk.http.utils.ParamUtils;
import com.gexin.rp.sdk.http.utils.PushDomainManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.PushServer;

import java.net.HttpRetryException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class IGtPushTest {
    /**
     * Used as the app key, secret and app id for both the stub and the clients.
     */
    static final String KEY = "key", SECRET = "secret", APP = "app";
    static int port;
    static String url;
    static PushServer server;
    static IGtPush push;

    @BeforeClass
    public static void start() throws Exception {
        // Lowers the value GTConfig.getScreenDomainInterval reports to 200, well below the last
        // test's polling of up to 100 × 100 ms.
        System.setProperty("sdk.screenDomainInterval", "200");
        port = freePort();
        url = "http://localhost:" + port + "/";
        // The stub is given the key, the secret and its own URL as its domain list.
        server = PushServer.start(port, KEY, SECRET, asList(url));
        push = new IGtPush(url, KEY, SECRET);
    }

    /**
     * Binding port 0 lets the OS pick a free port; closing the socket frees it again, so the
     * number can serve either a new stub or a URL nobody listens on.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Requests read message.getData(), so each message here gets a template for APP with content
     * "hi". The same object is returned, typed as the subtype passed in.
     */
    static <M extends Message> M message(M message) {
        Template template = new Template();
        template.setAppId(APP);
        template.setContent("hi");
        message.setData(template);
        return message;
    }

    static Target target(String clientId, String alias) {
        Target target = new Target();
        target.setAppId(APP);
        target.setClientId(clientId);
        target.setAlias(alias);
        return target;
    }

    static TagTarget tag(String tag) {
        TagTarget target = new TagTarget();
        target.setAppId(APP);
        target.setTag(tag);
        return target;
    }

    static Object get(IPushResult result, String field) {
        return result.getResponse().get(field);
    }

    static IPushResult single(Target target) {
        return push.pushMessageToSingle(message(new SingleMessage()), target);
    }

    @Test
    public void signsInAgainAfterCloseAndAfterTheServiceForgetsTheToken() throws Exception {
        assertTrue(push.connect());
        // A wrong secret gives a different sign, so connect answers false rather than throwing.
        assertFalse(new IGtPush("http://localhost:" + port, KEY, "wrong").connect());
        // After close the client holds no token, so the next push has to sign in again by itself.
        push.close();
        assertEquals("ok", get(single(target("c1", null)), "result"));
        // A restarted stub on the same port knows no earlier tokens, yet the next push is still
        // expected to succeed.
        server.stop();
        server = PushServer.start(port, KEY, SECRET, asList(url));
        assertEquals("ok", get(single(target("c1", null)), "result"));
    }

    @Test
    public void pushesToSingleClientAndAlias() {
        push.bindAlias(APP, "a2", "c2b");
        assertEquals(asList("c2a"), get(single(target("c2a", null)), "targets"));
        assertEquals(asList("c2b"), get(single(target(null, "a2")), "targets"));
        Target other = target("c2a", null);
        other.setAppId("other");
        // A target in another app than the template's is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> single(other));
    }

    @Test
    public void pushesToSingleByTag() {
        push.setClientTag(APP, "c3", asList("t3"));
        // The tag set just before is what lets the tag push reach c3.
        assertEquals(asList("c3"), get(push.pushMessageToSingleByTag(message(new SingleMessage()), tag("t3")), "targets"));
    }

    @Test
    public void pushesToListThenCancels() {
        push.bindAlias(APP, "a4", "c4b");
        String contentId = push.getContentId(message(new ListMessage()));
        List<Target> targets = asList(target("c4a", null), target(null, "a4"));
        // The client-id target and the alias target together reach both clients, in that order.
        assertEquals(asList("c4a", "c4b"), get(push.pushMessageToList(contentId, targets), "targets"));
        assertTrue(push.cancelContentId(contentId));
        // After cancelling, pushing with the same content id answers no_content.
        assertEquals("no_content", get(push.pushMessageToList(contentId, targets), "result"));
    }

    @Test
    public void pushesToListPageByPage() {
        Iterator<List<Target>> pages = asList(asList(target("c5a", null)), asList(target("c5b", null))).iterator();
        List<IPushResult> results = new ArrayList<IPushResult>();
        // The provider returns null after two pages, which ends the loop, and the listener
        // collects one result per page.
        push.pushMessageToList(message(new ListMessage()), () -> pages.hasNext() ? pages.next() : null, results::add);
        assertEquals(2, results.size());
        assertEquals(asList("c5b"), get(results.get(1), "targets"));
    }

    @Test
    public void pushesToListByTags() {
        push.setClientTag(APP, "c6", asList("t6"));
        String contentId = push.getContentId(message(new ListMessage()), "group");
        // Tag "none" matches no client, so only c6 is reached.
        assertEquals(asList("c6"), get(push.pushMessageToListByTag(contentId, asList(tag("t6"), tag("none"))), "targets"));
    }

    @Test
    public void pushesToAppThenStops() {
        AppMessage message = message(new AppMessage());
        message.setAppIdList(asList(APP));
        push.bindAlias(APP, "a7", "c7");
        // An app push reaches bound clients, so c7 appears among the targets.
        assertTrue(((List) get(push.pushMessageToApp(message), "targets")).contains("c7"));
        String taskId = (String) get(push.pushMessageToApp(message, "group"), "taskId");
        // A task can be stopped once; a second stop of the same task answers false.
        assertTrue(push.stop(taskId));
        assertFalse(push.stop(taskId));
    }

    @Test
    public void pushesToGroup() {
        GroupMessage message = message(new GroupMessage());
        message.setClientIdList(asList("c8a", "c8b"));
        assertEquals(asList("c8a", "c8b"), get(push.pushMessageToGroup(APP, message), "targets"));
    }

    @Test
    public void submitsBatch() {
        IBatch batch = push.getBatch();
        batch.add(message(new SingleMessage()), target("c9a", null));
        batch.add(message(new SingleMessage()), target("c9b", null));
        List<Map<String, Object>> results = (List) get(batch.submit(), "results");
        // Results come back in the order the entries were added.
        assertEquals(asList("c9b"), results.get(1).get("targets"));
    }

    @Test
    public void answersClientQueries() {
        // The stub reports c10 as Offline until a tag is set for it.
        assertEquals("Offline", push.getClientIdStatus(APP, "c10").getResponse().get("status"));
        push.setClientTag(APP, "c10", asList("t10"));
        assertEquals("Online", push.getClientIdStatus(APP, "c10").getResponse().get("status"));
        assertEquals(asList("t10"), get(push.getUserTags(APP, "c10"), "tags"));
        String taskId = (String) get(single(target("c10", null)), "taskId");
        // The task id from a single push looks up that push's targets.
        assertEquals(asList("c10"), get(push.getPushResult(taskId), "targets"));
    }

    @Test
    public void setsBadges() {
        assertEquals("ok", push.setBadgeForDeviceToken("+1", APP, asList("token")).getResponse().get("result"));
        assertEquals("ok", push.setBadgeForCID("2", APP, asList("c11")).getResponse().get("result"));
    }

    @Test
    public void pushesToApn() {
        assertEquals(asList("tok"), get(push.pushAPNMessageToSingle(APP, "tok", message(new SingleMessage())), "targets"));
        String contentId = push.getAPNContentId(APP, message(new ListMessage()));
        assertEquals(asList("tokA", "tokB"), get(push.pushAPNMessageToList(APP, contentId, asList("tokA", "tokB")), "targets"));
    }

    @Test
    public void bindsAndUnbindsAliases() {
        push.bindAlias(APP, "a13", "c13a");
        // The list form binds two more clients to a13 in one call, after c13a.
        push.bindAlias(APP, asList(target("c13b", "a13"), target("c13c", "a13")));
        assertEquals(asList("c13a", "c13b", "c13c"), push.queryClientId(APP, "a13").getResponse().get("cidlist"));
        assertEquals("a13", push.queryAlias(APP, "c13b").getResponse().get("alias"));
        push.unBindAlias(APP, "a13", "c13a");
        assertEquals(asList("c13b", "c13c"), push.queryClientId(APP, "a13").getResponse().get("cidlist"));
        push.unBindAliasAll(APP, "a13");
        // unBindAliasAll leaves an empty client list for the alias.
        assertEquals(asList(), push.queryClientId(APP, "a13").getResponse().get("cidlist"));
    }

    @Test
    public void followsTheServiceToItsDomains() throws Exception {
        // The default domain list puts a URL with nothing listening ahead of the live one; the
        // property stays set for later tests.
        System.setProperty("sdk.domainUrls", "http://localhost:" + freePort() + "/," + url);
        // A client with no host uses this default list and still gets ok.
        assertEquals("ok", get(new IGtPush(KEY, SECRET).pushMessageToSingle(message(new SingleMessage()), target("c14", null)), "result"));
        String other = "http://127.0.0.1:" + port + "/";
        assertEquals("ok", get(new IGtPush(other, KEY, SECRET).pushMessageToSingle(message(new SingleMessage()), target("c14", null)), "result"));
        // Afterwards the main URL for that key is the stub's own url, the one the stub was given
        // as its domain list.
        assertEquals(url, PushDomainManager.getMainUrl(other + "|" + KEY));
    }

    @Test
    public void probesThroughTheProxy() throws Exception {
        // Points the probe proxy at the stub, so a host that cannot resolve still answers through
        // it.
        PushDomainManager.initProxy(new GtHttpProxy("localhost", port));
        try {
            assertTrue(PushDomainManager.detectHost("http://push.invalid/"));
        } finally {
            // Restores direct connections so that later tests do not go through the proxy.
            PushDomainManager.initProxy(null);
        }
    }

    @Test
    public void httpFailuresBecomeTheCallsExceptions() throws Exception {
        // A free port with nothing listening makes every HTTP call fail.
        IGtPush dead = new IGtPush("http://localhost:" + freePort() + "/", KEY, SECRET);
        // The exception carries the request id the caller passed.
        assertEquals("request-1", assertThrows(PushSingleException.class,
                () -> dead.pushMessageToSingle(message(new SingleMessage()), target("c", null), "request-1")).getRequestId());
        AppMessage message = message(new AppMessage());
        message.setAppIdList(asList(APP));
        // The same failure on an app push comes out as a PushAppException.
        assertThrows(PushAppException.class, () -> dead.pushMessageToApp(message));
    }

    @Test
    public void httpClientRetriesNon200AndRefusesOtherSchemes() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", ex -> {
            hits.incrementAndGet();
            // Status 500 with a length of -1 sends no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        // Three tries, so the server should be hit exactly 3 times before the HttpRetryException.
        GtHttpClient client = new GtHttpClient(1000, 1000, 3);
        String failingUrl = "http://localhost:" + failing.getAddress().getPort() + "/";
        assertThrows(HttpRetryException.class, () -> client.executePostJson(failingUrl, new HashMap<String, Object>(), false, false));
        failing.stop(0);
        assertEquals(3, hits.get());
        // A non-HTTP scheme is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.executePostJson("ftp://localhost/", new HashMap<String, Object>(), false, false));
    }

    @Test
    public void paramUtilsRefusesMismatchedSchemeAndEmptyAppList() {
        // In SSL mode an https URL is accepted and an http URL is refused.
        assertTrue(ParamUtils.isValidParam("https://host/", true));
        assertThrows(IllegalArgumentException.class, () -> ParamUtils.isValidParam("http://host/", true));
        // An app message with an empty app list is refused.
        assertThrows(IllegalArgumentException.class, () -> ParamUtils.checkAppid(message(new AppMessage()), new ArrayList<String>()));
    }

    @Test
    public void domainFusesAfterFailLimitAndScreeningDropsDeadUrl() throws Exception {
        String deadA = "http://localhost:" + freePort() + "/", deadB = "http://localhost:" + freePort() + "/";
        // Two URLs with nothing listening, registered directly under the key fuse.
        PushDomainManager.initOSDomain("fuse", new OSDomainWrapper(KEY, asList(deadA, deadB), false));
        HttpManager http = new HttpManager();
        // Each of three failed posts goes to deadA; three matches the default fail limit from
        // GTConfig.
        for (int i = 0; i < 3; i++) {
            assertEquals(deadA, PushDomainManager.getDomainUrl("fuse"));
            assertThrows(Exception.class, () -> http.doPost("fuse", new HashMap<String, Object>(), false));
        }
        // After the third consecutive failure, the standby deadB is handed out.
        assertEquals(deadB, PushDomainManager.getDomainUrl("fuse"));
        // The dead URL comes first and the live stub second.
        PushDomainManager.initOSDomain("screen", new OSDomainWrapper(KEY, asList(deadA, url), false));
        // Polls every 100 ms, up to 100 times, until the live URL becomes main for the key screen.
        for (int i = 0; i < 100 && !url.equals(PushDomainManager.getMainUrl("screen")); i++) {
            Thread.sleep(100);
        }
        assertEquals(url, PushDomainManager.getMainUrl("screen"));
    }
}
