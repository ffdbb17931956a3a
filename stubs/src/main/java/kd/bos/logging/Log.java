package kd.bos.logging;

import java.util.regex.Matcher;

/** Stand-in of the host's logger: prints to standard error. */
public class Log {

    public void info(String msg, Object... args) {
        print("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    public void error(Throwable e) {
        print("ERROR", "{}", e);
    }

    private void print(String level, String msg, Object... args) {
        for (Object arg : args) {
            msg = msg.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println(level + " " + msg);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
