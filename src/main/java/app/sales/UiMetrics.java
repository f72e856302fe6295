package app.sales;

/**
 * Sizes shared by the printed boxes: the width of a box's border line, in points (the one that
 * {@link BorderedBox} draws by default).
 */
final class UiMetrics {

    static final UiMetrics DEFAULT = new UiMetrics(1);

    private final int borderWidth;

    private UiMetrics(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    int getBorderWidth() {
        return borderWidth;
    }
}
