/*
 * Collects lines for a text document and joins them with '\n' in toString. The width starts at 40
 * and can be taken from the fiscal module's text width or info width, so it should be set before
 * any line is added. Every add method except addUnlimit and addEmptyLine keeps its lines within
 * the width. addTrio is built on addDuo.
 */
package kasa;

import java.math.BigDecimal;
import java.util.ArrayList;

import library.TngUtilities;

/**
 * Builds a plain-text document line by line for printText on the fiscal printer. Lines are cut to
 * the width; addText wraps and addUnlimit passes its text unchanged.
 */
public class DokladBuilder
{
  private static final int DEFAULT_WIDTH = 40;

  private int width = DEFAULT_WIDTH;
  private final ArrayList<String> lines = new ArrayList<String>();

  /**
   * The width is changed only when the module reports a positive value, so a missing module keeps
   * the current width.
   */
  public void initializeWidthByFiskal()
  {
    if (KasaShare.fiskal!=null && KasaShare.fiskal.getTextWidth()>0)
    {
      width = KasaShare.fiskal.getTextWidth();
    }
  }

  public void initializeWidthByFiskalVoucherInfo()
  {
    if (KasaShare.fiskal!=null && KasaShare.fiskal.getInfoWidth()>0)
    {
      width = KasaShare.fiskal.getInfoWidth();
    }
  }

  public int getWidth()
  {
    return width;
  }

  public boolean isEmpty()
  {
    return lines.isEmpty();
  }

  private String cut(String s)
  {
    return s.length()>width ? s.substring(0, width) : s;
  }

  public void addLeft(String text)
  {
    if (text==null)
    {
      return;
    }
    for (String line : text.split("\n", -1))
    {
      lines.add(cut(line));
    }
  }

  public void addCenter(String text)
  {
    if (text==null)
    {
      return;
    }
    for (String line : text.split("\n", -1))
    {
      line = cut(line.trim());
      // For example, "TOTAL" at width 40 gives (40-5)/2 = 17 leading spaces. Odd leftovers round
      // down, so the line sits one place left of center.
      int pad = (width-line.length())/2;
      lines.add(TngUtilities.strPadRight("", pad)+line);
    }
  }

  /**
   * Wraps at spaces; a word longer than the width is split.
   */
  public void addText(String text)
  {
    if (text==null)
    {
      return;
    }
    for (String para : text.split("\n", -1))
    {
      StringBuilder line = new StringBuilder();
      // At width 10, "abcdefghijklmn xy" gives "abcdefghij" and then "klmn xy". Consecutive spaces
      // produce empty words, and each one adds a single space.
      for (String word : para.split(" "))
      {
        while (word.length()>width)
        {
          if (line.length()>0)
          {
            lines.add(line.toString());
            line.setLength(0);
          }
          lines.add(word.substring(0, width));
          word = word.substring(width);
        }
        if (line.length()>0 && line.length()+1+word.length()>width)
        {
          lines.add(line.toString());
          line.setLength(0);
        }
        if (line.length()>0)
        {
          line.append(' ');
        }
        line.append(word);
      }
      // Every paragraph ends by adding its current line, even an empty one, so an empty paragraph
      // becomes an empty line.
      lines.add(line.toString());
    }
  }

  /**
   * The right text is aligned to the right edge; the left one is cut when both do not fit.
   */
  public void addDuo(String left, String right)
  {
    left = TngUtilities.nullToEmpty(left);
    right = cut(TngUtilities.nullToEmpty(right));
    // One column is kept free between the two texts. For example, at width 40 with a 5-character
    // right text, the left text is cut to 34 characters and one space is put between them. When
    // the right text fills the whole width, the left text becomes empty.
    int space = width-right.length()-1;
    if (left.length()>space)
    {
      left = left.substring(0, Math.max(space, 0));
    }
    lines.add(left+spaces(width-left.length()-right.length())+right);
  }

  public void addDuo(String left, BigDecimal right)
  {
    addDuo(left, TngUtilities.numberToString(KasaUtilities.nullToZero(right), 2));
  }

  /**
   * The middle text ends at two thirds of the width, the right one at the right edge.
   */
  public void addTrio(String left, String middle, String right)
  {
    middle = TngUtilities.nullToEmpty(middle);
    right = TngUtilities.nullToEmpty(right);
    // At width 40 the right column is 13 wide and the middle column 14, so the middle text ends at
    // column 27. Long texts widen their column, and addDuo then cuts the combined text to the
    // width.
    int rightCol = Math.max(width/3, right.length()+1);
    String r = spaces(rightCol-right.length())+right;
    int midCol = Math.max(width-rightCol-width/3, middle.length()+1);
    String m = spaces(midCol-middle.length())+middle;
    addDuo(left, m+r);
  }

  public void addSeparator()
  {
    lines.add(repeat('-', width));
  }

  public void addEmptyLine()
  {
    lines.add("");
  }

  public void addUnlimit(String text)
  {
    if (text==null)
    {
      return;
    }
    for (String line : text.split("\n", -1))
    {
      lines.add(line);
    }
  }

  private static String spaces(int n)
  {
    return repeat(' ', n);
  }

  private static String repeat(char c, int n)
  {
    StringBuilder b = new StringBuilder();
    for (int i=0;i<n;i++)
    {
      b.append(c);
    }
    return b.toString();
  }

  @Override
  public String toString()
  {
    // There is no newline after the last line.
    return String.join("\n", lines);
  }
}
