/*
 * Shows a signature pad dialog whose mouse listeners turn drags into strokes on the owning
 * SignatureDialog. beginStroke and continueStroke append to the owner's path, which the pad
 * paints, and to its flat points list of x,y pairs. They also keep the owner's minX, minY, maxX
 * and maxY box around the points drawn. showEmpty resets that box and the counters and shows the
 * dialog, and closing the window stores its bounds.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class SignatureDialog2 extends DialogBase {
   JComponent canvas;
   final SignatureDialog signatureForm;
   private int lastX;
   private int lastY;
   int pointCount;
   boolean drawing;

   SignatureDialog2(SignatureDialog owner, boolean undecorated) {
      super(owner.window, "Por favor, firme aquí:");
      this.signatureForm = owner;
      // The pad gets paintPath as its painter, which draws the owner's shared path.
      this.canvas = owner.createPad(this::paintPath);
      this.setUndecorated(undecorated);
      this.buildUi();
      this.addCanvasListeners();
      this.addWindowListener(new SignatureDialogCloseListener(this, owner));
   }

   final void saveWindowBounds() {
      this.signatureForm.getMainFrame().storeBounds("FirmaManual", this.getBounds());
   }

   private void addCanvasListeners() {
      this.canvas.addMouseListener(new SignatureMouseHandler(this));
      this.canvas.addMouseMotionListener(new SignatureDragListener(this));
   }

   final void beginStroke(int x, int y) {
      this.signatureForm.path.moveTo(x, y);
      // a negative (or -1) x marks the start of a new stroke in the point list
      this.signatureForm.points.add(x > 0 ? -x : -1);
      this.signatureForm.points.add(y);
      this.updateBounds(x, y);
      // Setting the count to 1 after updateBounds means that only the first point since showEmpty
      // initialises the box; later strokes only widen it.
      this.pointCount = 1;
   }

   final void continueStroke(int x, int y) {
      // The repaint area covers the segment from the last point plus 2 pixels on each side: from
      // (10,10) to (15,12) it is x 8, y 8, width 9, height 6.
      int rectX = Math.min(x, this.lastX) - 2, rectY = Math.min(y, this.lastY) - 2;
      int rectW = Math.abs(x - this.lastX) + 4, rectH = Math.abs(y - this.lastY) + 4;
      this.signatureForm.path.lineTo(x, y);
      this.signatureForm.points.add(x);
      this.signatureForm.points.add(y);
      this.canvas.repaint(rectX, rectY, rectW, rectH);
      // updateBounds overwrites lastX and lastY, so it must come after the rectangle is computed.
      this.updateBounds(x, y);
      ++this.pointCount;
   }

   private void updateBounds(int x, int y) {
      this.lastX = x;
      this.lastY = y;
      // A count of 0 marks the first point since showEmpty, which sets both ends of the box to
      // that point.
      if (this.pointCount == 0)
         this.signatureForm.minX = this.signatureForm.maxX = x;
      else if (this.signatureForm.minX > x)
         this.signatureForm.minX = x;
      if (this.pointCount == 0)
         this.signatureForm.minY = this.signatureForm.maxY = y;
      else if (this.signatureForm.minY > y)
         this.signatureForm.minY = y;
      if (this.signatureForm.maxX < x)
         this.signatureForm.maxX = x;
      if (this.signatureForm.maxY < y)
         this.signatureForm.maxY = y;
   }

   private void buildUi() {
      JLabel label = new JLabel("Por favor, firme aquí:  ");
      if (this.isUndecorated()) {
         label.setText(" " + label.getText());
         // An undecorated dialog gets a larger, title-coloured label with a leading space.
         label.setFont(FormUtils.createFont(0, 35));
         label.setForeground(FormUtils.TITLE_COLOR);
      }
      else
         label.setFont(FormUtils.DEFAULT_FONT);
      ActionButton resizeButton = new ActionButton(AppIcons.FULL_SCREEN);
      resizeButton.onAction(ev -> {
         GraphicsConfiguration grcfg = this.getGraphicsConfiguration();
         // The button toggles the size. When fitsScreen accepts the current bounds, the dialog
         // returns to its packed size centred on the main frame; otherwise it takes the whole
         // screen area of its graphics configuration.
         if (this.signatureForm.fitsScreen(grcfg, this.getBounds())) {
            this.pack();
            this.setLocationRelativeTo(this.signatureForm.getMainFrame().getComponent());
         }
         else
            this.setBounds(grcfg.getBounds());
      });
      JPanel topPanel = new JPanel(new BorderLayout());
      topPanel.setBorder(new EmptyBorder(0, 0, 4, 0));
      topPanel.add(label, BorderLayout.CENTER);
      topPanel.add(resizeButton, BorderLayout.EAST);
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
      mainPanel.add(topPanel, BorderLayout.NORTH);
      mainPanel.add(this.canvas, BorderLayout.CENTER);
      this.getContentPane().add(mainPanel);
      this.pack();
   }

   @Override
   public void showEmpty() {
      this.signatureForm.minY = this.signatureForm.maxX = this.signatureForm.maxY = this.pointCount = this.lastY = this.lastX = this.signatureForm.minX = 0;
      // SignatureDragListener ignores drags while drawing is false.
      this.drawing = false;
      this.setVisible(true);
   }

   private void paintPath(Graphics2D g) {
      g.draw(this.signatureForm.path);
   }
}
