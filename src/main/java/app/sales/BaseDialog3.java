package app.sales;

import javax.swing.JToolBar;
import javax.swing.JComponent;
import java.util.function.Function;
import java.sql.ResultSet;
import java.math.BigDecimal;
import lib.util.XDate;
import lib.util.XArray;
import lib.util.XMap;
import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * A process of the main frame (what createProcess returns): it holds the context and the
 * title, and builds the window (a {@link BaseWindow2}) that asks for its options and runs it.
 */
public class BaseDialog3
{
	final FormSupport formSupport;
	final String title;
	/** The event in which the process was made: a dialog made in it too is the process's window. */
	final java.awt.AWTEvent madeIn = java.awt.EventQueue.getCurrentEvent();

	public BaseDialog3(AppContext context, String title)
	{
		formSupport = new FormSupport(this, context);
		this.title = title;
		formSupport.params.put("title", title);
		// A process whose work is to show a state does it as it opens.
		if (BaseWindow.overrides(this, BaseDialog3.class, "showStatus"))
			FormSupport.later(0, () -> formSupport.guard(this::showStatus));
		// A process that takes its values from an open window reads them as it opens.
		if (BaseWindow.overrides(this, BaseDialog3.class, "loadSettings"))
			FormSupport.later(0, () -> formSupport.guard(this::loadSettings));
		// A process that opens its window from the values of the window it stands on does it as it opens.
		if (BaseWindow.overrides(this, BaseDialog3.class, "onActivate"))
			FormSupport.later(0, () -> formSupport.guard(this::onActivate));
	}

	public BaseDialog3(Object owner, String title)
	{
		this(FormSupport.contextOf(owner), title);
	}

	public String getTitle()
	{
		return title;
	}


	public String getCaption() { return (String) formSupport.params.get("title"); }
	public AppContext getParentWindow() { return formSupport.context; }
	public boolean hasTicketLines() { return formSupport.option("hasTicketLines", false, false); }
	public boolean isValid() { return formSupport.option("isValid", false, false); }
	public AppContext getSession() { return formSupport.context; }
	protected void addField(String column) { formSupport.params.put("addField", column); }
	public AppContext getAppContext() { return formSupport.context; }
	public AppContext getWindow() { return formSupport.context; }
	public AppContext getContext() { return formSupport.context; }
	public AppContext getApplication() { return formSupport.context; }
	public AppContext getMainFrame() { return formSupport.context; }
	public void execute(ThrowingRunnable job) { formSupport.guard(job::run); }
	public JPanel getContentPanel() { return formSupport.content(); }
	public void showError(Throwable error) { formSupport.showError(error); }
	public JPanel getMainPanel() { return formSupport.content(); }

	// ---- hooks that subclasses override
	public void fillFromLine(FieldMap values) {  } // hook
	public void onActivate() {  } // hook
	protected Object createContext() { return null; }
	protected Object createSignDialog() { return null; }
	protected XMap createOptionsMap() { return null; } // hook
	public void onOpen() {  } // hook
	public void loadSettings() {  } // hook
	public void showStatus() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
}
