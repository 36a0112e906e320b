/*
 * Stand-in for the push service, which sends to devices that don't exist here. It keeps in memory
 * what it is told (tokens, aliases, tags, badges, content ids, tasks) and answers each action from
 * that. JDK HTTP server on localhost, fastjson.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PushServer implements HttpHandler {
    private final String appKey;
    private final String masterSecret;
    private final String domainConfig;
    private final List<String> domainUrls;
    private HttpServer server;
    private final Set<String> tokens = new LinkedHashSet<String>();
    private final Set<String> seen = new LinkedHashSet<String>();
    private final Map<String, String> aliasOf = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> tagsOf = new HashMap<String, List<String>>();
    private final Map<String, String> badges = new HashMap<String, String>();
    private final Map<String, JSONObject> contents = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> tasks = new HashMap<String, JSONObject>();
    private int serial;

    private PushServer(String appKey, String masterSecret, List<String> domainUrls) {
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        this.domainUrls = domainUrls;
        this.domainConfig = domainUrls == null ? null : new JSONObject().fluentPut("domainUrls", domainUrls).toJSONString();
    }

    // port 0: any free port; domainUrls may be null
    public static PushServer start(int port, String appKey, String masterSecret, List<String> domainUrls) throws Exception {
        PushServer push = new PushServer(appKey, masterSecret, domainUrls);
        push.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        push.server.createContext("/", push);
        push.server.start();
        return push;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PushServer push = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? Arrays.asList(args[3].split(",")) : null);
        System.out.println("push service stand-in on http://localhost:" + push.getPort() + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] reply = new byte[0];
        if ("POST".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
            JSONObject answer;
            synchronized (this) {
                try {
                    answer = answer(JSON.parseObject(body.toString("UTF-8")), url);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            reply = JSON.toJSONBytes(answer);
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
                body.reset();
                GZIPOutputStream gzip = new GZIPOutputStream(body);
                gzip.write(reply);
                gzip.close();
                reply = body.toByteArray();
            }
        }
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private JSONObject answer(JSONObject req, String url) throws Exception {
        String action = req.getString("action");
        JSONObject rep = new JSONObject();
        if (!appKey.equals(req.getString("appkey"))) {
            return rep.fluentPut("result", "wrong_appkey");
        }
        if ("getDomainConfigAction".equals(action)) {
            return rep.fluentPut("result", "ok").fluentPut("domainHash", String.valueOf(String.valueOf(domainConfig).hashCode()))
                    .fluentPut("domainConfig", domainConfig);
        }
        if (domainUrls != null && !domainUrls.contains(url)) {
            return rep.fluentPut("result", "wrong_domain").fluentPut("domainConfig", domainConfig);
        }
        if ("connectAction".equals(action)) {
            String sign = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                    .digest((appKey + req.getLong("timeStamp") + masterSecret).getBytes("UTF-8"))));
            if (!sign.equals(req.getString("sign"))) {
                return rep.fluentPut("result", "sign_error");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return rep.fluentPut("result", "ok").fluentPut("authToken", token);
        }
        if (!tokens.contains(req.getString("authToken"))) {
            return rep.fluentPut("result", "not_auth");
        }
        return act(action, req, rep.fluentPut("result", "ok"));
    }

    private JSONObject act(String action, JSONObject req, JSONObject rep) {
        String cid = req.getString("clientId");
        String contentId = req.getString("contentId");
        Set<String> cids = new LinkedHashSet<String>(values(req, "deviceToken"));
        if ("closeAction".equals(action)) {
            tokens.remove(req.getString("authToken"));
        } else if ("batchAction".equals(action)) {
            JSONArray results = new JSONArray();
            for (int i = 0; i < req.getJSONArray("batch").size(); i++) {
                JSONObject item = req.getJSONArray("batch").getJSONObject(i);
                results.add(act(item.getString("action"), item, new JSONObject().fluentPut("result", "ok")));
            }
            rep.put("results", results);
        } else if (action.endsWith("ContentIdAction") && action.startsWith("get")) {
            contents.put(contentId = "content-" + serial++, req);
            rep.put("contentId", contentId);
        } else if (action.equals("cancelContentIdAction") || action.equals("stopAction")) {
            return contents.remove(contentId) == null ? rep.fluentPut("result", "no_content") : rep;
        } else if (action.startsWith("push")) {
            if (contentId != null && !contents.containsKey(contentId)) {
                return rep.fluentPut("result", "no_content");
            }
            if (action.equals("pushMessageToAppAction")) {
                cids.addAll(seen);
            }
            cids.addAll(values(req, "clientId"));
            cids.addAll(clientIds(values(req, "alias")));
            for (Map.Entry<String, List<String>> entry : tagsOf.entrySet()) {
                if (!Collections.disjoint(entry.getValue(), values(req, "tag"))) {
                    cids.add(entry.getKey());
                }
            }
            if (cids.isEmpty()) {
                return rep.fluentPut("result", "no_target");
            }
            if (!action.startsWith("pushAPN")) {
                seen.addAll(cids);
            }
            String taskId = contentId != null ? contentId : "task-" + serial++;
            tasks.put(taskId, new JSONObject().fluentPut("taskId", taskId).fluentPut("action", action).fluentPut("targets", cids));
            rep.fluentPut("taskId", taskId).put("targets", cids);
        } else if (action.startsWith("setBadge")) {
            cids.addAll(values(req, "cid"));
            if (cids.isEmpty()) {
                return rep.fluentPut("result", "no_target");
            }
            for (String id : cids) {
                badges.put(id, req.getString("badge"));
            }
        } else if (action.equals("getPushResultAction")) {
            JSONObject task = tasks.get(req.getString("taskId"));
            return task == null ? rep.fluentPut("result", "no_task") : rep.fluentPutAll(task);
        } else if (action.equals("getClientIdStatusAction")) {
            rep.put("status", seen.contains(cid) ? "Online" : "Offline");
        } else if (action.equals("setClientTagAction")) {
            tagsOf.put(cid, values(req, "tag"));
            seen.add(cid);
        } else if (action.equals("getUserTagsAction")) {
            rep.put("tags", tagsOf.get(cid));
        } else if (action.equals("bindAliasAction")) {
            JSONArray list = req.containsKey("aliasList") ? req.getJSONArray("aliasList") : new JSONArray().fluentAdd(req);
            for (int i = 0; i < list.size(); i++) {
                aliasOf.put(list.getJSONObject(i).getString("clientId"), list.getJSONObject(i).getString("alias"));
                seen.add(list.getJSONObject(i).getString("clientId"));
            }
        } else if (action.equals("queryClientIdAction")) {
            rep.put("cidlist", clientIds(values(req, "alias")));
        } else if (action.equals("queryAliasAction")) {
            rep.put("alias", aliasOf.get(cid));
        } else if (action.equals("unBindAliasAction")) {
            aliasOf.remove(cid, req.getString("alias"));
        } else if (action.equals("unBindAliasAllAction")) {
            aliasOf.values().removeAll(values(req, "alias"));
        } else {
            return rep.fluentPut("result", "unknown_action");
        }
        return rep;
    }

    private List<String> clientIds(List<String> aliases) {
        List<String> cids = new ArrayList<String>();
        for (Map.Entry<String, String> entry : aliasOf.entrySet()) {
            if (aliases.contains(entry.getValue())) {
                cids.add(entry.getKey());
            }
        }
        return cids;
    }

    // the values of a field and of its list form, such as tag and tagList
    private static List<String> values(JSONObject req, String name) {
        List<String> values = new ArrayList<String>();
        if (req.containsKey(name)) {
            values.add(req.getString(name));
        }
        if (req.containsKey(name + "List")) {
            values.addAll(req.getJSONArray(name + "List").toJavaList(String.class));
        }
        return values;
    }
}
