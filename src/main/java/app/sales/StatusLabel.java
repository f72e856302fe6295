package app.sales;

/**
 * Label that shows a state or a value computed by the window (totals, warnings, counts); text set
 * from another thread, as a backup's progress, is applied on the event thread.
 */
public class StatusLabel extends DelayedLabel {

  public StatusLabel() {
    this(" ");
  }

  public StatusLabel(String text) {
    super(text);
  }

  public StatusLabel(String text, int alignment) {
    super(text);
    setHorizontalAlignment(alignment);
  }
}
