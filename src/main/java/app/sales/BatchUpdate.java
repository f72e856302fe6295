package app.sales;

/**
 * Marca un bloque de cambios de valores que forman una sola actualización; los bloques pueden
 * anidarse. Mientras dura, isActive es cierto en el hilo que lo abrió.
 */
public final class BatchUpdate {

  private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

  private BatchUpdate() {
  }

  public static void begin() {
    DEPTH.get()[0]++;
  }

  public static void end() {
    DEPTH.get()[0]--;
  }

  public static boolean isActive() {
    return DEPTH.get()[0] > 0;
  }
}
