// Stand-in for the board's platform class android.content.SMARTContext: hands on to Context's own *AsUser calls.
package android.content;

import android.os.UserHandle;

public class SMARTContext {
    public static ComponentName startServiceAsUser(Context context, Intent service, UserHandle user) {
        return context.startServiceAsUser(service, user);
    }

    public static boolean bindServiceAsUser(Context context, Intent service, ServiceConnection conn, int flags, UserHandle user) {
        return context.bindServiceAsUser(service, conn, flags, user);
    }
}
