package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * The shared look of the forms (colours, fonts, borders, cursors) and the focus rules: where
 * the focus goes first, and where Enter takes it from each field (the next enabled one of the
 * list given).
 */
public class FormUtils
{
	public static final Color lineColor = new Color(160, 160, 160), altColor = new Color(210, 210, 210),
		borderColor = new Color(128, 128, 128), menuColor = new Color(236, 236, 236),
		inactiveColor = new Color(120, 120, 120), headerBackground = new Color(225, 225, 235);
	public static final Color WARNING_COLOR = new Color(200, 120, 0), ERROR_COLOR = new Color(200, 0, 0),
		BORDER_COLOR = borderColor, STROKE_COLOR = Color.darkGray, NEGATIVE_COLOR = Color.red,
		DISPLAY_BACKGROUND = new Color(250, 250, 230), TITLE_COLOR = new Color(0, 0, 128),
		ALERT_COLOR = Color.red, HIGHLIGHT_COLOR = new Color(255, 255, 200);
	public static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12), BASE_FONT = DEFAULT_FONT,
		BOLD_FONT = DEFAULT_FONT.deriveFont(Font.BOLD), EMPHASIS_FONT = BOLD_FONT,
		TITLE_FONT = DEFAULT_FONT.deriveFont(Font.BOLD, 14f), TOTAL_FONT = BOLD_FONT,
		labelFont = DEFAULT_FONT, buttonFont = DEFAULT_FONT;
	public static final Border cellBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2),
		TEXT_AREA_BORDER = BorderFactory.createLineBorder(borderColor),
		PANEL_BORDER = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	public static final Cursor defaultCursor = Cursor.getDefaultCursor(),
		cellCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	private FormUtils()
	{
	}

	public static void initialize()
	{
	}

	// ---- the look

	static boolean lookIs(String name)
	{
		return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().contains(name);
	}

	public static boolean isMacStyle() { return lookIs("Mac"); }
	public static boolean usesSystemLook() { return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().isNativeLookAndFeel(); }
	public static boolean useNativeMenus() { return isMacStyle(); }
	public static boolean isStyled() { return !usesSystemLook(); }
	public static boolean isFlatLook() { return lookIs("Metal") || lookIs("Nimbus"); }
	public static boolean useLargeGaps() { return isMacStyle(); }
	public static boolean isCompactMode() { return !useLargeGaps(); }
	public static boolean needsBorderPadding() { return !isFlatLook(); }

	public static Font createFont(int style, int size)
	{
		return new Font(Font.DIALOG, style, size);
	}

	/** A text area that cannot be edited keeps its caret where it is. */
	public static boolean isProtected(JTextArea area)
	{
		return !area.isEditable();
	}

	public static Window topLevelOf(Component c)
	{
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	// ---- focus

	public static void focus(Object field)
	{
		focusInTab(field);
	}

	public static void requestFocus(Object field) { focus(field); }
	public static void setFocus(Object field) { focus(field); }
	public static void moveFocus(Object field) { focus(field); }
	public static void focusComponent(Object field) { focus(field); }
	/** Puts the focus on a field, bringing forward the tabs that hold it. */
	public static void focusInTab(Object field)
	{
		if (field instanceof Component)
			for (Component c = (Component) field; c.getParent() != null; c = c.getParent())
				if (c.getParent() instanceof javax.swing.JTabbedPane)
					((javax.swing.JTabbedPane) c.getParent()).setSelectedComponent(c);
		if (field instanceof Component)
			((Component) field).requestFocusInWindow();
	}
	public static void setInitialFocus(Object field) { focusLater(0, field); }
	public static void requestInitialFocus(Object field) { focusLater(0, field); }
	public static void enableFocus(Object field) { focusable(field, true); }
	public static void disableFocus(Object field) { focusable(field, false); }
	public static void includeInTabOrder(Object field) { focusable(field, true); }
	public static void excludeFromTabOrder(Object field) { focusable(field, false); }
	public static void skip(Object field) { focusable(field, false); }

	static void focusable(Object field, boolean on)
	{
		if (field instanceof Component)
			((Component) field).setFocusable(on);
	}

	/** Puts the focus on a field once the events now waiting have run (after a delay, in ms). */
	public static void focusLater(int delay, Object field)
	{
		FormSupport.later(delay, () -> focus(field));
	}

	public static void requestFocus(int delay, Object field) { focusLater(delay, field); }
	public static void setInitialFocus(int delay, Object field) { focusLater(delay, field); }

	public static void runLater(int delay, Runnable task) { FormSupport.later(delay, task); }
	public static void invokeLater(int delay, Runnable task) { FormSupport.later(delay, task); }
	public static void schedule(int delay, Runnable task) { FormSupport.later(delay, task); }

	/** Enter in the field takes the focus to the first of the next ones that can take it. */
	public static void setNextFocus(Object field, JComponent... next)
	{
		if (!(field instanceof Component))
			return;
		((Component) field).addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() != KeyEvent.VK_ENTER)
					return;
				// The field takes its Enter first (its checks, as the article's lookup); refused, the focus stays.
				if (field instanceof TextField && !((TextField) field).checkValue(true))
				{
					e.consume();
					return;
				}
				for (JComponent c : next)
					if (c != null && c.isShowing() && c.isEnabled() && c.isFocusable())
					{
						c.requestFocusInWindow();
						e.consume();
						return;
					}
			}
		});
	}

	public static void linkFocus(Object field, JComponent... next) { setNextFocus(field, next); }
	public static void linkComponents(Object field, JComponent... next) { setNextFocus(field, next); }
	public static void linkEnter(Object field, JComponent... next) { setNextFocus(field, next); }
	public static void setFocusOrder(Object field, JComponent... next) { setNextFocus(field, next); }

	/** Enter in each field takes the focus to the one after it. */
	public static void chainFocus(JComponent... fields)
	{
		for (int i = 0; i + 1 < fields.length; i++)
			setNextFocus(fields[i], java.util.Arrays.copyOfRange(fields, i + 1, fields.length));
	}

	public static void setFocusChain(JComponent... fields) { chainFocus(fields); }
	public static void linkFields(JComponent... fields) { chainFocus(fields); }
	public static void bindArticleFields(JComponent... fields) { chainFocus(fields); }
	public static void linkBoxesAndUnits(JComponent... fields) { chainFocus(fields); }

	/** The component after (or before) this one in the focus order of its window. */
	public static Component nextComponent(Component c)
	{
		java.awt.Container root = c.getFocusCycleRootAncestor();
		return root == null ? null : root.getFocusTraversalPolicy().getComponentAfter(root, c);
	}

	public static Component previousComponent(Component c)
	{
		java.awt.Container root = c.getFocusCycleRootAncestor();
		return root == null ? null : root.getFocusTraversalPolicy().getComponentBefore(root, c);
	}

	/** Tab (and shift-Tab) in a text area move the focus instead of typing, when asked. */
	public static void processKey(KeyEvent e, boolean tabForward, boolean tabBackward)
	{
		if (e.getKeyCode() != KeyEvent.VK_TAB || e.getID() != KeyEvent.KEY_PRESSED)
			return;
		boolean back = e.isShiftDown();
		if (back ? tabBackward : tabForward)
		{
			KeyboardFocusManager m = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			if (back)
				m.focusPreviousComponent();
			else
				m.focusNextComponent();
			e.consume();
		}
	}

	// ---- fields

	/** The fields that follow a field are enabled only while it holds a value. */
	public static void bindEnabled(Object field, JComponent... others)
	{
		if (!(field instanceof Component) || !(field instanceof ObjectHolder))
			return;
		((Component) field).addFocusListener(new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				Object v = ((ObjectHolder) field).getObject();
				for (JComponent c : others)
					c.setEnabled(v != null && !"".equals(v));
			}
		});
	}

	/** The labels of a field follow its enabled state. */
	public static void bindLabels(Object field, JComponent... labels)
	{
		if (field instanceof Component)
			((Component) field).addPropertyChangeListener("enabled", e -> {
				for (JComponent l : labels)
					if (l != null)
						l.setEnabled(Boolean.TRUE.equals(e.getNewValue()));
			});
	}

	/** The components take the width of the first. */
	public static void matchWidth(Object field, Object... others)
	{
		if (!(field instanceof Component))
			return;
		Dimension d = ((Component) field).getPreferredSize();
		for (Object o : others)
			if (o instanceof JComponent)
				((JComponent) o).setPreferredSize(new Dimension(d.width, ((JComponent) o).getPreferredSize().height));
	}

	public static void alignWidths(Object field, Object... others) { matchWidth(field, others); }

	public static void reset(Object field) { clear(field); }

	public static void clear(Object field)
	{
		if (field instanceof ObjectHolder)
			((ObjectHolder) field).setObject(null);
	}

	/** The field takes its current value as the one to compare later changes with. */
	public static void markUnchanged(Object field)
	{
		if (field instanceof JComponent)
			((JComponent) field).putClientProperty("savedValue",
				field instanceof ObjectHolder ? ((ObjectHolder) field).getObject() : null);
	}

	public static void markEditable(Object field) { editable(field, true); }
	public static void markReadOnly(Object field) { editable(field, false); }

	static void editable(Object field, boolean on)
	{
		if (field instanceof JTextComponent)
			((JTextComponent) field).setEditable(on);
		else if (field instanceof Component)
			((Component) field).setEnabled(on);
	}

	public static void highlight(Object field) { background(field, HIGHLIGHT_COLOR); }
	public static void unhighlight(Object field) { background(field, null); }

	static void background(Object field, Color c)
	{
		if (field instanceof JComponent)
			((JComponent) field).setBackground(c == null ? UIManager.getColor("TextField.background") : c);
	}

	/** The same as focusLater: the focus goes to the field after the delay (in ms). */
	public static void setMaxLength(int delay, Object field) { focusLater(delay, field); }

	public static void resetInput()
	{
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c instanceof JTextComponent)
			((JTextComponent) c).selectAll();
	}

	public static void resetStatus()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
	}

	public static void setupComponent(JComponent c)
	{
		c.setFont(DEFAULT_FONT);
	}

	// ---- errors

	public static void showError(Object where, Throwable ex)
	{
		new FormSupport(where).showError(ex);
	}

	/** Runs a task; a failure is shown over the given component. */
	public static void runTask(Object where, ThrowingRunnable task)
	{
		new FormSupport(where).guard(task::run);
	}
}
