/*
 * Builds the form's button bar. Each action button gets a tooltip caption, and most also get a
 * keystroke bound with WHEN_IN_FOCUSED_WINDOW; blank labels stand in for separators, and a status
 * label goes last. A static block reads the running Java version once to decide whether a
 * translucent tint and transparent-title-bar styling apply under Apple style. setShaded toggles a
 * flag that paintChildren uses to overlay either a gradient or the flat tint on top of the
 * buttons. isTransparentTitleBar reads the root pane's client property on first use and caches it.
 * Where that styling is supported, the toolbar must already be inside a root pane before it is
 * shaded or painted.
 */
package app.sales;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.SystemUtil;
import lib.util.Version;

public class AppToolBar extends JToolBar {

    /**
     * Keyboard navigation helper over the record-navigation, find and open-form buttons. It is
     * built at the very end of the constructor, after those buttons have their tooltips and
     * bindings.
     */
    public final ShortcutBinder navigator;
    public final ActionButton saveButton = new ActionButton(AppIcons.saveIcon);
    public final ActionButton clearButton = new ActionButton(AppIcons.clearIcon);
    public final ActionButton deleteButton = new ActionButton(AppIcons.deleteIcon);
    public final ActionButton undoButton = new ActionButton(AppIcons.undoIcon);
    public final ActionButton firstButton = new ActionButton(AppIcons.firstIcon);
    public final ActionButton previousButton = new ActionButton(AppIcons.previousIcon);
    public final ActionButton nextButton = new ActionButton(AppIcons.nextIcon);
    public final ActionButton lastButton = new ActionButton(AppIcons.lastIcon);
    public final ActionButton findButton = new ActionButton(AppIcons.findIcon);
    public final ActionButton findAgainButton = new ActionButton(AppIcons.findAgainIcon);
    public final ActionButton openFormButton = new ActionButton(AppIcons.openFormIcon);
    public final ActionButton menuButton = new ActionButton(AppIcons.menuIcon);
    public final ActionButton changeKeyButton = new ActionButton(AppIcons.keyIcon);
    public final ActionButton printButton = new ActionButton(AppIcons.printIcon);
    public final ActionButton manualButton = new ActionButton(AppIcons.manualIcon);
    public final ActionButton helpButton = new ActionButton(AppIcons.helpIcon);
    public final StatusLabel filler = new StatusLabel();

    /**
     * Set only through setShaded, which leaves it false when neither overlay could be drawn;
     * paintChildren reads it on every repaint.
     */
    private boolean shaded;

    // Apple: оформление под заголовок окна
    private static final boolean macStyle = FormUtils.isMacStyle();
    /**
     * Black at alpha 14 of 255 when the version check passes, otherwise null; null switches off
     * the flat-tint branch of paintChildren.
     */
    private static final Color tintColor;
    private static final boolean transparentTitleSupported;
    /**
     * Cached answer of isTransparentTitleBar, where null means not yet looked up. Once set it is
     * never recomputed, so a later change to the root pane property is not seen.
     */
    private Boolean transparentTitleBar;

    // поддержка зависит от версии Java
    static {
        String version = System.getProperty("java.version").replace('_', '.');
        tintColor = supportsAppleTitleBar(version) ? new Color(0, 0, 0, 14) : null;
        transparentTitleSupported = supportsLaterTitleBar(version);
    }

    /**
     * Requires Apple style and no app.preferences.id system property. It then needs either a
     * version at or above 11.0.6, or a 1.8.0 build at or above update 252; for example, 1.8.0_242
     * fails both clauses.
     */
    private static boolean supportsAppleTitleBar(String version) {
        return macStyle && System.getProperty("app.preferences.id") == null && (
            Version.compareVersions(version, "11.0.6") >= 0 ||
            version.startsWith("1.8.0") && Version.compareVersions(version, "1.8.0.252") >= 0
        );
    }

    /**
     * Unlike the tint check, this one ignores app.preferences.id. It needs Apple style plus 14.0.2
     * or later, or an 11.0 build from 11.0.8 on.
     */
    private static boolean supportsLaterTitleBar(String version) {
        return macStyle && (
            Version.compareVersions(version, "14.0.2") >= 0 ||
            version.startsWith("11.0.") && Version.compareVersions(version, "11.0.8") >= 0
        );
    }

    public AppToolBar() {
        setFloatable(false);
        setBorderPainted(true);
        // Insets are top 2, left 15, bottom 6 and right 0 pixels; an EmptyBorder draws no line
        // even though border painting is on.
        setBorder(new EmptyBorder(2, 15, 6, 0));

        //Добавляем все кнопки
        ButtonFactory.setCaption(saveButton, "Guardar");
        add(saveButton);
        addSeparator();

        Action doClear = ClearAction.create();

        String caption = ButtonFactory.captionClear("Limpiar");
        KeyStroke ks = ButtonFactory.strokeClear();

        clearButton.setToolTipText(caption);
        // The caption doubles as the action key that links the InputMap entry to the ActionMap
        // entry. WHEN_IN_FOCUSED_WINDOW lets the keystroke fire wherever focus sits in the window,
        // not only on the button; the same three steps repeat for the buttons below.
        clearButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        clearButton.getActionMap().put(caption, doClear);

        add(clearButton);
        addSeparator();

        caption = ButtonFactory.captionDelete("Borrar");
        ks = ButtonFactory.strokeDelete();

        deleteButton.setToolTipText(caption);
        deleteButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        deleteButton.getActionMap().put(caption, doClear);

        add(deleteButton);
        addSeparator();

        caption = ButtonFactory.captionUndo("Deshacer");
        ks = ButtonFactory.strokeUndo();

        undoButton.setToolTipText(caption);
        undoButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        undoButton.getActionMap().put(caption, doClear);

        add(undoButton);
        addSeparator();

        // Captions with fixed keys spell out the shortcut after a few spaces, matching the
        // KeyStroke built next: Ctrl+Home here, then plain Page Up, plain Page Down and Ctrl+End
        // below.
        caption = "Primero    Ctrl+Inicio";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);

        firstButton.setToolTipText(caption);
        firstButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        firstButton.getActionMap().put(caption, doClear);

        add(firstButton);

        caption = "Anterior    RePág";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);

        previousButton.setToolTipText(caption);
        previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        previousButton.getActionMap().put(caption, doClear);

        add(previousButton);

        caption = "Siguiente    AvPág";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);

        nextButton.setToolTipText(caption);
        nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        nextButton.getActionMap().put(caption, doClear);

        add(nextButton);

        caption = "Último    Ctrl+Fin";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);

        lastButton.setToolTipText(caption);
        lastButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        lastButton.getActionMap().put(caption, doClear);

        add(lastButton);
        addSeparator();

        caption = ButtonFactory.captionFind("Buscar");
        ks = ButtonFactory.strokeFind();

        findButton.setToolTipText(caption);
        findButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        findButton.getActionMap().put(caption, doClear);

        add(findButton);

        caption = ButtonFactory.captionFindAgain("Rebuscar");
        ks = ButtonFactory.strokeFindAgain();

        findAgainButton.setToolTipText(caption);
        findAgainButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        findAgainButton.getActionMap().put(caption, doClear);

        add(findAgainButton);
        addSeparator();

        ButtonFactory.setCaptionWithKey(openFormButton, "Abrir formulario", KeyEvent.VK_F, "F");
        add(openFormButton);

        ButtonFactory.setCaptionWithKey(menuButton, "Menú", KeyEvent.VK_M, "M");
        add(menuButton);
        addSeparator();

        ButtonFactory.setCaptionWithKey(changeKeyButton, "Cambiar clave", KeyEvent.VK_K, "K");
        add(changeKeyButton);
        addSeparator();

        ButtonFactory.setCaptionWithKey(printButton, "Imprimir", KeyEvent.VK_P, "P");
        add(printButton);
        addSeparator();

        caption = ButtonFactory.captionFor("Ayuda");
        ks = ButtonFactory.strokeHelp();

        helpButton.setToolTipText(caption);
        helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        helpButton.getActionMap().put(caption, doClear);

        add(helpButton);

        caption = ButtonFactory.captionFor("Manual");
        // The manual button reuses the help keystroke, so the same key combination is registered
        // on both buttons.
        ks = ButtonFactory.strokeHelp();

        manualButton.setToolTipText(caption);
        manualButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
        add(manualButton);

        // The manual key's action is HelpManualAction, which clicks the help button when it is
        // enabled and the manual button otherwise.
        manualButton.getActionMap().put(caption, new HelpManualAction(this));

        // Extra blank gap before the status label, which is added last so it sits after all
        // buttons.
        add(new JLabel("   "));

        add(filler);

        navigator = new ShortcutBinder(firstButton, previousButton, nextButton, lastButton,
            findButton, findAgainButton, openFormButton);
    }

    // разделитель - метка из пробелов
    @Override
    public void addSeparator() {
        // A JLabel of three spaces replaces JToolBar's separator, so every addSeparator call in
        // the constructor yields a text-width gap with no drawn line.
        add(new JLabel("   "));
    }

    // внешний вид зависит от состояния окна (Apple)
    @Override
    protected void paintChildren(Graphics g) {
        // Fills the whole bar with altColor before the children paint, so under a transparent
        // title bar the shaded buttons sit on an opaque background.
        if (shaded && isTransparentTitleBar()) {
            g.setColor(FormUtils.altColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintChildren(g);
        // The overlay is painted after the children, over them: a gradient under a transparent
        // title bar on mac10_16OrLater, or else the flat tint.
        if (shaded) {
            if (isTransparentTitleBar()) {
                // On a transparent title bar without mac10_16OrLater nothing is drawn over the
                // children; only the altColor fill underneath applies.
                if (SystemUtil.mac10_16OrLater) {
                    ((Graphics2D) g).setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 0),
                        0, getHeight(), new Color(0, 0, 0, 24)));
                    // The gradient runs from alpha 0 at the top edge to alpha 24 of 255 at the
                    // bottom edge.
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            } else if (tintColor != null) {
                g.setColor(tintColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    public void setShaded(boolean value) {
        // Calls are ignored when no overlay could be drawn, which keeps shaded false and avoids
        // needless repaints.
        if (isTransparentTitleBar() || tintColor != null) {
            shaded = value;
            repaint();
        }
    }

    // прозрачный заголовок окна (Apple)
    public boolean isTransparentTitleBar() {
        if (transparentTitleBar == null) {
            // When the styling is unsupported the property is never read, so getRootPane() is only
            // needed on supported systems.
            if (transparentTitleSupported) {
                Object property = getRootPane().getClientProperty("apple.awt.transparentTitleBar");
                // A missing or non-Boolean property counts as false.
                transparentTitleBar = property instanceof Boolean ? (Boolean) property : false;
            } else {
                transparentTitleBar = false;
            }
        }
        return transparentTitleBar;
    }
}
