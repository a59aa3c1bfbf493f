/*
 * Exposes one permission name as a compile-time string constant.
 */
package de.vallalor.v3;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String CONFIG_PERMISSION=
                "com.mobileiron.CONFIG_PERMISSION";
    }
}
