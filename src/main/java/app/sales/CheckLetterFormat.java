package app.sales;

import java.awt.Dimension;

/**
 * The paper of the cheque letters and the fold marks printed at its left edge: the front marks
 * at a third of the height, the back marks at two thirds (a letter folded in three for its
 * envelope).
 */
class CheckLetterFormat
   {
   static final int MARK_WIDTH = 12;
   final Dimension pageSize;
   final DrawItem frontMarks;
   final DrawItem backMarks;

   CheckLetterFormat( Dimension pageSize )
      {
      this.pageSize = pageSize;
      frontMarks = new HorizontalLine( 0, pageSize.height / 3, MARK_WIDTH, 0 );
      backMarks = new HorizontalLine( 0, pageSize.height * 2 / 3, MARK_WIDTH, 0 );
      }

   PageBox newPage()
      {
      return new PageBox( pageSize );
      }
   }
