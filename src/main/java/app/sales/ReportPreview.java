package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The on-screen preview of a report: one page at a time, with its overlay, on a PreviewPanel
 * (arrow, Home and End keys scroll it), with buttons to move between pages and to print them.
 */
@SuppressWarnings("serial")
class ReportPreview extends JFrame {

    private final List<PageBox[]> pages;
    private int index;
    private final JLabel label = new JLabel();
    private final PreviewPanel preview;

    ReportPreview(String title, List<PageBox[]> pages, Dimension paper, Runnable print) {
        super(title);
        this.pages = pages;
        preview = new PreviewPanel(paper);
        preview.setScale(1.0);
        // The page takes the width of the window; the vertical bar and keys scroll its height.
        preview.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                if (preview.getViewportWidth() <= 0) return;
                preview.setScale((double) preview.getViewportWidth() / preview.getContentWidth());
                preview.refresh();
            }
        });
        JButton first = new JButton("<<"), previous = new JButton("<"), next = new JButton(">"), last = new JButton(">>");
        first.addActionListener(e -> show(0));
        previous.addActionListener(e -> show(index - 1));
        next.addActionListener(e -> show(index + 1));
        last.addActionListener(e -> show(pages.size() - 1));
        JButton printButton = new JButton("Imprimir");
        printButton.addActionListener(e -> print.run());
        JButton close = new JButton("Cerrar");
        close.addActionListener(e -> dispose());
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(first); bar.add(previous); bar.add(label); bar.add(next); bar.add(last);
        bar.add(printButton); bar.add(close);
        getContentPane().add(bar, BorderLayout.NORTH);
        getContentPane().add(preview, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        show(0);
        // A narrow paper (a ticket roll) still leaves the bar its one row: Imprimir and Cerrar show.
        setSize(Math.max(paper.width, bar.getPreferredSize().width) + 60, Math.min(paper.height + 120, 900));
    }

    /** Shows the page at the given zero-based index. */
    void show(int page) {
        index = Math.max(0, Math.min(page, pages.size() - 1));
        label.setText("Página " + (index + 1) + " de " + pages.size());
        PageBox[] p = pages.get(index);
        preview.setPages(p[0], p[1]);
        preview.refresh();
    }

    int getPageIndex() { return index; }
}
