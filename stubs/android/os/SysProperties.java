// Stand-in for the board's platform class android.os.SysProperties: hands on to SystemProperties.
package android.os;

public class SysProperties {
    public static String getString(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
