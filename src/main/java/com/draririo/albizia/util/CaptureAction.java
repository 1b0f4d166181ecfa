/*
 * Swing action that captures a component: it paints the component into an RGB image, puts the
 * image on the system clipboard and asks the user for a file name. It then saves the image as PNG
 * and, next to it, an SVG of the JFreeChart drawn at the component's size. TransferableImage
 * adapts the image to the clipboard API and offers only the image flavor. The file chooser is a
 * static field shared by all instances, so the folder last chosen is kept between captures.
 */
package com.draririo.albizia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.JFreeChart;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * Classe de gestion de l'enregistrement l'écran en png et svg
 */
public class CaptureAction
      extends AbstractAction
{
   //~ Inner Classes ------------------------------------------------------------------------------

   ///////////////////////////////////////////////
   // Classe de definition du transfert
   ///////////////////////////////////////////////

   public static class
   TransferableImage
      implements
      Transferable
   {
      //~ Instance fields -------------------------------------------------------------------------

      private Image image;

      //~ Constructors ----------------------------------------------------------------------------

      public
      TransferableImage (Image uneImage)
      {
         // getTransferData hands out this same image object; no copy is made.
         image = uneImage;
      }

      //~ Methods ---------------------------------------------------------------------------------

      public Object
      getTransferData (DataFlavor flavor) throws UnsupportedFlavorException, IOException
      {
         // Any flavor other than DataFlavor.imageFlavor fails with UnsupportedFlavorException, as
         // the Transferable contract requires.
         if (isDataFlavorSupported (flavor) == false)
         {
            throw new UnsupportedFlavorException (flavor);
         }

         return image;
      }


      public DataFlavor[]
      getTransferDataFlavors ()
      {
         return new DataFlavor[]
               {
                  DataFlavor.imageFlavor
               };
      }


      public boolean
      isDataFlavorSupported (DataFlavor flavor)
      {
         return (DataFlavor.imageFlavor.equals(flavor));
      }
   }

   //~ Instance fields ----------------------------------------------------------------------------

   static JFileChooser _dlgCapture = null;

   /**
    * Component painted into the PNG; its size also sets the SVG canvas.
    */
   protected Component _src;
   /**
    * Chart drawn again into the SVG, whereas the PNG comes from the component's pixels.
    */
   protected JFreeChart _chart;

   //~ Constructors -------------------------------------------------------------------------------

   public
   CaptureAction (Component src, JFreeChart chart)
   {
      _src   = src;
      _chart = chart;
   }

   //~ Methods ------------------------------------------------------------------------------------

   protected JFileChooser
   getFileChooser ()
   {
      // Created on first use, starting in the current working directory, and reused by every
      // instance afterwards.
      if (_dlgCapture == null)
      {
         _dlgCapture = new JFileChooser(".");
         _dlgCapture.setFileFilter
         (new FileFilter()
            {
               public String getDescription() {
                  return "Imag (*.png)";
               }

               public boolean accept(File f) {
                  // Folders stay listed so the user can move between them; files show only when
                  // their name ends in .png in any letter case.
                  if (f.isDirectory())
                  {
                     return true;
                  }

                  if (f.getName().toLowerCase().endsWith(".png"))
                  {
                     return true;
                  }

                  return false;
               }
            });
      }

      return _dlgCapture;
   }


   @Override
   public void
   actionPerformed (ActionEvent e)
   {
      JFileChooser dlg = getFileChooser();

      try
      {
         Dimension sz = _src.getSize();
         int       width = _src.getWidth();
         int       height = _src.getHeight();
         // The component needs a width and height above zero, which BufferedImage requires.
         final BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);

         Graphics2D g = image.createGraphics();
         // paintAll draws the component together with all its children into the image.
         _src.paintAll (g);

         g.dispose();

         final TransferableImage transferableImage = new TransferableImage(image);
         // The clipboard copy runs on its own thread; errors there are only printed and do not
         // stop the save.
         new Thread ("System Clipboard")
         {
            public void run() {
               try
               {
                  Toolkit.getDefaultToolkit().getSystemClipboard().setContents (transferableImage, null);
               }
               catch (Throwable e)
               {
                  e.printStackTrace();
               }
            }
         }.start();

         // Cancelling skips both files, but the image has already been sent to the clipboard.
         if (dlg.showSaveDialog (_src) == JFileChooser.CANCEL_OPTION)
         {
            return;
         }

         if (dlg.getSelectedFile() == null)
         {
            return;
         }

         File f_png = dlg.getSelectedFile();
         // A missing .png extension is added: "plot" becomes "plot.png", while "plot.PNG" is kept
         // as it is.
         if (f_png.getName().toLowerCase().endsWith(".png") == false)
         {
            f_png = new File (f_png.getParentFile(), f_png.getName() + ".png");
         }
         ImageIO.write (image, "png", f_png);

         // The SVG is drawn from the chart itself, not from the pixels, at the component size read
         // before painting.
         SVGGraphics2D g2 = new SVGGraphics2D (sz.width, sz.height);
         Rectangle r = new Rectangle(0, 0, sz.width, sz.height);
         _chart.draw (g2, r);
         String name = f_png.getName();
         // The base name drops the last four characters only when they are .png in any case:
         // "plot.PNG" gives "plot.svg" in the same folder.
         if (name.toLowerCase().endsWith(".png"))
         {
            name = name.substring(0, name.length() - 4);
         }
         File f_svg = new File (f_png.getParentFile(), name + ".svg");
         SVGUtils.writeToSVG (f_svg, g2.getSVGElement());
      }
      catch (IOException e1)
      {
         // Write errors are printed and shown to the user.
         e1.printStackTrace();
         JOptionPane.showMessageDialog (_src, e1.toString(), "Capture", JOptionPane.ERROR_MESSAGE);
      }
   }
}
