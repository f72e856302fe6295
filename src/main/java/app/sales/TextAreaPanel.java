package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.Document;

/**
 * Panel con un área de texto multilínea dentro de un panel de desplazamiento.
 * <p>
 * El texto se filtra al insertarse mediante un documento propio, y el
 * contenedor padre recibe aviso cuando el área pasa de vacía a tener
 * contenido y viceversa.
 * </p>
 */
public class TextAreaPanel extends JPanel implements StateListener, lib.util.ObjectHolder
{
	/** Área de texto principal */
	JTextArea textArea;
	
	/** Flag que controla el tratamiento del caret y del texto del documento */
	boolean keepCaret = true;

	/** Texto pendiente de establecer (para setText asíncrono) */
	private String pendingText;

	/** Indica si el área tiene contenido */
	boolean hasContent;
		
	/** Indica si el área es focuseable */
	private boolean focusable;
	
	/** Opción pasada al tratamiento de teclas de FormUtils */
	private boolean tabForward;
	
	/** Opción pasada al tratamiento de teclas de FormUtils */
	private boolean tabBackward; 
	
	/**
	 * Crea un nuevo panel de texto con el tamaño especificado.
	 * 
	 * @param rows Número de filas visibles
	 * @param cols Número de columnas visibles
	 */
	public TextAreaPanel(int rows, int cols)
	{
		// Inicializa el layout base
		super(new BorderLayout());
		
		// Crea el área de texto con el documento propio y las dimensiones indicadas
		textArea = new KeyAwareTextArea(this, createDocument(), "", rows, cols);
		
		// Configura comportamiento de texto: wrapping por palabras
		textArea.setLineWrap(true);
		// Wrapping at word boundaries only takes effect together with setLineWrap(true) above.
		textArea.setWrapStyleWord(true);
		
		// Aplica el borde del área de texto
		textArea.setBorder(FormUtils.TEXT_AREA_BORDER);
		
		// Establece tamaño de tabulación a 4 espacios
		textArea.setTabSize(4);
		
		// Usa un caret propio
		textArea.setCaret(new CustomCaret());
		
		// Toma el color del caret del look and feel
		textArea.setCaretColor((Color)UIManager.get("TextField.caretForeground"));
		
		// Agrega listener de foco personalizado para comportamiento específico
		textArea.addFocusListener(new FocusHandler(this));
		
		// Agrega listener de cambios en el documento para detectar edición
		textArea.getDocument().addDocumentListener(new DocumentChangeListener(this));
		
		// Crea el panel de desplazamiento
		ScrollPane scrollPane = new ScrollPane(20, 30);
		
		// Agrega el área de texto al viewport del scroll
		scrollPane.getViewport().add(textArea);
		
		// Agrega el scroll al panel principal
		add(scrollPane);
		
		// Elimina borde del scroll pane (el borde se aplica al TextAreaPanel)
		scrollPane.setBorder(null);
		
		// Aplica el borde del panel
		setBorder(FormUtils.PANEL_BORDER);
	}

	/**
	 * Crea un nuevo panel de texto con tamaño 1x1 (mínimo).
	 */
	public TextAreaPanel()
	{
		// A 1x1 size still grows with the layout, because getMinimumSize returns the preferred
		// size.
		this(1, 1);
	}

	/** Establece el texto, garantizando la ejecución en el hilo de eventos si es necesario. */
	public void setText(final String text)
	{
		// Evita NPE propagando cadena vacía como texto base
		final String text1 = text == null ? "" : text;
		
		// Guarda el texto objetivo antes de programar la tarea para detectar si otra llamada lo reemplaza
		synchronized (this)
		{
			pendingText = text1;
		}
		
		// The Swing text model must be changed on the event dispatch thread, so calls from other
		// threads are queued.
		if (EventQueue.isDispatchThread())
		{
			applyText(text1);
		}
		else
		{
			// pendingText lets a later setText supersede this queued one; applyText then drops the
			// older value.
			EventQueue.invokeLater(() -> applyText(text1));
		}
	}

	/**
	 * Runs on the event thread. keepCaret is forced to true so that FilteredDocument neither
	 * blocks the removal of the old text nor changes how the new text is normalized.
	 */
	private void applyText(String text)
	{
		// Si ya no es el texto pendiente, otra llamada lo ha reemplazado
		if (!text.equals(pendingText))
			return;

		// Activa keepCaret temporalmente mientras se modifica el documento
		boolean prevKeepCaret = keepCaret;
		keepCaret = true;
		
		try
		{
			textArea.setText(text);
			// Cleared only after the document holds the text, so getText sees the requested value
			// until then, and only if no newer value has been requested meanwhile.
			synchronized (this)
			{
				if (pendingText == text)
					pendingText = null;
			}
			
			if (text.length() > 0)
			{
				// Scrolls to the start so long text opens at its first line instead of its end.
				textArea.setCaretPosition(0);
			}
		}
		finally
		{
			keepCaret = prevKeepCaret;
		}
	}

	/** Obtiene el texto actual del área, o null si solo contiene espacios en blanco. */
	public String getText()
	{
		// Si hay texto pendiente lo devolvemos para que getters reflejen el último valor solicitado
		String text = pendingText;
		
		// With no pending value, the real document content is read.
		if (text == null)
		{
			// Recupera el contenido real del componente
			text = textArea.getText();
		}
		
		// Verifica si existe algún carácter no blanco para decidir la respuesta
		int len = text.length();
		
		for (int i = 0; i < len; ++i)
		{
			if (!Character.isWhitespace(text.charAt(i)))
			{
				return text;
			}
		}
		
		// Empty or whitespace-only content, such as "  \n", is reported as null rather than as an
		// empty string.
		return null;
	}

	@Override
	public Object getObject()
	{
		return getText();
	}

	@Override
	public void setObject(Object text)
	{
		// A non-String argument throws ClassCastException; null becomes empty text in setText.
		setText((String)text);
	}

	/** Notifica al padre TabbedPane. */
	final void notifyParent(boolean val)
	{
		Container parent = getParent();
		
		// Only a TabbedPane parent is told that content appeared or vanished; any other parent is
		// ignored.
		if (parent instanceof TabbedPane)
		{
			((TabbedPane)parent).contentChanged(this, val);
		}
	}
	
	/** Indica si el componente es editable. */
	@Override
	public boolean isEnabled()
	{
		// Enabled state is mapped to editability, so a disabled panel can still keep focus and
		// allow selection.
		return textArea.isEditable();
	}

	/** Establece el estado de edición del componente. */
	@Override
	public void setEnabled(boolean b)
	{
		// Ejecuta el cambio de editable en el hilo de eventos
		if (EventQueue.isDispatchThread())
		{
			applyEditable(b);
		}
		else
		{
			EventQueue.invokeLater(() -> applyEditable(b));
		}
	}

	private void applyEditable(boolean b)
	{
		textArea.setEditable(b);
		// A read-only area stays focusable only if setFocusable(true) was called earlier.
		textArea.setFocusable(b || focusable);
	}

	/** Establece si el componente es editable. */
	public void setEditable(boolean b)
	{
		// Unlike setEnabled, this runs on the calling thread and leaves focusability unchanged.
		textArea.setEditable(b);
	}
	
	/** Establece si el componente es focuseable. */
	@Override
	public void setFocusable(boolean val)
	{
		textArea.setFocusable(val);
		focusable = val;
    }

	void handleKey(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				// Exactly Ctrl alone is required; Ctrl+Shift+Up falls through to normal handling.
				if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK)
				{
					if (e.getID() == KeyEvent.KEY_PRESSED)
					{
						var component = FormUtils.previousComponent(this);
						
						if (component != null)
						{
							component.requestFocusInWindow();
						}
						
						// Consumed even with no previous component, so the caret never moves on
						// Ctrl+Up.
						e.consume();
					}
				}
				break;
			case KeyEvent.VK_DOWN:
				if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK)
				{
					if (e.getID() == KeyEvent.KEY_PRESSED)
					{
						var component = FormUtils.nextComponent(this);
						
						if (component != null)
						{
							component.requestFocusInWindow();
						}
						
						e.consume();
					}
				}
				break;
		}
		
		// Keys that were not consumed go on to the shared form handling, with the two tab options.
		if (!e.isConsumed())
		{
			FormUtils.processKey(e, tabForward, tabBackward);
		}
	}

	/** Indica si el componente tiene el foco. */
	@Override
	public boolean hasFocus()
	{
		return textArea.hasFocus();
	}

	/** Indica si el componente es el propietario del foco. */
	@Override
	public boolean isFocusOwner()
	{
		return textArea.isFocusOwner();
	}

	/** Solicita el foco para la ventana del componente. */
	@Override
	public boolean requestFocusInWindow()
	{
		return textArea.requestFocusInWindow();
	}

	/** Devuelve el tamaño mínimo recomendado del componente. */
	@Override
	public Dimension getMinimumSize()
	{
		// Stops layouts from shrinking the panel below its preferred rows and columns.
		return getPreferredSize();
	}
	
	/** Agrega un manejador de eventos de teclado. */
	@Override
	public void addKeyListener(KeyListener l)
	{
		textArea.addKeyListener(l);
	}

	/** Configura el comportamiento de la posición del caret. */
	public void setKeepCaret(boolean b)
	{
		keepCaret = b;
	}
	
	@Override
	public void onSelectionChanged(boolean f)
	{
		tabForward = f;
	}
	
	@Override
	public void onVisibilityChanged(boolean f)
	{
		tabBackward = f;
	}
	
	/**
	 * Crea el documento personalizado para el área de texto.
	 * Reemplazable por subclases para comportamiento específico.
	 * 
	 * @return Nuevo documento plano filtrado
	 */
	protected Document createDocument()
	{
		return new FilteredDocument(this);
	}
}
