/*
 * Holds the app's push-message permission name as a constant inside a nested permission class.
 */
package beldedor.solutions.teva;

/**
 * Permission information.
 */
public final class Manifest {
  public static final class permission {
    /**
     * The name of the push permission.
     */
    public static final String C2D_MESSAGE = "com.beldedor.teva.oncologia.permission.C2D_MESSAGE";
  }
}
