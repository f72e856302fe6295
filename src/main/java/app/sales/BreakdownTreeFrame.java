/*
 * Internal frame that shows an article's multi-level breakdown as a tree, built from one call to
 * the INF_ARTICDESGL procedure. loadBreakdown stores the article's code and name, builds the nodes
 * through the window's runTask, installs a new model and expands every row. Selecting a node moves
 * the ArticleCostList window to that article, either by locating it in the window's dataPanel or
 * by opening a panel when the window is hidden. The stored code and name let the lines panel
 * reload the same tree after inserts and deletes.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;

class BreakdownTreeFrame extends BaseInternalFrame {
    private JTree tree = new JTree();
    /**
     * Article last loaded; read back when the tree is reloaded for the same article.
     */
    String code;
    String name;
    final ArticleCostList mainWindow;

    BreakdownTreeFrame(ArticleCostList sourceWindow) {
        super("Árbol del desglose");
        mainWindow = sourceWindow;
        setResizable(true);
        // The frame joins the main frame's desktop as soon as it is built.
        sourceWindow.getMainFrame().getDesktop().add(this);
        // Square, with each side equal to the source window's height.
        int v = sourceWindow.getSize().height;
        setSize(v, v);
        tree.setBorder(new EmptyBorder(4, 4, 4, 4));
        ScrollPane scrollPanel = new ScrollPane(tree);
        scrollPanel.setBorder(null);
        scrollPanel.setVerticalScrollBarPolicy(22);
        getContentPane().add(scrollPanel);
        tree.addTreeSelectionListener(e -> {
            // Selection events are ignored unless this frame is the selected internal frame.
            if (!isSelected())
                return;
            ArticleNode node = (ArticleNode)e.getPath().getLastPathComponent();
            FieldMap keyValues = new FieldMap("CODIGO");
            keyValues.setValue("CODIGO", node.code);
            // Errors while switching panels or locating, including assertion errors, are shown to
            // the user instead of escaping the listener.
            if (mainWindow.isVisible())
                try {
                    mainWindow.showPanel(mainWindow.dataPanel);
                    mainWindow.dataPanel.locate(keyValues);
                } catch (AssertionError|Exception ex) {
                    showError(ex);
                }
            else
                mainWindow.openPanel(keyValues);
        });
    }

    final void loadBreakdown(String articleCode, String articleName) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        code = articleCode;
        name = articleName;
        // A fresh root on each call, so the previous tree is discarded.
        ArticleNode rootNode = new ArticleNode(null, articleCode, articleName);
        mainWindow.runTask(() -> loadNodes(rootNode));
        tree.setModel(new DefaultTreeModel(rootNode, true));
        // getRowCount grows as rows expand, so later passes reach the newly shown rows and the
        // whole tree ends fully expanded.
        for (int iRow = 0; iRow < tree.getRowCount(); iRow++)
            tree.expandRow(iRow);
    }

    private void loadNodes(ArticleNode parentNode) {
        try {
            // A single call with the root code returns rows for every level, each naming a parent
            // (ARTICULO) and a component (MATPRIMA).
            PreparedStatement ps = mainWindow.getConnection().prepareStatement("CALL INF_ARTICDESGL" + " (?)");
            try {
                ps.setObject(1, parentNode.code);
                ResultSet rs = ps.executeQuery();
                // Each row hangs a component under its parent article, so nodes are looked up by code
                HashMap<String, ArticleNode> nodes = new HashMap<>();
                // Nodes are looked up by code so each row can find its parent.
                nodes.put(parentNode.code, parentNode);
                while (rs.next()) {
                    String parentCode = rs.getString("ARTICULO");
                    String childCode = rs.getString("MATPRIMA");
                    String childName = rs.getString("MNOMBRE");
                    // A parent must appear before its components; an unknown parent code yields a
                    // node outside the tree, and a repeated component code replaces the map entry,
                    // so later rows attach under the newest node.
                    nodes.put(childCode, new ArticleNode(nodes.get(parentCode), childCode, childName));
                }
            } catch (Throwable throwable) {
                if (ps != null)
                    try {
                        ps.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                throw throwable;
            }
            if (ps != null)
                ps.close();
        } catch (Throwable throwable) {
            // Lets SQL failures escape the task lambda, which cannot declare checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
