/*
 * Imputation report that builds one stored-procedure query and shares it, through setQuery, with a
 * paged builder and a row source for tabular output.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

class ImputationReport extends BaseDocument2
   {
   final ImputationForm owner;

   public ImputationReport( ImputationForm owner, FieldMap params )
      {
      super( owner, params );
      this.owner = owner;
      }

   @Override public SQLQuery buildQuery( Connection conn, FieldMap params )
      {
      //
      //  Prepara la consulta.
      //
      XArray query = new XArray();
      // The six filters travel as one array parameter to INF_IMPUTACIONES, so their order must
      // match the order the procedure reads them in.
      query.add( params.get("IMPUTACION") );
      query.add( params.get("CUENTAINI") );
      query.add( params.get("CUENTAFIN") );
      query.add( params.get("NIVEL") );
      query.add( params.get("FECHAINI") );
      query.add( params.get("FECHAFIN") );
      SQLQuery sql = new SQLQuery( conn, "CALL INF_IMPUTACIONES (?)" );
      // Stored so that owner.query() returns this query in both ImputationPageBuilder and
      // ImputationRowSource.
      setQuery( sql );
      sql.set( 1, query );
      return sql;
      }

   @Override public PageSource createPage( Rectangle pageSize, Connection conn, FieldMap params )
      {
      return new ImputationPageBuilder( this, pageSize, params );
      }

   @Override public ReportRows createRows( ReportOutput out, Connection conn, FieldMap params )
      throws IOException
      {
      return new ImputationRowSource( this, out );
      }
   }
