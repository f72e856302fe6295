/*
 * Modal dialog that offers a list of options and lets the user pick one. Double-clicking, Aceptar
 * or Enter records the selected value and hides the dialog; Cancelar just hides it. selectOption
 * blocks until then and returns the recorded value.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Asks which of the program's modules to start.
 */
public class OptionDialog extends JDialog
{
	private final JList<String> list;
	private String selected;

	public OptionDialog(String[] options)
	{
		// No owner frame and modal, so setVisible(true) in selectOption does not return until the
		// dialog hides.
		super((java.awt.Frame) null, "Seleccionar", true);
		list = new JList<>(options);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first option so Aceptar works at once; with no options nothing is
		// selected and accept records null.
		if (options.length > 0)
			list.setSelectedIndex(0);
		list.addMouseListener(new MouseAdapter()
		{
			@Override public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					accept();
			}
		});
		JButton ok = new JButton("Aceptar"), cancel = new JButton("Cancelar");
		ok.addActionListener(e -> accept());
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(new EmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter triggers Aceptar.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(null);
	}

	private void accept()
	{
		selected = list.getSelectedValue();
		setVisible(false);
	}

	/** Shows the dialog and returns the option chosen, or null when it is cancelled. */
	public String selectOption()
	{
		// Cleared first so that cancelling or closing the window returns null, not an earlier
		// choice.
		selected = null;
		setVisible(true);
		return selected;
	}
}
