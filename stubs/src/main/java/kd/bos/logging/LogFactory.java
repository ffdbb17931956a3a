package kd.bos.logging;

/** Stand-in of the host's log factory. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log();
    }
}
