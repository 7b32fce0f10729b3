/*
 * Stand-in for the app's backend server: the state and the answers behind every "svr/..." call,
 * the pictures and the "web/..." pages (see StubServer for the HTTP side). Everything lives in
 * memory, loaded from seed.json at start: cities, areas, products and their periods (cases),
 * accounts, coins and wallet records, addresses, orders with their purchase numbers, draws and
 * shows. SMS codes and official-account bind codes are "sent" by printing them to System.out.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shop {
    /** The error sent when a call needs a session and has none (the callers do not tell it apart). */
    static final int NO_SESSION = 9;
    static final int PAGE = 10;

    static final class User {
        String id, phone, salt, hash, nickname, avatar = "", number, em, emPass;
        int city, coins;
        final List<JSONObject> income = new ArrayList<>(), spending = new ArrayList<>(), addresses = new ArrayList<>();
    }

    static final class Product {
        String id, name, intro;
        int city, quantity, step;
        JSONArray photos;
        final List<Case> cases = new ArrayList<>();
    }

    /** One period of a product. state: 0 open, 1 nearly sold out, 2 sold out (waits for lottery), 3 drawn. */
    static final class Case {
        String id;
        Product p;
        int number, sold, state, winning;
        Date lottery;
        Order win;
        final List<Order> orders = new ArrayList<>();
    }

    /** An order; once paid it holds the purchase numbers first .. first+quantity-1 of its case. */
    static final class Order {
        String id, ip, location;
        User u;
        Case c;
        int quantity, balance, first;
        boolean paid;
        Date time;
    }

    static final class Show {
        String id, word, location;
        User u;
        Case c;
        JSONArray photos;
        Date time;
        int view;
        final List<JSONObject> more = new ArrayList<>();
    }

    static final class Blob {
        final String type;
        final byte[] data;
        Blob(String type, byte[] data) { this.type = type; this.data = data; }
    }

    final JSONObject seed;
    final SecureRandom rnd = new SecureRandom();
    final List<User> users = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();        // phone|process -> {code, sent at}
    final Map<String, String> bindCodes = new LinkedHashMap<>(); // 8-hex code -> follower number
    final List<Product> products = new ArrayList<>();
    final List<Case> cases = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Show> shows = new ArrayList<>();                  // newest first
    final Map<String, Blob> uploads = new HashMap<>();
    final List<JSONObject> shares = new ArrayList<>();           // the shares the app reported, oldest first
    int userSeq = 10000, caseSeq = 1000, orderSeq = 100000, showSeq = 0, addressSeq = 0, pictureSeq = 0;

    Shop(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray a = seed.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Product p = new Product();
            p.id = o.getString("id");
            p.name = o.getString("name");
            p.intro = o.getString("intro");
            p.city = o.optInt("city");
            p.quantity = o.getInt("quantity");
            p.step = o.getInt("step");
            p.photos = o.getJSONArray("photos");
            products.add(p);
            openCase(p);
        }
        a = seed.getJSONArray("followers");
        for (int i = 0; i < a.length(); i++) {
            String code = String.format("%08x", rnd.nextInt());
            bindCodes.put(code, a.getString(i));
            System.out.println("[stub-server] official account: follower " + a.getString(i) + " gets bind code " + code);
        }
        a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = newUser(o.getString("phone"), o.getString("password"), o.getString("nickname"), o.getInt("city"));
            u.avatar = o.getString("avatar");
            if (o.has("number")) u.number = o.getString("number");
            JSONArray l = o.getJSONArray("income");
            for (int j = 0; j < l.length(); j++) {
                u.income.add(l.getJSONObject(j));
                u.coins += l.getJSONObject(j).getInt("money");
            }
            l = o.getJSONArray("addresses");
            for (int j = 0; j < l.length(); j++) saveAddress(u, l.getJSONObject(j));
            l = o.getJSONArray("purchases");
            for (int j = 0; j < l.length(); j++) {
                JSONObject b = l.getJSONObject(j);
                Product p = product(b.getString("product"));
                int q = b.getInt("quantity");
                pay(newOrder(u, last(p), q, q * 100, "127.0.0.1", parse(b.getString("time"))));
            }
            tick();
            l = o.getJSONArray("shows");
            for (int j = 0; j < l.length(); j++) {
                JSONObject b = l.getJSONObject(j);
                Case c = product(b.getString("product")).cases.get(b.getInt("number") - 1);
                newShow(u, c, b.getString("word"), b.getJSONArray("photos"), parse(b.getString("time")));
            }
        }
    }

    // ---------------------------------------------------------------- routing

    Object answer(StubServer.Req r) throws Exception {
        tick();
        String path = r.path, id;
        if (path.startsWith("web/")) return page(path.substring(4));
        if (!path.startsWith("svr/")) return null;
        path = path.substring(4);
        User u = sessions.get(r.s("session"));
        switch (path) {
            case "common/version/android": return ok().put("version", seed.getInt("version")).put("url", seed.getString("url"));
            case "common/customerService": return ok().put("phone", seed.getString("customerService"));
            case "common/cities": return cities(r.d("longitude"), r.d("latitude"));
            case "common/area": return area(r.i("parent"));
            case "common/identifyingCode": return sendCode(r.s("phone"), r.s("process"));
            case "user/login": return login(r);
            case "user/preRegister": return preRegister(r.s("phone"), r.s("code"));
            case "user/register": return register(r);
            case "user/preForgotPassword": return byPhone(r.s("phone")) == null ? err(2) : codeOk(r.s("phone"), r.s("code"), "2", "") ? ok() : err(1);
            case "user/forgotPassword": return forgotPassword(r.s("phone"), r.s("code"), r.s("password"));
            case "user/refreshSession": return refreshSession(u, r);
            case "user/bind": return bind(u, r.s("code"));
            case "user/my": return my(u);
            case "user/my/nickname": return nickname(u, r.s("nickname"));
            case "user/my/avatar": return avatar(u, r);
            case "user/my/phone": return bindPhone(u, r.s("phone"), r.s("code"));
            case "user/balance": return u == null ? err(NO_SESSION) : ok().put("balance", u.coins);
            case "user/wallet": return u == null ? new JSONArray() : page("1".equals(r.s("style")) ? u.income : u.spending, r.i("start"), true);
            case "user/address": return u == null ? new JSONArray() : new JSONArray(u.addresses);
            case "user/address/save": return u == null ? err(NO_SESSION) : saveAddress(u, r.json()) ? ok() : err(1);
            case "goods": return goods(r.i("style"), r.i("start"), r.i("city"));
            case "purchase/order": return order(u, r);
            case "purchase/queryOrder": return queryOrder(u, r.s("id"));
            case "user/my/purchase/count": return purchaseCount(u);
            case "user/my/purchase/all": return purchases(u, -1, r.i("start"));
            case "user/my/purchase/preLottery": return purchases(u, 1, r.i("start"));
            case "user/my/purchase/over": return purchases(u, 3, r.i("start"));
            case "user/my/show": return myShows(u, r.i("start"));
            case "show/new": return newShow(u, r);
            case "show": return showList(null, r.i("start"));
            case "subsidy/shareOrder": return ok().put("config", seed.getJSONObject("share").getJSONObject("order"));
            case "subsidy/caseShareText": return ok().put("config", seed.getJSONObject("share").getJSONObject("case"));
            case "subsidy/invitationShareText": return ok().put("config", seed.getJSONObject("share").getJSONObject("invitation"));
            case "share/afterShare":
                shares.add(r.json());
                return ok();
        }
        if ((id = after(path, "common/pictures/")) != null) return picture(id);
        if ((id = after(path, "user/em/avatar/")) != null) return emAvatar(id);
        if ((id = after(path, "goods/")) != null) return caseDetail(byCase(id), u);
        if ((id = after(path, "purchase/bought/")) != null) return caseOrders(byCase(id), r.i("start"));
        if ((id = after(path, "user/my/purchase/bought/")) != null) return myOrders(u, byCase(id));
        if ((id = after(path, "user/my/purchase/winning/")) != null) return winning(u, byCase(id));
        if ((id = after(path, "show/product/")) != null) return showList(id, r.i("start"));
        if ((id = after(path, "show/")) != null) return showDetail(id);
        if ((id = after(path, "ad/carousel/")) != null) return carousel(id);
        return null;
    }

    static String after(String path, String prefix) {
        return path.startsWith(prefix) && path.length() > prefix.length() ? path.substring(prefix.length()) : null;
    }

    static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    static JSONObject err(int error) throws Exception { return new JSONObject().put("ok", false).put("error", error); }

    // ---------------------------------------------------------------- common

    JSONObject cities(double lon, double lat) throws Exception {
        JSONArray a = seed.getJSONArray("cities"), out = new JSONArray();
        int def = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("city", c.getString("city")));
            // (0, 0) is what the app sends before it has a fix: no suggestion then.
            double dx = (c.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat)), dy = c.getDouble("latitude") - lat;
            if ((lon != 0 || lat != 0) && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                def = c.getInt("id");
            }
        }
        return new JSONObject().put("default", def).put("cities", out);
    }

    JSONObject city(int id) throws Exception {
        JSONArray a = seed.getJSONArray("cities");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    String cityName(int id) throws Exception {
        JSONObject c = city(id);
        return c == null ? "" : c.getString("city");
    }

    /** Areas are a tree in the seed: {id, name, c: [children]}; parent 0 is the top. */
    JSONArray areaChildren(int parent) throws Exception {
        if (parent == 0) return seed.getJSONArray("areas");
        JSONObject node = findArea(seed.getJSONArray("areas"), parent);
        return node == null ? new JSONArray() : node.optJSONArray("c") == null ? new JSONArray() : node.getJSONArray("c");
    }

    static JSONObject findArea(JSONArray list, int id) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i), f = o.getInt("id") == id ? o : findArea(o.optJSONArray("c"), id);
            if (f != null) return f;
        }
        return null;
    }

    JSONArray area(int parent) throws Exception {
        JSONArray a = areaChildren(parent), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) out.put(new JSONObject().put("id", a.getJSONObject(i).getInt("id")).put("name", a.getJSONObject(i).getString("name")));
        return out;
    }

    /** process "1" register, "2" reset, absent: resend on reset and phone binding. */
    JSONObject sendCode(String phone, String process) throws Exception {
        boolean registered = byPhone(phone) != null;
        if (process.equals("1") && registered) return err(2);
        if (process.equals("2") && !registered) return err(2);
        String key = phone + "|" + process;
        String[] old = codes.get(key);
        long now = System.currentTimeMillis();
        if (old != null && now - Long.parseLong(old[1]) < 60000L) return err(1);
        String code = String.format("%04d", rnd.nextInt(10000));
        codes.put(key, new String[]{code, String.valueOf(now)});
        System.out.println("[stub-server] SMS to " + phone + " (process " + (process.isEmpty() ? "-" : process) + "): code " + code);
        return ok().put("code", code);
    }

    boolean codeOk(String phone, String code, String... processes) {
        for (String p : processes) {
            String[] c = codes.get(phone + "|" + p);
            if (c != null && c[0].equals(code)) return true;
        }
        return false;
    }

    void useCode(String phone, String... processes) {
        for (String p : processes) codes.remove(phone + "|" + p);
    }

    // ---------------------------------------------------------------- accounts

    User byPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    User newUser(String phone, String password, String nickname, int city) throws Exception {
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.phone = phone;
        setPassword(u, password);
        u.nickname = nickname;
        u.city = city;
        u.em = "dl" + u.id;
        u.emPass = hex(8);
        users.add(u);
        return u;
    }

    void setPassword(User u, String password) throws Exception {
        u.salt = hex(8);
        u.hash = sha256(u.salt + ":" + password);
    }

    JSONObject session(User u, String token) throws Exception {
        JSONObject c = city(u.city);
        JSONObject o = ok().put("city", u.city).put("dailyLife", c == null ? "" : c.getString("name"))
                .put("cityName", c == null ? "" : c.getString("city")).put("id", u.id).put("session", token)
                .put("nickname", u.nickname).put("avatar", u.avatar);
        if (u.number != null) o.put("number", u.number);
        return o.put("phone", u.phone).put("easemobAccount", u.em).put("easemobPassword", u.emPass)
                .put("easemobCustomService", seed.getString("easemobCustomService"));
    }

    JSONObject newSession(User u) throws Exception {
        String token = hex(16);
        sessions.put(token, u);
        return session(u, token);
    }

    /** The city picked on the device (sent as "city") becomes the user's city. */
    void takeCity(User u, int city) throws Exception {
        if (city(city) != null) u.city = city;
    }

    JSONObject login(StubServer.Req r) throws Exception {
        User u = byPhone(r.s("phone"));
        if (u == null || !u.hash.equals(sha256(u.salt + ":" + r.s("password")))) return err(1);
        takeCity(u, r.i("city"));
        return newSession(u);
    }

    JSONObject preRegister(String phone, String code) throws Exception {
        if (byPhone(phone) != null) return err(2);
        return codeOk(phone, code, "1") ? ok() : err(1);
    }

    JSONObject register(StubServer.Req r) throws Exception {
        String phone = r.s("phone");
        JSONObject pre = preRegister(phone, r.s("code"));
        if (!pre.getBoolean("ok")) return pre;
        useCode(phone, "1");
        User u = newUser(phone, r.s("password"), r.s("nickname"), 0);
        takeCity(u, r.i("city"));
        if (!r.files.isEmpty()) u.avatar = store(r.files.get(0));
        return newSession(u);
    }

    JSONObject forgotPassword(String phone, String code, String password) throws Exception {
        User u = byPhone(phone);
        if (u == null) return err(2);
        if (!codeOk(phone, code, "2", "")) return err(1);
        useCode(phone, "2", "");
        setPassword(u, password);
        return ok();
    }

    JSONObject refreshSession(User u, StubServer.Req r) throws Exception {
        if (u == null) return err(NO_SESSION);
        takeCity(u, r.i("city"));
        return session(u, r.s("session"));
    }

    /** The code the official account gave its follower binds that follower's number to the user. */
    JSONObject bind(User u, String code) throws Exception {
        if (u == null) return err(NO_SESSION);
        String number = bindCodes.get(code);
        if (number == null) return err(2);
        for (User o : users) if (o != u && number.equals(o.number)) return err(1);
        bindCodes.remove(code);
        u.number = number;
        return ok().put("number", number);
    }

    JSONObject my(User u) throws Exception {
        if (u == null) return err(NO_SESSION);
        JSONObject o = ok().put("avatar", u.avatar).put("nickname", u.nickname);
        if (u.number != null) o.put("number", u.number);
        return o.put("balance", u.coins);
    }

    JSONObject nickname(User u, String nickname) throws Exception {
        if (u == null) return err(NO_SESSION);
        if (nickname.trim().isEmpty()) return err(1);
        u.nickname = nickname.trim();
        return ok();
    }

    JSONObject avatar(User u, StubServer.Req r) throws Exception {
        if (u == null) return err(NO_SESSION);
        if (r.files.isEmpty()) return err(1);
        u.avatar = store(r.files.get(0));
        return ok().put("avatar", u.avatar);
    }

    JSONObject bindPhone(User u, String phone, String code) throws Exception {
        if (u == null) return err(NO_SESSION);
        User o = byPhone(phone);
        if (o != null && o != u) return err(2);
        if (!codeOk(phone, code, "")) return err(1);
        useCode(phone, "");
        u.phone = phone;
        return ok();
    }

    /** Creates (no id) or edits (an id of the user's) an address; the area names come from the area tree. */
    boolean saveAddress(User u, JSONObject in) throws Exception {
        JSONObject pv = findArea(areaChildren(0), in.optInt("provinceId"));
        JSONObject ct = pv == null ? null : findArea(pv.optJSONArray("c"), in.optInt("cityId"));
        JSONObject cn = ct == null ? null : findArea(ct.optJSONArray("c"), in.optInt("countyId"));
        if (cn == null) return false;
        JSONObject a = null;
        String id = in.optString("id", "");
        for (JSONObject o : u.addresses) if (o.getString("id").equals(id)) a = o;
        if (a == null) {
            if (!id.isEmpty()) return false;
            a = new JSONObject().put("id", String.valueOf(++addressSeq));
            u.addresses.add(a);
        }
        a.put("fullname", in.optString("fullname")).put("phone", in.optString("phone"))
                .put("provinceId", pv.getInt("id")).put("province", pv.getString("name"))
                .put("cityId", ct.getInt("id")).put("city", ct.getString("name"))
                .put("countyId", cn.getInt("id")).put("county", cn.getString("name"))
                .put("address", in.optString("address"));
        return true;
    }

    static JSONObject record(String tag, String remark, int money, Date time) throws Exception {
        return new JSONObject().put("tag", tag).put("remark", remark).put("money", money).put("time", fmt(time));
    }

    // ---------------------------------------------------------------- catalogue, orders, draws

    Product product(String id) {
        for (Product p : products) if (p.id.equals(id)) return p;
        return null;
    }

    Case byCase(String id) {
        for (Case c : cases) if (c.id.equals(id)) return c;
        return null;
    }

    static Case last(Product p) { return p.cases.get(p.cases.size() - 1); }

    void openCase(Product p) {
        Case c = new Case();
        c.id = String.valueOf(++caseSeq);
        c.p = p;
        c.number = p.cases.size() + 1;
        p.cases.add(c);
        cases.add(c);
    }

    Order newOrder(User u, Case c, int quantity, int balance, String ip, Date time) throws Exception {
        Order o = new Order();
        o.id = String.valueOf(++orderSeq);
        o.u = u;
        o.c = c;
        o.quantity = quantity;
        o.balance = balance;
        o.ip = ip;
        o.location = cityName(u.city);
        o.time = time;
        orders.put(o.id, o);
        return o;
    }

    /** A paid order takes its shares and numbers; a sold-out case gets its lottery time and the next period opens. */
    void pay(Order o) throws Exception {
        Case c = o.c;
        o.paid = true;
        o.first = c.sold + 1;
        c.sold += o.quantity;
        c.orders.add(o);
        if (o.balance > 0) {
            o.u.coins -= o.balance;
            o.u.spending.add(record("夺宝", "第" + c.number + "期 " + c.p.name + " " + o.quantity + "份", o.balance, o.time));
        }
        if (c.sold >= c.p.quantity) {
            c.state = 2;
            c.lottery = new Date(o.time.getTime() + seed.getInt("lotterySeconds") * 1000L);
            openCase(c.p);
            System.out.println("[stub-server] case " + c.id + " sold out, lottery at " + fmt(c.lottery));
        } else if (c.sold * 100 >= c.p.quantity * seed.getInt("nearlyPercent")) {
            c.state = 1;
        }
    }

    /** Draws every sold-out case whose lottery time has come. */
    void tick() {
        Date now = new Date();
        for (Case c : cases) {
            if (c.state != 2 || c.lottery.after(now)) continue;
            // The winning number: the sum of the purchase times (HHmmssSSS) modulo the quantity, plus 1.
            long sum = 0;
            Calendar cal = Calendar.getInstance();
            for (Order o : c.orders) {
                cal.setTime(o.time);
                sum += cal.get(Calendar.HOUR_OF_DAY) * 10000000L + cal.get(Calendar.MINUTE) * 100000L
                        + cal.get(Calendar.SECOND) * 1000L + cal.get(Calendar.MILLISECOND);
            }
            c.winning = (int) (sum % c.p.quantity) + 1;
            for (Order o : c.orders) if (o.first <= c.winning && c.winning < o.first + o.quantity) c.win = o;
            c.state = 3;
            System.out.println("[stub-server] case " + c.id + " drawn: number " + c.winning + " won by " + c.win.u.phone);
        }
    }

    int bought(Case c, User u) {
        int n = 0;
        for (Order o : c.orders) if (o.u == u) n += o.quantity;
        return n;
    }

    Order lastOrder(Case c, User u) {
        Order last = null;
        for (Order o : c.orders) if (o.u == u) last = o;
        return last;
    }

    Show show(Case c, User u) {
        for (Show s : shows) if (s.c == c && s.u == u) return s;
        return null;
    }

    JSONObject caseItem(Case c) throws Exception {
        JSONObject o = new JSONObject().put("id", c.id).put("state", c.state).put("number", c.number).put("name", c.p.name)
                .put("quantity", c.p.quantity).put("step", c.p.step).put("sold", c.sold).put("cover", c.p.photos.getString(0));
        if (c.lottery != null) o.put("lottery", fmt(c.lottery));
        if (c.state == 3) o.put("winning", c.winning).put("user", c.win.u.nickname).put("userAvatar", c.win.u.avatar)
                .put("userBought", bought(c, c.win.u)).put("userTime", fmt(c.win.time));
        return o;
    }

    /** style 0 open, 1 nearly sold out or waiting for the draw, 2 drawn (newest first). */
    JSONArray goods(int style, int start, int city) throws Exception {
        List<Case> list = new ArrayList<>();
        for (Case c : cases) {
            if (city != 0 && c.p.city != 0 && c.p.city != city) continue;
            if (style == 0 ? c.state == 0 : style == 1 ? c.state == 1 || c.state == 2 : c.state == 3) list.add(c);
        }
        if (style == 2) Collections.sort(list, (a, b) -> b.lottery.compareTo(a.lottery));
        List<JSONObject> l = new ArrayList<>();
        for (Case c : list) l.add(caseItem(c));
        return page(l, start, false);
    }

    JSONObject caseDetail(Case c, User u) throws Exception {
        if (c == null) return err(1);
        JSONArray periods = new JSONArray();
        for (int i = c.p.cases.size() - 1; i >= 0; i--) periods.put(new JSONObject().put("id", c.p.cases.get(i).id).put("number", c.p.cases.get(i).number));
        return caseItem(c).put("ok", true).put("productId", c.p.id).put("percent", c.sold * 100 / c.p.quantity)
                .put("boughtQuantity", u == null ? 0 : bought(c, u)).put("photos", c.p.photos)
                .put("lastCaseState", last(c.p).state).put("cases", periods);
    }

    JSONArray caseOrders(Case c, int start) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = c == null ? -1 : c.orders.size() - 1; i >= 0; i--) {
            Order o = c.orders.get(i);
            l.add(new JSONObject().put("user", o.u.nickname).put("avatar", o.u.avatar).put("location", o.location)
                    .put("quantity", o.quantity).put("ip", o.ip).put("time", fmt(o.time)));
        }
        return page(l, start, false);
    }

    /** Coins pay first; when they don't cover the price the order waits (unpaid) for WeChat pay, which is not rebuilt here. */
    JSONObject order(User u, StubServer.Req r) throws Exception {
        if (u == null) return err(NO_SESSION);
        Case c = byCase(r.s("case"));
        int q = r.i("quantity"), balance = r.i("balance");
        if (c == null || c.state > 1 || q < 1 || q > c.p.quantity - c.sold || balance < 0 || balance > u.coins || balance > q * 100) return err(1);
        Order o = newOrder(u, c, q, balance, r.ip, new Date());
        if (balance == q * 100) {
            pay(o);
            return ok().put("id", o.id).put("wechat", false);
        }
        String nonce = hex(16), prepay = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(o.time) + hex(8);
        String stamp = String.valueOf(o.time.getTime() / 1000), partner = seed.getString("partnerid");
        String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner + "&prepayid=" + prepay + "&timestamp=" + stamp).toUpperCase();
        System.out.println("[stub-server] order " + o.id + " waits for WeChat pay of " + (q * 100 - balance) / 100.0 + " yuan");
        return ok().put("id", o.id).put("wechat", true).put("partnerid", partner).put("prepayid", prepay)
                .put("package", "Sign=WXPay").put("noncestr", nonce).put("timestamp", stamp).put("sign", sign);
    }

    JSONObject queryOrder(User u, String id) throws Exception {
        if (u == null) return err(NO_SESSION);
        Order o = orders.get(id);
        if (o == null || o.u != u) return err(1);
        return o.paid ? ok().put("id", o.id) : err(2);
    }

    // ---------------------------------------------------------------- purchase records

    /** The cases the user has paid into, latest purchase first. */
    List<Case> myCases(User u) {
        LinkedHashSet<Case> set = new LinkedHashSet<>();
        List<Order> l = new ArrayList<>(orders.values());
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).u == u && l.get(i).paid) set.add(l.get(i).c);
        return new ArrayList<>(set);
    }

    JSONObject purchaseCount(User u) throws Exception {
        int all = 0, pre = 0, over = 0;
        for (Case c : u == null ? new ArrayList<Case>() : myCases(u)) {
            all++;
            if (c.state == 1 || c.state == 2) pre++;
            if (c.state == 3) over++;
        }
        return ok().put("all", all).put("preLottery", pre).put("over", over);
    }

    /** state -1: all; 1: not yet drawn (1 and 2); 3: drawn. */
    JSONArray purchases(User u, int state, int start) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (Case c : u == null ? new ArrayList<Case>() : myCases(u)) {
            if (state == 1 && c.state != 1 && c.state != 2 || state == 3 && c.state != 3) continue;
            Order last = lastOrder(c, u);
            JSONObject o = new JSONObject().put("id", c.id).put("number", c.number).put("state", c.state).put("name", c.p.name)
                    .put("cover", c.p.photos.getString(0)).put("caseQuantity", c.p.quantity).put("quantity", bought(c, u))
                    .put("lastOrder", last.id).put("last", c.p.quantity - c.sold).put("sold", c.sold).put("step", c.p.step);
            Show s = show(c, u);
            if (s != null) o.put("showId", s.id);
            if (c.state == 3) {
                boolean won = c.win.u == u;
                o.put("buyingTime", fmt(won ? c.win.time : last.time)).put("lottery", fmt(c.lottery))
                        .put("winning", won).put("isWinning", won).put("winningNumber", c.winning);
            }
            l.add(o);
        }
        return page(l, start, false);
    }

    JSONArray myOrders(User u, Case c) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = c == null || u == null ? -1 : c.orders.size() - 1; i >= 0; i--) {
            Order o = c.orders.get(i);
            if (o.u != u) continue;
            JSONArray numbers = new JSONArray();
            for (int n = 0; n < o.quantity; n++) numbers.put(o.first + n);
            out.put(new JSONObject().put("time", fmt(o.time)).put("quantity", o.quantity).put("number", numbers));
        }
        return out;
    }

    JSONObject winning(User u, Case c) throws Exception {
        if (u == null) return err(NO_SESSION);
        if (c == null || c.state != 3 || c.win.u != u) return err(1);
        Show s = show(c, u);
        return ok().put("id", c.id).put("name", c.p.name).put("number", c.number).put("quantity", bought(c, u))
                .put("caseQuantity", c.p.quantity).put("winning", c.winning).put("cover", c.p.photos.getString(0))
                .put("buyingTime", fmt(c.win.time)).put("lottery", fmt(c.lottery)).put("showId", s == null ? "" : s.id);
    }

    // ---------------------------------------------------------------- shows

    /** The user's won cases, those not yet shown and followed up first. */
    JSONObject myShows(User u, int start) throws Exception {
        List<JSONObject> open = new ArrayList<>(), done = new ArrayList<>();
        List<Case> won = new ArrayList<>();
        for (Case c : cases) if (c.state == 3 && c.win.u == u) won.add(c);
        Collections.sort(won, (a, b) -> b.lottery.compareTo(a.lottery));
        for (Case c : won) {
            Show s = show(c, u);
            boolean complete = s != null && !s.more.isEmpty();
            (complete ? done : open).add(new JSONObject().put("id", c.id).put("number", c.number).put("product", c.p.name)
                    .put("cover", c.p.photos.getString(0)).put("hasShow", s != null).put("hasAdditional", complete)
                    .put("caseQuantity", c.p.quantity).put("winningNumber", c.winning).put("quantity", bought(c, u))
                    .put("showId", s == null ? "" : s.id).put("lottery", fmt(c.lottery)).put("buyingTime", fmt(c.win.time)));
        }
        int unShow = open.size(), showed = done.size();
        open.addAll(done);
        return new JSONObject().put("showed", showed).put("unShow", unShow).put("records", page(open, start, false));
    }

    Show newShow(User u, Case c, String word, JSONArray photos, Date time) throws Exception {
        Show s = show(c, u);
        if (s == null) {
            s = new Show();
            s.id = String.valueOf(++showSeq);
            s.u = u;
            s.c = c;
            s.word = word;
            s.photos = photos;
            s.time = time;
            s.location = cityName(u.city);
            shows.add(0, s);
        } else {
            s.more.add(new JSONObject().put("word", word).put("photos", photos).put("time", fmt(time)));
        }
        return s;
    }

    /** The first show of a won case, or a follow-up when the show exists; 1 to 9 photos. */
    JSONObject newShow(User u, StubServer.Req r) throws Exception {
        if (u == null) return err(NO_SESSION);
        Case c = byCase(r.s("case"));
        if (c == null || c.state != 3 || c.win.u != u || r.s("word").trim().isEmpty() || r.files.isEmpty() || r.files.size() > 9) return err(1);
        JSONArray photos = new JSONArray();
        for (byte[] f : r.files) photos.put(store(f));
        return ok().put("id", newShow(u, c, r.s("word"), photos, new Date()).id);
    }

    JSONObject showItem(Show s) throws Exception {
        return new JSONObject().put("id", s.id).put("userId", s.u.id).put("user", s.u.nickname).put("avatar", s.u.avatar)
                .put("location", s.location).put("additional", !s.more.isEmpty()).put("product", s.c.p.name)
                .put("word", s.word).put("view", s.view).put("time", fmt(s.time)).put("photos", s.photos);
    }

    JSONArray showList(String productId, int start) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (Show s : shows) if (productId == null || s.c.p.id.equals(productId)) l.add(showItem(s));
        return page(l, start, false);
    }

    JSONObject showDetail(String id) throws Exception {
        for (Show s : shows) {
            if (!s.id.equals(id)) continue;
            s.view++;
            Case c = s.c;
            JSONObject o = ok().put("record", showItem(s).put("number", c.number).put("quantity", c.p.quantity)
                    .put("winning", c.winning).put("lottery", fmt(c.lottery)).put("userBought", bought(c, s.u)));
            if (!s.more.isEmpty()) o.put("additional", new JSONArray(s.more));
            return o;
        }
        return err(1);
    }

    /** Carousel items per module ("1" home) or module/data; an item naming a product leads to its newest period. */
    JSONObject carousel(String key) throws Exception {
        JSONObject all = seed.getJSONObject("carousel");
        JSONArray a = all.optJSONArray(key) != null ? all.getJSONArray(key) : all.optJSONArray(key.split("/")[0]), out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String data = o.has("product") ? last(product(o.getString("product"))).id : o.getString("data");
            out.put(new JSONObject().put("id", o.getString("id")).put("name", o.getString("name")).put("photo", o.getString("photo"))
                    .put("module", o.getInt("module")).put("data", data).put("url", ""));
        }
        return ok().put("items", out);
    }

    // ---------------------------------------------------------------- pictures and pages

    String store(byte[] data) {
        String id = "u" + (++pictureSeq);
        boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P';
        uploads.put(id, new Blob(png ? "image/png" : data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream", data));
        return id;
    }

    /** An uploaded picture, or a seed picture (the PNG file of that name beside this class). */
    Blob picture(String id) throws Exception {
        if (uploads.containsKey(id)) return uploads.get(id);
        if (!id.matches("[A-Za-z0-9_-]+")) return null;
        InputStream in = StubServer.class.getResourceAsStream(id + ".png");
        return in == null ? null : new Blob("image/png", readAll(in));
    }

    Blob emAvatar(String account) throws Exception {
        for (User u : users) if (u.em.equals(account) && !u.avatar.isEmpty()) return picture(u.avatar);
        return picture(seed.getString("defaultAvatar"));
    }

    String page(String name) throws Exception {
        JSONObject pages = seed.getJSONObject("pages");
        if (pages.has(name)) return html(pages.getJSONArray(name).getString(0), pages.getJSONArray(name).getString(1));
        String id = after(name, "product/");
        if (id != null) {
            Product p = product(id);
            if (p == null) return null;
            StringBuilder b = new StringBuilder("<p>" + p.intro + "</p>");
            for (int i = 0; i < p.photos.length(); i++) b.append("<img src=\"/svr/common/pictures/").append(p.photos.getString(i)).append("\" style=\"width:100%\">");
            return html(p.name, b.toString());
        }
        id = after(name, "subsidy/invitation");
        for (User u : users) {
            if (!u.id.equals(id)) continue;
            JSONObject inv = seed.getJSONObject("share").getJSONObject("invitation");
            return html(inv.getString("title"), "<p>" + u.nickname + " 邀请你一起来夺宝！</p><p>" + inv.getString("remark")
                    + "</p><img src=\"/svr/common/pictures/" + inv.getString("photo") + "\" style=\"width:100%\">");
        }
        return null;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    /** At most 10 items from start; lists kept oldest first (the wallet) are read from the end. */
    static JSONArray page(List<JSONObject> l, int start, boolean reverse) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(start, 0); i < l.size() && out.length() < PAGE; i++) out.put(l.get(reverse ? l.size() - 1 - i : i));
        return out;
    }

    static String fmt(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d); }

    static Date parse(String s) throws Exception { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String sha256(String s) throws Exception { return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))); }

    static String md5(String s) throws Exception { return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))); }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
