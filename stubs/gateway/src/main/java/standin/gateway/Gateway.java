package standin.gateway;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not part of the app: the state of the home gateway that the app talks to, seeded
 * from a JSON file, and the dortador.cgi actions that read and change it. Devices, scenes,
 * timers, regions and favourites are kept in the field names the app reads. Every change to a
 * device is pushed (msgType 1) through the {@link PushServer}. A refusal is
 * {"success":0,"error":{"id":..,"txtIDName":..}}; id 99 only for a session it does not know.
 */
public class Gateway {

    static final int MISSING_FIELD = 1, UNKNOWN_ID = 2, WRONG_PASSWORD = 3, EXISTS = 4,
            UNKNOWN_ACTION = 5, NOT_LOGGED_IN = 6, NOT_ONLINE = 93, SESSION_UNKNOWN = 99;

    final String key, model, version, address;
    final JSONObject upgrade;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<>();
    private final Set<Integer> userDevices = new LinkedHashSet<>();
    private final Set<Integer> offline = new LinkedHashSet<>();
    private final List<JSONObject> waiting = new ArrayList<>();
    private final Map<Integer, JSONObject> regions, systemScenes, userScenes, timers, desktops;
    private final List<JSONObject> alarms = new ArrayList<>();
    /** "device:key" to {actionType, scene}, set by SwitchToGlobalScene. */
    private final Map<String, int[]> keyScenes = new HashMap<>();
    private final Set<String> appRegistrations = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private boolean cloudPush;
    private long updateTime = System.currentTimeMillis() / 1000;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    PushServer push;

    static class Refusal extends RuntimeException {
        final int id;

        Refusal(int id, String text) {
            super(text);
            this.id = id;
        }
    }

    public Gateway(JSONObject seed) throws JSONException {
        key = seed.getString("gwk");
        model = seed.optString("model", "GWQ-100");
        version = seed.optString("version", "1.0.0");
        address = seed.optString("address", "127.0.0.1");
        upgrade = seed.optJSONObject("upgrade");
        for (JSONObject u : list(seed, "users")) {
            u.put("password", md5(u.getString("password")));
            users.put(u.getString("user"), u);
        }
        devices.putAll(byId(seed, "devices"));
        JSONArray ids = seed.optJSONArray("userDevices");
        for (int i = 0; ids != null && i < ids.length(); i++) userDevices.add(ids.getInt(i));
        waiting.addAll(list(seed, "waiting"));
        regions = byId(seed, "regions");
        systemScenes = byId(seed, "systemScenes");
        userScenes = byId(seed, "userScenes");
        timers = byId(seed, "timers");
        desktops = byId(seed, "desktops");
        alarms.addAll(list(seed, "alarms"));
    }

    /** Answers one dortador.cgi action with one line of JSON; session is the cookie value, or null. */
    public synchronized String handle(String action, String body, String session) {
        return answer(action, body, session).toString();
    }

    private JSONObject answer(String action, String body, String session) {
        try {
            if ("RequestSessionID".equals(action)) {
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, "");
                return ok(new JSONObject().put("sessionId", id));
            }
            String user = session == null ? null : sessions.get(session);
            if (user == null) throw new Refusal(SESSION_UNKNOWN, "会话过期");
            JSONObject in = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (in.has("name")) in.put("name", formDecode(in.getString("name")));
            if ("RequestCertificate".equals(action)) {
                JSONObject u = checkUser(in.getString("user"), in.getString("password"));
                sessions.put(session, u.getString("user"));
                return ok(new JSONObject().put("group", u.getInt("group")).put("gwk", key));
            }
            if (user.isEmpty()) throw new Refusal(NOT_LOGGED_IN, "未登录");
            return ok(act(action, in, user, session));
        } catch (Refusal r) {
            return error(r.id, r.getMessage());
        } catch (JSONException | ClassCastException e) {
            return error(MISSING_FIELD, "缺少字段或字段有误");
        }
    }

    private Object act(String action, JSONObject in, String user, String session) throws JSONException {
        switch (String.valueOf(action)) {
            case "Logout": sessions.remove(session); return null;
            case "UpdatePassword":
                checkUser(in.getString("user"), in.getString("password")).put("password", in.getString("newPass"));
                return null;
            case "GetUserList": {
                JSONArray a = new JSONArray();
                for (JSONObject u : users.values()) a.put(new JSONObject().put("user", u.get("user")).put("group", u.get("group")));
                return a;
            }
            case "AddUser":
                checkUser(user, in.getString("loginPass"));
                if (users.containsKey(in.getString("user"))) throw new Refusal(EXISTS, "用户已存在");
                users.put(in.getString("user"), new JSONObject().put("user", in.getString("user"))
                        .put("password", in.getString("password")).put("group", in.getInt("group")));
                return null;
            case "DeleteUser":
                checkUser(user, in.getString("password"));
                if (users.remove(in.getString("user")) == null) throw new Refusal(UNKNOWN_ID, "用户不存在");
                return null;
            case "GetSystemUpdateTime": return new JSONObject().put("time", updateTime);
            case "ReadSystemSettings": return settingsNow();
            case "ReadOnlineDevices": {
                JSONArray a = new JSONArray();
                for (JSONObject d : devices.values()) if (!offline.contains(d.getInt("id"))) a.put(d);
                return a;
            }
            case "ReadAlarmRecords": {
                JSONArray a = new JSONArray();
                for (int i = alarms.size() - 1; i >= 0 && a.length() < in.optInt("count", 20); i--) a.put(alarms.get(i));
                return a;
            }
            case "AddUserDevices": case "DeleteUserDevices": {
                JSONArray ids = in.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) device(ids.getInt(i));
                for (int i = 0; i < ids.length(); i++) {
                    if (action.startsWith("Add")) userDevices.add(ids.getInt(i)); else userDevices.remove(ids.getInt(i));
                }
                touch();
                return null;
            }
            case "Arm": case "Disarm": {
                JSONArray ids = in.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) device(ids.getInt(i));
                for (int i = 0; i < ids.length(); i++) changed(device(ids.getInt(i)).put("armed", action.equals("Arm") ? 1 : 0));
                return null;
            }
            case "UpdateDeviceStatus": {
                JSONObject d = device(in.getInt("id"));
                setLoad(d, in.getInt("load"), in.getInt("status"));
                changed(d);
                return null;
            }
            case "KeyPress": keyPress(device(in.getInt("id")), in.getInt("key")); return null;
            case "UpdateDeviceProfile":
                changed(device(in.getInt("id")).put("name", in.getString("name")).put("region", in.getInt("region")));
                return null;
            case "UpdateDeviceLoadName": {
                JSONObject d = device(in.getInt("id"));
                JSONArray names = in.getJSONArray("loadNames"), plain = new JSONArray();
                for (int i = 0; i < names.length(); i++) plain.put(formDecode(names.getString(i)));
                changed(d.put("loadName", plain));
                return null;
            }
            case "SwitchToGlobalScene": {
                int type = in.getInt("actionType"), scene = in.getInt("scene");
                scene(type, scene);
                keyScenes.put(device(in.getInt("id")).getInt("id") + ":" + in.getInt("key"), new int[] {type, scene});
                return null;
            }
            case "Resume": {
                int id = device(in.getInt("id")).getInt("id"), k = in.getInt("key");
                keyScenes.keySet().removeIf(s -> k == 0 ? s.startsWith(id + ":") : s.equals(id + ":" + k));
                return null;
            }
            case "UpdateSensorTriggerAction": sensorAction(in, "actionType", "triggerScene", "triggerActions"); return null;
            case "UpdateSensorReleaseAction": sensorAction(in, "releaseActionType", "releaseScene", "releaseActions"); return null;
            case "EnableTrigger": case "DisableTrigger": case "EnableRelease": case "DisableRelease":
                changed(device(in.getInt("id")).put(action.endsWith("Trigger") ? "triggerEnabled" : "releaseEnabled",
                        action.startsWith("Enable") ? 1 : 0));
                return null;
            case "StartNetworking":
                // Pairing mode: the first waiting device joins a second later, as a new device.
                if (!waiting.isEmpty()) later.schedule(this::join, 1, TimeUnit.SECONDS);
                return null;
            case "RunSystemScene": runScene(2, in.getInt("id")); return null;
            case "RunUserScene": runScene(3, in.getInt("id")); return null;
            case "AddUserSceneSetting": case "UpdateUserSceneSetting": {
                JSONObject s = action.startsWith("Add") ? added(userScenes) : scene(3, in.getInt("id"));
                JSONArray items = in.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) device(items.getJSONObject(i).getInt("device"));
                s.put("name", in.getString("name")).put("icon", in.getLong("icon")).put("items", items);
                touch();
                return new JSONObject().put("id", s.getInt("id"));
            }
            case "DeleteUserSceneSetting": remove(userScenes, in.getInt("id")); return null;
            case "AddTimerSetting": case "UpdateTimerSetting": {
                target(in.getInt("type"), in.getInt("address"));
                in.getString("name"); // required
                JSONObject t = action.startsWith("Add") ? added(timers).put("enabled", true) : get(timers, in.getInt("id"));
                for (String f : new String[] {"name", "type", "address", "load", "action", "armed", "hour", "minute", "weekday"}) {
                    t.put(f, in.opt(f));
                }
                touch();
                return new JSONObject().put("id", t.getInt("id"));
            }
            case "SetTimerEnabled": get(timers, in.getInt("id")).put("enabled", in.getBoolean("enabled")); touch(); return null;
            case "DeleteTimerSetting": remove(timers, in.getInt("id")); return null;
            case "AddRegion": {
                JSONObject r = added(regions).put("name", in.getString("name"));
                touch();
                return new JSONObject().put("id", r.getInt("id"));
            }
            case "UpdateRegion": get(regions, in.getInt("id")).put("name", in.getString("name")); touch(); return null;
            case "DeleteRegion": {
                int id = in.getInt("id");
                remove(regions, id);
                for (JSONObject d : devices.values()) if (d.getInt("region") == id) changed(d.put("region", -1));
                return null;
            }
            case "AddDesktopFavorite": {
                int type = in.getInt("type"), address = in.getInt("address");
                target(type, address);
                for (JSONObject f : desktops.values()) {
                    if (f.getInt("type") == type && f.getInt("address") == address) throw new Refusal(EXISTS, "快捷方式已存在");
                }
                JSONObject f = added(desktops).put("name", in.getString("name")).put("type", type).put("address", address);
                touch();
                return new JSONObject().put("id", f.getInt("id"));
            }
            case "DeleteDesktopFavorite": remove(desktops, in.getInt("id")); return null;
            case "AppRegister": case "AppUnregister": {
                checkKey(in.getString("gwk"));
                String reg = in.getString("userId") + "/" + in.getLong("chanId");
                if (action.equals("AppRegister")) appRegistrations.add(reg); else appRegistrations.remove(reg);
                return null;
            }
            case "StartCloudPush": checkKey(in.getString("gwk")); cloudPush = true; return null;
            default: throw new Refusal(UNKNOWN_ACTION, "不支持的操作 " + action);
        }
    }

    /** A sensor reports a new status: pushed, recorded while armed, and its trigger or release runs. */
    public synchronized void sensor(int id, int status) throws JSONException {
        JSONObject d = device(id);
        changed(d.put("status", status));
        if (d.optInt("armed", -1) == 1) {
            String room = regions.containsKey(d.getInt("region")) ? regions.get(d.getInt("region")).getString("name") : "";
            alarms.add(new JSONObject().put("Index", alarms.size() + 1).put("DID", id).put("DName", d.getString("name"))
                    .put("AType", status).put("ATime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("HID", key).put("RName", room));
        }
        if (status == 1 && d.optInt("triggerEnabled", -1) == 1) {
            run(d.optInt("actionType", -1), d.optInt("triggerScene"), d.optJSONArray("triggerActions"));
        } else if (status == 0 && d.optInt("releaseEnabled", -1) == 1) {
            run(d.optInt("releaseActionType", -1), d.optInt("releaseScene"), d.optJSONArray("releaseActions"));
        }
    }

    /** A device goes offline (msgType 2) or comes back (msgType 3). */
    public synchronized void setOnline(int id, boolean online) throws JSONException {
        JSONObject d = device(id);
        if (online ? offline.remove(id) : offline.add(id)) {
            touch();
            if (push != null) push.send(online ? 3 : 2, d);
        }
    }

    /** A copy of a device as the gateway holds it, or null. */
    public synchronized JSONObject getDevice(int id) throws JSONException {
        return devices.containsKey(id) ? new JSONObject(devices.get(id).toString()) : null;
    }

    /** A copy of what ReadSystemSettings answers in data. */
    public synchronized JSONObject settings() throws JSONException {
        return new JSONObject(settingsNow().toString());
    }

    private JSONObject settingsNow() throws JSONException {
        return new JSONObject().put("updateTime", updateTime).put("systemScenes", values(systemScenes))
                .put("userScenes", values(userScenes)).put("desktops", values(desktops)).put("timers", values(timers))
                .put("devices", values(devices)).put("userDevices", new JSONArray(userDevices)).put("regions", values(regions));
    }

    public synchronized boolean isCloudPushStarted() {
        return cloudPush;
    }

    void stop() {
        later.shutdownNow();
    }

    private synchronized void join() {
        try {
            if (waiting.isEmpty()) return;
            JSONObject d = waiting.remove(0);
            devices.put(d.getInt("id"), d);
            userDevices.add(d.getInt("id"));
            touch();
            if (push != null) push.send(3, d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void keyPress(JSONObject d, int key) throws JSONException {
        int[] bound = keyScenes.get(d.getInt("id") + ":" + key);
        if (bound != null) {
            runScene(bound[0], bound[1]);
            return;
        }
        JSONArray loads = d.getJSONArray("loadStatus");
        if (key < 1) throw new Refusal(UNKNOWN_ID, "按键不存在");
        int on = isDimmer(d) ? 100 : 1;
        if (key == loads.length() + 1) {
            boolean anyOn = false;
            for (int i = 0; i < loads.length(); i++) anyOn |= loads.getInt(i) > 0;
            setLoad(d, 0, anyOn ? 0 : on);
        } else {
            setLoad(d, key, loads.optInt(key - 1) > 0 ? 0 : on);
        }
        changed(d);
    }

    /** load 0 sets every load, 1..n one of them. */
    private void setLoad(JSONObject d, int load, int value) throws JSONException {
        JSONArray loads = d.getJSONArray("loadStatus");
        if (load < 0 || load > loads.length() || loads.length() == 0) throw new Refusal(UNKNOWN_ID, "负载不存在");
        for (int i = 0; i < loads.length(); i++) if (load == 0 || i == load - 1) loads.put(i, value);
    }

    private void sensorAction(JSONObject in, String typeField, String sceneField, String actionsField) throws JSONException {
        JSONObject d = device(in.getInt("id"));
        int type = in.getInt("actionType");
        if (type == 2 || type == 3) scene(type, in.getInt(sceneField));
        d.put(typeField, type).put(sceneField, type == 2 || type == 3 ? in.getInt(sceneField) : null)
                .put(actionsField, type == 1 ? in.optJSONArray(actionsField) : null);
        changed(d);
    }

    private void run(int actionType, int scene, JSONArray actions) throws JSONException {
        if (actionType == 1 && actions != null) applyItems(actions);
        else if (actionType == 2 || actionType == 3) runScene(actionType, scene);
    }

    private void runScene(int type, int id) throws JSONException {
        applyItems(scene(type, id).optJSONArray("items"));
    }

    /** Scene or action items: {device, load, action, armed, delay}; a delay runs the item later. */
    private void applyItems(JSONArray items) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optInt("delay") > 0) {
                later.schedule(() -> {
                    synchronized (this) {
                        try {
                            applyItem(item);
                        } catch (RuntimeException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, item.optInt("delay"), TimeUnit.SECONDS);
            } else {
                applyItem(item);
            }
        }
    }

    private void applyItem(JSONObject item) throws JSONException {
        JSONObject d = devices.get(item.optInt("device"));
        if (d == null) return;
        if (!item.isNull("armed")) d.put("armed", item.getInt("armed"));
        if (!item.isNull("action")) setLoad(d, item.isNull("load") ? 0 : item.getInt("load"), item.getInt("action"));
        changed(d);
    }

    private void changed(JSONObject device) throws JSONException {
        touch();
        if (push != null) push.send(1, device);
    }

    /** The settings' change time moves on with every change. */
    private void touch() {
        updateTime = Math.max(updateTime + 1, System.currentTimeMillis() / 1000);
    }

    private JSONObject checkUser(String name, String password) throws JSONException {
        JSONObject u = users.get(name);
        String stored = u == null ? "" : u.getString("password");
        if (u == null || !(stored.equalsIgnoreCase(password) || stored.equalsIgnoreCase(md5(password)))) {
            throw new Refusal(WRONG_PASSWORD, "用户名或密码错误");
        }
        return u;
    }

    private void checkKey(String gwk) {
        if (!key.equals(gwk)) throw new Refusal(UNKNOWN_ID, "网关密钥有误");
    }

    private JSONObject device(int id) {
        JSONObject d = devices.get(id);
        if (d == null) throw new Refusal(UNKNOWN_ID, "设备不存在: " + id);
        return d;
    }

    private JSONObject scene(int type, int id) {
        if (type != 2 && type != 3) throw new Refusal(MISSING_FIELD, "场景类型有误");
        return get(type == 2 ? systemScenes : userScenes, id);
    }

    /** What a timer or favourite points at: 1 a device, 2 a system scene, 3 a user scene. */
    private void target(int type, int id) {
        if (type == 1) device(id); else scene(type, id);
    }

    private static JSONObject get(Map<Integer, JSONObject> map, int id) {
        JSONObject o = map.get(id);
        if (o == null) throw new Refusal(UNKNOWN_ID, "对象不存在: " + id);
        return o;
    }

    private void remove(Map<Integer, JSONObject> map, int id) {
        get(map, id);
        map.remove(id);
        touch();
    }

    private static JSONObject added(Map<Integer, JSONObject> map) throws JSONException {
        int id = 1;
        for (int k : map.keySet()) id = Math.max(id, k + 1);
        JSONObject o = new JSONObject().put("id", id);
        map.put(id, o);
        return o;
    }

    private static boolean isDimmer(JSONObject d) {
        return d.optInt("type") == 5 || d.optInt("type") == 6;
    }

    private static JSONArray values(Map<Integer, JSONObject> map) {
        return new JSONArray(map.values());
    }

    private static List<JSONObject> list(JSONObject seed, String name) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static Map<Integer, JSONObject> byId(JSONObject seed, String name) throws JSONException {
        Map<Integer, JSONObject> m = new LinkedHashMap<>();
        for (JSONObject o : list(seed, name)) m.put(o.getInt("id"), o);
        return m;
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", 1).put("data", data == null ? new JSONObject() : data);
    }

    static JSONObject error(int id, String text) {
        try {
            return new JSONObject().put("success", 0).put("error", new JSONObject().put("id", id).put("txtIDName", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app form-encodes the names users type (URLEncoder, UTF-8). */
    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
