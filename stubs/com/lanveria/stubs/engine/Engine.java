/*
 * 替身(stand-in): Cocos2d-x/Lua 引擎。引擎本身不重写,这里只做 Java 层用到的那部分:
 *
 * - dict: 组 -> 键 -> 字符串/整数。AppActivity.dict_set_string/dict_set_int/dict_get_string/dict_get_int/dict_delete 都交给这里。
 * - call_lua(fn): 记录下来(Lua 脚本不存在)。
 * - Lua 线程: 一个单线程执行器,runOnLuaThread 和 Lua->Java 调用都在上面跑。
 * - Lua->Java 入口 luaCall(): 像 Lua 那样写 LuaCallEvent/LuaCallObject|LuaCallMethod 和
 *   组 "<类名 . 换成 _>_<方法>" 的 LuaCallParam/LuaCallSync/LuaCallResponse(= 组名),
 *   然后调 AppActivity.luaCallJava() -> LuaCallManager.getManager().callEvent()。
 * - 引擎 tick: 每 TICK_MS 在 Lua 线程上调一次 SpeexManager.handleVoice()(引擎每帧轮询的)。
 * - socket 包: packet() -> AppSocket.OnPacket(name, data)。
 *
 * Java 写回给 Lua 的每一次 dict_set_string/dict_set_int/dict_delete / call_lua / nativeCloseIme 都记成一行文字:
 *   "dict_set_string <组> <键> <值>", "dict_set_int <组> <键> <值>", "dict_delete <组>",
 *   "call_lua <函数名>", "nativeCloseIme <code> <文字>"
 * lines() 取全部,listener 收到每一行(启动时的 Lua 控制台用它打印);测试用 src/test 里的
 * com.lanveria.stubs.engine.Start(start/lua/await)。
 */
package com.lanveria.stubs.engine;

import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppSocket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Engine {

    public static final long TICK_MS = 100;

    private static final Map<String, Map<String, Object>> dict = new HashMap<>();
    private static final List<String> lines = new ArrayList<>();
    private static volatile Consumer<String> listener;
    private static Thread luaThread;
    private static final ScheduledExecutorService lua = Executors.newSingleThreadScheduledExecutor(r -> {
        luaThread = new Thread(r, "lua");
        luaThread.setDaemon(true);
        return luaThread;
    });

    static {
        lua.scheduleWithFixedDelay(Engine::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** 每一行写回都交给 l(可为 null) */
    public static void setListener(Consumer<String> l) {
        listener = l;
    }

    /** 到目前为止记下的所有行 */
    public static synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** 清空 dict 和记录(测试之间) */
    public static synchronized void reset() {
        dict.clear();
        lines.clear();
    }

    private static void record(String line) {
        synchronized (Engine.class) {
            lines.add(line);
        }
        Consumer<String> l = listener;
        if (l != null) {
            l.accept(line);
        }
    }

    private static synchronized void put(String group, String key, Object value) {
        dict.computeIfAbsent(group, g -> new HashMap<>()).put(key, value);
    }

    // ---- Java -> 引擎(AppActivity 的 static 方法交到这里) ----

    public static void setString(String group, String key, String value) {
        put(group, key, value);
        record("dict_set_string " + group + " " + key + " " + value);
    }

    public static void setInt(String group, String key, int value) {
        put(group, key, value);
        record("dict_set_int " + group + " " + key + " " + value);
    }

    /** 没有或不是字符串时为 null */
    public static synchronized String getString(String group, String key) {
        Map<String, Object> g = dict.get(group);
        Object v = g == null ? null : g.get(key);
        return v instanceof String ? (String) v : null;
    }

    public static synchronized int getInt(String group, String key, int def) {
        Map<String, Object> g = dict.get(group);
        Object v = g == null ? null : g.get(key);
        return v instanceof Integer ? (Integer) v : def;
    }

    public static void delete(String group) {
        synchronized (Engine.class) {
            dict.remove(group);
        }
        record("dict_delete " + group);
    }

    public static void callLua(String fn) {
        record("call_lua " + fn);
    }

    /** 输入框关掉时把文字交回引擎: 1 完成, 99 取消 */
    public static void closeIme(byte[] utf8, int code) {
        record("nativeCloseIme " + code + " " + new String(utf8, StandardCharsets.UTF_8));
    }

    public static void runOnLuaThread(Runnable r) {
        lua.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        });
    }

    public static boolean isLuaThread() {
        return Thread.currentThread() == luaThread;
    }

    /** 等 Lua 线程上已排队的任务跑完 */
    public static void drainLuaThread() throws Exception {
        if (!isLuaThread()) {
            lua.submit(() -> { }).get();
        }
    }

    // ---- 引擎 -> Java ----

    /** Lua 调 Java: 在 Lua 线程上写调用用的 dict,再进 AppActivity.luaCallJava() */
    public static void luaCall(String cls, String method, String param, boolean sync) {
        runOnLuaThread(() -> {
            String group = cls.replace(".", "_") + "_" + method;
            put("LuaCallEvent", "LuaCallObject", cls);
            put("LuaCallEvent", "LuaCallMethod", method);
            put(group, "LuaCallParam", param);
            put(group, "LuaCallSync", sync ? 1 : 0);
            put(group, "LuaCallResponse", group);
            AppActivity.luaCallJava();
        });
    }

    /** 引擎收到的 socket 包 */
    public static void packet(String name, byte[] data) {
        runOnLuaThread(() -> AppSocket.OnPacket(name, data));
    }

    private static void tick() {
        try {
            if (SpeexInfo.speexManager != null) {
                SpeexInfo.speexManager.handleVoice();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
