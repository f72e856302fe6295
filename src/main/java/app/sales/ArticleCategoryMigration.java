/*
 * Rebuilds the web category tree with text codes in place of integer codes and relinks articles to
 * it, then adds a photo flag to PVARTICULOS. The old WARTICULOS and WCATEGORIAS rows are first
 * copied into #-named tables and the originals dropped, which frees both names to be recreated.
 * WCATEGORIAS is then refilled by walking the copied tree from its roots, and WARTICULOS is
 * refilled from its copy. Every step shares one Statement, and the call order in migrate is
 * required, as noted there.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class ArticleCategoryMigration extends MigrationStep {
   // constructor
   public ArticleCategoryMigration() {
   }
   
   // migración
   @Override public void migrate() throws SQLException {
      // One Statement serves every step and is closed in the finally block even when a step
      // throws.
      Statement c= createStatement();
      try {
         // Order matters: both copies must exist before the new WCATEGORIAS is filled, and
         // categories must be inserted before links because WARTICULOS.CATEGORIA references
         // WCATEGORIAS.
         createArticles(c);
         createCategories(c);
         createWebCategories(c);
         createArticleLinks(c);
         addPhotoColumn(c);
      } finally {
         c.close();
      }
   }

   // tablas
   private void createArticles(Statement c) throws SQLException {
      // The copy keeps CATEGORIA as an integer; dropping WARTICULOS afterwards lets
      // createArticleLinks create it again with CHAR(15) codes.
      c.executeUpdate(
         "CREATE TABLE #ARTICULOS (CATEGORIA INTEGER  NOT NULL,"+
                                 "ARTICULO  CHAR(15) NOT NULL,"+
                                 "LINEA     INTEGER  NOT NULL,"+
                                 "PRIMARY KEY (CATEGORIA,ARTICULO))");
      copyTable("WARTICULOS","#ARTICULOS");
      c.executeUpdate("DROP TABLE WARTICULOS");
   }
   
   private void createCategories(Statement c) throws SQLException {
      c.executeUpdate(
         "CREATE TABLE #CATEGORIAS (CODIGO   INTEGER  NOT NULL,"+
                                   "NOMBRE   CHAR(40) NOT NULL,"+
                                   "PADRE    INTEGER,"+
                                   "DETALLES LONG CHAR,"+
                                   "PRIMARY KEY (CODIGO),"+
                                   "UNIQUE (PADRE,CODIGO))");
      copyTable("WCATEGORIAS","#CATEGORIAS");
      c.executeUpdate("DROP TABLE WCATEGORIAS");
   }
   
   private void createWebCategories(Statement c) throws SQLException {
      // tabla
      c.executeUpdate(
         "CREATE TABLE WCATEGORIAS (CODIGO   CHAR(15) NOT NULL,"+
                                   "NOMBRE   CHAR(40) NOT NULL,"+
                                   "PADRE    CHAR(15),"+
                                   "LINEA    INTEGER,"+
                                   "DETALLES LONG CHAR,"+
                                   "PRIMARY KEY (CODIGO),"+
                                   "FOREIGN KEY (PADRE) REFERENCES WCATEGORIAS,"+
                                   "UNIQUE (NOMBRE,CODIGO),"+
                                   "UNIQUE (PADRE,CODIGO),"+                      // índice ordenado por codigo
                                   "UNIQUE (PADRE,LINEA),"+                       // índice ordenado por linea
                                   "UNIQUE (PADRE,NOMBRE,CODIGO))");              // índice ordenado por nombre
      c.executeUpdate(
         "COMMENT ON WCATEGORIAS.DETALLES IS 'Detalles en Markdown/HTML'"
      );
      
      // copiar las categorías primeras
      c.setFetchSize(1);
      // The first pass takes only root rows, those with PADRE null, and inserts them with null
      // PADRE and null LINEA.
      ResultSet r= c.executeQuery("SELECT * FROM #CATEGORIAS ORDER BY PADRE,CODIGO INDEX PADRE=NULL");
      Integer padre;
      
      PreparedStatement s= createInsert("WCATEGORIAS","CODIGO","NOMBRE","PADRE","LINEA","DETALLES");
      int k;
      // Holds each already-inserted code whose children are still to be copied; pollFirst always
      // takes the smallest pending code.
      TreeSet<Integer> todo= new TreeSet<>();
      while (r.next()) {
         // The integer code becomes its text form for the CHAR(15) key, so 12 is stored as "12".
         padre= (Integer) r.getObject("CODIGO");
         k= 1;
         s.setObject(k++,padre.toString());
         s.setObject(k++,r.getString("NOMBRE"));
         s.setObject(k++,null);
         s.setObject(k++,null);
         s.setObject(k++,r.getString("DETALLES"));
         s.executeUpdate();
         todo.add(padre);
      }
      
      // copiar las categorías hijas: recorrer el árbol

      PreparedStatement q= createQuery("SELECT * FROM #CATEGORIAS ORDER BY PADRE,CODIGO INDEX PADRE=?");
      while (!todo.isEmpty()) {
         int linea= 1;
         padre= todo.pollFirst();
         q.setObject(1,padre);
         r= q.executeQuery();
         while (r.next()) {
            Integer codigo= (Integer) r.getObject("CODIGO");
            todo.add(codigo);
            k= 1;
            s.setObject(k++,codigo.toString());
            s.setObject(k++,r.getString("NOMBRE"));
            s.setObject(k++,padre.toString());
            s.setObject(k++,linea++);
            s.setObject(k++,r.getString("DETALLES"));
            s.executeUpdate();
         }
      }
      
      // cerrar recursos
      q.close();
      s.close();
   }
   
   private void createArticleLinks(Statement c) throws SQLException {
      // tabla
      c.executeUpdate(
         "CREATE TABLE WARTICULOS (CATEGORIA CHAR(15) NOT NULL,"+
                                  "ARTICULO  CHAR(15) NOT NULL,"+
                                  "LINEA     INTEGER NOT NULL,"+
                                  "PRIMARY KEY (CATEGORIA,ARTICULO),"+                       // índice ordenado por codigo
                                  "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS ON DELETE CASCADE,"+
                                  "FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS ON DELETE CASCADE,"+
                                  "UNIQUE (CATEGORIA,LINEA))");                              // ordenado por linea
      // datos
      PreparedStatement s= createInsert("WARTICULOS","CATEGORIA","ARTICULO","LINEA");

      // CATEGORIA is read with getString, so the integer code arrives as text, the same form
      // toString gave the new category codes.
      ResultSet r= c.executeQuery("SELECT * FROM #ARTICULOS");
      while (r.next()) {
         int k= 1;
         s.setObject(k++,r.getString("CATEGORIA"));
         s.setObject(k++,r.getString("ARTICULO"));
         s.setObject(k++,r.getObject("LINEA"));
         s.executeUpdate();
      }
      
      s.close();
   }
   
   private void addPhotoColumn(Statement c) throws SQLException {
      // The column is NOT NULL, so the UPDATE below sets FOTO to TRUE on every existing row.
      c.executeUpdate(
         "ALTER TABLE PVARTICULOS (ADD 4 FOTO BIT NOT NULL)"
      );
      c.executeUpdate(
         "COMMENT ON PVARTICULOS.FOTO IS 'Usar la foto del artículo'"
      );
      c.executeUpdate(
         "UPDATE PVARTICULOS SET FOTO=TRUE"
      );
   }
}
