/*
 * Static SWT helpers for the server configuration pages. They find the shell that owns several
 * kinds of widget, size buttons in dialog units under a GridData layout, and build push buttons,
 * radio buttons and a wrapping label whose width follows its container. They also attach help
 * listeners that open a help id through WideEnv. The button factories each attach a fresh GridData
 * before calling setButtonDimensionHint, which only changes buttons whose layout data is a
 * GridData. The class keeps no state between calls; each listener holds only what it captured when
 * it was added.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.WideEnv;

import org.eclipse.jdt.internal.ui.util.PixelConverter;
import org.eclipse.jface.util.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * A collection of SWT utility methods.
 */
public class SwtUtil {
   /**
    * Helper method to get the shell
    */
   public static Shell getShell(Widget widget) {
      // Each widget kind reaches its shell in its own way: controls directly; carets, menus and
      // scroll bars through their parent; drag sources and drop targets through the control they
      // are attached to.
      if (widget instanceof Control) {
         return ((Control)widget).getShell();
      } else if (widget instanceof Caret) {
         return ((Caret)widget).getParent().getShell();
      } else if (widget instanceof DragSource) {
         return ((DragSource)widget).getControl().getShell();
      } else if (widget instanceof DropTarget) {
         return ((DropTarget)widget).getControl().getShell();
      } else if (widget instanceof Menu) {
         return ((Menu)widget).getParent().getShell();
      } else if (widget instanceof ScrollBar) {
         return ((ScrollBar)widget).getParent().getShell();
      }
      // Any other widget kind, such as a menu item, yields null, so callers must handle a missing
      // shell.
      return null;
   }

   /**
    * Returns a width hint for a button control.
    */
   public static int getButtonWidthHint(Button button) {
      PixelConverter converter= new PixelConverter(button);
      // A button is at least 61 horizontal dialog units wide, converted for its font. The larger
      // of that and the button's own preferred width is used, so a long label still gets its full
      // width.
      int widthHint= converter.convertHorizontalDLUsToPixels(61);
      return Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
   }
   
   /**
    * Returns a height hint for a button control.
    */
   public static int getButtonHeigthHint(Button button) {
      PixelConverter converter= new PixelConverter(button);
      // Height is a fixed 14 vertical dialog units converted for the button's font, whatever its
      // label or image.
      return converter.convertVerticalDLUsToPixels(14);
   }

   /**
    * Sets width and height hint for the button control.
    */
   public static void setButtonDimensionHint(Button button) {
      Assert.isNotNull(button);
      // Hints are applied only when the layout data is a GridData; a button with null or other
      // layout data is left unchanged.
      Object gd= button.getLayoutData();
      if (gd instanceof GridData) {
         ((GridData)gd).heightHint= getButtonHeigthHint(button);
         ((GridData)gd).widthHint= getButtonWidthHint(button);
         ((GridData)gd).horizontalAlignment = GridData.FILL;
      }
   }
   
   /**
    * Create a push button with the given parent, label and image.
    */
   public static Button createPushButton(Composite parent, String label, Image image) {
      Button button = new Button(parent, SWT.PUSH );
      button.setFont(parent.getFont());
      if (image != null) {
         button.setImage(image);
      }
      if (label != null) {
         button.setText(label);
      }
      // A fresh GridData must be in place before setButtonDimensionHint runs, since that method
      // skips buttons without GridData.
      GridData gd = new GridData();
      button.setLayoutData(gd);
      setButtonDimensionHint(button);
      return button;
   }
   
   /**
    * Create a radio button with the given parent and label.
    */
   public static Button createRadioButton(Composite parent, String label) {
      Button button = new Button(parent, SWT.RADIO);
      button.setFont(parent.getFont());
      if (label != null) {
         button.setText(label);
      }
      // Same sizing path as the push button, so radio buttons get the same minimum width and fixed
      // height.
      GridData gd = new GridData();
      button.setLayoutData(gd);
      setButtonDimensionHint(button);
      return button;
   }


   /**
    * Utility method that creates a wrapping label whose width follows the configuration composite
    */
   public static Label createMultiLineLabel(String text, Font font, Composite groupComp, 
      Composite configComp, GridLayout configLayout) {
      Label label = new Label(configComp, SWT.WRAP);
      final GridData data = new GridData();
      label.setFont(font);
      // The label spans two columns of the grid in configComp.
      data.horizontalSpan = 2;
      label.setLayoutData(data);
      configComp.addControlListener(new ControlAdapter() {
          public void controlResized(ControlEvent e) {
              // Recomputed on every resize of configComp so the label wraps at the current width.
              // For example, a client area 400 pixels wide with marginWidth 5 gives a hint of 390.
              // Laying out groupComp again makes the new hint take effect.
              data.widthHint = configComp.getClientArea().width - (configLayout.marginWidth * 2);
              groupComp.layout(true);
          }
      });
      label.setText(text);
      return label;
   }

   /**
    * Respond to Help requests
    */
   public static void setHelp(Control control, final ServerConfigurationTab tab){
      // The tab's help id is read each time help is requested, not when the listener is added, and
      // a null id opens nothing.
      control.addHelpListener(new HelpListener() {
         public void helpRequested(HelpEvent e) {
            if (tab.getHelpId() != null) {
               WideEnv.getEnv().showHelp(tab.getHelpId());
            }
         }
      });
   }
   
    /**
    * Respond to Help requests
    */
   public static void setHelp(Control control, String helpId) {
      control.addHelpListener(new ConfigHelpListener(helpId));
   }
   
   /**
    * Unlike the tab-based overload, this listener keeps the help id fixed when it is added; a null
    * id makes help requests do nothing.
    */
   private static class ConfigHelpListener implements HelpListener {
      private String mHelpId;
      
      ConfigHelpListener(String helpId) {
         mHelpId = helpId;
      }
      
      public void helpRequested(HelpEvent e) {
         if (mHelpId != null) {
            WideEnv.getEnv().showHelp(mHelpId);
         }
      }
   }
}
