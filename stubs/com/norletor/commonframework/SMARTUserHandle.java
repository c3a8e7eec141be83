// Stand-in for the maker's library class com.norletor.commonframework.SMARTUserHandle: the calling
// process's user, the owner being user 0, which is also the default user (nobody signed in).
package com.norletor.commonframework;

import android.os.Process;
import android.os.UserHandle;

public class SMARTUserHandle {
    public static final UserHandle OWNER = UserHandle.of(0);

    public static int getUserHandle() {
        return Process.myUserHandle().getIdentifier();
    }

    public static boolean isOwnerUser() {
        return getUserHandle() == 0;
    }

    public static boolean isDefaultUser() {
        return isOwnerUser();
    }
}
