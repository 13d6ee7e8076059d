/*
 * Draws a scrolling list of TextLabel rows with a BitmapFont and keeps a selection index. setItems
 * must run first: it builds the items, sizes the panel to the widest text plus 4, and counts them
 * in itemCount. setItemEnabled hides or shows rows and keeps firstSelectable at the first visible
 * row. With more visible items than rows, selection and painting wrap around and a side bar with
 * arrows is drawn.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu {
   private final int itemHeight;
   private final int visibleCount;
   private int backColor;
   private int accentColor;
   public TextLabel[] items;
   public int selectedIndex;
   public int panelHeight;
   public int panelWidth;
   private BitmapFont font;
   private int itemCount;
   private int firstSelectable;
   
   public ListMenu(BitmapFont font,int viRows,int bg,int acc)
   {
      this.font = font;
      itemHeight = font.lineHeight;
      visibleCount = viRows;
      // Two extra pixels give a one-pixel border above and below.
      panelHeight = itemHeight * visibleCount + 2;
      backColor = bg;
      accentColor = acc;
      selectedIndex = 0;
      panelWidth = 0;
   }
   
   public void paint(Graphics g,int x,int y)
   {
        int maxItems = items.length;
        int bottompart,uppertop,arrow_x,lowerbottom,startRow,lastRow;

        g.setColor(backColor);
        g.fillRect(x, y, panelWidth - 1, panelHeight - 1);
        g.drawRect(x, y, panelWidth - 1, panelHeight - 1);
        
        if (itemCount > visibleCount)
        {
            g.setColor(accentColor);
            g.fillRect(x + panelWidth, y, 6, panelHeight - 1);
            g.drawRect(x + panelWidth, y, 6, panelHeight - 1);
        }
         
        if (itemCount > visibleCount) {
            // Adding maxItems keeps the modulo non-negative: 8 items, 3 rows, selection 0 gives
            // rows 7, 0, 1.
            startRow = selectedIndex + maxItems - (visibleCount >> 1);
            lastRow = startRow + visibleCount;
            while (items[(startRow % maxItems)].visible == false) {
                startRow--;
                lastRow--;
            }
        }
        else {
            // Centred then clamped: 5 items, 4 rows, selection 4 gives start 2, end 6, clamped to
            // rows 1 to 4.
            startRow = selectedIndex - (visibleCount >> 1);
            if (startRow < firstSelectable)
                startRow = firstSelectable;
            
            lastRow = startRow + visibleCount;
            if (lastRow > (itemCount + firstSelectable)) {
                lastRow = itemCount + firstSelectable;
                startRow = lastRow - visibleCount;
                if (startRow < firstSelectable)
                    startRow = firstSelectable;
            }
        }
         
        g.setColor(accentColor);
        int i1 = 0;
        
        for (int i=startRow;i<lastRow;i++) {
            final int index = i % maxItems;
            final TextLabel item = items[index];
            if (item.visible) {
                if (selectedIndex == index) {
                    g.fillRect(x + 1, (y + 2 + i1) - 1, (panelWidth - 2) - 1,
                          itemHeight - 1);
                    g.drawRect(x + 1, (y + 2 + i1) - 1, (panelWidth - 2) - 1,
                          itemHeight - 1);
                }
                
                // TOP is not in BitmapFont's alignment mask, so only HCENTER moves the text.
                font.drawText(g, item.text, (panelWidth >> 1) + x, 
                        y + 2 + i1, Graphics.HCENTER | Graphics.TOP);
                
                i1 += itemHeight;
            }
            else {
                // A hidden row takes no space and extends the range, so visibleCount visible rows
                // are drawn.
                ++lastRow;
            }
        }
         
        // Each arrow has white rows 1, 3 and 5 pixels wide, with a background-coloured row on its
        // base side.
        if (itemCount > visibleCount) {
            g.setColor(0xffffff);
            g.drawLine(arrow_x = x + panelWidth + 3, 
                        uppertop = y + 2, 
                        arrow_x, uppertop);

            bottompart = arrow_x;
            
            g.drawLine(bottompart - 1, 1 + uppertop, bottompart - 1 + 3 - 1,
                    uppertop + 1);
            
            bottompart--;
            
            g.drawLine(bottompart - 1, 2 + uppertop, bottompart - 1 + 5 - 1,
                   uppertop + 2);
            
            g.drawLine(arrow_x,lowerbottom = (y + panelHeight) - 2,
                    arrow_x, lowerbottom);
            
            bottompart = arrow_x;
            
            g.drawLine(bottompart - 1, lowerbottom - 1, bottompart - 1 + 3 - 1,
                   lowerbottom - 1);
            
            bottompart--;
            g.drawLine(bottompart - 1, lowerbottom - 2, bottompart - 1 + 5 - 1,
                   lowerbottom - 2);
            
            g.setColor(backColor);
            g.drawLine(arrow_x - 2, uppertop + 3, arrow_x + 5 - 2 - 1,
                    uppertop + 3);
            g.setColor(backColor);
            
            g.drawLine(bottompart - 1, lowerbottom - 3, bottompart - 1 + 5 - 1,
                    lowerbottom - 3);
        }
   }
   
   /**
    * Wraps to the last item when scrolling, otherwise stops at firstSelectable, and recurses past
    * hidden items.
    */
   public void selectPrevious()
   {
      selectedIndex--;
      if (selectedIndex < firstSelectable) {
          if (itemCount > visibleCount) 
              selectedIndex = items.length - 1;
          else 
              selectedIndex = firstSelectable;
      }
      
      if (items[selectedIndex].visible == false)
          selectPrevious();
   }
   
   public void selectNext()
   {
      selectedIndex++;
      if (selectedIndex >= items.length) {
          if (itemCount > visibleCount) 
            selectedIndex = firstSelectable;
          else 
            selectPrevious();
      }
      
      if (items[selectedIndex].visible == false)
            selectNext();
   }
   
   public void setItems(String[] textItems)
   {
       int textWidth;
       this.items = new TextLabel[textItems.length];
       for (int i = 0; i < textItems.length; i++) {
           final TextLabel tl = new TextLabel(textItems[i]);
           this.items[i] = tl;
           textWidth = font.measureWidth(textItems[i]) + 4;
           if (textWidth > panelWidth) {
               this.panelWidth = textWidth;
           }
           itemCount++;
       }
   }

   /**
    * Acts on every item with this text whose visibility differs, and resets the selection to
    * firstSelectable.
    */
   public void setItemEnabled(String item,boolean enabled)
   {
       int count = items.length;
      while ((count--) > 0)
      {
            TextLabel test = items[count];
            if (test.text.equals(item) && test.visible != enabled)
            {
                test.visible = enabled;
                if (enabled)
                {
                    // Tracks the leading hidden run: hiding the first item moves the start on,
                    // showing an earlier one moves it back to that item.
                    if (count < firstSelectable)
                        firstSelectable = count;
                    itemCount++;
                }
                else
                {
                    if (count <= firstSelectable)
                        firstSelectable++;
                    itemCount--;
                }
                selectedIndex = firstSelectable;
            }
      }
   }

   /**
    * Only the last item with this text is renamed.
    */
   public void renameItem(String oldText, String newName)
   {
      for (int i = items.length; (i--) > 0;)
      {
         TextLabel test = items[i];
         if (test.text.equals(oldText))
         {
            test.text = newName;
            break;
         }
      }
   }
}
