// Stand-in for the host platform's API (not part of the product): a logger; errors go to standard error, the rest only with -Dhost.log=true.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        if (Boolean.getBoolean("host.log")) {
            StringBuilder s = new StringBuilder("[info] " + name + ": " + message);
            for (Object arg : args) {
                s.append(" | ").append(arg);
            }
            System.err.println(s);
        }
    }

    public void error(String message, Throwable e) {
        System.err.println("[error] " + name + ": " + message + ": " + e);
    }
}
