/*
 * Stand-in for the app's backend (http://service.example/api/) and its third-party login service
 * (http://api.example/third_part/), which can't be had. A small HTTP server on the JDK's own
 * server, state in memory; the app reaches it through the JVM's proxy setting
 * (http.proxyHost/http.proxyPort), so the app's URLs stay as written.
 *
 * Every answer is {"status":0,"result":...} or a non-zero status with err_msg; pages are
 * {"page","max_per_page","total_count","list"}. A request whose sign is not the HMAC-SHA256 of
 * the text the app signs is refused; calls that need a user and carry no valid token get 30003.
 */
package com.bradarix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final int LOGIN_TIME_OUT = 30003;
    static final int REFUSED = 20009;
    static final int BAD_SIGN = 20001;
    static final int SIGN_IN_REWARD = 10;
    static final int RE_SIGN_IN_COST = 99;
    static final int SHARE_REWARD = 20;
    static final int PAGE_SIZE = 10;

    public static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static class Entry {
        String desc;
        int type; // 1 income, 2 expense
        int coin;
        long timestamp; // seconds
    }

    static class Order {
        int type = 1; // 1 Alipay
        int cost;
        int amount;
        boolean success = true;
        String desc;
        long timestamp;
    }

    public static class User {
        final int id;
        public String phone, password, name, icon = "", birth = "", wechat, qq, alipay;
        public int sex;
        public final String code;
        public User master;
        boolean recommendCodeSet;
        public final List<Entry> ledger = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final Map<LocalDate, Integer> signIns = new TreeMap<>();

        User(int id) {
            this.id = id;
            this.code = String.format("%06d", 100000 + id * 7919 % 900000);
            this.name = "用户" + code;
        }

        int balance() {
            int sum = 0;
            for (Entry e : ledger) sum += e.type == 1 ? e.coin : -e.coin;
            return sum;
        }
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    private Map<String, Object> latest = null;
    /** The paths the server was asked for, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    /** Starts the server and points this JVM's HTTP calls at it. */
    public StubServer startAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(start()));
        return this;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The code last sent by SMS to this phone number, as the gateway would deliver it. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized User user(String phone) {
        for (User u : users) if (phone.equals(u.phone)) return u;
        return null;
    }

    public synchronized int balance(String phone) {
        return user(phone).balance();
    }

    /** Publishes a newer version of the app. */
    public synchronized void publishVersion(String version, String note, String downloadUrl, boolean force) {
        latest = new LinkedHashMap<>();
        latest.put("new_version", version);
        latest.put("note", note);
        latest.put("download_url", downloadUrl);
        latest.put("force_update", force);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        paths.add(path);
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/files/")) {
                synchronized (this) {
                    body = files.get(Integer.parseInt(path.substring(7)));
                }
                type = "image/png";
            } else {
                Map<String, String> q = parse(uri.getRawQuery());
                checkSign(q);
                byte[] in = readAll(ex.getRequestBody());
                Object result;
                synchronized (this) {
                    result = answer(path.replaceFirst("^/(api|third_part)/", ""), q, in, ex.getRequestHeaders().getFirst("Content-Type"));
                }
                body = envelope(0, null, result);
            }
        } catch (ApiError e) {
            body = envelope(e.status, e.getMessage(), null);
        } catch (RuntimeException e) {
            body = envelope(REFUSED, String.valueOf(e), null);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] envelope(int status, String msg, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (status == 0) m.put("result", result);
        else m.put("err_msg", msg);
        return gson.toJson(m).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            if (!q.containsKey(k)) q.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The app signs its sorted parameters, then app_id, ver, sign_once and timestamp. */
    private static void checkSign(Map<String, String> q) {
        List<String> names = new ArrayList<>(q.keySet());
        names.removeAll(List.of("app_id", "ver", "sign_once", "timestamp", "sign"));
        Collections.sort(names);
        StringBuilder text = new StringBuilder();
        for (String n : names) text.append(n).append('=').append(q.get(n)).append('&');
        text.append("app_id=").append(q.get("app_id")).append("&ver=").append(q.get("ver"))
                .append("&sign_once=").append(q.get("sign_once")).append("&timestamp=").append(q.get("timestamp"));
        if (!"101".equals(q.get("app_id")) || !hex(hmac(text.toString())).equals(q.get("sign"))) {
            throw new ApiError(BAD_SIGN, "签名错误");
        }
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(REFUSED, "缺少参数 " + name);
        return v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private User loggedIn(Map<String, String> q) {
        User u = tokens.get(q.get("token"));
        if (u == null) throw new ApiError(LOGIN_TIME_OUT, "登录已过期");
        return u;
    }

    private void checkCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(codes.get(phone))) throw new ApiError(REFUSED, "验证码错误");
        codes.remove(phone);
    }

    private User newUser() {
        User u = new User(users.size() + 1);
        users.add(u);
        return u;
    }

    private Map<String, Object> token(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return Map.of("token", token);
    }

    private void credit(User u, String desc, int type, int coin) {
        Entry e = new Entry();
        e.desc = desc;
        e.type = type;
        e.coin = coin;
        e.timestamp = now();
        u.ledger.add(e);
    }

    private static Map<String, Object> page(List<?> all, Map<String, String> q) {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("page", page);
        m.put("max_per_page", PAGE_SIZE);
        m.put("total_count", all.size());
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        m.put("list", all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        return m;
    }

    private Object answer(String call, Map<String, String> q, byte[] body, String contentType) {
        switch (call) {
            case "getMsgValidateCode": {
                String phone = need(q, "phone_number");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return "";
            }
            case "quickLogin": {
                String phone = need(q, "phone_number");
                checkCode(phone, q.get("m_v_code"));
                User u = user(phone);
                if (u == null) {
                    u = newUser();
                    u.phone = phone;
                    String rc = q.get("recommendCode");
                    if (rc != null && !rc.isEmpty()) u.master = byCode(rc);
                    u.recommendCodeSet = u.master != null;
                }
                return token(u);
            }
            case "login": {
                User u = user(need(q, "phone_number"));
                if (u == null || u.password == null || !u.password.equals(md5(need(q, "password"))))
                    throw new ApiError(REFUSED, "手机号或密码错误");
                return token(u);
            }
            case "getProfile":
                return profile(loggedIn(q));
            case "getMyData":
                return myData(loggedIn(q));
            case "getProfitsDetails": {
                List<Entry> list = new ArrayList<>(loggedIn(q).ledger);
                Collections.reverse(list);
                return page(list, q);
            }
            case "setUserInfo": {
                User u = loggedIn(q);
                u.name = need(q, "name");
                u.icon = q.getOrDefault("icon", "");
                u.sex = Integer.parseInt(q.getOrDefault("sex", "0"));
                u.birth = q.getOrDefault("birth", "");
                return "";
            }
            case "setUserImage":
                return setUserImage(body, contentType);
            case "setPhoneNumber": {
                User u = loggedIn(q);
                checkCode(u.phone, q.get("m_v_code"));
                return bindPhone(u, q);
            }
            case "bindPhoneNumber": {
                User u = loggedIn(q);
                if (u.phone != null) throw new ApiError(REFUSED, "已绑定手机号");
                return bindPhone(u, q);
            }
            case "setPassword": {
                User u = loggedIn(q);
                String code = q.get("m_v_code");
                if (code != null && !code.isEmpty()) checkCode(u.phone, code);
                else if (u.password != null && !u.password.equals(q.get("password")))
                    throw new ApiError(REFUSED, "原密码错误");
                u.password = need(q, "new_password");
                return "";
            }
            case "setRecommendCode": {
                User u = loggedIn(q);
                if (u.recommendCodeSet) throw new ApiError(REFUSED, "已填写过邀请码");
                User master = byCode(need(q, "recommend_code"));
                if (master == null || master == u) throw new ApiError(REFUSED, "邀请码不存在");
                u.master = master;
                u.recommendCodeSet = true;
                return "";
            }
            case "apprentice": {
                User u = loggedIn(q);
                return Map.of("code", u.code, "download_url", "http://service.example/download?code=" + u.code);
            }
            case "userFeedback": {
                Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
                feedbacks.add(need(form, "content") + " | " + q.getOrDefault("concat_info", ""));
                return "";
            }
            case "fixedBounds": {
                int coin = Integer.parseInt(need(q, "coin"));
                if (coin <= 0) throw new ApiError(REFUSED, "奖励无效");
                credit(loggedIn(q), "阅读奖励", 1, coin);
                return "";
            }
            case "share":
                credit(loggedIn(q), "分享奖励", 1, SHARE_REWARD);
                return "";
            case "signIn":
                return signIn(loggedIn(q));
            case "getRecentSignIn":
                return recentSignIn(loggedIn(q));
            case "reSignIn":
                return reSignIn(loggedIn(q), need(q, "date"));
            case "getTaskList":
                return tasks(Integer.parseInt(need(q, "task_type")), loggedIn(q));
            case "getRecentUserReward":
                return recentRewards();
            case "getExchangeRate": {
                need(q, "exchange_type");
                List<Map<String, Object>> goods = new ArrayList<>();
                for (int yuan : new int[]{1, 5, 10, 20}) goods.add(Map.of("coin", yuan * 1000, "amout", yuan));
                return page(goods, q);
            }
            case "withdraw":
                return withdraw(loggedIn(q), q);
            case "myOrder": {
                List<Order> list = new ArrayList<>(loggedIn(q).orders);
                Collections.reverse(list);
                return page(list, q);
            }
            case "appVersion":
                return version(q.getOrDefault("app_version", ""));
            case "wechat/login":
                return thirdPartyLogin("wechat", need(q, "wechat_code"));
            case "wechat/bind":
                return bind(loggedIn(q), "wechat", need(q, "wechat_code"));
            case "qq/login":
                return thirdPartyLogin("qq", need(q, "openid"));
            case "q/bind":
                return bind(loggedIn(q), "qq", need(q, "openid"));
            case "alipay/getLoginParams":
                return Map.of("params_string", "apiname=com.alipay.account.auth&app_id=2018000000000001&biz_type=openservice"
                        + "&target_id=" + UUID.randomUUID().toString().replace("-", "") + "&sign_type=RSA2");
            case "alipay/login":
                return thirdPartyLogin("alipay", need(q, "alipay_id"));
            case "alipay/bind":
                return bind(loggedIn(q), "alipay", need(q, "alipay_id"));
            default:
                throw new ApiError(REFUSED, "没有这个接口: " + call);
        }
    }

    private User byCode(String code) {
        for (User u : users) if (u.code.equals(code)) return u;
        return null;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = myData(u);
        m.put("has_master", u.master != null);
        m.put("sex", u.sex);
        m.put("code", u.code);
        m.put("cell", u.phone);
        m.put("birth", u.birth);
        m.put("qq_bind", u.qq != null);
        m.put("wechat_bind", u.wechat != null);
        m.put("alipay_bind", u.alipay != null);
        return m;
    }

    private Map<String, Object> myData(User u) {
        int total = 0, today = 0;
        long dayStart = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        for (Entry e : u.ledger) {
            if (e.type != 1) continue;
            total += e.coin;
            if (e.timestamp >= dayStart) today += e.coin;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", u.name);
        m.put("icon", u.icon);
        m.put("income_total", total);
        m.put("income_remaining", u.balance());
        m.put("income_today", today);
        return m;
    }

    private Object bindPhone(User u, Map<String, String> q) {
        String phone = need(q, "new_phone_number");
        if (user(phone) != null) throw new ApiError(REFUSED, "手机号已被使用");
        checkCode(phone, q.get("new_m_v_code"));
        u.phone = phone;
        return "";
    }

    private Object setUserImage(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] image = null;
        String token = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (head.contains("name=\"token\"")) token = value;
            if (head.contains("name=\"uploadfile\"")) image = value.getBytes(StandardCharsets.ISO_8859_1);
        }
        User u = tokens.get(token);
        if (u == null) throw new ApiError(LOGIN_TIME_OUT, "登录已过期");
        if (image == null || image.length == 0) throw new ApiError(REFUSED, "没有图片");
        files.add(image);
        u.icon = "http://service.example/files/" + (files.size() - 1);
        return Map.of("url", u.icon);
    }

    private Object signIn(User u) {
        LocalDate today = LocalDate.now();
        if (u.signIns.containsKey(today)) throw new ApiError(REFUSED, "今日已签到");
        u.signIns.put(today, SIGN_IN_REWARD);
        credit(u, "签到奖励", 1, SIGN_IN_REWARD);
        int continuous = 0;
        for (LocalDate d = today; u.signIns.containsKey(d); d = d.minusDays(1)) continuous++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("continuous", continuous);
        m.put("total", u.signIns.size());
        m.put("lt", now());
        m.put("reward", SIGN_IN_REWARD);
        return m;
    }

    /** The seven days before today and today, oldest first. */
    private Object recentSignIn(User u) {
        List<Map<String, Object>> days = new ArrayList<>();
        for (int i = 7; i >= 0; i--) {
            LocalDate d = LocalDate.now().minusDays(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("date", d.toString());
            m.put("signed", u.signIns.containsKey(d));
            m.put("reward", u.signIns.getOrDefault(d, SIGN_IN_REWARD));
            days.add(m);
        }
        Map<String, String> q = new HashMap<>();
        Map<String, Object> page = page(days, q);
        page.put("max_per_page", days.size());
        return page;
    }

    private Object reSignIn(User u, String date) {
        LocalDate d = LocalDate.parse(date);
        LocalDate today = LocalDate.now();
        if (!d.isBefore(today) || d.isBefore(today.minusDays(7))) throw new ApiError(REFUSED, "只能补签最近七天");
        if (u.signIns.containsKey(d)) throw new ApiError(REFUSED, "这天已签到");
        if (u.balance() < RE_SIGN_IN_COST) throw new ApiError(REFUSED, "金币不足");
        credit(u, "补签 " + date, 2, RE_SIGN_IN_COST);
        u.signIns.put(d, SIGN_IN_REWARD);
        credit(u, "签到奖励", 1, SIGN_IN_REWARD);
        return Map.of("lt", now(), "reward", SIGN_IN_REWARD);
    }

    /** Group 1 are the first steps, group 2 the daily tasks; go_type routes the task's button. */
    private Object tasks(int type, User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (type == 1) {
            list.add(task("绑定手机号", "绑定手机号，账号更安全", "去绑定", null, 40, u.phone != null ? 1 : 0, 50));
            list.add(task("填写邀请码", "填写好友的邀请码", "去填写", null, 41, u.master != null ? 1 : 0, 50));
            list.add(task("设置头像", "上传一张头像", "去设置", null, 42, u.icon.isEmpty() ? 0 : 1, 20));
        } else {
            boolean signed = u.signIns.containsKey(LocalDate.now());
            list.add(task("每日签到", "每天签到领金币", "去签到", null, 32, signed ? 1 : 0, SIGN_IN_REWARD));
            list.add(task("阅读新闻", "阅读新闻，进度满了领金币", "去阅读", null, 10, 0, 10));
            list.add(task("观看视频", "看视频领金币", "去观看", null, 20, 0, 10));
            list.add(task("邀请好友", "好友填写你的邀请码", "去邀请", null, 30, 0, 100));
            list.add(task("赚钱攻略", "看看怎样赚得更多", "去看看", "http://app.example/views/news/makemoney.html", 31, 0, 0));
        }
        return page(list, Map.of());
    }

    private static Map<String, Object> task(String name, String desc, String option, String url, int goType, int status, int reward) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("desc", desc);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("name", option);
        o.put("url", url);
        m.put("option", o);
        m.put("go_type", goType);
        m.put("status", status);
        m.put("reward", reward);
        return m;
    }

    private Object recentRewards() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : users) {
            for (Entry e : u.ledger) {
                if (e.type != 1) continue;
                list.add(Map.of("username", u.name, "timestamp", e.timestamp, "reward", e.coin));
            }
        }
        list.sort((a, b) -> Long.compare((Long) b.get("timestamp"), (Long) a.get("timestamp")));
        return page(list, Map.of());
    }

    private Object withdraw(User u, Map<String, String> q) {
        need(q, "alipay_account");
        need(q, "alipay_name");
        int cost = Integer.parseInt(need(q, "cost"));
        int amount = Integer.parseInt(need(q, "amount"));
        if (cost <= 0 || cost != amount * 1000) throw new ApiError(REFUSED, "兑换比例不符");
        if (u.balance() < cost) throw new ApiError(REFUSED, "金币不足");
        credit(u, "提现 " + amount + " 元", 2, cost);
        Order o = new Order();
        o.cost = cost;
        o.amount = amount;
        o.desc = "支付宝 " + q.get("alipay_account");
        o.timestamp = now();
        u.orders.add(o);
        return "";
    }

    private Object version(String appVersion) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean newer = latest != null && compare((String) latest.get("new_version"), appVersion) > 0;
        m.put("has_new", newer);
        if (newer) m.putAll(latest);
        return m;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, r = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != r) return Integer.compare(p, r);
        }
        return 0;
    }

    private User byAccount(String kind, String id) {
        for (User u : users) {
            String v = kind.equals("wechat") ? u.wechat : kind.equals("qq") ? u.qq : u.alipay;
            if (id.equals(v)) return u;
        }
        return null;
    }

    private Object thirdPartyLogin(String kind, String id) {
        User u = byAccount(kind, id);
        if (u == null) {
            u = newUser();
            bind(u, kind, id);
        }
        return token(u);
    }

    private Object bind(User u, String kind, String id) {
        User owner = byAccount(kind, id);
        if (owner != null && owner != u) throw new ApiError(REFUSED, "该账号已绑定其他用户");
        if (kind.equals("wechat")) u.wechat = id;
        else if (kind.equals("qq")) u.qq = id;
        else u.alipay = id;
        return "";
    }

    /** Runs the server on its own until stopped. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        System.out.println("stub server on 127.0.0.1:" + s.start());
        Thread.currentThread().join();
    }
}
