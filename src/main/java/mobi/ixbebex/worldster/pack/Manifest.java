/*
 * Exposes the package's C2D_MESSAGE permission name as a constant string.
 */
package mobi.ixbebex.worldster.pack;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mobi.ixbebex.worldster.pack.permission.C2D_MESSAGE"; 
    }
}
