package app.sales;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks where to save an exported file: a save dialog with a caption, a proposed file name and
 * the extension of the files it lists (added to the name chosen when it lacks it).
 */
public class ExportDialog
{
	String caption, description, extension, fileName;
	File file;

	public void setCaption(String caption) { this.caption = caption; }
	public void setHeading(String caption) { this.caption = caption; }
	public void setDescription(String description) { this.description = description; }
	public void setExtension(String extension) { this.extension = extension; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public void setDefaultFileName(String fileName) { this.fileName = fileName; }

	JFileChooser chooser()
	{
		JFileChooser fc = new JFileChooser();
		if (caption != null)
			fc.setDialogTitle(caption);
		if (extension != null)
			fc.setFileFilter(new FileNameExtensionFilter(description != null ? description : extension.toUpperCase(), extension));
		if (fileName != null)
			fc.setSelectedFile(new File(fileName));
		return fc;
	}

	/** Shows the dialog over the owner; false when the user cancels. */
	public boolean showSave(Object owner)
	{
		JFileChooser fc = chooser();
		if (fc.showSaveDialog(owner instanceof Component ? (Component) owner : null) != JFileChooser.APPROVE_OPTION)
			return false;
		file = withExtension(fc.getSelectedFile());
		return true;
	}

	/** Shows an open dialog over the owner to pick an existing file; false when the user cancels. */
	public boolean select(Object owner)
	{
		JFileChooser fc = chooser();
		if (fc.showOpenDialog(owner instanceof Component ? (Component) owner : null) != JFileChooser.APPROVE_OPTION)
			return false;
		file = fc.getSelectedFile();
		return true;
	}

	File withExtension(File f)
	{
		if (extension == null || f.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
			return f;
		return new File(f.getParentFile(), f.getName() + "." + extension);
	}

	public boolean choose(Object owner) { return showSave(owner); }
	public boolean chooseFile(Object owner) { return showSave(owner); }

	/** The file chosen, or null. */
	public File getFile() { return file; }
	public File getChosenFile() { return file; }
	public File selectedFile() { return file; }
}
