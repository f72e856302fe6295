package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
	Recipiente para dibujar firmas.
*/
@SuppressWarnings("serial")
class SignatureCanvas extends JComponent {

	final Consumer painter;
	final SignatureDialog owner;


	/**
		Crea la zona de escritura de la firma.
	*/
	SignatureCanvas(SignatureDialog owner, Consumer painter) {

		// Constructor.

		this.owner = owner;
		this.painter = painter;

	}


	@Override
	public void paintComponent (Graphics g) {

		// Dibujar el componente.

		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(FormUtils.STROKE_COLOR);
		Graphics2D g2 = (Graphics2D)g;
		g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		painter.accept(g2);

	}


	@Override
	public Dimension getMinimumSize() {

		// Devolver el tamaño mínimo.

		return new Dimension(400, 225);

	}


	@Override
	public Dimension getPreferredSize() {

		// The minimum: without it a lightweight component without a UI gets its peer's 1x1, and the pad packs to nothing.

		return getMinimumSize();

	}


	@Override
	protected void processKeyEvent(KeyEvent event) {

		// Tratar el evento.

		event.consume();
		boolean press = event.getID() == KeyEvent.KEY_PRESSED;
		// Enter and Escape act only on press; every other key and event goes to the NIF field, so
		// typing while the pad has focus fills the NIF.
		if (press && event.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.window.acceptButton.doClick();
		}
		else if (press && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			owner.window.cancelButton.doClick();
		}
		else {
			owner.forwardKey(event);
		}

	}

}
