// Stand-in for the board's platform class android.os.SMARTBuild: build values read from system properties.
package android.os;

import com.norletor.commonframework.ModelType;

public class SMARTBuild {
    /** System property ro.smart.build.version. */
    public static final String BUILD_VERSION = SystemProperties.get("ro.smart.build.version", "");
    /** System property ro.smart.model: "HM2K", or any other model. */
    public static final ModelType MODEL =
            "HM2K".equals(SystemProperties.get("ro.smart.model")) ? ModelType.HM2K : ModelType.Unknown;
}
