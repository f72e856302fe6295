/*
 * Prints pages from a primary PageSource through a java.awt.print PrinterJob, with an optional
 * secondary source drawn underneath. The constructor picks a printer, may show the print dialog,
 * fixes the paper and imageable area, and registers this object as the Printable; printAll then
 * runs the job once per copy. For each page index, print fetches the page pair lazily, then
 * scales, centers or rotates it into the imageable area before rendering. Jobs found by printer
 * name sit in a static map shared by all instances.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import lib.util.SystemUtil;

public class PagePrinter implements Printable {

    private int imageX;
    private int imageY;
    private int imageWidth;
    private int imageHeight;

    private int copies;
    private boolean landscape;
    private boolean scaleToFit;

    private volatile PageBox currentPage;
    private volatile PageBox overlayPage;
    /**
     * Page number of the pages now held; print can be called more than once for the same index,
     * and this avoids fetching them again.
     */
    private volatile int     lastPage = 0;

    protected PageSource primary;
    protected PageSource secondary;

    private PrinterJob printerJob;
    private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

    
    /**
     * Printer jobs keyed by the name string they were looked up with; findPrinterJob fills it and
     * the constructor reads it only in non-interactive mode.
     */
    private static HashMap jobCache = new HashMap ();

    public PagePrinter ( Dimension paperSize, Insets margins,
                         boolean landscape, boolean scaleToFit,
                         PageSource primary, PageSource secondary, 
                         boolean interactive, String printerName,
                         int padPageWidth, int copies  )
    throws PrinterException {
        this.landscape = landscape;
        this.scaleToFit = scaleToFit;
        this.primary = primary;
        this.secondary = secondary;
        this.copies = copies;

        if (printerName == null) printerJob = PrinterJob.getPrinterJob();
        else {
            if (!interactive) 
                printerJob = (PrinterJob)jobCache.get( printerName );

            // A job not taken from the cache gets a fresh lookup. The first service whose
            // upper-cased name contains the upper-cased search text wins, and with no match the
            // dialog is forced so the user can choose.
            if (printerJob == null) {
                printerJob = PrinterJob.getPrinterJob();
                boolean found = false;

// Selecciono la impresora especificada, que puede ser
// un nombre completo o solo una subcadena

                String key = printerName.toUpperCase();
                PrintService list[] = PrinterJob.lookupPrintServices();
                for (PrintService ps : list) {
                    if (ps.getName().toUpperCase().contains(key)) {
                        found = true;
                        printerJob.setPrintService( ps );
                        break;
                    }
                }

                if (!found) interactive = true;
            }
        }

        if (((SystemUtil.windows && interactive) && scaleToFit)) {
            printerJob.print( attributes );
            printerJob.setPrintable( null );
        }

        printerJob.setCopies( padPageWidth );
        if (interactive) showPrintDialog();

        PageFormat page = printerJob.defaultPage();
        // With scaleToFit the default paper is kept; otherwise its size comes from paperSize, with
        // width and height swapped when not landscape.
        if (!scaleToFit) {
            Paper paper = page.getPaper();
            if (landscape) 
                paper.setSize( paperSize.width, paperSize.height );
            else
                paper.setSize( paperSize.height, paperSize.width );

            page.setPaper( paper );
        }

        PageFormat pageFormat = printerJob.validatePage( page );

        Paper paper = pageFormat.getPaper();
        // The imageable area is set one point outside the margins and three points larger, and the
        // fields below take one and three back. With left and right margins of 20 on paper 600
        // wide, imageX is 20 and imageWidth is 560.
        paper.setImageableArea( margins.left - 1, margins.top - 1, 
                                (int)paper.getWidth() - margins.left - margins.right + 3, 
                                (int)paper.getHeight() - margins.top - margins.bottom + 3 );

        pageFormat.setPaper( paper );

        imageX = (int)pageFormat.getImageableX() + 1;
        imageY = (int)pageFormat.getImageableY() + 1;
        imageWidth = (int)pageFormat.getImageableWidth() - 3;
        imageHeight = (int)pageFormat.getImageableHeight() - 3;

        printerJob.setPrintable( this, pageFormat );
    }

    private void showPrintDialog ()
    throws PrinterAbortException {

        // A one-element array lets the lambda hand back the dialog's result. The dialog runs on
        // the event dispatch thread, directly if already there and otherwise through
        // invokeAndWait.
        final boolean result[] = { false };

        try {
            Runnable goodDialog = () -> result[ 0 ] = printerJob.printDialog();
                    
            if (EventQueue.isDispatchThread()) goodDialog.run();
            else EventQueue.invokeAndWait( goodDialog );

            // A cancelled dialog, or an interrupted or failing wait, ends construction with
            // PrinterAbortException.
            if (!result[ 0 ]) throw new PrinterAbortException();
        }
        catch (InterruptedException | InvocationTargetException e) {
            throw new PrinterAbortException( SystemUtil.messageOf( e ) );
        }
    }

    /**
     * Returns the cached job for the name, or looks one up by the same substring rule as the
     * constructor; a null name gives null. Only a matched job is cached, and on macOS only after
     * the user confirms the print dialog. With no match, the fresh default job is returned
     * uncached.
     */
    public static PrinterJob findPrinterJob ( Component parent, String printerName ) {

        if (printerName == null) return null;

        PrinterJob job = (PrinterJob)jobCache.get( printerName );
        if (job != null) return job;

        try {
            PrinterJob printerJob = PrinterJob.getPrinterJob();

            String key = printerName.toUpperCase();
            PrintService list[] = PrinterJob.lookupPrintServices();
            for (PrintService ps : list) {
                if (ps.getName().toUpperCase().contains(key)) {
 
                    printerJob.setPrintService( ps );
                    if (SystemUtil.mac) {
                        Dialogs.showMessage( parent, "Impresora de tickets - Mac OS X",
                                         "Para que en Mac OS X funcione correctamente la impresora de tickets, "
                                       + "es necesario mostrar el diálogo de impresión sólo la primera vez que "
                                       + "se imprime un ticket o se abre el cajón portamonedas.\n\n"
                                       + "Seleccione la impresora de tickets y sus preajustes, y haga clik en 'Imprimir'.", 
                                         "Aceptar",
                                         Dialogs.INFORMATION );

                        if (!printerJob.printDialog()) return null;
                    }

                    jobCache.put( printerName, printerJob );
                    return printerJob;
                }
            }

            return printerJob;
        }
        catch(PrinterException e) {
            throw new RuntimeException( e.toString() );
        }
    }

    public void printAll ()
    throws PrinterException {

        // Each copy is a full job run; resetting lastPage makes page 1 be fetched from the source
        // again instead of reusing the last page held.
        for (int n = 0; n < copies; n++) {
            lastPage = 0;
            attributes.add( new MediaPrintableArea( Fonts.toMillimeters( imageX ), 
                                                    Fonts.toMillimeters( imageY ), 
                                                    Fonts.toMillimeters( imageWidth ),
                                                    Fonts.toMillimeters( imageHeight ), MediaPrintableArea.MM ) );

            printerJob.print( attributes );
        }
    }

    public void cancelPrint () { printerJob.cancel(); }

    @Override
    public int print( Graphics context, PageFormat format, int pageIndex ) {

        try {
            // The print system counts pages from 0 while pageAt is called with numbers from 1, so
            // index 0 asks for page 1.
            pageIndex++;
            if (lastPage != pageIndex) {
                currentPage = primary.pageAt( pageIndex );
                // A null primary page ends the job; any exception or assertion while fetching is
                // logged and also ends it.
                if (currentPage == null) return NO_SUCH_PAGE;

                if (secondary != null) {
                    overlayPage = secondary.pageAt( pageIndex );
                }

                lastPage = pageIndex;
            }
        }
        catch (AssertionError | Exception e) {
            SystemUtil.printError( e );
            return NO_SUCH_PAGE;
        }

        DrawContext ctx = DrawContext.forPrint();

        Graphics2D g = (Graphics2D)context;
        g.setStroke( new BasicStroke(1.0f) );

        // The clip keeps drawing within one point around the imageable area, then the origin moves
        // to that area's corner.
        g.setClip( imageX - 1, imageY - 1, imageWidth + 2, imageHeight + 2 );
        g.translate( imageX, imageY );

        // Page size comes from the overlay when there is one, taking its area's far edge plus the
        // right and bottom margins.
        Rectangle measure = (overlayPage == null) ? currentPage.getArea() : overlayPage.getArea();
        Insets margins = (overlayPage == null) ? currentPage.getMargins() : overlayPage.getMargins();

        final int pageWidth = measure.x + measure.width + margins.right;
        final int pageHeight = measure.y + measure.height + margins.bottom;

        // halfFullPage matches a page exactly as wide as the area and half as tall. fixedHeight is
        // true when the page does not exactly fill the area, with axes compared swapped in
        // portrait.
        boolean halfFullPage = (imageWidth == pageWidth) && ((imageHeight / 2) == pageHeight);
        boolean fixedHeight = landscape ? ((imageWidth != pageWidth) || (imageHeight != pageHeight)) 
                                        : ((imageWidth != pageHeight) || (imageHeight != pageWidth));

        if (scaleToFit && ( !halfFullPage )
                       && ( fixedHeight )) {

            // Scale is the better of fitting upright or turned a quarter turn. For an area 500 x
            // 700 and a page 1000 x 600, upright gives 0.5 and turned gives 0.7, so the page is
            // drawn at 0.7, shifted by about -143 and 200 to center it, and rotated.
            double ratioW = imageWidth / (double)pageWidth;
            double ratioH = imageHeight / (double)pageHeight;
    
            double ratioPortrait = Math.min( ratioW, ratioH );
            double ratioLandscape = Math.min( imageWidth / (double)pageHeight, imageHeight / (double)pageWidth );
    
            double ratio = Math.max( ratioPortrait, ratioLandscape );
            g.scale( ratio, ratio );

            g.translate( (imageWidth / ratio - pageWidth) / 2.0, (imageHeight / ratio - pageHeight) / 2.0 );
            if (ratioPortrait < ratioLandscape) g.rotate( Math.PI / 2.0, pageWidth / 2.0, pageHeight / 2.0 );
        }
        else if (!landscape) {
            g.translate( (imageWidth - pageWidth) / 2.0, (imageHeight - pageHeight) / 2.0 );
            g.rotate( Math.PI / 2.0, pageWidth / 2.0, pageHeight / 2.0 );
        }

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // The overlay is drawn first, so the primary page paints over it.
        if (overlayPage != null) DrawItem.render( ctx, g, overlayPage );
        DrawItem.render( ctx, g, currentPage );

        return PAGE_EXISTS;
    }
}
