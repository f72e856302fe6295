package app.sales;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

/**
	Diálogo para capturar la firma manuscrita del cliente junto con su NIF.
*/
public class SignatureDialog extends BaseDialog3 {

	SignatureWindow			window;							// Ventana principal del diálogo.
	SignatureDialog2		manualSignFrame;			// Ventana para firmar manualmente.
	boolean							signed;							// La firma ha sido aceptada.
	Path2D.Float				path;								// Trazo de la firma (curva).
	ArrayList<Integer>	points;							// Coordenadas del trazo.
	/**
	 * Kept for SignatureWindow, which scales the path into the canvas from these bounds.
	 */
	int									minX, minY, maxX, maxY;	// Fronteras de las coordenadas (para la visualización).


	public SignatureDialog(AppContext context) {

		super(context, "Firma del documento");

	}


	/**
	 * Each opening starts with an unsigned, empty trace; the window itself is created once and
	 * reused.
	 */
	@Override
	public void onOpen() {

		// Desplegar el formulario.

		signed = false;
		path = new Path2D.Float();
		points = new ArrayList<>();

		if (window == null) {
			window = new SignatureWindow(this);
		}
		// Scheduled before showDialog so the signing window opens once the dialog is up.
		FormUtils.runLater(2, this::openSignWindow);
		window.nifField.setValue((Object)null);
		window.showDialog();

	}


	/**
		Indica si el usuario ha aceptado la firma.
	*/
	public boolean isSigned() {

		// Devolver si se ha firmado con éxito.

		return signed;

	}


	/**
		Devuelve la firma codificada junto con el NIF, o null si no se ha firmado.
		Cada coordenada del trazo se desplaza en 500 y se expresa en base 36 con 2 caracteres.
	*/
	public String getSignature() {

		// Codificar las coordenadas del trazo.

		int size = points.size();
		// Points are x,y pairs. After clamping they lie in -500..500, so adding 500 gives 0..1000,
		// at most two base-36 digits. Example: -500 is "00", 0 becomes 500 and is "dw", a single
		// digit gets a leading '0'.
		if (signed && size != 0) {
			normalizePoints();
			clampPoints(500);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				String text = Integer.toString(points.get(i) + 500, 36);
				if (text.length() == 1) {
					builder.append('0');
				}
				else if (text.length() == 2) {}
				else {
					throw new AssertionError("Coordenada demasiado grande.");
				}
				builder.append(text);
			}
			return SignatureItem.buildSignData(window.nifField.getText(), builder.toString());
		}
		return null;

	}


	/**
		Desplazar las coordenadas al mínimo: X a partir de 1 e Y a partir de 0, conservando el signo.
	*/
	private void normalizePoints() {

		int size = points.size();

		// Hallar mínimos X e Y.

		int i = 0;
		int minX = Math.abs(points.get(i++));
		int minY = points.get(i++);
		while (i < size) {
			int x = Math.abs(points.get(i++));
			int y = points.get(i++);
			if (minX > x) {
				minX = x;
			}
			if (minY > y) {
				minY = y;
			}
		}

		// Desplazar todas las coordenadas.

		assert minX >= 0 && minY >= 0;
		i = 0;
		minX--;
		while (i < size) {
			shiftPoint(i++, minX);
			shiftPoint(i++, minY);
		}

	}


	/**
		Convertir todas las coordenadas en -límit..límit.
	*/
	private void clampPoints(int limit) {

		// Hallar el valor máximo.

		int size = points.size();
		int i = 0;
		int maxPoint = Math.abs(points.get(i++));
		while (i < size) {
			int x = Math.abs(points.get(i++));
			if (maxPoint < x) {
				maxPoint = x;
			}
		}

		// Acortar cuando sea necesario.

		if (maxPoint > limit) {
			for (i = 0; i < size; i++) {
				scalePoint(i, limit, maxPoint);
			}
		}

	}


	/**
		Desplazar en el trazo.
	*/
	private void shiftPoint(int i, int minCoord) {

		// Desplazar el trazo en un punto.

		int coord = points.get(i);
		int signum = Integer.signum(coord);
		points.set(i, coord - signum * minCoord);

	}


	/**
		Reducir en el trazo.
	*/
	private void scalePoint(int i, int limit, int maxCoord) {

		// Reducir las coordenadas del trazo.

		int coord = points.get(i);
		boolean negative = coord < 0;
		coord = coord * limit / maxCoord;
		// A small negative value rounded to 0 would lose its sign, so it is kept at -1. Example:
		// limit 500, max 1000: 3 gives 1, -1 gives -1.
		if (negative && coord == 0) {
			coord = -1;
		}
		points.set(i, coord);

	}


	/**
		Indica si el rectángulo ocupa toda el área útil del monitor.
	*/
	boolean fitsScreen (GraphicsConfiguration config, Rectangle bounds) {

		// Comprobar si, dado un monitor, el rectángulo cubre su área útil.

		if (bounds == null) {
			// Without saved bounds the window never counts as filling the screen.
			return false;
		}
		Toolkit tk = Toolkit.getDefaultToolkit();
		Insets insets = tk.getScreenInsets(config);
		Rectangle configBounds = config.getBounds();
		return bounds.width >= configBounds.width - insets.left - insets.right
				&& bounds.height >= configBounds.height - insets.top - insets.bottom;

	}


	private void openSignWindow() {

		// Abrir la ventana para firmar.

		// Crear la ventana si es necesario.

		if (manualSignFrame == null) {
			manualSignFrame = new SignatureDialog2(this, false);
		}

		// Localizar la ventana.

		final Rectangle bounds = getContext().getSavedBounds("FirmaManual");
		if (bounds != null) {
			manualSignFrame.setBounds(bounds);
		}

		// Desplegar la ventana.

		manualSignFrame.showEmpty();

		// Comprobar la ventana pasado un instante.

		EventQueue.invokeLater(() -> {
			GraphicsConfiguration config = manualSignFrame.getGraphicsConfiguration();
			// Undecorated but the saved bounds do not fill the usable area: it is rebuilt with
			// false and placed at the top right, inside the screen insets.
			if (manualSignFrame.isUndecorated()) {
				if (! fitsScreen(config, bounds)) {
					manualSignFrame.setVisible(false);
					manualSignFrame.dispose();
					manualSignFrame = new SignatureDialog2(this, false);
					manualSignFrame.showEmpty();
					Dimension size = manualSignFrame.getSize();
					Rectangle cond = config.getBounds();
					Toolkit tk = Toolkit.getDefaultToolkit();
					Insets insets = tk.getScreenInsets(config);
					manualSignFrame.setLocation(cond.x + cond.width - size.width - insets.right, cond.y + insets.top);
				}
			}
			else {
				// Decorated but the saved bounds fill the screen: it is rebuilt with true and
				// given those bounds.
				if (fitsScreen(config, bounds)) {
					manualSignFrame.setVisible(false);
					manualSignFrame.dispose();
					manualSignFrame = new SignatureDialog2(this, true);
					manualSignFrame.showEmpty();
					if (bounds != null) {
						manualSignFrame.setBounds(bounds);
					}
				}
			}
		});

	}


	/**
		Crea el componente de ventana para dibujar la firma.
	*/
	JComponent createPad (Consumer<Graphics2D> consumer) {

		// Crear el componente para dibujar la firma.

		JComponent comp = new SignatureCanvas(this, consumer);
		comp.setBorder(new MatteBorder(1, 1, 1, 1, FormUtils.BORDER_COLOR));
		comp.setFocusable(true);
		return comp;

	}


	/**
		Envía un evento de teclado al campo de NIF.
	*/
	void forwardKey(KeyEvent event) {

		// Pasar un evento de teclado al campo de NIF.

		window.nifField.processKeyEvent(new KeyEvent(window.nifField, event.getID(), event.getWhen(), event.getModifiersEx(),
				event.getKeyCode(), event.getKeyChar(), event.getKeyLocation()));

	}

}
