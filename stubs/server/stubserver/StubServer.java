// Stand-in for the app's server (its own backend, which can't be had): a small HTTP server on port 80 of the address stubs/hosts gives the app's host names (127.0.0.1)
// that routes on m/c/a whatever the host, works from the seed data below (brands, listings, dealers, banners,
// one user) and keeps users, SMS codes, orders, refunds, sign-ups and feedback in memory. It also serves
// the placeholder images and the APK file in stubs/server/files, and the three .php pages, by path. stubs/hosts points the app's host names here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request goes through serve, which reads the whole body; for root requests carrying m, a
 * text set in answers replaces the reply ("500" forces HTTP 500), otherwise api runs under the
 * class lock, one call at a time. api parses a JSON or form body, switches on "c/a" and returns a
 * Map sent as JSON, a String sent as XML or plain text, or null for a 404. Orders start unpaid in
 * payOrder and turn paid only when a status query names their trade number. start defers to the
 * system class loader's copy when there is one and takes over its mutable fields by reflection.
 */
public class StubServer {

    public static final int PAGE_SIZE = 5;
    public static final String DEFAULT_CITY = "长春";
    public static final String APK_PATH = "/download/app.apk";
    public static final int APK_VERSION = 2;
    /** app_version 的回答（vision、URL、mode），测试可改 */
    public static Map<String, Object> update = new ConcurrentHashMap<String, Object>(map("vision", APK_VERSION, "URL", "http://www.mall.example" + APK_PATH, "mode", "2"));

    // ---- 种子数据 ----
    public static final List<Map<String, String>> brands = table("id|f_id|factory|initial",
            "1|101|星河|X",
            "2|102|远航|Y",
            "3|103|山川|S");

    public static final List<Map<String, String>> dealers = table("id|sp_name|group|p_name|c_name|sp_type|xs_tel|sp_address",
            "1|长春星河汽车4S店|吉星集团|吉林省|长春市|0|0431-81234561|长春市朝阳区前进大街1000号",
            "2|长春远星汽车城|远星集团|吉林省|长春市|1|0431-81234562|长春市南关区人民大街2000号",
            "3|长春山川新能源店|山川集团|吉林省|长春市|0|0431-81234563|长春市绿园区西安大路300号",
            "4|吉林市北山汽车城|北山集团|吉林省|吉林市|1|0432-62345671|吉林市船营区北京路88号",
            "5|沈阳远航汽车4S店|盛京集团|辽宁省|沈阳市|0|024-23456781|沈阳市和平区南京北街66号");

    // shops: 销售该车的商家id；haibao: 海报张数；notes: 1 有购买说明
    public static final List<Map<String, String>> cars = table("id|series_id|model_id|factory|series|model|level|sale_price|zhidaojia|sale_dingjin|sale_active_title|sale_sum|sale_num|oil_sum|oil_num|shops|haibao|engine|length|notes",
            "1|11|111|星河|星河S3|2024款 1.5L 手动舒适型|小型|6.58|7.28|2000|到店赠送500元加油卡|10|2|10|2|1,2,4|2|1.5L 113马力 L4|4280|1",
            "2|12|121|星河|星河S5|2024款 1.5T 自动豪华型|紧凑型|10.98|12.38|3000|赠送首年保养|8|3|8|3|1,4|3|1.5T 156马力 L4|4650|1",
            "3|13|131|星河|星河S7|2024款 2.0T 四驱旗舰型|SUV|16.8|18.5|5000|赠送全车贴膜|5|5|5|5|1|1|2.0T 224马力 L4|4780|0",
            "4|21|211|远航|远航M8|2024款 2.0T 七座商务版|MPV|22.5|24.8|5000|赠送脚垫|6|1|6|1|2,5|0|2.0T 231马力 L4|5080|1",
            "5|22|221|远航|远航L9|2024款 3.0T 行政版|中大型|45|49.9|10000|赠送三年保养|3|0|3|0|2,5|2|3.0T 340马力 V6|5120|0",
            "6|31|311|山川|山川Q1|2024款 纯电城市版|微型|4.98|5.68|1000|赠送家用充电桩|20|4|20|4|3|1|纯电动 48马力|3200|1",
            "7|32|321|山川|山川Q6|2024款 2.0T 尊享版|豪华型|88|96|20000|赠送专属管家服务|2|0|2|0|3|3|2.0T 258马力 L4|5180|0",
            "8|23|231|远航|远航A4|2024款 1.5L 精英型|中型|13.5|14.8|3000|赠送行车记录仪|9|2|9|2|2,4|1|1.5L 116马力 L4|4850|1");

    public static final List<Map<String, String>> banners = table("id|city|click|jdt_url",
            "1|长春|true|http://www.carshop.example/uploads/banner/1.png",
            "2|长春|false|",
            "3|吉林|false|",
            "4|沈阳|false|");

    static final String BUY_NOTES = "1. 在线支付订金后，请于7日内凭订单编号到所选商家办理购车手续。\n2. 订金可抵车款，未提车可申请退单。\n3. 赠品以到店实物为准。";
    static final List<Object> WAIGUAN = list("珍珠白", "曜石黑", "星空蓝");
    static final List<Object> WAIGUAN_ZHI = list("#F2F2F2", "#222222", "#2B4C8C");
    static final List<Object> NEISHI = list(list("黑"), list("黑", "米"));
    static final List<Object> NEISHI_ZHI = list(list("#1A1A1A"), list("#1A1A1A", "#E6D8B8"));

    // ---- 运行时数据（测试可读） ----
    /** 用户：username, tel1, nickname, realname, email, address, image, salt, hash, city, from */
    public static List<Map<String, String>> users = new CopyOnWriteArrayList<Map<String, String>>();
    /** 订单：见 newOrder 的字段 */
    public static List<Map<String, String>> orders = new CopyOnWriteArrayList<Map<String, String>>();
    /** 预约报名（app_mall_baoming 的请求体） */
    public static List<Map<String, Object>> signups = new CopyOnWriteArrayList<Map<String, Object>>();
    /** 意见反馈（app_feedback 的请求体） */
    public static List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();
    /** 手机号 → 最后发送的短信验证码（明文） */
    public static Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    /** 上传的文件：路径 → 内容 */
    public static Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** 测试可设：接口 "c/a" → 代替真实回答的正文（"500" 时回 HTTP 500），用来造出失败的回答 */
    public static Map<String, String> answers = new ConcurrentHashMap<String, String>();

    /** 已知用户：13800000000 / testuser，密码 123456 */
    public static final String KNOWN_TEL = "13800000000", KNOWN_NAME = "testuser", KNOWN_PASSWORD = "123456";

    static {
        Map<String, String> u = map("username", KNOWN_NAME, "tel1", KNOWN_TEL, "nickname", "小张", "realname", "", "email", "",
                "address", "", "image", "/uploads/avatar/1.png", "salt", "3fa9c", "city", DEFAULT_CITY, "from", "5");
        u.put("hash", Util.md5(Util.md5(KNOWN_PASSWORD) + "3fa9c"));
        users.add(u);
    }

    private static boolean started;
    private static int nextOrderId = 1;

    /** 每个JVM只启动一次。Robolectric 的沙箱类加载器各有一份本类：它们都交给系统类加载器的那一份启动，并共用它的数据。 */
    public static synchronized void start() {
        if (started) return;
        try {
            ClassLoader sys = ClassLoader.getSystemClassLoader();
            Class<?> c = null;
            try {
                c = sys.loadClass(StubServer.class.getName());
            } catch (ClassNotFoundException ignored) {
            }
            if (c != null && c != StubServer.class) {
                c.getMethod("start").invoke(null);
                for (String f : "users,orders,signups,feedback,smsCodes,files,update,answers".split(","))
                    StubServer.class.getField(f).set(null, c.getField(f).get(null));
                started = true;
                return;
            }
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.carshop.example"), 80), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) {
                    serve(ex);
                }
            });
            // 在守护线程里启动，使服务器的分发线程也是守护线程
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            started = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on http://" + InetAddress.getByName("www.carshop.example").getHostAddress() + ":80/");
        Thread.sleep(Long.MAX_VALUE);
    }

    public static Map<String, String> user(String account) {
        for (Map<String, String> u : users)
            if (account.equals(u.get("tel1")) || account.equals(u.get("username")) || account.equals(u.get("nickname"))) return u;
        return null;
    }

    public static Map<String, String> order(String ddid) {
        for (Map<String, String> o : orders) if (o.get("id").equals(ddid)) return o;
        return null;
    }

    static Map<String, String> byTradeNo(String no) {
        for (Map<String, String> o : orders) if (o.get("out_trade_no").equals(no)) return o;
        return null;
    }

    static Map<String, String> find(List<Map<String, String>> l, String key, String value) {
        for (Map<String, String> m : l) if (m.get(key).equals(value)) return m;
        return null;
    }

    // ---- HTTP ----
    static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            String body = new String(buf.toByteArray(), "UTF-8");
            if (path.equals("/") && q.containsKey("m")) {
                Object r = answers.get(q.get("c") + "/" + q.get("a"));
                if ("500".equals(r)) {
                    send(ex, 500, "text/plain; charset=utf-8", "error".getBytes("UTF-8"));
                    return;
                }
                if (r == null) synchronized (StubServer.class) {
                    r = api(q.get("c") + "/" + q.get("a"), q, body);
                }
                if (r == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                else if (r instanceof String) send(ex, 200, ((String) r).startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", ((String) r).getBytes("UTF-8"));
                else send(ex, 200, "application/json; charset=utf-8", Util.json(r).getBytes("UTF-8"));
            } else if (files.containsKey(path)) {
                send(ex, 200, "image/jpeg", files.get(path));
            } else if (path.startsWith("/uploads/") && path.endsWith(".png")) {
                // 单色占位图，按路径选一种颜色
                send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/server/files/" + Math.abs(path.hashCode()) % 8 + ".png")));
            } else if (path.equals(APK_PATH)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs/server/files/app.apk")));
            } else if (path.equals("/app_malltreaty.php") || path.equals("/app_mallfalv.php") || path.equals("/personal_member.php")) {
                String title = path.equals("/app_malltreaty.php") ? "用户协议" : path.equals("/app_mallfalv.php") ? "隐私政策" : "退款须知";
                String text = path.equals("/personal_member.php")
                        ? "<p>1. 未提车的订单可申请退单，订金原路退回至您填写的银行卡。</p><p>2. 退单审核一般需要3至5个工作日。</p>"
                        : "<p>1. 本应用为用户提供车辆信息浏览、预约和订金支付服务。</p><p>2. 您提供的手机号等信息仅用于订单和售后联系。</p>";
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + text + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    // ---- 接口 ----
    @SuppressWarnings("unchecked")
    static Object api(String ca, Map<String, String> q, String body) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        if (body.trim().startsWith("{")) p = (Map<String, Object>) Util.parse(body);
        else for (String kv : body.split("&")) if (kv.indexOf('=') > 0) p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));

        switch (ca) {
            // 车源
            case "app_mall/app_focus": {
                String city = city(q.get("city"))[0];
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> f : banners)
                    if (f.get("city").equals(city))
                        data.add(map("id", f.get("id"), "thumb", "/uploads/banner/" + f.get("id") + ".png", "jdt_url", f.get("jdt_url"), "click", f.get("click")));
                return map("code", "200", "message", "", "data", data);
            }
            case "app_mall/app_sale_brand": {
                String[] c = city(q.get("city"));
                Map<String, String> d = find(dealers, "c_name", c[0] + "市");
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> br : brands)
                    for (Map<String, String> car : carsIn(c[0]))
                        if (car.get("factory").equals(br.get("factory"))) {
                            data.add(map("id", br.get("id"), "f_id", br.get("f_id"), "factory", br.get("factory"), "p_name", d.get("p_name"),
                                    "c_name", d.get("c_name"), "logo", logo(br.get("factory")), "initial", br.get("initial")));
                            break;
                        }
                return map("code", "200", "message", c[1].isEmpty() ? c[0] : c[1] + "品牌车型等相关信息", "data", data);
            }
            case "app_mall/app_sale_model": {
                String[] c = city(q.get("city"));
                List<Map<String, String>> l = carsIn(c[0]);
                return map("code", "200", "message", c[1].isEmpty() ? c[0] : c[1] + "品牌车型等相关信息", "data", carItems(l.subList(0, Math.min(4, l.size()))));
            }
            case "app_mall/app_select_model": {
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> br : brands) data.add(map("factory", br.get("factory")));
                return map("code", "200", "message", "", "data", data);
            }
            case "app_mall/app_car_list": {
                List<Map<String, String>> l = new ArrayList<Map<String, String>>();
                for (Map<String, String> car : carsIn(city(q.get("city"))[0]))
                    if ((any(q.get("factory")) || car.get("factory").equals(q.get("factory")))
                            && (any(q.get("level")) || car.get("level").equals(q.get("level")))
                            && (any(q.get("price")) || inBand(Double.parseDouble(car.get("sale_price")), q.get("price"))))
                        l.add(car);
                return paged(carItems(l), q);
            }
            case "app_mall/app_car_details_focus": {
                Map<String, String> car = find(cars, "id", str(q.get("id")));
                List<Object> thumb = new ArrayList<Object>();
                if (car != null) for (int i = 1; i <= 3; i++) thumb.add("/uploads/car/" + car.get("id") + (i == 1 ? "" : "_" + i) + ".png");
                return map("code", "200", "message", "", "data", map("thumb", thumb));
            }
            case "app_mall/app_car_details": {
                Map<String, String> car = find(cars, "id", str(q.get("id")));
                if (car == null) return msg("400", "该车型不存在");
                List<Object> haibao = new ArrayList<Object>(), pNames = new ArrayList<Object>(), cNames = new ArrayList<Object>();
                List<Object> shopNames = new ArrayList<Object>(), shopIds = new ArrayList<Object>();
                for (int i = 1; i <= Integer.parseInt(car.get("haibao")); i++) haibao.add("/uploads/poster/" + car.get("id") + "_" + i + ".png");
                for (Map<String, String> d : shopsOf(car)) {
                    shopNames.add(d.get("sp_name"));
                    shopIds.add(d.get("id"));
                    int i = pNames.indexOf(d.get("p_name"));
                    if (i < 0) {
                        pNames.add(d.get("p_name"));
                        cNames.add(new ArrayList<Object>());
                        i = pNames.size() - 1;
                    }
                    List<Object> cs = (List<Object>) cNames.get(i);
                    if (!cs.contains(d.get("c_name"))) cs.add(d.get("c_name"));
                }
                Map<String, Object> data = map("series", car.get("series"), "model", car.get("model"), "sale_price", car.get("sale_price"),
                        "sale_dingjin", car.get("sale_dingjin"), "zhidaojia", car.get("zhidaojia"), "buy_notes", car.get("notes").equals("1") ? BUY_NOTES : "",
                        "haibao", haibao, "sale_p_name", pNames, "sale_c_name", cNames, "shop_name", shopNames, "shop_id", shopIds,
                        "model_waiguan", WAIGUAN, "model_waiguan_zhi", WAIGUAN_ZHI, "model_neishi", NEISHI, "model_neishi_zhi", NEISHI_ZHI,
                        "thumb", car.get("thumb"), "sale_sum", car.get("sale_sum"));
                return map("code", "200", "message", "", "data", data);
            }
            case "app_mall/app_car_details_info": {
                Map<String, String> car = find(cars, "id", str(q.get("id")));
                if (car == null) return msg("400", "该车型不存在");
                Map<String, Object> data = map(
                        "jibenxinxi", list(map("厂商", car.get("factory")), map("级别", car.get("level")), map("厂商指导价", car.get("zhidaojia") + "万元")),
                        "cheshen", list(map("长度(mm)", car.get("length")), map("车门数(个)", car.get("level").equals("MPV") ? "5" : "4")),
                        "fadongji", list(map("发动机", car.get("engine"))),
                        "anquanzhuangbei", list(map("主/副驾驶座安全气囊", "●"), map("前/后排侧气囊", "○"), map("膝部气囊", "-")));
                return map("code", "200", "message", "", "data", data);
            }
            case "app_mall/app_mall_baoming": {
                if (str(p.get("name")).isEmpty() || str(p.get("tel")).isEmpty()) return msg("400", "请填写姓名和电话");
                if (find(cars, "id", str(p.get("id"))) == null) return msg("400", "该车型不存在");
                signups.add(p);
                return msg("200", "报名成功");
            }
            // 商家
            case "app_mall/app_dealer_list": {
                String[] c = city(q.get("city"));
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> d : dealers) {
                    List<String> fs = factoriesOf(d);
                    if (!d.get("c_name").equals(c[0] + "市") || !(any(q.get("factory")) || fs.contains(q.get("factory")))) continue;
                    Map<String, Object> row = map("id", d.get("id"), "sp_image1", "/uploads/shop/" + d.get("id") + ".png", "sp_name", d.get("sp_name"), "group", d.get("group"));
                    for (int i = 0; i < 5; i++) row.put(i == 0 ? "pinpai" : "pinpai" + (i + 1), i < fs.size() ? logo(fs.get(i)) : "");
                    row.put("xs_tel", d.get("xs_tel"));
                    data.add(row);
                }
                Map<String, Object> r = paged(data, q);
                if (!c[1].isEmpty()) r.put("message", c[1].startsWith("您未") ? c[1] + "经销商等相关信息" : c[1] + "经销商相关信息");
                return r;
            }
            case "app_mall/app_shop": {
                Map<String, String> d = find(dealers, "id", str(q.get("spid")));
                if (d == null) return msg("400", "该商家不存在");
                List<Object> pinpai = new ArrayList<Object>();
                for (String f : factoriesOf(d)) pinpai.add(map("brand", f));
                return map("code", "200", "message", "", "data", map("thumb", list("/uploads/shop/" + d.get("id") + ".png", "/uploads/shop/" + d.get("id") + "_2.png"),
                        "sp_name", d.get("sp_name"), "p_name", d.get("p_name"), "c_name", d.get("c_name"), "sp_type", d.get("sp_type"),
                        "pinpai", pinpai, "sp_address", d.get("sp_address"), "xs_tel", d.get("xs_tel")));
            }
            case "app_mall/app_shop_model": {
                List<Map<String, String>> l = new ArrayList<Map<String, String>>();
                for (Map<String, String> car : cars) if (Arrays.asList(car.get("shops").split(",")).contains(str(q.get("spid")))) l.add(car);
                return paged(carItems(l), q);
            }
            // 用户
            case "app_my_data/app_login_code": {
                Map<String, String> u = user(str(p.get("account")).trim());
                if (u == null) return map("code", "400", "message", "该账号不存在", "data", "");
                return map("code", "200", "message", "", "data", u.get("salt"));
            }
            case "app_my_data/app_login2": {
                Map<String, String> u = user(account(p));
                if (u == null) return map("code", "400", "message", "该账号不存在", "data", "");
                if (!u.get("hash").equals(str(p.get("CustomPwd1")))) return map("code", "400", "message", "密码错误", "data", "");
                return map("code", "200", "message", "登录成功", "data", map("username", u.get("username"), "tel1", u.get("tel1"), "nickname", u.get("nickname"), "image", u.get("image")));
            }
            case "zhibo/get_token":
                return map("code", "200", "message", "", "data", Util.md5(str(p.get("CustomAccount1")) + System.nanoTime()));
            case "app_my_data/app_register_chkcode":
            case "app_my_data/app_forget_chkcode":
            case "app_my_data/app_unbind_chkcode": {
                String tel = str(p.get("tel")), chk = str(p.get("chkcode"));
                smsCodes.put(tel, ca.endsWith("unbind_chkcode") ? chk : unwrapCode(chk));
                return msg("200", "验证码已发送");
            }
            case "app_my_data/app_register2": {
                String name = str(p.get("CInameTmp")).trim(), tel = str(p.get("CustomAccountTmp")).trim();
                if (name.isEmpty() || tel.isEmpty() || str(p.get("CIPwdTmp")).isEmpty() || str(p.get("timeStamp")).isEmpty()) return msg("400", "注册信息不完整");
                if (user(tel) != null) return msg("400", "该手机号已注册");
                if (user(name) != null) return msg("400", "该用户名已存在");
                Map<String, String> u = map("username", name, "tel1", tel, "nickname", "", "realname", "", "email", "", "address", "", "image", "",
                        "salt", str(p.get("timeStamp")), "city", str(p.get("city")), "from", str(p.get("from")));
                u.put("hash", str(p.get("CIPwdTmp")));
                users.add(u);
                return msg("200", "注册成功");
            }
            case "app_my_data/app_forget2": {
                Map<String, String> u = user(str(p.get("CustomAccountTmp")).trim());
                if (u == null) return msg("400", "该手机号未注册");
                if (str(p.get("CInameTmp")).isEmpty()) return msg("400", "请输入新密码");
                u.put("hash", str(p.get("CInameTmp")));
                return msg("200", "密码修改成功");
            }
            case "app_my_data/app_update_per_data2": {
                Map<String, Object> old = p.get("oldPersonMessage") instanceof Map ? (Map<String, Object>) p.get("oldPersonMessage") : new LinkedHashMap<String, Object>();
                Map<String, Object> nu = p.get("newPersonMessage") instanceof Map ? (Map<String, Object>) p.get("newPersonMessage") : new LinkedHashMap<String, Object>();
                Map<String, String> u = user(account(old));
                if (u == null) return map("code", "400", "message", "该账号不存在", "data", "");
                if (!u.get("hash").equals(str(old.get("CustomPwd1")))) return map("code", "400", "message", "密码错误", "data", "");
                for (String k : new String[]{"realname", "nickname", "email", "address", "image", "tel1"}) {
                    String v = str(nu.get(k)).trim();
                    if (v.isEmpty()) continue;
                    if (k.equals("tel1")) {
                        if (user(v) != null && user(v) != u) return map("code", "400", "message", "该手机号已被绑定", "data", "");
                        for (Map<String, String> o : orders) if (o.get("tel").equals(u.get("tel1"))) o.put("tel", v);
                    }
                    u.put(k, v);
                    return map("code", "200", "message", "修改成功", "data", v);
                }
                return map("code", "400", "message", "请输入修改信息", "data", "");
            }
            case "app_my_data/app_feedback": {
                boolean ok = !str(p.get("content")).trim().isEmpty() && !str(p.get("contact")).trim().isEmpty();
                if (ok) feedback.add(p);
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><returnsms><returnstatus>" + (ok ? "Success" : "Failed")
                        + "</returnstatus><message>" + (ok ? "ok" : "请填写内容和联系方式") + "</message></returnsms>";
            }
            case "app_version/update_version_cssc":
                return map("code", "200", "message", "", "data", update);
            // 订单
            case "app_mall_dingdan/app_dingdan_pay_zhifubao": {
                Object o = payOrder(p, "1");
                if (o instanceof String) return o;
                Map<String, String> od = (Map<String, String>) o;
                String biz = Util.json(map("out_trade_no", od.get("out_trade_no"), "total_amount", String.format("%.2f", Double.parseDouble(od.get("total_fee"))),
                        "subject", od.get("series") + " " + od.get("model") + " 订金", "product_code", "QUICK_MSECURITY_PAY"));
                return "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, "UTF-8") + "&charset=utf-8&method=alipay.trade.app.pay"
                        + "&sign_type=RSA2&timestamp=" + URLEncoder.encode(now(), "UTF-8") + "&version=1.0&sign=" + Util.md5(biz);
            }
            case "app_mall_dingdan/app_dingdan_pay_weixin": {
                Object o = payOrder(p, "2");
                if (o instanceof String) return msg("400", (String) o);
                Map<String, String> od = (Map<String, String>) o;
                String nonce = Util.md5(od.get("out_trade_no") + System.nanoTime()), ts = String.valueOf(System.currentTimeMillis() / 1000);
                String prepay = "wx" + od.get("out_trade_no");
                String sign = Util.md5("appid=WX_APP_ID_PLACEHOLDER&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000000&prepayid=" + prepay + "&timestamp=" + ts).toUpperCase();
                return map("appid", "WX_APP_ID_PLACEHOLDER", "partnerid", "1900000000", "prepayid", prepay, "noncestr", nonce, "timestamp", ts,
                        "sign", sign, "out_trade_no", od.get("out_trade_no"));
            }
            case "app_mall_dingdan/app_dingdan_pay_zhifubao_status":
            case "app_mall_dingdan/app_dingdan_pay_weixin_status": {
                boolean ali = ca.endsWith("zhifubao_status");
                Map<String, String> o = byTradeNo(str(p.get(ali ? "order_no" : "out_trade_no")));
                if (o == null) return map("code", "400", "message", "订单不存在", "data", "");
                if (!o.get("paid").equals("1")) {
                    o.put("paid", "1");
                    o.put("buy_date", now());
                    o.put("buy_time", now());
                }
                if (ali) return map("code", "200", "message", "支付成功", "data", map("ddid", o.get("id")));
                return map("code", "200", "message", "支付成功", "data", pick(o, "id,thumb,series,model,out_trade_no,car_waiguan,car_neishi,car_dingjin"));
            }
            case "app_mall_dingdan/app_dingdan_complete":
            case "app_mall_dingdan/app_dingdan_complete_not": {
                boolean paid = ca.endsWith("complete");
                List<Object> l = new ArrayList<Object>();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    Map<String, String> o = orders.get(i);
                    if (o.get("tel").equals(str(q.get("tel"))) && o.get("paid").equals(paid ? "1" : "0"))
                        l.add(pick(o, paid ? "id,sid,mid,series,model,thumb,car_waiguan,car_neishi,car_price,total_fee,zizhi_images1,zizhi_images2,zizhi_images3,zizhi_images4,buy_date,tui_status,dd_status,car_id,renbao_name"
                                : "id,sid,mid,series,model,thumb,car_waiguan,car_neishi,car_price,total_fee,zizhi_images1,zizhi_images2,zizhi_images3,zizhi_images4,buy_date,tui_status,dd_status,tc_p_name,tc_c_name,sp_name,out_trade_no,lx_name,lx_tel,car_id"));
                }
                return paged(l, q);
            }
            case "app_mall_dingdan/app_dingdan_del": {
                Map<String, String> o = order(str(q.get("ddid")));
                if (o == null) return msg("400", "订单不存在");
                orders.remove(o);
                return msg("200", "删除成功");
            }
            case "app_mall_dingdan/app_dingdan_look": {
                Map<String, String> o = order(str(q.get("ddid")));
                if (o == null) return map("code", "400", "message", "订单不存在", "data", "");
                return map("code", "200", "message", "", "data", pick(o, "id,lx_name,lx_tel,series,model,thumb,car_waiguan,car_neishi,car_dingjin,out_trade_no,"
                        + "zizhi_images1,zizhi_images2,zizhi_images3,zizhi_images4,zizhi_images5,buy_time,sp_name,renbao_num,shangbao_num,renbao_name,renbao_tel,renbao_idcard"));
            }
            case "app_mall_dingdan/app_dingdan_zizhi": {
                Map<String, String> o = order(str(p.get("ddid")));
                if (o == null) return msg("400", "订单不存在");
                for (String k : new String[]{"renbao_name", "renbao_tel", "renbao_idcard", "jiaoqiang_num", "shangxian_num",
                        "zizhi_images1", "zizhi_images2", "zizhi_images3", "zizhi_images4", "zizhi_images5"})
                    if (str(p.get(k)).trim().isEmpty()) return msg("400", "请填写完整的资质信息");
                for (int i = 1; i <= 5; i++) {
                    String path = "/uploads/zizhi/" + o.get("id") + "_" + i + ".jpg";
                    files.put(path, Base64.getMimeDecoder().decode(str(p.get("zizhi_images" + i))));
                    o.put("zizhi_images" + i, path);
                }
                o.put("renbao_name", str(p.get("renbao_name")));
                o.put("renbao_tel", str(p.get("renbao_tel")));
                o.put("renbao_idcard", str(p.get("renbao_idcard")));
                o.put("renbao_num", str(p.get("jiaoqiang_num")));
                o.put("shangbao_num", str(p.get("shangxian_num")));
                return msg("200", "上传成功");
            }
            case "app_mall_dingdan/app_dingdan_tui": {
                Map<String, String> o = order(str(p.get("ddid")));
                if (o == null) return msg("400", "订单不存在");
                if (!o.get("paid").equals("1") || !o.get("dd_status").equals("0")) return msg("400", "该订单不能退单");
                for (String k : new String[]{"name", "tel", "open_bank", "bank_number", "tui_reason"})
                    if (str(p.get(k)).trim().isEmpty()) return msg("400", "请填写完整的退单信息");
                o.put("tui_name", str(p.get("name")));
                o.put("tui_tel", str(p.get("tel")));
                o.put("open_bank", str(p.get("open_bank")));
                o.put("bank_number", str(p.get("bank_number")));
                o.put("tui_reason", str(p.get("tui_reason")));
                o.put("tui_content", str(p.get("tui_content")));
                o.put("tui_time", now());
                o.put("dd_status", "1");
                o.put("tui_status", "1");
                return msg("200", "提交成功");
            }
            case "app_mall_dingdan/app_dingdan_tui_look": {
                Map<String, String> o = order(str(q.get("ddid")));
                if (o == null || !o.get("dd_status").equals("1")) return map("code", "400", "message", "退单记录不存在", "data", "");
                Map<String, Object> data = pick(o, "series,model,thumb,car_waiguan,car_neishi,total_fee,tui_reason,tui_content,tui_time");
                data.put("lx_name", o.get("tui_name"));
                data.put("bank_number", o.get("bank_number"));
                return map("code", "200", "message", "", "data", data);
            }
        }
        return null;
    }

    /** 新建未支付订单，或按 out_trade_no 找到未支付订单；出错时返回提示文字。 */
    static Object payOrder(Map<String, Object> p, String payStyle) {
        String no = str(p.get("out_trade_no"));
        if (!no.isEmpty()) {
            Map<String, String> o = byTradeNo(no);
            if (o == null) return "订单不存在";
            if (o.get("paid").equals("1")) return "该订单已支付";
            o.put("pay_style", payStyle);
            return o;
        }
        Map<String, String> car = find(cars, "id", str(p.get("id")));
        if (str(p.get("tel")).isEmpty()) return "请先登录";
        if (car == null) return "该车型不存在";
        if (Double.parseDouble(car.get("sale_sum")) - Double.parseDouble(car.get("sale_num")) <= 0
                || Double.parseDouble(car.get("oil_sum")) - Double.parseDouble(car.get("oil_num")) <= 0) return "库存不足";
        Map<String, String> shop = find(dealers, "sp_name", str(p.get("dealer")));
        String city = str(p.get("city")).trim(), color = str(p.get("color"));
        int sp = city.indexOf(' '), ns = color.indexOf(",(内饰)");
        String id = String.valueOf(nextOrderId++);
        Map<String, String> o = map("id", id, "out_trade_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", Integer.parseInt(id)),
                "tel", str(p.get("tel")), "lx_name", str(p.get("name")), "lx_tel", str(p.get("phone")),
                "car_id", car.get("id"), "sid", car.get("series_id"), "mid", car.get("model_id"), "series", car.get("series"), "model", car.get("model"),
                "thumb", car.get("thumb"), "car_price", car.get("sale_price"), "total_fee", car.get("sale_dingjin"), "car_dingjin", car.get("sale_dingjin"),
                "car_waiguan", (ns < 0 ? color : color.substring(0, ns)).replace("(外观)", "").trim(), "car_neishi", ns < 0 ? "" : color.substring(ns + 5).trim(),
                "tc_p_name", sp < 0 ? "" : city.substring(0, sp), "tc_c_name", city.substring(sp + 1).trim(),
                "sp_name", str(p.get("dealer")), "sp_id", shop == null ? "" : shop.get("id"), "pay_style", payStyle, "pay_platform", str(p.get("pay_platform")),
                "paid", "0", "buy_date", now(), "buy_time", now(), "dd_status", "0", "tui_status", "0");
        for (String k : ("zizhi_images1,zizhi_images2,zizhi_images3,zizhi_images4,zizhi_images5,renbao_name,renbao_tel,renbao_idcard,renbao_num,shangbao_num,"
                + "tui_name,tui_tel,open_bank,bank_number,tui_reason,tui_content,tui_time").split(",")) o.put(k, "");
        orders.add(o);
        return o;
    }

    // ---- 共用 ----
    static final String MSG_OFF = "您未开启定位，已为您自动推荐长春地区";
    static final String MSG_NONE = "您所定位城市暂时没有相关数据，已为您自动推荐长春地区";

    /** {城市, 回落提示前缀}：空城市或无数据的城市回落到长春。 */
    static String[] city(String raw) {
        String c = str(raw).trim();
        if (c.equals("null")) c = "";
        if (c.endsWith("市")) c = c.substring(0, c.length() - 1);
        if (c.isEmpty()) return new String[]{DEFAULT_CITY, MSG_OFF};
        if (find(dealers, "c_name", c + "市") == null) return new String[]{DEFAULT_CITY, MSG_NONE};
        return new String[]{c, ""};
    }

    static List<Map<String, String>> shopsOf(Map<String, String> car) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (String id : car.get("shops").split(",")) l.add(find(dealers, "id", id));
        return l;
    }

    static List<Map<String, String>> carsIn(String city) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (Map<String, String> car : cars)
            for (Map<String, String> d : shopsOf(car))
                if (d.get("c_name").equals(city + "市")) {
                    l.add(car);
                    break;
                }
        return l;
    }

    static List<String> factoriesOf(Map<String, String> dealer) {
        List<String> l = new ArrayList<String>();
        for (Map<String, String> car : cars)
            if (Arrays.asList(car.get("shops").split(",")).contains(dealer.get("id")) && !l.contains(car.get("factory"))) l.add(car.get("factory"));
        return l;
    }

    static String logo(String factory) {
        return "/uploads/logo/" + find(brands, "factory", factory).get("id") + ".png";
    }

    static List<Object> carItems(List<Map<String, String>> l) {
        List<Object> r = new ArrayList<Object>();
        for (Map<String, String> car : l)
            r.add(pick(car, "id,series_id,model_id,thumb,series,model,sale_price,zhidaojia,sale_active_title,sale_dingjin,sale_sum,sale_num,oil_sum,oil_num"));
        return r;
    }

    /** "不限"、"null"、空：不筛选 */
    static boolean any(String v) {
        return v == null || v.isEmpty() || v.equals("null") || v.equals("不限");
    }

    /** 价格档：8万以下、a-b万、80万以上（万元） */
    static boolean inBand(double price, String label) {
        String s = label.replace("万", "");
        if (s.endsWith("以下")) return price < Double.parseDouble(s.replace("以下", ""));
        if (s.endsWith("以上")) return price >= Double.parseDouble(s.replace("以上", ""));
        String[] ab = s.split("-");
        return price >= Double.parseDouble(ab[0]) && price < Double.parseDouble(ab[1]);
    }

    /** 分页：第1页总是200；超过末页返回201。 */
    static Map<String, Object> paged(List<Object> all, Map<String, String> q) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(str(q.get("page"))));
        } catch (NumberFormatException ignored) {
        }
        int from = (page - 1) * PAGE_SIZE;
        if (page > 1 && from >= all.size()) return map("code", "201", "message", "已无更多数据", "data", new ArrayList<Object>());
        return map("code", "200", "message", "", "data", new ArrayList<Object>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))));
    }

    /** 登录（app_login2）与修改资料（app_update_per_data2）的账号：CustomAccount1（手机号）或 CustomAccountNickname（用户名或昵称） */
    static String account(Map<String, Object> p) {
        return str(p.containsKey("CustomAccount1") ? p.get("CustomAccount1") : p.get("CustomAccountNickname")).trim();
    }

    /** 注册、找回密码的验证码为 首字符 + 验证码 + 其余（AES/ECB/PKCS5 的Base64密文）；解不开时原样保存。 */
    static String unwrapCode(String chk) {
        for (int n = 1; n <= 6 && n + 1 < chk.length(); n++) {
            try {
                String code = chk.substring(1, 1 + n);
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES"));
                if (new String(c.doFinal(Base64.getDecoder().decode(chk.charAt(0) + chk.substring(1 + n))), "UTF-8").equals(code)) return code;
            } catch (Exception ignored) {
            }
        }
        return chk;
    }

    static Map<String, Object> msg(String code, String message) {
        return map("code", code, "message", message);
    }

    static Map<String, Object> pick(Map<String, String> m, String keys) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (String k : keys.split(",")) r.put(k, m.get(k) == null ? "" : m.get(k));
        return r;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<String, V>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    static List<Map<String, String>> table(String header, String... rows) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        String[] keys = header.split("\\|");
        for (String row : rows) {
            String[] v = row.split("\\|", -1);
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (int i = 0; i < keys.length; i++) m.put(keys[i], v[i]);
            if (m.containsKey("series_id")) m.put("thumb", "/uploads/car/" + m.get("id") + ".png");
            l.add(m);
        }
        return l;
    }
}
