package com.lanveria.stubs.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身:统计 SDK(com.lanveria.entity.umeng.Umeng 背后的分析服务,拿不到)。
 * 只把收到的事件按行记下并打印到标准输出,不发送任何东西。
 */
public class Analytics {
    private static final List<String> sEvents = new ArrayList<String>();

    public static synchronized void record(String line) {
        sEvents.add(line);
        System.out.println("analytics: " + line);
    }

    /** 至今记下的全部事件 */
    public static synchronized List<String> events() {
        return new ArrayList<String>(sEvents);
    }
}
