package co.zalbero.photofriend;

/**
 * Custom permission name strings for this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play Services
         */
        public static final String C2D_MESSAGE = "co.zalbero.photofriend.permission.C2D_MESSAGE";
    }
}
