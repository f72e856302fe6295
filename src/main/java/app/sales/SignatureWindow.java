/*
 * Shows the signature pad, a NIF field and the accept and cancel buttons for a SignatureDialog.
 * The owner creates the pad with paintSignature as its painter, and paintSignature scales the
 * owner's path to fit the pad. A one-second timer and a window listener built from this window and
 * the owner are attached here. Accepting sets the owner's signed flag, which the owner reads after
 * the window closes.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
	Ventana para firmar.
*/
@SuppressWarnings("serial")
class SignatureWindow extends BaseDialog4 {

	private JComponent canvas;
	NifField nifField;
	Timer repaintTimer;
	SearchField acceptButton;
	SearchField cancelButton;
	final SignatureDialog owner;


	SignatureWindow(SignatureDialog owner) {

		super(owner.getContext(), owner.getCaption());
		this.owner = owner;
		canvas = owner.createPad((Consumer<Graphics2D>) this::paintSignature);
		nifField = new NifField();
		// The timer repaints the pad every 1000 ms; it is created here but not started.
		repaintTimer = new Timer(1000, (ActionEvent event) -> { canvas.repaint(); });
		acceptButton = createAcceptButton();
		cancelButton = createCancelButton();
		// The NIF is optional, so the signature can be accepted with the field empty.
		nifField.setRequired(false);
		buildLayout();
		addWindowListener(new SignatureTimerWindowListener(this, owner));

	}


	private void buildLayout() {

		// Organizar el componente.

		JLabel label = new JLabel("Firma del cliente:");
		label.setFont(FormUtils.TITLE_FONT);
		label.setBorder(new EmptyBorder(0, 0, 2, 0));

		JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
		panel2.add(new JLabel("NIF: "));
		panel2.add(nifField);
		panel2.add(new JLabel("   "));
		panel2.add(acceptButton);
		panel2.add(new JLabel(" "));
		panel2.add(cancelButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(6, 6, 2, 6));
		panel.add(label, "North");
		panel.add(canvas, "Center");
		panel.add(panel2, "South");

		getContentPane().add(panel);
		pack();

	}


	/**
		Crea el botón de aceptación.
	*/
	private SearchField createAcceptButton() {

		// Crear el botón de aceptación.

		SearchField comp = new SearchField("Aceptar");
		comp.addActionListener((ActionEvent event) -> {
			// With recorded points the signature is accepted at once. With none, the user must
			// confirm, and signed is still set true, but getSignature then returns null because
			// points is empty.
			if (! owner.points.isEmpty() || Dialogs.confirm(this, owner.getCaption(), "¿Desea anular la firma actual?", "Sí", "No", Dialogs.WARNING)) {
				owner.signed = true;
				closeDialog();
			}
		});
		return comp;

	}


	/**
		Crea el botón de cancelación.
	*/
	private SearchField createCancelButton() {

		// Crear el botón de cancelación.

		SearchField comp = new SearchField("Cancelar");
		comp.addActionListener((ActionEvent event) -> { closeDialog(); });
		return comp;

	}


	/**
		Dibuja la firma en el componente.
	*/
	private void paintSignature (Graphics2D g2) {

		// Dibujar el trazo de la firma ajusta al recipiente.

		AffineTransform trans = g2.getTransform();
		final int OFFSET = 16;
		// The stroke's bounding box is fitted inside the pad minus a 16-pixel margin on each side,
		// keeping its aspect ratio, and centred. For example, a 400x225 pad leaves 368x193; a box
		// 100 by 50 gives a scale of min(3.68, 3.86) = 3.68, left 0 and top (193/3.68 - 50)/2,
		// truncated to 1 in box units.
		double width = canvas.getWidth() - 2 * OFFSET, height = canvas.getHeight() - 2 * OFFSET;
		double boxWidth = owner.maxX - owner.minX + 1, boxHeight = owner.maxY - owner.minY + 1;
		double scale = Math.min(width / boxWidth, height / boxHeight);
		int left = (int)((width / scale - boxWidth) / 2), top = (int)((height / scale - boxHeight) / 2);
		g2.translate(OFFSET, OFFSET);
		g2.scale(scale, scale);
		g2.translate(left - owner.minX, top - owner.minY);
		g2.setColor(FormUtils.STROKE_COLOR);
		g2.draw(owner.path);
		// Restoring the saved transform keeps the scaling from affecting any painting done with
		// this Graphics afterwards.
		g2.setTransform(trans);

	}

}
