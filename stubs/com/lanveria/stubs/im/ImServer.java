package com.lanveria.stubs.im;

import com.lanveria.customer.service.domain.BoyimProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 替身(stand-in): 客服 IM 服务器。三部分,都在 127.0.0.1:
 * - MQTT broker: Moquette(真实的 broker,不持久化)。
 * - 应答方: 一个 Paho 客户端订阅 +/+/+/act/#、+/+/+/msg/chatready、+/+/+/msg/chat,按 BoyimProto 应答
 *   登录(1 接入、2 头信息不全、3 排队并轮询 + 4 排队位置、5 已在会话中)、chatready(1 开始、3 已在会话中),
 *   收下用户的聊天和回执;客服(控制台或测试)经 say/shift/end/logout/queue 发消息。用户没回执的客服消息
 *   留作离线消息,下次登录时以 offmsg_num + chatoff 送出。
 * - HTTP 服务: 客服模块的各个接口(auth、client/settings、offmsgnum、upload 及文件下载、各类提交与历史、
 *   chat/history、uplog、appeal/tag),提交的内容存在内存里,历史接口按 client_id 返回它们。
 * 每个事件写成一行文字交给 listener(控制台打印,测试等待)。
 */
public class ImServer {

    /** 客服的 site id: "0" 为人工 */
    public static final String AGENT_SITE = "0";

    private final Server broker = new Server();
    private final MqttClient responder;
    private final HttpServer http;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> listener;
    /** 客户端 id(gid/site/station) → 会话 */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** 客户端 id → 还没回执的客服消息(下次登录时的离线消息) */
    private final Map<String, Map<Long, BoyimProto.ChatMessage>> unacked = new ConcurrentHashMap<>();
    /** 接口名(appeal/report/advise/chat) → 提交/聊天记录 */
    private final Map<String, List<JSONObject>> stored = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile int waiting;
    private volatile String lastClient;
    private int replySeq;
    /** 消息的 seq_id: 取时钟(毫秒),严格递增;客户端拿它当消息时间 */
    private long seq;
    /** client/settings 答的模块开关;控制台 "!im modules <json>" 改它 */
    private volatile String modules = "{\"advise\":1,\"appeal\":1,\"report\":1,\"chat\":1,\"bot\":0}";

    private static class Session {
        String id;
        String serviceFid;
        boolean ready;
    }

    /** mqttPort/httpPort 为 0 时各取一个空闲端口 */
    public ImServer(int mqttPort, int httpPort) throws Exception {
        if (mqttPort == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                mqttPort = s.getLocalPort();
            }
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "1048576");
        broker.startServer(p);
        responder = new MqttClient("tcp://127.0.0.1:" + mqttPort, "im-responder", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        responder.connect(options);
        IMqttMessageListener onMessage = (topic, message) -> {
            try {
                handle(topic, message.getPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        responder.subscribe(new String[]{"+/+/+/act/#", "+/+/+/msg/chatready", "+/+/+/msg/chat"}, new int[]{1, 1, 1},
                new IMqttMessageListener[]{onMessage, onMessage, onMessage});
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getMqttPort() {
        return broker.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void setListener(Consumer<String> l) {
        listener = l;
    }

    public List<String> lines() {
        return new ArrayList<>(lines);
    }

    public void close() {
        http.stop(0);
        try {
            responder.disconnectForcibly(0, 500);
            responder.close();
        } catch (Exception e) {
            // 已断开
        }
        broker.stopServer();
    }

    private void record(String line) {
        lines.add(line);
        Consumer<String> l = listener;
        if (l != null) {
            l.accept(line);
        }
    }

    // ---- 客服一方(控制台 "!im <命令>" 或测试) ----

    /**
     * say <文字> | robot <json> | shift <客服fid> | end | logout | queue <人数>;都发给最近登录的用户。
     * modules <json>: client/settings 此后答的模块开关(advise、appeal、report、chat、bot)。
     * answer <appeal|report|advise> <编号> <状态[:标错字段]|-> <回复>: 回复一条申诉、举报或留言
     */
    public void command(String line) throws Exception {
        String[] w = line.trim().split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        if (!w[0].equals("queue") && !w[0].equals("modules") && (lastClient == null || !w[0].equals("say") && !sessions.containsKey(lastClient))) {
            record("im no session for " + w[0]);
            return;
        }
        switch (w[0]) {
            case "say": say(lastClient, "1", arg); break;
            case "robot": say(lastClient, "4", arg); break;
            case "shift": shift(lastClient, arg); break;
            case "end": end(lastClient); break;
            case "logout": agentLogout(lastClient); break;
            case "queue": waiting = Integer.parseInt(arg); record("im queue " + waiting); break;
            case "modules": modules = new JSONObject(arg).toString(); record("im modules " + modules); break;
            case "answer": {
                String[] a = arg.split(" ", 4);
                String[] st = a[2].split(":", 2);
                answer(a[0], Integer.parseInt(a[1]), a[3], st[0].equals("-") ? null : st[0], st.length > 1 ? st[1] : "");
                break;
            }
            default: record("im unknown command " + w[0]);
        }
    }

    /** 客服发一条消息(type "1" 文字, "4" 机器人菜单);用户回执前都算离线消息 */
    public void say(String cid, String type, String text) throws Exception {
        Session s = sessions.get(cid);
        BoyimProto.ChatMessage m = BoyimProto.ChatMessage.newBuilder().setHeader(header(s == null ? "" : s.serviceFid, "1"))
                .setSessionId(s == null ? "" : s.id).setSeqId(nextSeq()).setType(type).setMsg(text).build();
        unacked.computeIfAbsent(cid, k -> new LinkedHashMap<>()).put(m.getSeqId(), m);
        keep("chat", cid, history(s, 0, m.getSeqId(), type, text));
        publish(cid + "/msg/chat", m.toByteArray());
        record("im agent -> " + cid + " " + text);
    }

    public void shift(String cid, String toFid) throws Exception {
        Session s = sessions.get(cid);
        publish(cid + "/msg/shift", BoyimProto.ShiftSession.newBuilder().setHeader(header(s.serviceFid, "1"))
                .setSessionId(s.id).setShiftToFid(toFid).build().toByteArray());
        record("im shift " + cid + " -> " + toFid);
    }

    public void end(String cid) throws Exception {
        Session s = sessions.remove(cid);
        String[] c = cid.split("/");
        publish(cid + "/msg/end", BoyimProto.EndSession.newBuilder().setHeader(header(s.serviceFid, "1")).setSessionId(s.id)
                .setClientGid(c[0]).setClientSiteId(c[1]).setClientStationId(c[2]).setEndType(4).build().toByteArray());
        record("im end " + cid);
    }

    public void agentLogout(String cid) throws Exception {
        Session s = sessions.get(cid);
        String[] f = s.serviceFid.split("/");
        publish(cid + "/msg/logout", BoyimProto.LogoutMessage.newBuilder().setHeader(header(s.serviceFid, "1"))
                .setClock(System.currentTimeMillis()).setEndType(4).setSessionId(s.id).setServiceGid(f[0])
                .setServiceSiteId(f[1]).setServiceStationId(f[2]).build().toByteArray());
        record("im agent logout " + cid);
    }

    // ---- 客服处理申诉、举报、留言 ----

    /**
     * 客服回复 kind(appeal/report/advise)的第 id 条。申诉另设状态(status "0".."6")和被标错的字段(err_info,
     * 如 "lost_mid,ip");留言的回复追加到 replies(from_client 0)。
     */
    public synchronized void answer(String kind, int id, String reply, String status, String errInfo) throws Exception {
        JSONObject item = stored.get(kind).get(id - 1);
        if (kind.equals("advise")) {
            JSONArray replies = item.getJSONArray("replies");
            replies.put(new JSONObject().put("reply_id", ++replySeq).put("advise_id", id).put("from_client", 0)
                    .put("reply", reply).put("reply_clock", System.currentTimeMillis() / 1000).put("is_resolved", 0).put("rating", 0));
        } else {
            item.put("reply", reply);
        }
        if (status != null) {
            item.put("status", status).put("err_info", errInfo);
        }
        record("im answer " + kind + " " + id + " " + reply);
    }

    /** POST appeal/<id>: 重新申诉,改写那一条,回到待处理 */
    private synchronized void reAppeal(int id, JSONObject changed) throws Exception {
        JSONObject item = stored.get("appeal").get(id - 1);
        for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.put(key, changed.get(key));
        }
        item.put("status", "0").put("err_info", "").put("reply", "");
    }

    /** POST advise/reply/<replyId>: 用户追加留言; PUT advise/reply/feedback/<adviseId>/<replyId>: 评价一条回复 */
    private synchronized void adviseReply(String[] p, JSONObject body) throws Exception {
        boolean rating = p[2].equals("feedback");
        JSONObject item = stored.get("advise").get((rating ? Integer.parseInt(p[3]) : body.getInt("advise_id")) - 1);
        JSONArray replies = item.getJSONArray("replies");
        if (!rating) {
            replies.put(body.put("reply_id", ++replySeq).put("reply_clock", System.currentTimeMillis() / 1000));
            return;
        }
        for (int i = 0; i < replies.length(); i++) {
            if (String.valueOf(replies.getJSONObject(i).getLong("reply_id")).equals(p[4])) {
                replies.getJSONObject(i).put("is_resolved", body.getInt("is_resolved")).put("rating", body.getInt("rating"));
            }
        }
    }

    // ---- 用户一方(MQTT) ----

    private void handle(String topic, byte[] payload) throws Exception {
        String[] t = topic.split("/");
        String id = t[0] + "/" + t[1] + "/" + t[2];
        String kind = t[3] + "/" + t[4];
        switch (kind) {
            case "act/login": login(id, BoyimProto.LoginRequest.parseFrom(payload)); break;
            case "act/logout": {
                BoyimProto.LogoutMessage m = BoyimProto.LogoutMessage.parseFrom(payload);
                sessions.remove(id);
                record("im logout " + id + " end_type " + m.getEndType());
                break;
            }
            case "act/chatack": {
                BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.parseFrom(payload);
                Map<Long, BoyimProto.ChatMessage> pending = unacked.get(id);
                for (long seqId : ack.getSeqIdsList()) {
                    if (pending != null) {
                        pending.remove(seqId);
                    }
                }
                record("im ack " + id + " " + ack.getSeqIdsList());
                break;
            }
            case "msg/chatready": {
                BoyimProto.ChatReadyRequest r = BoyimProto.ChatReadyRequest.parseFrom(payload);
                String cid = clientId(r.getHeader());
                Session s = sessions.get(cid);
                if (s == null || !s.serviceFid.equals(id)) {
                    break;
                }
                int code = s.ready ? 3 : 1;
                s.ready = true;
                JSONObject info = new JSONObject().put("nickname", "Agent " + t[2]).put("avatarUri", "").put("ext", "");
                publish(cid + "/msg/chatreadyresp", BoyimProto.ChatReadyResponse.newBuilder().setCode(code)
                        .setServiceInfo(info.toString()).build().toByteArray());
                record("im chatready " + cid + " code " + code);
                break;
            }
            case "msg/chat": {
                BoyimProto.ChatMessage m = BoyimProto.ChatMessage.parseFrom(payload);
                String cid = clientId(m.getHeader());
                Session s = sessions.get(cid);
                if (s == null || !s.serviceFid.equals(id)) {
                    break; // 发给用户的推送(本服务自己发的)或会话外的消息
                }
                keep("chat", cid, history(s, 1, m.getSeqId(), m.getType(), m.getMsg()));
                record("im " + cid + " -> agent " + m.getMsg());
                break;
            }
            default:
                break;
        }
    }

    private void login(String cid, BoyimProto.LoginRequest r) throws Exception {
        BoyimProto.Header h = r.getHeader();
        BoyimProto.LoginResponse.Builder resp = BoyimProto.LoginResponse.newBuilder();
        Session s = sessions.get(cid);
        if (h.getGid().isEmpty() || h.getSiteId().isEmpty() || h.getStationId().isEmpty()) {
            resp.setCode(2).setReturnMsg("header incomplete");
        } else if (waiting > 0) {
            // 排队: 3 让客户端每 30 秒再登录一次,4 告诉它前面还有几人;每次再登录队伍前进一位
            publish(cid + "/msg/loginresp", BoyimProto.LoginResponse.newBuilder().setCode(3).build().toByteArray());
            resp.setCode(4).setWaitCount(waiting--);
        } else if (s != null && r.getFromServiceFid().isEmpty()) {
            resp.setCode(5);
        } else {
            s = new Session();
            s.id = "s" + nextSeq();
            s.serviceFid = !r.getDestServiceFid().isEmpty() && r.getDestServiceFid().split("/").length == 3
                    ? r.getDestServiceFid() : h.getGid() + "/" + AGENT_SITE + "/agent1";
            sessions.put(cid, s);
            resp.setCode(1);
        }
        List<BoyimProto.ChatMessage> offline = new ArrayList<>();
        if (resp.getCode() == 1 || resp.getCode() == 5) {
            String[] f = s.serviceFid.split("/");
            resp.setServiceGid(f[0]).setServiceSiteId(f[1]).setServiceStationId(f[2]).setSessionId(s.id);
            if (unacked.containsKey(cid)) {
                offline.addAll(unacked.get(cid).values());
            }
            resp.setOffmsgNum(offline.size());
        }
        lastClient = cid;
        publish(cid + "/msg/loginresp", resp.build().toByteArray());
        record("im login " + cid + " code " + resp.getCode() + (resp.getCode() == 4 ? " wait " + resp.getWaitCount() : "")
                + (offline.isEmpty() ? "" : " offline " + offline.size()));
        for (BoyimProto.ChatMessage m : offline) {
            publish(cid + "/msg/chatoff", m.toByteArray());
        }
    }

    private void publish(String topic, byte[] payload) throws Exception {
        MqttMessage m = new MqttMessage(payload);
        m.setQos(1);
        responder.publish(topic, m);
    }

    private synchronized long nextSeq() {
        return seq = Math.max(seq + 1, System.currentTimeMillis());
    }

    private static BoyimProto.Header header(String fid, String role) {
        String[] f = (fid + "//").split("/", -1);
        return BoyimProto.Header.newBuilder().setGid(f[0]).setSiteId(f[1]).setStationId(f[2]).setRole(role).build();
    }

    private static String clientId(BoyimProto.Header h) {
        return h.getGid() + "/" + h.getSiteId() + "/" + h.getStationId();
    }

    private JSONObject history(Session s, int fromClient, long seqId, String type, String msg) throws Exception {
        return new JSONObject().put("session_id", s == null ? "" : s.id).put("service_id", s == null ? "" : s.serviceFid)
                .put("from_client", fromClient).put("seq_id", seqId).put("msg_type", Integer.parseInt(type)).put("msg", msg)
                .put("clock", System.currentTimeMillis() / 1000);
    }

    private synchronized void keep(String kind, String cid, JSONObject item) throws Exception {
        List<JSONObject> list = stored.computeIfAbsent(kind, k -> new ArrayList<>());
        String[] c = cid.split("/");
        item.put("id", list.size() + 1).put("gid", c[0]).put("site_id", c[1]).put("client_id", c[2]);
        if (!item.has("clock")) {
            item.put("clock", System.currentTimeMillis() / 1000);
        }
        list.add(item);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            record("im http " + ex.getRequestMethod() + " " + path);
            if (path.startsWith("files/")) {
                byte[] f = files.get(path);
                ex.sendResponseHeaders(f == null ? 404 : 200, f == null ? -1 : f.length);
                if (f != null) {
                    ex.getResponseBody().write(f);
                }
                ex.close();
                return;
            }
            JSONObject reply = new JSONObject().put("code", 0).put("desc", "ok");
            String fid = q.containsKey("fid") ? q.get("fid") : q.get("gid") + "/" + q.get("site_id") + "/" + q.get("client_id");
            if (path.equals("auth")) {
                reply.put("token", "t" + Integer.toHexString((q.get("gid") + q.get("station_id")).hashCode()));
            } else if (path.equals("client/settings")) {
                reply.put("data", new JSONObject().put("modules", new JSONObject(modules)));
            } else if (path.equals("offmsgnum")) {
                Map<Long, BoyimProto.ChatMessage> pending = unacked.get(fid);
                reply.put("num", pending == null ? 0 : pending.size());
            } else if (path.equals("upload")) {
                reply.put("file", multipartFile(type, body, q, "files/" + nextSeq() + "_"));
            } else if (path.endsWith("/history") || path.equals("appeal/tag")) {
                JSONArray data = new JSONArray();
                String kind = path.substring(0, path.indexOf('/'));
                List<JSONObject> items = new ArrayList<>(stored.getOrDefault(kind, new ArrayList<>()));
                if (kind.equals("chat")) {
                    // 聊天记录: 比 seq_id 早的,从新到旧,至多 limit 条
                    java.util.Collections.reverse(items);
                    String before = q.getOrDefault("seq_id", "");
                    items.removeIf(item -> before.matches("\\d+") && item.optLong("seq_id") >= Long.parseLong(before));
                }
                int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
                for (JSONObject item : items) {
                    if (data.length() < limit && fid.equals(item.optString("gid") + "/" + item.optString("site_id") + "/" + item.optString("client_id"))) {
                        data.put(item);
                    }
                }
                if (path.equals("appeal/tag")) {
                    for (int i = 0; i <= 6; i++) {
                        data.put(new JSONObject().put("tag", "status" + i).put("lang_text", "状态" + i + ": #0 筹码, ID #1"));
                    }
                }
                reply.put("data", data);
            } else if (type.startsWith("application/json") && body.length > 0) {
                JSONObject item = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String[] p = path.split("/");
                String kind = p[0];
                if (p.length > 1 && kind.equals("appeal")) {
                    reAppeal(Integer.parseInt(p[1]), item);
                } else if (p.length > 1 && kind.equals("advise")) {
                    adviseReply(p, item);
                } else if (kind.matches("appeal|report|advise")) {
                    item.put("reply", "").put("replies", new JSONArray()).put("status", "0");
                    keep(kind, item.optString("gid") + "/" + item.optString("site_id") + "/" + item.optString("client_id"), item);
                }
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /** 把 multipart 里的文件部分存成 prefix+文件名(返回它),文本部分放进 fields */
    private String multipartFile(String type, byte[] body, Map<String, String> fields, String prefix) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String name = prefix;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String field = between(head, "name=\"");
            if (head.contains("filename=\"")) {
                name = prefix + between(head, "filename=\"");
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else if (field != null) {
                fields.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return name;
    }

    private static String between(String s, String start) {
        int i = s.indexOf(start);
        return i < 0 ? null : s.substring(i + start.length(), s.indexOf('"', i + start.length()));
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
