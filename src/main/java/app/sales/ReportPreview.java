package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The on-screen preview of a report: one page at a time on its sheet of paper, with buttons to
 * move between pages and to print them.
 */
@SuppressWarnings("serial")
class ReportPreview extends JFrame {

    private final List<PageBox[]> pages;
    private final Dimension paper;
    private int index;
    private final JLabel label = new JLabel();
    private final JPanel sheet = new JPanel() {
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            g2.fillRect(8, 8, paper.width, paper.height);
            g2.translate(8, 8);
            PageBox[] page = pages.get(index);
            DrawContext ctx = DrawContext.forScreen();
            if (page[1] != null) DrawItem.render(ctx, g2, page[1]);
            DrawItem.render(ctx, g2, page[0]);
            g2.dispose();
        }
    };

    ReportPreview(String title, List<PageBox[]> pages, Dimension paper, Runnable print) {
        super(title);
        this.pages = pages;
        this.paper = paper;
        sheet.setBackground(Color.gray);
        sheet.setPreferredSize(new Dimension(paper.width + 16, paper.height + 16));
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
        getContentPane().add(new JScrollPane(sheet), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        show(0);
        setSize(paper.width + 60, Math.min(paper.height + 120, 900));
    }

    /** Shows the page at the given zero-based index. */
    void show(int page) {
        index = Math.max(0, Math.min(page, pages.size() - 1));
        label.setText("Página " + (index + 1) + " de " + pages.size());
        sheet.repaint();
    }

    int getPageIndex() { return index; }
}
