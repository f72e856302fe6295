package app.sales;

import java.awt.Rectangle;

/**
 * Object for printing paragraphs of a document.
 */

class DocumentPage extends PageSource
{
 final DocumentReportModule owner;

 /**
  * Basic constructor.
  * @param parent Manager of fixed data for document reporting.
  * @param bounds Area available for printing the document.
  */

 DocumentPage(DocumentReportModule parent,Rectangle bounds)
 { super(bounds);
   owner=parent;
 }

 /**
  * Obtain the page for the document body, or null if the sheet is filtered out.
  * @param index Printing index for the current sheet.
  */

 @Override
 public PageBox pageAt(int index)
 { PageBox sheet;
   // Filtered sheets print nothing.
   if (owner.rowFilter.contains(index)) return(null);
   sheet=owner.documentConfig.createBackPage();
   // Sheets before pageBreak use the original color, the rest the copy color.
   sheet.setColor(index<owner.pageBreak? owner.documentConfig.colorOriginal:owner.documentConfig.colorCopy);
   // The same body panel is added to every sheet.
   sheet.add(owner.documentConfig.bodyPanel);
   return(sheet);
 }
}
