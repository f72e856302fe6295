/*
 * Builds back pages for check letters. Each requested page is a fresh page from the owner's
 * format, with its front and back marks added. A page number already held in the owner's pageState
 * gets null instead.
 */
package app.sales;

import java.awt.Rectangle;

class CheckLetterPagePainter extends PageSource
   {
   final CheckLetterReport owner;

   CheckLetterPagePainter( CheckLetterReport owner, Rectangle pageSize )
      {
      super( pageSize );
      this.owner = owner;
      }

   @Override public PageBox pageAt( int pageNumber )
      {
      if( owner.pageState.contains(pageNumber) ) return null;

      PageBox page = owner.pageFactory.newPage();
      page.add( owner.pageFactory.frontMarks );
      page.add( owner.pageFactory.backMarks );
      return page;
      }
   }
