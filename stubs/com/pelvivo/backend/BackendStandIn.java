/*
 * Stand-in for the vendor's backend, which can't be had here: the server at MyConfig.IP (the "appmember/..." and
 * "apptem/..." endpoints the app posts to) and the update files at MyConfig.downloadUrlString (edition.txt holding
 * the newest versionCode) with the APK the DownloadService fetches.
 *
 * A small HTTP server on loopback (the JDK's com.sun.net.httpserver) that keeps its state in memory: accounts with
 * the md5 passwords as the app sends them, tokens, each account's people, bound patches, settings (appSet),
 * temperature records, cooling/medicine dose records (drugs, symptoms, photo), medicine reminders and the account's
 * Wi-Fi repeater. Each endpoint answers with the "status" codes and JSON fields its callers read. The e-mail code of
 * appmember/sendEmail is mailed through SMTP to the account's address (host/port from the system properties
 * backend.smtp.host / backend.smtp.port, default localhost:3025).
 *
 * Runs and tests call start(context), which points MyConfig.IP, MyConfig.downloadUrlString and MyConfig.apkUrlString
 * at it, and stop().
 */
package com.pelvivo.backend;

import android.content.Context;

import com.pelvivo.utils.MyConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

public class BackendStandIn {

    // "status" codes of the replies; 200 and the failures the screens test.
    static final int OK = 200;
    static final int TOKEN_INVALID = 101;          // bindPatchID (and every other token call)
    static final int WRONG_PASSWORD = 102;         // updatePassword: old password wrong; login
    static final int NO_ACCOUNT = 103;             // login, sendEmail, reSetPassword
    static final int EMAIL_TAKEN = 104;            // checkEmail, register
    static final int PASSWORDS_DIFFER = 105;       // register, reSetPassword
    static final int WRONG_CODE = 106;             // reSetPassword
    static final int NOT_FOUND = 108;              // a person, patch, record or reminder not in the account
    static final int BINDNUM_TOKEN_INVALID = 201;  // getBindNum's "token invalid"
    static final int NO_REPEATER = 207;            // getUserMacInfo
    static final int PATCH_BOUND = 210;            // getBindNum, bindPatchID: bound to another account
    static final int WIFI_BOUND = 305;             // bindAccountWifi: repeater bound to another account
    static final int MAIL_FAILED = 500;            // sendEmail: the SMTP server refused or was not reachable

    static class Account {
        int accId;
        String email, password, token, createTime, deviceToken, verDevice;
        String repeater = "";                      // wifiCode of the account's repeater, "" = none
        JSONObject appSet = new JSONObject();      // alarmTemp, hiTemp, dropOff, tempUnit, setId
        List<JSONObject> users = new ArrayList<>(), patchs = new ArrayList<>(), doses = new ArrayList<>(),
                temps = new ArrayList<>(), reminders = new ArrayList<>();
    }

    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static String base;
    private static int versionCode;
    private static byte[] apk;
    private static int seq;
    private static List<Account> accounts = new ArrayList<>();
    private static Map<String, String> codes = new HashMap<>();      // e-mail -> last code sent
    private static Map<String, String> relayTimes = new HashMap<>(); // repeater code -> time set by setReLay
    private static Map<String, byte[]> files = new HashMap<>();      // "files/<n>.<ext>" -> uploaded bytes
    private static List<JSONObject> appLogs = new ArrayList<>();

    /** Starts a fresh server on a free loopback port, points MyConfig at it and returns its base URL. */
    public static String start(Context context) throws Exception {
        stop();
        synchronized (LOCK) {
            // the app's own versionCode, as Util.getAppVersionCode reads it, so no update is offered
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            apk = null;
            seq = 0;
            accounts = new ArrayList<>();
            codes = new HashMap<>();
            relayTimes = new HashMap<>();
            files = new HashMap<>();
            appLogs = new ArrayList<>();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", BackendStandIn::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        MyConfig.IP = base;
        MyConfig.downloadUrlString = base + "edition.txt";
        MyConfig.apkUrlString = base + "Tempatch.apk";
        return base;
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The versionCode edition.txt serves; by default the app's own, so no update is offered. */
    public static void setVersionCode(int code) {
        synchronized (LOCK) { versionCode = code; }
    }

    /** The bytes served at any path ending in ".apk" (404 until set). */
    public static void setApk(byte[] bytes) {
        synchronized (LOCK) { apk = bytes; }
    }

    /** Seeds an account; md5Password as the app sends it (MD5Util.md5 of the password). */
    public static void addAccount(String email, String md5Password) {
        synchronized (LOCK) { newAccount(email, md5Password, "", ""); }
    }

    /** Seeds a person in the account of email and returns its userId. */
    public static int addPerson(String email, String userName) throws JSONException {
        synchronized (LOCK) { return newPerson(byEmail(email), userName, 0, "2015-01-01", "").getInt("userId"); }
    }

    /** Seeds a patch bound to a person; patchMac as bindPatchID keeps it (12 hex digits, no colons). */
    public static void addPatch(int userId, String patchId, String patchMac) throws JSONException {
        synchronized (LOCK) {
            byUserId(userId).patchs.add(new JSONObject().put("userId", userId).put("patchId", patchId).put("patchMac", patchMac));
        }
    }

    /** Sets one field of the appSet of the account of email: alarmTemp (String °C), hiTemp, dropOff, tempUnit. */
    public static void setAppSet(String email, String key, Object value) throws JSONException {
        synchronized (LOCK) { byEmail(email).appSet.put(key, value); }
    }

    /** Seeds a temperature record of a person, as the Wi-Fi repeater uploads it; time "yyyy-MM-dd HH:mm:ss". */
    public static void addTemperature(int userId, String time, String temData) throws JSONException {
        synchronized (LOCK) {
            Account a = byUserId(userId);
            a.temps.add(new JSONObject().put("userId", userId).put("createTime", time).put("temData", temData));
        }
    }

    /** Seeds the repeater (its 12-character code) bound to the account of email, as bindAccountWifi keeps it. */
    public static void setRepeater(String email, String wifiCode) {
        synchronized (LOCK) { byEmail(email).repeater = wifiCode; }
    }

    /** A copy of an account's state (null if none): email, password, token, accId, users, patchs, appSet, doses,
     * temps, reminders, repeater, repeaterTime, deviceToken, verDevice. */
    public static JSONObject account(String email) throws JSONException {
        synchronized (LOCK) {
            Account a = byEmail(email);
            if (a == null) return null;
            JSONObject o = new JSONObject().put("email", a.email).put("password", a.password).put("token", a.token)
                    .put("accId", a.accId).put("createTime", a.createTime).put("deviceToken", a.deviceToken)
                    .put("verDevice", a.verDevice).put("users", new JSONArray(a.users))
                    .put("patchs", new JSONArray(a.patchs)).put("appSet", new JSONObject(a.appSet.toString()))
                    .put("doses", new JSONArray(a.doses)).put("temps", new JSONArray(a.temps))
                    .put("reminders", new JSONArray(a.reminders)).put("repeater", a.repeater)
                    .put("repeaterTime", relayTimes.containsKey(a.repeater) ? relayTimes.get(a.repeater) : "");
            return new JSONObject(o.toString());
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            parse(ex, params, parts);
            synchronized (LOCK) {
                if (path.equals("edition.txt")) {
                    type = "text/plain";
                    out = (versionCode + "\n").getBytes(StandardCharsets.UTF_8); // one line, as a text file ends
                } else if (path.endsWith(".apk") || path.startsWith("files/")) {
                    type = "application/octet-stream";
                    out = path.endsWith(".apk") ? apk : files.get(path);
                    if (out == null) { code = 404; out = new byte[0]; }
                } else {
                    JSONObject reply = answer(path, params, parts);
                    if (reply == null) { code = 404; out = new byte[0]; }
                    else out = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query string, url-encoded form and multipart form: text fields into params, file parts into parts. */
    private static void parse(HttpExchange ex, Map<String, String> params, Map<String, byte[]> parts) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) ct = "";
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && bm.find()) {
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (head.contains("filename=")) parts.put(name.group(1), content);
                    else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
        return bos.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- endpoints

    private static JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        String email = p.get("verEmail");
        Account a = null;
        if (p.get("token") != null && !p.get("token").isEmpty()) {
            for (Account acc : accounts) if (p.get("token").equals(acc.token)) a = acc;
        }
        switch (path) {
            case "appmember/checkEmail":
                return byEmail(email) != null ? reply(EMAIL_TAKEN, "email already registered") : reply(OK, "ok");
            case "appmember/register": {
                if (email == null || email.isEmpty() || byEmail(email) != null) return reply(EMAIL_TAKEN, "email already registered");
                if (!p.get("verPassword").equals(p.get("rePassword"))) return reply(PASSWORDS_DIFFER, "passwords differ");
                Account n = newAccount(email, p.get("verPassword"), p.get("deviceToken"), p.get("verDevice"));
                n.token = newToken();
                return loginReply(n);
            }
            case "appmember/login": {
                Account n = byEmail(email);
                if (n == null) return reply(NO_ACCOUNT, "no such account");
                if (!n.password.equals(p.get("verPassword"))) return reply(WRONG_PASSWORD, "wrong password");
                n.token = newToken();
                n.deviceToken = p.get("deviceToken");
                n.verDevice = p.get("verDevice");
                return loginReply(n);
            }
            case "appmember/sendEmail": {
                if (byEmail(email) == null) return reply(NO_ACCOUNT, "no such account");
                String code = String.format("%06d", new Random().nextInt(1000000));
                try {
                    mail(email, code);
                } catch (MessagingException | IOException e) {
                    return reply(MAIL_FAILED, "mail not sent: " + e.getMessage());
                }
                codes.put(email, code);
                return reply(OK, "code sent");
            }
            case "appmember/reSetPassword": {
                Account n = byEmail(email);
                if (n == null) return reply(NO_ACCOUNT, "no such account");
                if (codes.get(email) == null || !codes.get(email).equals(p.get("code"))) return reply(WRONG_CODE, "wrong code");
                if (!p.get("verPassword").equals(p.get("rePassword"))) return reply(PASSWORDS_DIFFER, "passwords differ");
                n.password = p.get("verPassword");
                codes.remove(email);
                return reply(OK, "password reset");
            }
            case "appmember/getBindNum":
                if (a == null) return reply(BINDNUM_TOKEN_INVALID, "token invalid");
                return boundElsewhere(a, p.get("patchId")) ? reply(PATCH_BOUND, "patch bound to another account") : reply(OK, "ok");
            case "apptem/getBindInfoWIFI": {
                boolean bound = false;
                for (Account acc : accounts) bound |= acc.repeater.equals(p.get("wifiCode"));
                return reply(OK, "ok").put("data", new JSONObject().put("isBind", bound ? 1 : 0));
            }
            case "apptem/setReLay":
                relayTimes.put(p.get("macInfo"), p.get("nowTime"));
                return reply(OK, "ok");
            case "apptem/saveAppLog":
                appLogs.add(new JSONObject().put("patchId", p.get("patchId")).put("logInfo", p.get("logInfo")).put("logType", p.get("logType")));
                return reply(OK, "ok");
        }
        if (!path.startsWith("appmember/") && !path.startsWith("apptem/")) return null;
        if (a == null) return reply(TOKEN_INVALID, "token invalid");
        switch (path) {
            case "appmember/updatePassword":
                if (!a.password.equals(p.get("oldPassword"))) return reply(WRONG_PASSWORD, "old password wrong");
                a.password = p.get("newPassword");
                return reply(OK, "password changed");
            case "appmember/loginout":
                a.token = null;
                return reply(OK, "logged out");
            case "appmember/getUserAppSet":
                return reply(OK, "ok").put("data", a.appSet);
            case "appmember/appSet":
                a.appSet.put("hiTemp", Integer.parseInt(p.get("hiTemp"))).put("dropOff", Integer.parseInt(p.get("dropOff")))
                        .put("alarmTemp", p.get("alarmTemp")).put("tempUnit", Integer.parseInt(p.get("tempUnit")));
                return reply(OK, "saved");
            case "appmember/addUser": {
                JSONObject u = newPerson(a, p.get("userName"), Integer.parseInt(p.get("userSex")), p.get("userbirthday"), upload(parts, p));
                return reply(OK, "person added").put("data", personReply(u));
            }
            case "appmember/modifyUser": {
                JSONObject u = find(a.users, "userId", p.get("userId"));
                if (u == null) return reply(NOT_FOUND, "no such person");
                u.put("userName", p.get("userName")).put("userSex", Integer.parseInt(p.get("userSex")))
                        .put("userBirthday", p.get("userbirthday"));
                String head = upload(parts, p);
                if (!head.isEmpty()) u.put("userHead", head);
                return reply(OK, "person saved").put("data", personReply(u));
            }
            case "appmember/removeUser": {
                JSONObject u = find(a.users, "userId", p.get("userId"));
                if (u == null) return reply(NOT_FOUND, "no such person");
                a.users.remove(u);
                for (List<JSONObject> l : Arrays.asList(a.patchs, a.doses, a.temps)) removeAll(l, "userId", p.get("userId"));
                return reply(OK, "person removed");
            }
            case "appmember/unBindPatch": {
                JSONObject patch = find(a.patchs, "patchId", p.get("patchId"));
                if (patch == null) return reply(NOT_FOUND, "no such patch");
                a.patchs.remove(patch);
                return reply(OK, "patch unbound");
            }
            case "appmember/bindPatchID": {
                if (boundElsewhere(a, p.get("patchId"))) return reply(PATCH_BOUND, "patch bound to another account");
                if (find(a.users, "userId", p.get("userId")) == null) return reply(NOT_FOUND, "no such person");
                // one patch per person, one person per patch
                removeAll(a.patchs, "patchId", p.get("patchId"));
                removeAll(a.patchs, "userId", p.get("userId"));
                a.patchs.add(new JSONObject().put("userId", Integer.parseInt(p.get("userId")))
                        .put("patchId", p.get("patchId")).put("patchMac", p.get("patchMac")));
                return reply(OK, "patch bound");
            }
            case "appmember/getDrugRemind":
                return reply(OK, "ok").put("data", new JSONArray(a.reminders));
            case "appmember/drugRemind": {
                JSONObject r;
                if (p.get("alarmId") == null || p.get("alarmId").isEmpty()) {
                    r = new JSONObject().put("alarmId", ++seq);
                    a.reminders.add(r);
                } else if ((r = find(a.reminders, "alarmId", p.get("alarmId"))) == null) {
                    return reply(NOT_FOUND, "no such reminder");
                }
                int status = Integer.parseInt(p.get("alarmStatus"));
                if (status == 2) {
                    a.reminders.remove(r);
                    return reply(OK, "reminder removed").put("data", r);
                }
                r.put("alarmTitle", p.get("alarmTitle")).put("alarmDetail", p.get("alarmDetail"))
                        .put("alarmTime", p.get("alarmTime")).put("alarmStatus", status)
                        .put("beginTime", p.get("beginTime")).put("alarmDays", Integer.parseInt(p.get("alarmDays")));
                return reply(OK, "reminder saved").put("data", r);
            }
            case "apptem/addDose": {
                if (find(a.users, "userId", p.get("userId")) == null) return reply(NOT_FOUND, "no such person");
                JSONObject d = new JSONObject().put("doseId", ++seq).put("userId", Integer.parseInt(p.get("userId")))
                        .put("systemTime", now()).put("notePic", upload(parts, p));
                dose(d, p);
                a.doses.add(d);
                return reply(OK, "record saved").put("data", d);
            }
            case "apptem/updateDose": {
                JSONObject d = find(a.doses, "doseId", p.get("doseId"));
                if (d == null) return reply(NOT_FOUND, "no such record");
                if ("1".equals(p.get("doseStatus"))) {
                    a.doses.remove(d);
                    return reply(OK, "record removed").put("data", d);
                }
                dose(d, p);
                String pic = upload(parts, p);
                if (!pic.isEmpty()) d.put("notePic", pic);
                return reply(OK, "record saved").put("data", d);
            }
            case "apptem/getUserDateByID": {
                String day = p.get("setDay");
                JSONArray doseList = new JSONArray(), temList = new JSONArray();
                for (JSONObject d : a.doses)
                    if (d.getString("userId").equals(p.get("userId")) && d.getString("doseTime").startsWith(day)) doseList.put(d);
                for (JSONObject t : a.temps)
                    if (t.getString("userId").equals(p.get("userId")) && t.getString("createTime").startsWith(day)) temList.put(t);
                return reply(OK, "ok").put("data", new JSONObject().put("doseList", doseList).put("temList", temList));
            }
            case "apptem/getUserDataByMonth": {
                // day -> {createDay, isDose, temData (the day's highest reading, "" if none), userId}
                TreeMap<String, JSONObject> days = new TreeMap<>();
                String month = p.get("month");
                for (JSONObject d : a.doses)
                    if (d.getString("userId").equals(p.get("userId")) && d.getString("doseTime").startsWith(month))
                        day(days, d.getString("doseTime"), p).put("isDose", 1);
                for (JSONObject t : a.temps)
                    if (t.getString("userId").equals(p.get("userId")) && t.getString("createTime").startsWith(month)) {
                        JSONObject o = day(days, t.getString("createTime"), p);
                        String max = o.getString("temData");
                        if (max.isEmpty() || Double.parseDouble(t.getString("temData")) > Double.parseDouble(max))
                            o.put("temData", t.getString("temData"));
                    }
                return reply(OK, "ok").put("data", new JSONObject().put("monthData", new JSONArray(days.values())));
            }
            case "apptem/removeUserData":
                a.doses.clear();
                a.temps.clear();
                return reply(OK, "records removed");
            case "apptem/getUserTemByWifi": {
                // each person's latest reading, time "yyyy-MM-dd HH:mm"
                JSONArray data = new JSONArray();
                for (JSONObject u : a.users) {
                    JSONObject last = null;
                    for (JSONObject t : a.temps)
                        if (t.getInt("userId") == u.getInt("userId")
                                && (last == null || t.getString("createTime").compareTo(last.getString("createTime")) >= 0)) last = t;
                    if (last != null) data.put(new JSONObject().put("userId", last.getInt("userId"))
                            .put("createTime", last.getString("createTime").substring(0, 16)).put("temData", last.getString("temData")));
                }
                return reply(OK, "ok").put("data", data);
            }
            case "apptem/getUserMacInfo":
                if (a.repeater.isEmpty()) return reply(NO_REPEATER, "no repeater");
                return reply(OK, "ok").put("data", new JSONObject().put("mac", a.repeater));
            case "apptem/bindAccountWifi":
                for (Account acc : accounts)
                    if (acc != a && acc.repeater.equals(p.get("wifiCode"))) return reply(WIFI_BOUND, "repeater bound to another account");
                a.repeater = p.get("wifiCode");
                return reply(OK, "repeater bound");
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject reply(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    /** login and register: users[] (userBirthday), account{createTime, token, verStatus, verPhone}, patchs[]. */
    private static JSONObject loginReply(Account a) throws JSONException {
        return reply(OK, "ok").put("users", new JSONArray(a.users)).put("patchs", new JSONArray(a.patchs))
                .put("account", new JSONObject().put("createTime", a.createTime).put("token", a.token)
                        .put("verStatus", 0).put("verPhone", ""));
    }

    /** addUser and modifyUser read the birthday as "userbirthday". */
    private static JSONObject personReply(JSONObject u) throws JSONException {
        return new JSONObject(u.toString()).put("userbirthday", u.getString("userBirthday"));
    }

    private static Account newAccount(String email, String password, String deviceToken, String verDevice) {
        Account a = new Account();
        a.accId = ++seq;
        a.email = email;
        a.password = password;
        a.deviceToken = deviceToken;
        a.verDevice = verDevice;
        a.createTime = now();
        try {
            a.appSet.put("alarmTemp", "38.0").put("hiTemp", 0).put("dropOff", 0).put("tempUnit", 0).put("setId", ++seq);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.add(a);
        return a;
    }

    private static JSONObject newPerson(Account a, String name, int sex, String birthday, String head) throws JSONException {
        JSONObject u = new JSONObject().put("userId", ++seq).put("userStatus", 0).put("userSex", sex)
                .put("userName", name).put("userInfo", "").put("userBirthday", birthday).put("userHead", head)
                .put("accId", a.accId).put("createTime", now());
        a.users.add(u);
        return u;
    }

    private static void dose(JSONObject d, Map<String, String> p) throws JSONException {
        String time = p.get("doseTime");
        d.put("type", Integer.parseInt(p.get("type"))).put("drugsName", p.get("drugsName")).put("symptom", p.get("symptom"))
                .put("doseTime", time).put("createTime", time).put("createDate", time.substring(0, 10));
    }

    private static JSONObject day(TreeMap<String, JSONObject> days, String time, Map<String, String> p) throws JSONException {
        String day = time.substring(0, 10);
        if (!days.containsKey(day)) days.put(day, new JSONObject().put("createDay", day).put("isDose", 0)
                .put("temData", "").put("userId", Integer.parseInt(p.get("userId"))));
        return days.get(day);
    }

    /** Keeps a non-empty "file" part and returns its URL; "" when the app sent its empty placeholder file. */
    private static String upload(Map<String, byte[]> parts, Map<String, String> p) {
        byte[] f = parts.get("file");
        if (f == null || f.length == 0) return "";
        String ext = p.get("file_extension");
        String name = "files/" + (++seq) + (ext == null || ext.isEmpty() ? "" : "." + ext);
        files.put(name, f);
        return base + name;
    }

    private static boolean boundElsewhere(Account a, String patchId) {
        for (Account acc : accounts) if (acc != a && find(acc.patchs, "patchId", patchId) != null) return true;
        return false;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private static void removeAll(List<JSONObject> list, String key, String value) {
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) if (it.next().optString(key).equals(value)) it.remove();
    }

    private static Account byEmail(String email) {
        for (Account a : accounts) if (a.email.equals(email)) return a;
        return null;
    }

    private static Account byUserId(int userId) {
        for (Account a : accounts) if (find(a.users, "userId", String.valueOf(userId)) != null) return a;
        throw new IllegalArgumentException("no person " + userId);
    }

    private static String newToken() {
        return Long.toHexString(new Random().nextLong()) + Long.toHexString(System.nanoTime());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void mail(String to, String code) throws MessagingException, IOException {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("backend.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("backend.smtp.port", "3025"));
        MimeMessage m = new MimeMessage(Session.getInstance(props));
        m.setFrom(new InternetAddress("noreply@vendor.example"));
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        m.setSubject("Verification code");
        // The body goes in as a data source: javax.mail's own text handler does not load on this JVM.
        m.setDataHandler(new DataHandler(new ByteArrayDataSource("Your verification code is " + code, "text/plain; charset=UTF-8")));
        m.setHeader("Content-Transfer-Encoding", "7bit");
        Transport.send(m);
    }
}
