package kd.bos.license;

/** Stand-in of the host's licence server. It holds no licence, so every check is refused. */
public class LicenseService {

    public static boolean check(String group, long id) {
        return false;
    }
}
