/*
 * Installs an uncaught-exception handler that, in debug builds, shows the stack trace in
 * ErrorActivity, then closes the game and kills the process. threadInit() lazily creates the
 * single Debug instance and sets its handler on the calling thread only, so each thread that needs
 * it must call threadInit() itself.
 */
package com.lanveria.entity.common;

import android.content.Intent;

import com.lanveria.activity.Game;
import com.lanveria.made.ErrorActivity;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Debug {
    public static Debug self = null;
    public DefaultExceptionHandler handler = new DefaultExceptionHandler();

    public void set() {
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    public static String genStackTrace(Throwable e) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        String stackTrace = result.toString();
        printWriter.close();

        return stackTrace;
    }

    public static String MName() {
        // Frame 0 is MName itself, so frame 1 names the method that called it.
        return new Throwable().getStackTrace()[1].toString();
    }

    public static void threadInit() {
        if (self == null) {
            self = new Debug();
        }
        self.set();
    }

    public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (LanveriaApp.getApplication().isDebug()) {
                String info = genStackTrace(e);
                Intent intent = new Intent();
                intent.putExtra("error", info);
                intent.setClass(Game.mGame, ErrorActivity.class);
                Game.mGame.startActivity(intent);
            }
            // Runs in every build, so an uncaught exception always ends the process, after the
            // error screen has been started in debug builds.
            Game.mGame.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
