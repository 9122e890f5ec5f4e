/*
 * Part of the store's stand-in server (stubs/server, test class path only): the store's data and
 * rules. Every api/method the app posts is answered here from stubs/server/data.json and from the
 * request; what the app changes (accounts, passwords, tokens, shelves, follows, reviews, orders,
 * subscriptions, used promo codes) is kept in memory. Payment is a billing service: orders are
 * made and stay unpaid; only a test's own call (StubServer.markOrderPaid) pays one.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
final class Store {
    static final String STORE = "http://www.store.example";
    static final String BOOKS = "https://www.ebookstore.example";
    static final int PAGE_SIZE = 8;

    private final Map<Integer, Map<String, Object>> books = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> publishers = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> subscriptions = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> packages = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> promos = new LinkedHashMap<>();
    private final List<Map<String, Object>> banners;
    private final List<Map<String, Object>> reviews;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> fileCache = new HashMap<>();
    private int nextUserId = 2001;

    Store(String dataText) {
        Map<String, Object> d = Json.parseObject(dataText);
        for (Map<String, Object> b : list(d.get("books"))) {
            books.put(num(b.get("id")), b);
        }
        for (Map<String, Object> c : list(d.get("categories"))) {
            categories.put(num(c.get("id")), c);
        }
        for (Map<String, Object> p : list(d.get("publishers"))) {
            publishers.put(num(p.get("id")), p);
        }
        for (Map<String, Object> s : list(d.get("subscriptions"))) {
            subscriptions.put(num(s.get("subs_id")), s);
            for (Map<String, Object> p : list(s.get("packages"))) {
                p.put("subs_id", s.get("subs_id"));
                packages.put(num(p.get("subs_package_id")), p);
            }
        }
        for (Map<String, Object> u : list(d.get("users"))) {
            u.put("version", 1);
            users.put(str(u.get("username")).toLowerCase(Locale.ROOT), u);
        }
        for (Map<String, Object> p : list(d.get("promos"))) {
            promos.put(str(p.get("code")), p);
        }
        banners = list(d.get("banners"));
        reviews = list(d.get("reviews"));
    }

    // ------------------------------------------------------------------ helpers

    static List<Map<String, Object>> list(Object o) {
        List<Map<String, Object>> l = new ArrayList<>();
        if (o instanceof List) {
            for (Object e : (List<Object>) o) {
                if (e instanceof Map) {
                    l.add((Map<String, Object>) e);
                }
            }
        }
        return l;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static int num(Object o) {
        return num(o, -1);
    }

    static int num(Object o, int def) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return (int) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double dbl(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean flag(Object o) {
        return Boolean.TRUE.equals(o) || num(o, 0) != 0;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    static Map<String, Object> status(boolean ok, String message) {
        return map("status", map("success", ok, "message", message));
    }

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = status(true, message);
        m.putAll(map(kv));
        return m;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private Map<String, Object> userOf(Map<String, Object> d) {
        String name = tokens.get(str(d.get("token")));
        return name == null ? null : users.get(name);
    }

    private static String uname(Map<String, Object> u) {
        return str(u.get("username"));
    }

    private static double price(Map<String, Object> b) {
        return dbl(b.get("price"));
    }

    private static String coverPath(int id) {
        return STORE + "/covers/" + id + "/";
    }

    private String categoryName(int id) {
        Map<String, Object> c = categories.get(id);
        return c == null ? "" : str(c.get("name"));
    }

    private String publisherName(int id) {
        Map<String, Object> p = publishers.get(id);
        return p == null ? "" : str(p.get("name"));
    }

    private boolean inCategory(Map<String, Object> b, int cat) {
        for (int c = num(b.get("category")); c > 0; ) {
            if (c == cat) {
                return true;
            }
            Map<String, Object> m = categories.get(c);
            c = m == null ? 0 : num(m.get("parent"));
        }
        return false;
    }

    /** The book's row as the store lists read it. */
    private Map<String, Object> row(Map<String, Object> b) {
        int id = num(b.get("id"));
        int subs = num(b.get("subs_id"), 0);
        Map<String, Object> s = subscriptions.get(subs);
        return map("book_id", id, "book_name", str(b.get("name")), "book_author", str(b.get("author")),
                "book_publisher", publisherName(num(b.get("publisher"))), "publisher_id", num(b.get("publisher")),
                "category_id", num(b.get("category")), "category_name", categoryName(num(b.get("category"))),
                "book_cover_price", dbl(b.get("cover_price")), "book_baht_price", price(b),
                "book_dollar_price", Math.round(price(b) / 35.0 * 100) / 100.0, "book_ratings", dbl(b.get("rating")),
                "book_thumbnail_path", coverPath(id), "article_code", "ART" + id, "file_type", str(b.get("file_type")),
                "has_struct", num(b.get("has_struct"), 0), "has_subs_package", s == null ? 0 : 1, "subs_id", subs,
                "subs_name", s == null ? "" : str(s.get("name")), "hall_movie", num(b.get("hall_movie"), 0),
                "hall_award", num(b.get("hall_award"), 0), "hall_bestseller", num(b.get("hall_bestseller"), 0),
                "isbn", str(b.get("isbn")), "description", str(b.get("description")), "book_date", str(b.get("date")));
    }

    private List<Map<String, Object>> select(Predicate<Map<String, Object>> p, Comparator<Map<String, Object>> order) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> b : books.values()) {
            if (p.test(b)) {
                l.add(b);
            }
        }
        l.sort(order);
        return l;
    }

    private static Comparator<Map<String, Object>> by(String key) {
        switch (key) {
            case "sale_count":
                return Comparator.comparingDouble(b -> -dbl(b.get("sale_count")));
            case "rating":
                return Comparator.comparingDouble(b -> -dbl(b.get("rating")));
            case "book_baht_price":
                return Comparator.comparingDouble(b -> -dbl(b.get("price")));
            default:
                return Comparator.<Map<String, Object>, String>comparing(b -> str(b.get("date"))).reversed();
        }
    }

    private List<Map<String, Object>> rows(List<Map<String, Object>> l, int from, int count) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (int k = Math.max(0, from); k < l.size() && k < from + count; k++) {
            r.add(row(l.get(k)));
        }
        return r;
    }

    private Map<String, Object> shelfEntry(Map<String, Object> u, int bookId) {
        for (Map<String, Object> e : list(u.get("shelf"))) {
            if (num(e.get("book_id")) == bookId) {
                return e;
            }
        }
        return null;
    }

    private boolean ownsFull(Map<String, Object> u, int bookId) {
        Map<String, Object> e = shelfEntry(u, bookId);
        return e != null && !flag(e.get("sample"));
    }

    /** Puts the full book on the user's shelf (a sample of it is replaced); the shelf version moves on. */
    private void giveBook(Map<String, Object> u, int bookId) {
        Map<String, Object> e = shelfEntry(u, bookId);
        if (e == null) {
            e = new LinkedHashMap<>();
            ((List<Object>) u.get("shelf")).add(e);
        }
        e.put("book_id", bookId);
        e.put("buy_date", now());
        e.put("sample", false);
        bump(u);
    }

    private void giveSubscription(Map<String, Object> u, Map<String, Object> pkg) {
        Map<String, Object> s = subscriptions.get(num(pkg.get("subs_id")));
        List<Object> held = (List<Object>) u.get("subscriptions");
        held.add(map("subs_id", num(s.get("subs_id")), "subs_package_id", num(pkg.get("subs_package_id")),
                "issue_left", num(pkg.get("issues")) - 1));
        giveBook(u, num(s.get("latest_book")));
    }

    private int issueLeft(Map<String, Object> u, int subsId) {
        int left = -1;
        for (Map<String, Object> s : list(u.get("subscriptions"))) {
            if (num(s.get("subs_id")) == subsId) {
                left = Math.max(left, 0) + num(s.get("issue_left"));
            }
        }
        return left;
    }

    private static void bump(Map<String, Object> u) {
        u.put("version", num(u.get("version")) + 1);
    }

    /** The key in a user's download paths for one book (full or sample). */
    private static String fileKey(Map<String, Object> u, int bookId, boolean sample) {
        return md5("meb-stub:" + num(u.get("user_id")) + ":" + bookId + (sample ? ":s" : ":f")).substring(0, 16);
    }

    // ------------------------------------------------------------------ dispatch

    /** The reply to one form POST: a Map (sent as JSON) or a String (sent as plain text). */
    synchronized Object answer(String method, Map<String, Object> d, byte[] upload) {
        switch (method) {
            case "isServerValid": return "input".equals(str(d.get("mebtest"))) ? "mebok" : "mebfail";
            case "userLoginStart": return login(d);
            case "getUserInfo": return userInfo(d);
            case "userLogout": return logout(d);
            case "createUser": return createUser(d);
            case "changePassword": return changePassword(d);
            case "updateUserInfo": return updateUserInfo(d);
            case "SendUserDataToVerify": return verify(d, upload);
            case "isMyBooksValid": return isMyBooksValid(d);
            case "syncMyBooks": return syncMyBooks(d);
            case "confirmBooksDeleted": return confirmBooksDeleted(d);
            case "deleteFromMyBook": return deleteFromMyBook(d);
            case "bookDownloadStartMeb": return bookDownloadStart(d);
            case "bookStructDownload": return bookStruct(d);
            case "getBookThumbnailLink": return thumbnailLink(d);
            case "addBookReview": return addReview(d);
            case "getBookReviews": return reviews(d);
            case "getMySubscriptionIssueLeft": return issueLeft(d);
            case "userGetCacheBooks": return cacheBooks(d);
            case "userGetCacheMagazine": return cacheMagazine(d);
            case "getAdBanner": return adBanner(d);
            case "getBookThumbnailPath": return thumbnailPath(d);
            case "getCategoriesPage": return categoriesPage(d);
            case "getMainPublisherCache": return publisherCache(d);
            case "downloadPublisherLogoLink": return publisherLogo(d);
            case "userGetFollowList": return followList(d);
            case "userAddFollowList": return addFollow(d);
            case "userDeleteFollowList": return deleteFollow(d);
            case "userGetFollowBooks": return followBooks(d);
            case "userSearchBooks": return search(d);
            case "getBookDetail": return bookDetail(d);
            case "getPromoDetail": return promoDetail(d);
            case "getSubscriptionDetailsApp": return subscriptionDetails(d);
            case "requestFreeBookViaWeb": return freeBook(d);
            case "requestFreeSubscriptionViaWeb": return freeSubscription(d);
            case "requestBuyBookAndSubscriptionViaWeb": return buyViaWeb(d);
            case "sendPaySbuyDataToServer": return paySbuy(d);
            case "requestBuyBookViaOwnPay": return ownPay(d);
            case "requestBuyBookAndSubscriptionViaPayAtAll": return payAtAll(d);
            default: return status(false, "UnknownMethod");
        }
    }

    // ------------------------------------------------------------------ Users

    private Object login(Map<String, Object> d) {
        String name = str(d.get("username")).trim().toLowerCase(Locale.ROOT);
        String password = str(d.get("password"));
        Map<String, Object> u = users.get(name);
        if (u == null && name.startsWith("mebuser-") && !password.isEmpty() && password.equals(str(d.get("device_id")))) {
            // A device's guest account is made at its first login (password = the device id sent).
            u = map("user_id", nextUserId++, "username", name, "password", password, "email", "", "firstname", "",
                    "lastname", "", "gender", "null", "birthday", "", "user_type", "0", "shelf", new ArrayList<>(),
                    "follows", new ArrayList<>(), "subscriptions", new ArrayList<>(), "version", 1);
            users.put(name, u);
        }
        if (u == null) {
            return status(false, "USERUserLoginIncorrectUsernameOrPassword");
        }
        if (!str(u.get("password")).equals(password)) {
            return status(false, "USERUserLoginStartDataPasswordError");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        return ok("USERUserLoginStartSuccess", "data", map("token", token));
    }

    private static Map<String, Object> info(Map<String, Object> u) {
        return map("user_id", str(u.get("user_id")), "user_type", str(u.get("user_type")), "username", uname(u),
                "user_firstname", str(u.get("firstname")), "user_lastname", str(u.get("lastname")),
                "user_gender", str(u.get("gender")), "user_birthday", str(u.get("birthday")), "email", str(u.get("email")));
    }

    private Object userInfo(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        return u == null ? status(false, "USERGetUserInfoInvalidToken") : ok("USERGetUserInfoSuccess", "data", info(u));
    }

    private Object logout(Map<String, Object> d) {
        if (tokens.remove(str(d.get("token"))) == null) {
            return status(false, "USERUserLogoutInvalidToken");
        }
        return status(true, "USERUserLogoutSuccess");
    }

    private Object createUser(Map<String, Object> d) {
        String name = str(d.get("username")).trim().toLowerCase(Locale.ROOT);
        String email = str(d.get("email")).trim();
        if (name.isEmpty() || str(d.get("password")).isEmpty() || !email.contains("@")) {
            return status(false, "USERCreateUserInvalidInput");
        }
        if (users.containsKey(name) || name.startsWith("mebuser-")) {
            return status(false, "USERCreateUserUsernameAlreadyExists");
        }
        for (Map<String, Object> u : users.values()) {
            if (email.equalsIgnoreCase(str(u.get("email")))) {
                return status(false, "USERCreateUserEmailAlreadyExists");
            }
        }
        String gender = str(d.get("gender"));
        users.put(name, map("user_id", nextUserId++, "username", name, "password", str(d.get("password")), "email", email,
                "firstname", str(d.get("firstname")), "lastname", str(d.get("lastname")),
                "gender", gender.isEmpty() ? "0" : gender, "birthday", str(d.get("birthday")), "user_type", "1",
                "shelf", new ArrayList<>(), "follows", new ArrayList<>(), "subscriptions", new ArrayList<>(), "version", 1));
        return status(true, "USERCreateUserSuccess");
    }

    private Object changePassword(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "USERChangePasswordInvalidToken");
        }
        String np = str(d.get("new_password"));
        if (!str(u.get("password")).equals(str(d.get("current_password")))) {
            return status(false, "USERChangePasswordCurrentPasswordIncorrect");
        }
        if (np.isEmpty()) {
            return status(false, "USERChangePasswordInvalidInput");
        }
        if (!np.equals(str(d.get("confirm_password")))) {
            return status(false, "USERChangePasswordPasswordNotMatch");
        }
        u.put("password", np);
        return status(true, "USERChangePasswordSuccess");
    }

    private Object updateUserInfo(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "USERUpdateUserInfoInvalidToken");
        }
        String email = str(d.get("email")).trim();
        if (!email.contains("@")) {
            return status(false, "USERUpdateUserInfoInvalidEmail");
        }
        u.put("email", email);
        for (String k : new String[] {"firstname", "lastname", "birthday", "gender"}) {
            if (d.containsKey(k)) {
                u.put(k, str(d.get(k)));
            }
        }
        return ok("USERUpdateUserInfoSuccess", "data", info(u));
    }

    private Object verify(Map<String, Object> d, byte[] image) {
        Map<String, Object> u = null;
        for (Map<String, Object> x : users.values()) {
            if (str(x.get("user_id")).equals(str(d.get("user_id")))) {
                u = x;
            }
        }
        if (u == null || image == null || image.length == 0) {
            return status(false, "BundleSendUserDataToVerifyInvalidInput");
        }
        if ("pending".equals(u.get("verification"))) {
            return status(false, "BundleSendUserDataToVerifyPending");
        }
        u.put("verification", "pending");
        return status(true, "BundleSendUserDataToVerifySuccess");
    }

    // ------------------------------------------------------------------ MyBook

    private Object isMyBooksValid(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        return u == null ? "mebvalidinvalidtoken" : "mebvalid" + num(u.get("version"));
    }

    private Map<String, Object> shelfRow(Map<String, Object> e) {
        Map<String, Object> b = books.get(num(e.get("book_id")));
        boolean sample = flag(e.get("sample"));
        int pages = pages(b);
        Map<String, Object> r = row(b);
        List<String> rel = new ArrayList<>();
        List<String> score = new ArrayList<>();
        for (Map<String, Object> o : books.values()) {
            if (o != b && num(o.get("category")) == num(b.get("category"))) {
                rel.add(str(o.get("id")));
                score.add("0.5");
            }
        }
        r.putAll(map("publisher_name", r.get("book_publisher"), "is_sample", sample ? 1 : 0, "book_file_size", pages * 20000, "book_file_count", pages,
                "sample_file_size", num(b.get("sample_pages"), 0) * 20000,
                "sample_file_count", sample ? num(b.get("sample_pages"), 0) : pages, "book_edition", 1,
                "buy_date", str(e.get("buy_date")), "book_related", String.join(",", rel),
                "book_related_score", String.join(",", score), "pack_size", packSize(b), "book_id_offset", 0,
                "invert_read_direction", num(b.get("invert_read_direction"), 0)));
        return r;
    }

    private static int pages(Map<String, Object> b) {
        return "mpub".equals(b.get("file_type")) ? list(b.get("chapters")).size() : num(b.get("pages"));
    }

    private static int packSize(Map<String, Object> b) {
        return "mpub".equals(b.get("file_type")) ? Math.max(1, pages(b)) : num(b.get("pack_size"));
    }

    private Object syncMyBooks(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return invalid("MYBOOKInvalidToken");
        }
        int version = num(u.get("version"));
        if (num(d.get("version"), 0) == version) {
            return ok("MYBOOKSyncMyBooksNoUpdate", "update", 0);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> e : list(u.get("shelf"))) {
            rows.add(shelfRow(e));
        }
        return ok("MYBOOKSyncMyBooksSuccess", "update", 1,
                "data", map("version", String.valueOf(version), "count", rows.size(), "bundle_type", 0, "books", rows));
    }

    private static Map<String, Object> invalid(String message) {
        Map<String, Object> m = status(false, message);
        m.put("update", 0);
        return m;
    }

    private Object confirmBooksDeleted(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        List<Object> out = new ArrayList<>();
        for (Object id : (List<Object>) listOr(d.get("book_id_list"))) {
            out.add(map("book_id", num(id), "confirm", shelfEntry(u, num(id)) == null ? 1 : 0));
        }
        return ok("MYBOOKConfirmBooksDeletedSuccess", "data", map("books", out));
    }

    private static List<?> listOr(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    private Object deleteFromMyBook(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        List<?> ids = listOr(d.get("book_id_list"));
        if (ids.isEmpty()) {
            return status(false, "MYBOOKInvalidInput");
        }
        for (Object id : ids) {
            if (shelfEntry(u, num(id)) == null) {
                return status(false, "MYBOOKNotFoundBook");
            }
        }
        for (Object id : ids) {
            ((List<Object>) u.get("shelf")).remove(shelfEntry(u, num(id)));
        }
        bump(u);
        return status(true, "MYBOOKDeleteFromMyBookSuccess");
    }

    private Object bookDownloadStart(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        int id = num(d.get("book_id"));
        Map<String, Object> e = shelfEntry(u, id);
        if (e == null) {
            return status(false, "MYBOOKNotFoundBook");
        }
        Map<String, Object> b = books.get(id);
        boolean sample = flag(e.get("sample"));
        int pages = sample ? num(b.get("sample_pages"), 0) : pages(b);
        return ok("MYBOOKBookDownloadStartSuccess", "page_count", pages, "pack_size", packSize(b),
                "opt_key", optKey(u, id),
                "book_path", BOOKS + "/books/" + fileKey(u, id, sample) + "/" + id + "/" + (sample ? "sample" : "full") + "/");
    }

    private Object bookStruct(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        int id = num(d.get("book_id"));
        Map<String, Object> e = shelfEntry(u, id);
        Map<String, Object> b = books.get(id);
        if (e == null || num(b.get("has_struct"), 0) == 0) {
            return status(false, "MYBOOKNotFoundBook");
        }
        Map<Integer, List<Object>> perPage = new LinkedHashMap<>();
        for (Map<String, Object> m : list(b.get("media"))) {
            List<Object> r = listOr(m.get("rect")).isEmpty() ? List.of(0L, 0L, 10L, 10L) : (List<Object>) m.get("rect");
            Map<String, Object> uri = map("type", str(m.get("type")), "name", str(m.get("name")), "zindex", 1000,
                    "autoplay", num(m.get("autoplay"), 0), "repeat", num(m.get("repeat"), 0), "clickable", 1, "show", 1, "close", 1);
            if (m.containsKey("filenames")) {
                uri.put("filenames", str(m.get("filenames")));
            } else {
                uri.put("filename", str(m.get("filename")));
            }
            perPage.computeIfAbsent(num(m.get("page_no")), k -> new ArrayList<>()).add(map("rect",
                    map("x", num(r.get(0)), "y", num(r.get(1)), "width", num(r.get(2)), "height", num(r.get(3))), "uri", uri));
        }
        List<Object> struct = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> p : perPage.entrySet()) {
            Map<String, Object> page = map("page_no", p.getKey(), "page_width", 300, "page_height", 400);
            for (String t : new String[] {"img", "vdo", "aud", "gal"}) {
                int n = 0;
                for (Object o : p.getValue()) {
                    n += t.equals(((Map<String, Object>) ((Map<String, Object>) o).get("uri")).get("type")) ? 1 : 0;
                }
                page.put(t + "_count", n);
            }
            page.put("page_obj", p.getValue());
            struct.add(page);
        }
        boolean sample = flag(e.get("sample"));
        return ok("MYBOOKBookStructDownloadSuccess", "media_path",
                "http://www.ebookstore.example/media/" + fileKey(u, id, sample) + "/" + id + "/", "media_struct", struct);
    }

    private Object thumbnailLink(Map<String, Object> d) {
        int id = num(d.get("book_id"));
        return books.containsKey(id) ? ok("MYBOOKGetBookThumbnailLinkSuccess", "link", coverPath(id) + "small.gif")
                : status(false, "MYBOOKNotFoundBook");
    }

    private Object addReview(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        int id = num(d.get("book_id"));
        int rating = num(d.get("rating"), -1);
        String text = str(d.get("review_detail")).trim();
        if (rating < 0 || rating > 5 || (rating == 0 && text.isEmpty())) {
            return status(false, "MYBOOKInvalidInput");
        }
        if (!books.containsKey(id)) {
            return status(false, "MYBOOKNotFoundBook");
        }
        reviews.add(map("book_id", id, "user", uname(u), "rating", rating, "text", text,
                "date", now().substring(0, 16)));
        return status(true, "MYBOOKAddReviewSuccess");
    }

    private Object reviews(Map<String, Object> d) {
        int id = num(d.get("book_id"));
        if (!books.containsKey(id)) {
            return status(false, "MYBOOKNotFoundBook");
        }
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : reviews) {
            if (num(r.get("book_id")) == id) {
                l.add(0, r);
            }
        }
        l.sort(Comparator.<Map<String, Object>, String>comparing(r -> str(r.get("date"))).reversed());
        int per = Math.max(1, num(d.get("result_per_page"), 10));
        int page = Math.max(1, num(d.get("page_no"), 1));
        List<Object> out = new ArrayList<>();
        for (int k = (page - 1) * per; k < l.size() && k < page * per; k++) {
            Map<String, Object> r = l.get(k);
            out.add(map("user_name", str(r.get("user")), "rating", num(r.get("rating")), "review_detail",
                    str(r.get("text")), "review_date", str(r.get("date"))));
        }
        return ok("MYBOOKGetBookReviewsSuccess", "data", map("count", l.size(), "reviews", out));
    }

    private Object issueLeft(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "MYBOOKInvalidToken");
        }
        // A user without the subscription has no issues left: the app then buys the package.
        int left = Math.max(0, issueLeft(u, num(d.get("subs_id"))));
        return ok("MyBooksGetMySubscriptionIssueLeftSuccess", "data", map("issue_left", left));
    }

    // ------------------------------------------------------------------ Store lists

    private Object page(List<Map<String, Object>> l, Map<String, Object> d, String emptyCode) {
        int page = Math.max(1, num(d.get("page_no"), 1));
        int pageCount = (l.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > pageCount) {
            return status(false, emptyCode);
        }
        return ok("STOREUsGetCachDataSuccess", "data", map("page_count", pageCount, "count", l.size(),
                "books", rows(l, (page - 1) * PAGE_SIZE, PAGE_SIZE)));
    }

    private Object cacheBooks(Map<String, Object> d) {
        String cache = str(d.get("pageCache"));
        Map<String, Object> opt = d.get("Option") instanceof Map ? (Map<String, Object>) d.get("Option") : map();
        String value = str(opt.get("value"));
        String cond = str(opt.get("condition"));
        int id = num(value, -1);
        Predicate<Map<String, Object>> p = b -> true;
        if (cache.contains("category")) {
            p = b -> inCategory(b, id);
        } else if (cache.contains("publisher")) {
            p = b -> num(b.get("publisher")) == id;
        } else if (cache.contains("halloffame")) {
            p = b -> num(b.get("hall_movie"), 0) + num(b.get("hall_award"), 0) + num(b.get("hall_bestseller"), 0) > 0;
        }
        if (cache.contains("magazine")) {
            p = p.and(b -> num(b.get("subs_id"), 0) != 0);
        }
        if (cond.equals("free")) {
            p = p.and(b -> price(b) == 0);
        } else if (cond.equals("paid")) {
            p = p.and(b -> price(b) > 0);
        }
        String sort = cache.contains("bestseller") || cond.equals("hit") ? "sale_count"
                : cache.contains("recommend") ? "rating" : "date";
        return page(select(p, by(sort)), d, "STOREUsGetCachDataErrorCache");
    }

    private Object cacheMagazine(Map<String, Object> d) {
        String cond = str(d.get("condition"));
        Predicate<Map<String, Object>> p = b -> num(b.get("subs_id"), 0) != 0;
        if (cond.equals("free")) {
            p = p.and(b -> price(b) == 0);
        }
        String sort = cond.equals("bestseller") ? "sale_count" : cond.equals("recommend") ? "rating" : "date";
        return page(select(p, by(sort)), d, "STOREUsGetCachDataErrorCache");
    }

    private Object adBanner(Map<String, Object> d) {
        String page = str(d.get("app_page"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : banners) {
            String where = str(b.get("page"));
            if (where.equals("all") || page.contains(where)) {
                out.add(map("path", STORE + "/banners/" + num(b.get("id")) + ".png", "action", str(b.get("action")),
                        "desc", str(b.get("desc")), "name", str(b.get("name"))));
            }
        }
        return ok("STOREGetAdBannerSuccess", "count", out.size(), "object", out);
    }

    private Object thumbnailPath(Map<String, Object> d) {
        List<Object> out = new ArrayList<>();
        for (Object id : listOr(d.get("book_id_list"))) {
            if (books.containsKey(num(id))) {
                out.add(map("book_id", num(id), "book_thumbnail_path", coverPath(num(id))));
            }
        }
        return ok("STOREGetBookThumbnailPathSuccess", "data", map("count", out.size(), "books", out));
    }

    private Object categoriesPage(Map<String, Object> d) {
        int parent = num(d.get("category"), 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : categories.values()) {
            if (num(c.get("parent")) != parent) {
                continue;
            }
            int id = num(c.get("id"));
            boolean child = false;
            for (Map<String, Object> o : categories.values()) {
                child |= num(o.get("parent")) == id;
            }
            List<Map<String, Object>> l = select(b -> inCategory(b, id), by("date"));
            int cover = l.isEmpty() ? 0 : num(l.get(0).get("id"));
            out.add(map("category_id", id, "category_name", str(c.get("name")), "child", child ? 1 : 0,
                    "book_id", cover, "book_thumbnail_path", cover == 0 ? "" : coverPath(cover)));
        }
        return out.isEmpty() ? status(false, "STOREGetCategoriesPageNotFoundCategory")
                : ok("STOREGetCategoriesPageSuccess", "data", out);
    }

    private Object publisherCache(Map<String, Object> d) {
        String kind = str(d.get("publisher"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : publishers.values()) {
            if (kind.isEmpty() || kind.equals("all") || kind.equals(p.get("kind"))) {
                out.add(map("user_id", num(p.get("id")), "publisher_name", str(p.get("name"))));
            }
        }
        return out.isEmpty() ? status(false, "CacheGetMainPublisherCacheNotFound")
                : ok("CacheGetMainPublisherCacheSuccess", "cache", out);
    }

    private Object publisherLogo(Map<String, Object> d) {
        int id = num(d.get("user_id_publisher"));
        return publishers.containsKey(id) ? ok("STOREDownloadPublisherLogoLinkSuccess", "link", STORE + "/logos/" + id + ".png")
                : status(false, "STOREDownloadPublisherLogoLinkNotFound");
    }

    // ------------------------------------------------------------------ follows

    private Object followList(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "Store_userGetFollowList_InvalidToken");
        }
        List<Object> cats = new ArrayList<>();
        List<Object> pubs = new ArrayList<>();
        List<Object> authors = new ArrayList<>();
        for (Map<String, Object> f : list(u.get("follows"))) {
            String type = str(f.get("type"));
            String id = str(f.get("id"));
            if (type.equals("category")) {
                cats.add(map("category_id", num(id), "category_name", categoryName(num(id))));
            } else if (type.equals("publisher")) {
                pubs.add(map("publisher_id", num(id), "publisher_name", publisherName(num(id))));
            } else {
                authors.add(map("author_name", id));
            }
        }
        if (cats.isEmpty() && pubs.isEmpty() && authors.isEmpty()) {
            return status(false, "Store_userGetFollowList_NotFoundFollowList");
        }
        return ok("Store_userGetFollowList_Success", "data",
                map("category_list", cats, "publisher_list", pubs, "author_list", authors));
    }

    private Map<String, Object> follow(Map<String, Object> u, String type, String id) {
        for (Map<String, Object> f : list(u.get("follows"))) {
            if (type.equals(f.get("type")) && id.equals(f.get("id"))) {
                return f;
            }
        }
        return null;
    }

    private Object addFollow(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "Store_userAddFollowList_InvalidToken");
        }
        String type = str(d.get("type"));
        String id = str(d.get("id")).trim();
        boolean known = type.equals("category") ? categories.containsKey(num(id))
                : type.equals("publisher") ? publishers.containsKey(num(id))
                : type.equals("author") && !select(b -> id.equals(b.get("author")), by("date")).isEmpty();
        if (!known) {
            return status(false, "Store_userAddFollowList_InvalidInput");
        }
        if (follow(u, type, id) != null) {
            return status(false, "Store_userAddFollowList_AlreadyFollowList");
        }
        ((List<Object>) u.get("follows")).add(map("type", type, "id", id));
        return status(true, "Store_userAddFollowList_Success");
    }

    private Object deleteFollow(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "Store_userDeleteFollowList_InvalidToken");
        }
        Map<String, Object> f = follow(u, str(d.get("type")), str(d.get("id")).trim());
        if (f == null) {
            return status(false, "Store_userDeleteFollowList_NotFoundFollowList");
        }
        ((List<Object>) u.get("follows")).remove(f);
        return status(true, "Store_userDeleteFollowList_Success");
    }

    private Object followBooks(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "Store_userGetFollowBooks_InvalidToken");
        }
        List<Map<String, Object>> follows = list(u.get("follows"));
        if (follows.isEmpty()) {
            return status(false, "Store_userGetFollowBooks_NotFoundFollowList");
        }
        List<Map<String, Object>> l = select(b -> {
            for (Map<String, Object> f : follows) {
                String type = str(f.get("type"));
                String id = str(f.get("id"));
                if (type.equals("category") ? inCategory(b, num(id))
                        : type.equals("publisher") ? num(b.get("publisher")) == num(id) : id.equals(b.get("author"))) {
                    return true;
                }
            }
            return false;
        }, by("date"));
        int from = Math.max(0, num(d.get("item_no"), 0));
        if (from >= l.size()) {
            return status(false, "Store_userGetFollowBooks_NotFoundBook");
        }
        return ok("Store_userGetFollowBooks_Success", "data", map("count", l.size(), "books", rows(l, from, 30)));
    }

    // ------------------------------------------------------------------ search and detail

    private Object search(Map<String, Object> d) {
        Map<String, Object> filter = d.get("filter") instanceof Map ? (Map<String, Object>) d.get("filter") : map();
        Map<String, Object> sort = d.get("sort") instanceof Map ? (Map<String, Object>) d.get("sort") : map();
        String type = str(filter.get("type")).toLowerCase(Locale.ROOT);
        String value = str(filter.get("value")).trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return status(false, "STOREUsSearchBkErrorData");
        }
        String price = str(d.get("price")).toLowerCase(Locale.ROOT);
        Predicate<Map<String, Object>> p = b -> {
            String title = str(b.get("name")).toLowerCase(Locale.ROOT);
            String author = str(b.get("author")).toLowerCase(Locale.ROOT);
            String pub = publisherName(num(b.get("publisher"))).toLowerCase(Locale.ROOT);
            String cat = categoryName(num(b.get("category"))).toLowerCase(Locale.ROOT);
            String isbn = str(b.get("isbn"));
            switch (type) {
                case "title": return title.contains(value);
                case "author": return author.contains(value);
                case "publisher": return pub.contains(value);
                case "category": return cat.contains(value);
                case "isbn": return isbn.equals(value.replace("-", ""));
                default: return title.contains(value) || author.contains(value) || pub.contains(value)
                        || cat.contains(value) || isbn.contains(value)
                        || str(b.get("description")).toLowerCase(Locale.ROOT).contains(value);
            }
        };
        if (price.contains("free")) {
            p = p.and(b -> price(b) == 0);
        } else if (price.contains("paid") || price.contains("not free")) {
            p = p.and(b -> price(b) > 0);
        }
        Comparator<Map<String, Object>> order = by(str(sort.get("by")));
        if ("asc".equals(str(sort.get("type")))) {
            order = order.reversed();
        }
        List<Map<String, Object>> l = select(p, order);
        int per = Math.max(1, num(d.get("result_per_page"), 20));
        int page = Math.max(1, num(d.get("page_no"), 1));
        if ((page - 1) * per >= l.size()) {
            return status(false, "STOREUsSearchBkNotFoundBook");
        }
        return ok("STOREUsSearchBkSuccess", "data", map("count", l.size(), "books", rows(l, (page - 1) * per, per)));
    }

    private Object bookDetail(Map<String, Object> d) {
        Map<String, Object> b = books.get(num(d.get("book_id")));
        if (b == null) {
            return status(false, "STOREgetBookDetailNotFoundBook");
        }
        Map<String, Object> u = userOf(d);
        int id = num(b.get("id"));
        int subs = num(b.get("subs_id"), 0);
        Map<String, Object> r = row(b);
        r.putAll(map("publisher", map("id", num(b.get("publisher")), "name", publisherName(num(b.get("publisher")))),
                "category", map("id", num(b.get("category")), "name", categoryName(num(b.get("category")))),
                "page_count", pages(b), "file_size", pages(b) * 20000, "has_sample", num(b.get("sample_pages"), 0) > 0 ? 1 : 0,
                "is_subscribed", u != null && subs != 0 && issueLeft(u, subs) >= 0));
        List<Map<String, Object>> related = select(o -> o != b && num(o.get("category")) == num(b.get("category")), by("rating"));
        List<Object> rel = new ArrayList<>();
        for (Map<String, Object> o : related.subList(0, Math.min(10, related.size()))) {
            rel.add(map("book_id", num(o.get("id")), "book_name", str(o.get("name")), "book_author", str(o.get("author")),
                    "book_baht_price", price(o), "book_thumbnail_path", coverPath(num(o.get("id")))));
        }
        r.put("related_books", rel);
        return ok("STOREgetBookDetailSuccess", "data", r);
    }

    // ------------------------------------------------------------------ promo codes and free items

    private Object promoDetail(Map<String, Object> d) {
        if (userOf(d) == null) {
            return status(false, "STOREgetPromoDetail_InvalidToken");
        }
        String code = str(d.get("promo_code")).trim();
        if (code.length() != 16) {
            return status(false, "STOREgetPromoDetail_InvalidInputPromoCode");
        }
        if (num(d.get("page_no"), 1) < 1) {
            return status(false, "STOREgetPromoDetail_InvalidInputPageNo");
        }
        Map<String, Object> p = promos.get(code);
        String bad = promoProblem(p, "STOREgetPromoDetail_");
        if (bad != null) {
            return status(false, bad);
        }
        String expire = str(p.get("expire_date"));
        if ("book".equals(p.get("type"))) {
            Map<String, Object> b = books.get(num(p.get("book_id")));
            Map<String, Object> r = row(b);
            r.putAll(map("expire_date", expire, "publisher", map("id", num(b.get("publisher")),
                    "name", publisherName(num(b.get("publisher")))), "book_baht_price_actual", "0",
                    "book_dollar_price_actual", "0"));
            return ok("STOREgetPromoDetail_Success", "data", map("count", 1, "type", "book", "books", List.of(r)));
        }
        Map<String, Object> pkg = packages.get(num(p.get("subs_package_id")));
        Map<String, Object> s = subscriptions.get(num(pkg.get("subs_id")));
        int latest = num(s.get("latest_book"));
        Map<String, Object> b = books.get(latest);
        return ok("STOREgetPromoDetail_Success", "data", map("count", 1, "type", "subs", "subscriptions", List.of(map(
                "subs_package_id", num(pkg.get("subs_package_id")), "baht_price", dbl(pkg.get("price")),
                "dollar_price", Math.round(dbl(pkg.get("price")) / 35.0 * 100) / 100.0, "baht_price_actual", 0.0,
                "dollar_price_actual", 0.0, "baht_price_full", dbl(pkg.get("full_price")), "expire_date", expire,
                "description", num(pkg.get("issues")) + " issues of " + str(s.get("name")), "subs_name", str(s.get("name")),
                "subs_publisher", publisherName(num(s.get("publisher"))), "lastest_issue_book_id", latest,
                "subs_id", num(s.get("subs_id")), "subs_issue_num", num(pkg.get("issues")),
                "book_thumbnail_path", coverPath(latest), "article_code", "ART" + latest,
                "has_struct", num(b.get("has_struct"), 0), "file_type", str(b.get("file_type"))))));
    }

    /** Null when the promo code can be used, else the error code (prefix + reason). */
    private static String promoProblem(Map<String, Object> p, String prefix) {
        if (p == null) {
            return prefix.startsWith("STORE") ? prefix + "NotFoundException" : prefix + "NotFoundPromoCode";
        }
        if (flag(p.get("used"))) {
            return prefix.startsWith("STORE") ? prefix + "PromoCodeWasUsedException" : prefix + "PromoCodeWasUsed";
        }
        if (str(p.get("expire_date")).compareTo(now().substring(0, 10)) < 0) {
            return prefix + "ExpiredPromoCode";
        }
        return null;
    }

    private Object freeBook(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "requestFreeBookViaWebInvalidToken");
        }
        int id = num(d.get("book_id"));
        Map<String, Object> b = books.get(id);
        if (b == null) {
            return status(false, "requestFreeBookViaWebNotFoundBook");
        }
        if (ownsFull(u, id)) {
            return status(false, "requestFreeBookViaWebHasBookAlready");
        }
        if (flag(d.get("sample"))) {
            if (num(b.get("sample_pages"), 0) == 0) {
                return status(false, "requestFreeBookViaWebNotFoundSample");
            }
            if (shelfEntry(u, id) == null) {
                ((List<Object>) u.get("shelf")).add(map("book_id", id, "buy_date", "0", "sample", true));
                bump(u);
            }
            return status(true, "requestFreeBookViaWebSuccess");
        }
        String code = str(d.get("promo_code")).trim();
        if (!code.isEmpty() && !code.equals("null")) {
            Map<String, Object> p = promos.get(code);
            String bad = promoProblem(p, "getPriceFromPromo");
            if (bad == null && (!"book".equals(p.get("type")) || num(p.get("book_id")) != id)) {
                bad = "getPriceFromPromoNotFoundPromoCode";
            }
            if (bad != null) {
                return status(false, bad);
            }
            p.put("used", true);
        } else if (price(b) > 0) {
            return status(false, "requestFreeBookViaWebNotFreeBook");
        }
        giveBook(u, id);
        return status(true, "requestFreeBookViaWebSuccess");
    }

    private Object freeSubscription(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "requestFreeSubscriptionViaWebInvalidToken");
        }
        Map<String, Object> pkg = packages.get(num(d.get("subs_package_id")));
        if (pkg == null) {
            return status(false, "requestFreeSubscriptionViaWebInvalidSubsPackageID");
        }
        Map<String, Object> s = subscriptions.get(num(pkg.get("subs_id")));
        if (flag(s.get("adult_only"))) {
            return status(false, "requestFreeSubscriptionViaWebAdultOnly");
        }
        String code = str(d.get("promo_code")).trim();
        Map<String, Object> p = promos.get(code);
        if (p != null || code.length() == 16) {
            String bad = promoProblem(p, "getPriceFromPromo");
            if (bad == null && (!"subs".equals(p.get("type")) || num(p.get("subs_package_id")) != num(pkg.get("subs_package_id")))) {
                bad = "getPriceFromPromoNotFoundPromoCode";
            }
            if (bad != null) {
                return status(false, bad);
            }
            p.put("used", true);
        } else if (dbl(pkg.get("price")) > 0) {
            return status(false, "requestFreeSubscriptionViaWebNoFreeSubs");
        }
        giveSubscription(u, pkg);
        return status(true, "requestFreeSubscriptionViaWebSuccess");
    }

    private Object subscriptionDetails(Map<String, Object> d) {
        Map<String, Object> s = subscriptions.get(num(d.get("subs_id")));
        if (s == null) {
            return status(false, "STOREgetSubscriptionDetailsAppNotFoundSubscription");
        }
        List<Object> pk = new ArrayList<>();
        for (Map<String, Object> p : list(s.get("packages"))) {
            pk.add(map("subs_package_id", num(p.get("subs_package_id")), "subs_issue_num", num(p.get("issues")),
                    "subs_price_baht", dbl(p.get("price")), "subs_price_dollar", Math.round(dbl(p.get("price")) / 35.0 * 100) / 100.0,
                    "subs_price_full", dbl(p.get("full_price")), "article_code", "SUB" + num(p.get("subs_package_id"))));
        }
        return ok("STOREgetSubscriptionDetailsAppSuccess", "subscription", map("subs_name", str(s.get("name")),
                "subs_id", num(s.get("subs_id")), "publisher", publisherName(num(s.get("publisher"))),
                "adult_only", num(s.get("adult_only"), 0), "packages", pk));
    }

    // ------------------------------------------------------------------ orders (billing stand-in: unpaid)

    private Map<String, Object> newOrder(Map<String, Object> u, List<Integer> bookIds, List<Integer> packageIds, String method) {
        double amount = 0;
        for (int id : bookIds) {
            amount += price(books.get(id));
        }
        for (int id : packageIds) {
            amount += dbl(packages.get(id).get("price"));
        }
        String no = String.format(Locale.ROOT, "ORD%05d", orders.size() + 1);
        Map<String, Object> o = map("order_no", no, "user", uname(u), "books", bookIds, "packages", packageIds,
                "amount", amount, "method", method, "paid", false, "date", now());
        orders.put(no, o);
        return o;
    }

    /** Splits the order's items into books not yet owned and known packages; null items are skipped. */
    private Object[] items(Map<String, Object> u, List<?> bookList, List<?> packageList) {
        List<Integer> bookIds = new ArrayList<>();
        List<Integer> packageIds = new ArrayList<>();
        int owned = 0;
        for (Object o : bookList) {
            int id = num(o);
            if (books.containsKey(id) && ownsFull(u, id)) {
                owned++;
            } else if (books.containsKey(id) && !bookIds.contains(id)) {
                bookIds.add(id);
            }
        }
        for (Object o : packageList) {
            if (packages.containsKey(num(o))) {
                packageIds.add(num(o));
            }
        }
        return new Object[] {bookIds, packageIds, owned};
    }

    /** The values under key of the order's entries that hold it, in the entries' order. */
    private static List<Object> orderValues(Map<String, Object> d, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> it : list(d.get("order"))) {
            if (it.containsKey(key)) {
                values.add(it.get(key));
            }
        }
        return values;
    }

    private Object buyViaWeb(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "requestBuyBookAndSubscriptionViaWebInvalidToken");
        }
        List<Object> bl = orderValues(d, "book_id");
        List<Object> pl = orderValues(d, "subs_package_id");
        Object[] x = items(u, bl, pl);
        List<Integer> bookIds = (List<Integer>) x[0];
        List<Integer> packageIds = (List<Integer>) x[1];
        if (bookIds.isEmpty() && packageIds.isEmpty()) {
            return status(false, (int) x[2] > 0 ? "requestFreeBookViaWebHasBookAlready"
                    : pl.isEmpty() && !bl.isEmpty() ? "requestBuyBookAndSubscriptionViaWebNoBookToBuy"
                    : "requestBuyBookAndSubscriptionViaWebNoBookAndSubscriptionToBuy");
        }
        Map<String, Object> o = newOrder(u, bookIds, packageIds, str(d.get("method")));
        return ok("requestBuyBookAndSubscriptionViaWebSuccess", "order",
                map("number", o.get("order_no"), "amount", money(dbl(o.get("amount")))));
    }

    private Object paySbuy(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "sendPaySbuyDataToServerInvalidToken");
        }
        Map<String, Object> o = orders.get(str(d.get("order_no")));
        if (o == null || !uname(u).equals(o.get("user"))) {
            return status(false, "sendPaySbuyDataToServerNotFoundOrder");
        }
        if (Math.abs(dbl(d.get("amount")) - dbl(o.get("amount"))) > 0.001) {
            return status(false, "sendPaySbuyDataToServerInvalidAmount");
        }
        o.put("method", str(d.get("method")));
        return ok("sendPaySbuyDataToServerSuccess", "redirect", "https://www.store.example/payment/paysbuy.php?order_no="
                + o.get("order_no") + "&amount=" + money(dbl(o.get("amount"))) + "&method=" + str(d.get("method")));
    }

    private Object ownPay(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "requestBuyBookViaOwnPayInvalidToken");
        }
        if (!str(d.get("bank_account")).matches("\\d{3}-\\d-\\d{5}-(\\d|\\d{4,})")) {
            return status(false, "requestBuyBookViaOwnPayInvalidBankAccount");
        }
        if (!str(d.get("email")).contains("@")) {
            return status(false, "requestBuyBookViaOwnPayInvalidEmail");
        }
        Object[] x = items(u, listOr(d.get("book_id_list")), listOr(d.get("subs_package_id_list")));
        List<Integer> bookIds = (List<Integer>) x[0];
        List<Integer> packageIds = (List<Integer>) x[1];
        if (bookIds.isEmpty() && packageIds.isEmpty()) {
            return status(false, (int) x[2] > 0 ? "requestFreeBookViaWebHasBookAlready" : "requestBuyBookViaOwnPayNoBookToBuy");
        }
        Map<String, Object> o = newOrder(u, bookIds, packageIds, "-1");
        double sale = dbl(o.get("amount"));
        // The transfer carries the order's number in its satang, so the bank statement tells orders apart.
        double transfer = Math.round((sale + (orders.size() % 100) / 100.0) * 100) / 100.0;
        String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                .format(new Date(new Date().getTime() + 3L * 24 * 3600 * 1000));
        return ok("requestBuyBookViaOwnPaySuccess", "data", map("order_no", o.get("order_no"), "sale_amount", sale,
                "transfer_amount", transfer, "expire_date", expire));
    }

    private Object payAtAll(Map<String, Object> d) {
        Map<String, Object> u = userOf(d);
        if (u == null) {
            return status(false, "requestBuyBookAndSubscriptionViaPayAtAllInvalidToken");
        }
        List<Object> bl = orderValues(d, "book_id");
        List<Object> pl = orderValues(d, "subs_package_id");
        Object[] x = items(u, bl, pl);
        if (((List<?>) x[0]).isEmpty() && ((List<?>) x[1]).isEmpty()) {
            return status(false, "requestBuyBookAndSubscriptionViaPayAtAllNoBookAndSubscriptionToBuy");
        }
        Map<String, Object> o = newOrder(u, (List<Integer>) x[0], (List<Integer>) x[1], str(d.get("method")));
        return ok("requestBuyBookAndSubscriptionViaPayAtAllSuccess", "order", map("ext_order_id",
                "EXT" + o.get("order_no"), "amount", money(dbl(o.get("amount"))), "order_no", o.get("order_no")));
    }

    // ------------------------------------------------------------------ test-only calls

    /** Pays an order (a test's own call only): its books and subscriptions reach the buyer's shelf. */
    synchronized boolean markOrderPaid(String orderNo) {
        Map<String, Object> o = orders.get(orderNo);
        if (o == null || flag(o.get("paid"))) {
            return false;
        }
        o.put("paid", true);
        Map<String, Object> u = users.get(str(o.get("user")));
        for (Object id : (List<?>) o.get("books")) {
            giveBook(u, num(id));
        }
        for (Object id : (List<?>) o.get("packages")) {
            giveSubscription(u, packages.get(num(id)));
        }
        return true;
    }

    synchronized String latestOrder(String username) {
        String last = null;
        for (Map<String, Object> o : orders.values()) {
            if (username.equalsIgnoreCase(str(o.get("user")))) {
                last = str(o.get("order_no"));
            }
        }
        return last;
    }

    synchronized void expireTokens(String username) {
        tokens.values().removeIf(n -> n.equalsIgnoreCase(username));
    }

    synchronized boolean owns(String username, int bookId) {
        Map<String, Object> u = users.get(username.toLowerCase(Locale.ROOT));
        return u != null && ownsFull(u, bookId);
    }

    // ------------------------------------------------------------------ files

    /** The bytes of a GET path, made from the data (cached), or null when there is no such file. */
    synchronized byte[] file(String path) throws IOException {
        String[] p = path.replaceFirst("^/+", "").split("/");
        byte[] cached = fileCache.get(path);
        if (cached != null && !p[0].equals("books")) {
            return cached;
        }
        byte[] out = null;
        if (p.length == 3 && p[0].equals("covers") && books.containsKey(num(p[1]))) {
            out = Files.png(60, 80, 0x3060a0 + num(p[1]) * 0x0b1307 % 0x9f9f9f);
        } else if (p.length == 2 && p[0].equals("banners")) {
            out = Files.png(320, 100, 0xe08030 + num(p[1].replace(".png", "")) * 0x102040 % 0x7f7f7f);
        } else if (p.length == 2 && p[0].equals("logos") && publishers.containsKey(num(p[1].replace(".png", "")))) {
            out = Files.png(48, 48, 0x40a060);
        } else if (p.length == 5 && p[0].equals("books")) {
            out = bookFile(p[1], num(p[2]), p[3].equals("sample"), p[4]);
        } else if (p.length == 4 && p[0].equals("media")) {
            out = mediaFile(p[1], num(p[2]), p[3]);
        }
        if (out != null && !p[0].equals("media")) {
            fileCache.put(path, out);
        }
        return out;
    }

    /** The key that opens a user's packs of one book (the same for its sample). */
    private static String optKey(Map<String, Object> u, int bookId) {
        return md5("opt:" + num(u.get("user_id")) + ":" + bookId);
    }

    /** The user whose download path key this is, or null. */
    private Map<String, Object> keyOwner(String key, int bookId, boolean sample) {
        for (Map<String, Object> u : users.values()) {
            Map<String, Object> e = shelfEntry(u, bookId);
            if (e != null && flag(e.get("sample")) == sample && fileKey(u, bookId, sample).equals(key)) {
                return u;
            }
        }
        return null;
    }

    private byte[] bookFile(String key, int id, boolean sample, String name) throws IOException {
        Map<String, Object> b = books.get(id);
        Map<String, Object> u = keyOwner(key, id, sample);
        if (b == null || u == null) {
            return null;
        }
        byte[] made = fileCache.get("/books/" + key + "/" + id + "/" + (sample ? "sample/" : "full/") + name);
        if (made != null) {
            return made;
        }
        String pad = String.format(Locale.ROOT, "%010d", id);
        if ("mpub".equals(b.get("file_type"))) {
            return name.equals(pad + ".mpub") ? Files.mpub(String.valueOf(id), str(b.get("name")),
                    str(b.get("author")), list(b.get("chapters"))) : null;
        }
        if (!name.startsWith(pad + "_") || !name.endsWith(".meb")) {
            return null;
        }
        int pack = num(name.substring(pad.length() + 1, name.length() - 4));
        int pages = sample ? num(b.get("sample_pages"), 0) : pages(b);
        return Files.packPdf(str(b.get("name")), pages, packSize(b), pack, optKey(u, id));
    }

    private byte[] mediaFile(String key, int id, String name) {
        Map<String, Object> b = books.get(id);
        if (b == null || keyOwner(key, id, false) == null && keyOwner(key, id, true) == null) {
            return null;
        }
        for (Map<String, Object> m : list(b.get("media"))) {
            List<String> names = new ArrayList<>(List.of(str(m.get("filenames")).split(":")));
            names.add(str(m.get("filename")));
            if (names.contains(name)) {
                return name.endsWith(".wav") ? Files.wav() : name.endsWith(".mp4") ? Files.mp4()
                        : Files.png(120, 90, 0x8040c0 + Math.floorMod(name.hashCode(), 0x3f3f3f));
            }
        }
        return null;
    }

    /** A plain page for the web pages the app opens (payment, forms, lists); WebViews show it. */
    synchronized String page(String path, String query) {
        if (path.contains("/payment/")) {
            Map<String, Object> o = orders.get(query.replaceAll(".*order_no=([A-Z0-9]+).*", "$1"));
            return "<html><body><h1>Payment</h1><p>" + (o == null ? "Unknown order"
                    : "Order " + o.get("order_no") + ", amount " + money(dbl(o.get("amount")))
                    + (flag(o.get("paid")) ? ": paid" : ": not paid (billing stand-in)")) + "</p></body></html>";
        }
        return "<html><body><h1>" + path.replaceAll(".*/", "") + "</h1><p>Store stand-in page</p></body></html>";
    }
}
