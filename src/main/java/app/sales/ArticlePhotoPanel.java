/*
 * A Swing panel that shows an article's photo, with buttons to define, delete and export it and
 * two numeric fields for a target width and height. The constructor registers the ARTFOTOS link
 * with the session and then builds the buttons and lays them out. Define and delete first check
 * the session's read-only and locked flags. They then write to ARTFOTOS inside a session task,
 * using the session connection and committing there. Each button handler sends any Exception or
 * AssertionError from its action to the session's error display.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ObjectHolder;

public class ArticlePhotoPanel extends JPanel {
	
	private AppSession context;
	private ObjectHolder articleKeyField;
	private PhotoField imagePanel = new PhotoField();
	private NumberField widthSpinner = new NumberField(4,false);
	private NumberField heightSpinner = new NumberField(4,false);
	private JButton defineButton,deleteButton,saveButton;

	public ArticlePhotoPanel(AppSession context, ObjectHolder articleKeyField) {
		super(new BorderLayout());
		this.context = context;
		this.articleKeyField = articleKeyField;
		// buildButtons must run before layoutComponents, because the layout adds the three button
		// fields, which would still be null otherwise.
		buildButtons();
		layoutComponents();
	}

	private void buildButtons() {
		// link the photo to the article in ARTFOTOS
		ParamSet psg = new ParamSet();
		// The parameter set pairs the ARTICULO column with the article key holder and FOTO with
		// the image panel, and is registered under table ARTFOTOS.
		psg.put("ARTICULO",articleKeyField);
		psg.put("FOTO",imagePanel);
		context.registerTable("ARTICULO",psg,"ARTFOTOS");
		// manage buttons and listeners
		defineButton = createButton("Definir", AppIcons.EDIT, evt -> {
			try {
				defineImage();
			} catch (AssertionError | Exception e) {
				context.showError(e);
			}
		});
		deleteButton = createButton("Borrar", AppIcons.DELETE, evt -> {
			try {
				deleteImage();
			} catch (AssertionError | Exception e) {
				context.showError(e);
			}
		});
		saveButton = createButton("Guardar", AppIcons.SAVE, evt -> {
			try {
				saveImage();
			} catch (AssertionError | Exception e) {
				context.showError(e);
			}
		});
	}

	private JButton createButton(String text, Icon icon, ActionListener listener) {
		// Buttons are built as SearchField instances, and setFocusable(false) keeps keyboard focus
		// where it was when one is clicked.
		SearchField result = new SearchField(text,icon,false);
		result.addActionListener(listener);
		result.setFocusable(false);
		return result;
	}

	private void defineImage() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		if (context.isReadOnly()) return;
		if (context.isLocked()) return;
		// get ancho and alto
		Integer ancho = widthSpinner.getInteger();
		Integer alto = heightSpinner.getInteger();
		// Empty size fields are passed as 0, e.g. width 200 and an empty height give load(200,0).
		imagePanel.load(ancho==null?0:ancho.intValue(),alto==null?0:alto.intValue());
		// A null image after load is treated as a cancel, and nothing is written.
		if (imagePanel.getImage()==null) return; // user cancel
		context.runTask(() -> {
			Connection connection = context.getConnection();
			// update first, insert only if no row was updated
			try (PreparedStatement upd1 = connection.prepareStatement("UPDATE ARTFOTOS SET FOTO=? WHERE ARTICULO=?")) {
				try (PreparedStatement ins1 = connection.prepareStatement("INSERT INTO ARTFOTOS (FOTO,ARTICULO) VALUES (?,?)")) {
					// An existing row is updated in place and the UPDATE returns 1; for an article
					// with no row the UPDATE returns 0 and the INSERT adds one. The commit happens
					// before the zero check, so the error is raised after committing.
					int ret = executeImageStatement(upd1);
					if (ret==0) {
						ret = executeImageStatement(ins1);
					}
					connection.commit();
					if (ret==0) throw new SQLException("No se ha podido definir la foto.");
				}
			}
		});
	}

	private int executeImageStatement(PreparedStatement ps1) throws SQLException {
		// Both statements bind FOTO first and ARTICULO second, so this one binder serves the
		// UPDATE and the INSERT.
		ps1.setObject(1,imagePanel.getObject());
		ps1.setObject(2,articleKeyField.getObject());
		return ps1.executeUpdate();
	}

	private void deleteImage() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		if (context.isReadOnly()) return;
		if (context.isLocked()) return;
		// With no photo shown there is nothing to delete, so no confirmation is asked.
		if (imagePanel.getObject()==null) return;
		if (!Dialogs.confirm(context.getWindow(), context.getTitle()+" - Borrar foto", "¿Desea borrar la foto del artículo?", "Sí", "No", Dialogs.QUESTION)) return;
		context.runTask(() -> {
			Connection connection = context.getConnection();
			try (PreparedStatement del1 = connection.prepareStatement("DELETE FROM ARTFOTOS WHERE ARTICULO=?")) {
				del1.setObject(1,articleKeyField.getObject());
				int ret = del1.executeUpdate();
				connection.commit();
				if (ret==0) throw new SQLException("No se ha podido borrar la foto.");
			}
		});
		// The panel is cleared only once runTask has returned without throwing.
		imagePanel.setValue(null);
	}
	
	private void saveImage() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Export needs no session checks, so it also works in read-only or locked mode.
		if (imagePanel.getObject()==null) return;
		imagePanel.save("foto");
	}

	private void layoutComponents() {
		// The FlowLayout has zero gaps, so the blank labels give the spacing, and the 4-pixel
		// bottom border separates the buttons from the image.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		buttonPanel.setBorder(new EmptyBorder(0,0,4,0));
		buttonPanel.add(defineButton);
		buttonPanel.add(new JLabel(" "));
		buttonPanel.add(deleteButton);
		buttonPanel.add(new JLabel(" "));
		buttonPanel.add(saveButton);
		buttonPanel.add(new JLabel("  Ajustar ancho y alto: "));
		buttonPanel.add(widthSpinner);
		buttonPanel.add(new JLabel(" x "));
		buttonPanel.add(heightSpinner);
		setBorder(new FormBorder());
		add(buttonPanel,BorderLayout.NORTH);
		add(imagePanel,BorderLayout.CENTER);
	}
}
