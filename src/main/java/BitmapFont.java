/*
 * Loads a bitmap font from a resource stream, then measures, word-wraps and draws text with a
 * Sprite whose frames are the glyphs. Every width or draw call finds a character's frame through
 * findGlyphIndex, so unknown characters measure 0 and are skipped. Drawn glyphs are one pixel
 * apart, and a space advances by half the frame width with no gap.
 */
import com.siemens.mp.color_game.Sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
   private Sprite glyphSprite;
   
   /**
    * Bucket k holds (character code, glyph index) pairs for characters whose low four bits are k;
    * 'A' (0x41) and 'Q' (0x51) both go to bucket 1.
    */
   private int[][] glyphTable = new int[16][];
   private byte glyphWidths[];
   public final int lineHeight,spaceWidth;
   /**
    * Only these bits make drawChars measure and shift; LEFT and TOP need no shift.
    */
   private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;
   
   /**
    * Static and shared by every font: when set, drawGlyphs adds entry i to the y of the i-th
    * character, so it needs at least as many entries as the drawn text.
    */
   public static int charOffsets[] = null;
   
   /**
    * Stream layout: two skipped bytes, frame width, line height, the characters as UTF, one width
    * byte per character, then an int length and that many PNG bytes. Any failure is printed and
    * rethrown as IllegalArgumentException.
    */
   public BitmapFont(String filename)
   {
      try
      {
         DataInputStream di = new DataInputStream(getClass().getResourceAsStream(filename));
         di.readByte();
         di.readByte();
         byte imageWidth = di.readByte();
         lineHeight = di.readByte();
         spaceWidth = imageWidth >> 1;
         char chars[] = di.readUTF().toCharArray();
         int i,j;
         int total_chars = chars.length;
         int count[] = new int[16];
         // Counting first lets each bucket be sized at exactly two ints per character.
         for (i = 0; i < total_chars; i++)
            count[chars[i]&0xF]++;
         i = 16;
         while ((--i) >= 0)
            glyphTable[i] = new int[count[i]<<1];
         int pos[] = new int[16];
         for (i = 0; i < total_chars; i++)
         {
             char c = chars[i];
             j = c & 0xF;
             // The glyph index is also the Sprite frame, so frames in the image follow the order
             // of the character string.
             glyphTable[j][pos[j]] = c;
             glyphTable[j][pos[j] + 1] = i;
             pos[j] += 2;
         }
         glyphWidths = new byte[total_chars];
         di.readFully(glyphWidths);
         byte pngImage[] = new byte[di.readInt()];
         di.readFully(pngImage);
         glyphSprite = new Sprite(Image.createImage(pngImage, 0, pngImage.length), imageWidth, lineHeight);
         di.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new IllegalArgumentException();
      }
   }
   
   /**
    * indx2 is the pending line start, chkwdth its exclusive end, and word_width the width since
    * the last space. A backslash-n escape forces a break, while any other backslash pair becomes a
    * line of its own, four characters long for i or g. Empty text gives one empty line.
    */
   public String[] wrapText(String text, int maxWidth)
   {

    int lineCapacity,pos,charW,line_width,word_width,line_arr_indx,chkwdth,indx2;
    boolean newline,retindx;
    pos = line_width = word_width = indx2 = 
    chkwdth = line_arr_indx = charW = 0; 
    lineCapacity = 10;
    boolean flag1 = false, flag = false, spchar = false;
    newline = false;
    String retval[] = new String[10];
    char str[] = text.toCharArray();
    
    while(!flag1)
    {
        if(pos == str.length)
        {
            chkwdth = pos;
            flag = true;
            flag1 = true;
            // the line start is already past the end: nothing left to emit
            if(indx2 > pos)
                break;
        } else {
           char c = str[pos];
           if(spchar)
           {
              spchar = false;
              
              if(c == 'n')
              {
                 indx2 = pos + 1;
              } else {
                 
                 flag = true;
                 newline = true;
                 word_width = 0;
                 
                 if(c == 'i' || c == 'g')
                 {
                    chkwdth = pos + 3;
                    indx2 = pos - 1;
                 } else {
                    chkwdth = pos + 1;
                    indx2 = pos - 1;     
                 }
              }
           } else {
              if(c == '\n')
              {
                 flag = true;
                 chkwdth = pos;
                 word_width = 0;
              } else if(c == '\\')
              {
                 spchar = true;
                 // Pending text is flushed at the backslash, so an escape starts a new line; a
                 // backslash-n with nothing pending emits an empty line.
                 if(indx2 < pos || str[pos+1] == 'n')
                 {
                    flag = true;
                    chkwdth = pos;
                    word_width = 0;
                 }
              } else if(c == ' ')
              {
                 line_width += spaceWidth;
                 chkwdth = pos;
                 word_width = 0;
              } else
              {
                 // The one-pixel gap is counted after every glyph, so this runs one pixel above
                 // measureChars.
                 charW = charWidth(c) + 1;
                 line_width+=charW;
                 word_width+=charW;
                 if(line_width > maxWidth)
                 {
                 
                     flag = true;
                     
                 }
              }
           }
        }
           
        if(flag)
        {
            // Storage grows by 5 slots; the result is trimmed to exact length at the end.
            if(line_arr_indx >= lineCapacity){
                
                lineCapacity+=5;
                String lines2[] = new String[lineCapacity];
                
                int idx = retval.length;
                while((--idx) >= 0)
                    lines2[idx] = retval[idx];

                retval = lines2;
            }
          
            // True when no space was seen since the line start, so the line is cut at pos. With
            // 5-pixel glyphs, a 3-pixel space and maxWidth 20, "ab cd" overflows at 'd' (23); the
            // line breaks at the space as "ab" and carries 10.
            retindx = chkwdth <= indx2;
            if(retindx)
                chkwdth = pos;
            retval[line_arr_indx] = new String(str, indx2, chkwdth - indx2);
            
            if(retindx || newline)
            {
                indx2 = chkwdth;
                // A word cut at the overflow starts the new line with the character that overflowed.
                line_width = retindx && word_width != 0 ? charW : 0;
            } else { 
                indx2 = chkwdth + 1;
                line_width = word_width;
            }
            
            flag = false;
            newline = false;
            line_arr_indx++;

        }
        pos++;
        
    }
    
    String retval2[] = new String[line_arr_indx];
    int idx = line_arr_indx;
    while((--idx) >= 0) 
        retval2[idx] = retval[idx];
    return retval2;
   }
   
   public int measureWidth(String text)
   {
      return measureChars(text.toCharArray(), 0, text.length());
   }
   
   /**
    * For widths 5 and 6, "AB" gives 5 + 1 + 6 = 12: no gap follows spaces or the last character.
    */
   public int measureChars(char[] chars, int offset, int length)
   {
      int res = 0;
      for (int i = length; (--i) >= 0; offset++)
      {
            char c = chars[offset];
            res += charWidth(c);
            if ((c != ' ') && (i != 0))
                res++;
      }
      return res;
   }
   
   public int charWidth(char ch)
   {
      if (ch == ' ')
         return spaceWidth;
      int gi = findGlyphIndex(ch);
      if (gi == -1)
         return 0;
      return glyphWidths[gi];
   }

   /**
    * Scanning from the bucket's end makes a repeated character resolve to its later glyph.
    */
   private int findGlyphIndex(int ch)
   {
      int res = -1;
      int[] chars = glyphTable[ch & 15];
      for (int i = chars.length - 2; i >= 0; i -= 2)
         if (chars[i] == ch)
         {
             res = chars[i + 1];
             break;
         }
      return res;
   }
   
   public void drawText(Graphics g, String text, int x, int y, int align)
   {
      drawChars(g, text.toCharArray(), x, y, align);
   }
   
   /**
    * RIGHT beats HCENTER and BOTTOM beats VCENTER; 40-pixel text centred at x = 64 starts at 44.
    */
   public void drawChars(Graphics g, char[] chars, int x, int y,int align)
   {
      if ((align & alignMask) > 0)
      {
         int textWidth = measureChars(chars, 0, chars.length);
         if ((align & Graphics.RIGHT) > 0)
            x -= textWidth;
         else if ((align & Graphics.HCENTER) > 0)
            x -= textWidth / 2;
         if ((align & Graphics.BOTTOM) > 0)
            y -= lineHeight;
         else if ((align & Graphics.VCENTER) > 0)
            y -= lineHeight / 2;
      }
      drawGlyphs(g, chars, x, y);
   }
   
   private void drawGlyphs(Graphics g, char[] chars, int x, int y)
   {
       int nextX = x;
       int count = chars.length;
       int addY=0;
       for (int i = 0; i < count; i++)
      {
           char c = chars[i];
           if(charOffsets != null)
                 addY = charOffsets[i];
           if (c == ' ')
           {
               nextX += spaceWidth;
               continue;
           }
           int gi = findGlyphIndex(c);
           if (gi == -1)
               continue;
           int width = glyphWidths[gi];
           glyphSprite.setFrame(gi);
           glyphSprite.setPosition(nextX, y + addY);
           glyphSprite.paint(g);
           nextX += width + 1;
      }
   }
}
