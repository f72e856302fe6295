package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lib.util.SystemUtil;

/**
 * Work of a process window run off the event thread, on a connection of its own, with a progress
 * window that shows its messages and lets the user stop it. The task starts by itself once the
 * constructor of the subclass has finished. A subclass puts its work in one of execute, run,
 * executeProcedure, exportAll or archiveInvoices; the others stay empty.
 */
public abstract class BackgroundTask
{
	private final Object owner;
	private final AppContext context;
	private volatile boolean cancelled;
	private volatile boolean finished;
	private Connection connection;
	private boolean ownConnection;
	private Progress progress;

	protected BackgroundTask(Object owner)
	{
		this.owner = owner;
		this.context = owner instanceof AppContext ? (AppContext) owner : FormSupport.contextOf(owner);
		EventQueue.invokeLater(this::start);
	}

	// ---- the work: a subclass overrides one ----

	public void execute() throws Exception { }
	public void run() throws Exception { }
	public void executeProcedure() throws Exception { }
	public void exportAll() throws Exception { }
	public void archiveInvoices() throws Exception { }

	/** Called once the work ends, on the task's thread. */
	public void close() { }

	/** Called once the work ends, after close. */
	public void dispose() { }

	private void start()
	{
		progress = GraphicsEnvironment.isHeadless() ? null : new Progress();
		Thread thread = new Thread(this::work, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** The task that runs on the current thread, if any: what it puts in a form is a load, not a user's change. */
	static final ThreadLocal<BackgroundTask> running = new ThreadLocal<>();

	private void work()
	{
		running.set(this);
		Throwable error = null;
		try
		{
			execute();
			run();
			executeProcedure();
			exportAll();
			archiveInvoices();
		}
		catch (Throwable e)
		{
			error = e;
		}
		finally
		{
			try { close(); } catch (RuntimeException e) { if (error == null) error = e; }
			try { dispose(); } catch (RuntimeException e) { if (error == null) error = e; }
			closeConnection();
			finished = true;
		}
		Throwable shown = error;
		if (shown != null)
			SystemUtil.printError(shown);
		EventQueue.invokeLater(() -> finish(shown));
	}

	private void finish(Throwable error)
	{
		String text = error != null ? "Error: " + SystemUtil.errorMessage(error)
			: cancelled ? "Proceso cancelado." : "Proceso finalizado.";
		// A task that ends well with nothing to read closes its window.
		if (error == null && !cancelled && progress != null && progress.messages.getText().isEmpty())
		{
			progress.dispose();
			progress = null;
		}
		addMessage(text);
		if (progress != null)
			progress.done();
		if (error != null && progress != null)
			JOptionPane.showMessageDialog(progress, Dialogs.wrap(SystemUtil.errorMessage(error)), progress.getTitle(),
				JOptionPane.ERROR_MESSAGE);
	}

	private void closeConnection()
	{
		if (connection != null && ownConnection)
			try { connection.close(); } catch (SQLException e) { SystemUtil.printError(e); }
		connection = null;
	}

	// ---- state ----

	public boolean isRunning() { return !cancelled && !finished; }
	public boolean isActive() { return isRunning(); }
	public void cancel() { cancelled = true; }

	/** Asks the user whether to stop the process. */
	public boolean askCancel()
	{
		return JOptionPane.showConfirmDialog(dialogParent(), "¿Desea detener el proceso?", title(),
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public boolean canClose() { return finished || askCancel(); }

	// ---- connection ----

	/** The task's own connection, opened on first use with the user of the session. */
	public synchronized Connection getConnection() throws SQLException
	{
		if (connection == null)
		{
			connection = context.openConnection();
			ownConnection = true;
		}
		return connection;
	}

	public Connection connection() throws SQLException { return getConnection(); }
	public Connection openConnection() throws SQLException { return getConnection(); }


	// ---- messages ----

	/** Adds a line to the messages of the progress window. */
	public void addMessage(String text)
	{
		if (progress == null)
			System.out.println(text);
		else
			SwingUtilities.invokeLater(() -> progress.add(text));
	}

	public void addResult(String text) { addMessage(text); }
	public void log(String text) { addMessage(text); }

	/** Shows the state of the work in the status line of the progress window. */
	public void setMessage(String text)
	{
		if (progress == null)
			System.out.println(text);
		else
			SwingUtilities.invokeLater(() -> progress.status.setText(text));
	}

	public void setStatus(String text) { setMessage(text); }
	public void showStatus(String text) { setMessage(text); }
	public void showProgress(String text) { setMessage(text); }
	public void setProgressText(String text) { setMessage(text); }
	public void publishProgress(String text) { setMessage(text); }

	private Component dialogParent()
	{
		return progress != null ? progress : owner instanceof Component ? (Component) owner : null;
	}

	private String title()
	{
		Window w = owner instanceof Component ? SwingUtilities.getWindowAncestor((Component) owner) : null;
		if (owner instanceof javax.swing.JInternalFrame)
			return ((javax.swing.JInternalFrame) owner).getTitle();
		if (owner instanceof java.awt.Dialog)
			return ((java.awt.Dialog) owner).getTitle();
		return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "Proceso";
	}

	/** The window of the running task: its messages, a status line and a stop button. */
	private class Progress extends JDialog
	{
		final JTextArea messages = new JTextArea(12, 50);
		final JLabel status = new JLabel(" ");
		final JButton stop = new JButton("Detener");

		Progress()
		{
			super(owner instanceof Component ? SwingUtilities.getWindowAncestor((Component) owner) : null,
				title());
			messages.setEditable(false);
			JPanel south = new JPanel(new BorderLayout());
			south.setBorder(new EmptyBorder(4, 4, 4, 4));
			south.add(status, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttons.add(stop);
			south.add(buttons, BorderLayout.EAST);
			getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
			getContentPane().add(south, BorderLayout.SOUTH);
			stop.addActionListener(e -> {
				if (finished)
					dispose();
				else if (askCancel())
					cancel();
			});
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			pack();
			setLocationRelativeTo(getOwner());
			setVisible(true);
		}

		void add(String text)
		{
			messages.append(text + "\n");
		}

		void done()
		{
			stop.setText("Cerrar");
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}
	}
}
