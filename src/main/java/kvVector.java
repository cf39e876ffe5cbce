/*
 * Replays a line-based vector picture as an applet. init reads every line of the file named by the
 * PictFile parameter into m_DataVector. Each paint walks those lines in order and dispatches on
 * the first character of each line's first comma-separated token, drawing shapes, lines, images
 * and text into an offscreen Graphics2D, then copies that image to the screen. Drawing state such
 * as colors, modes, gradient, stroke and the clip stack lives in fields and carries from one
 * command to the next, so command order matters. Text is collected as slices between an 's' and an
 * 'e' command, laid out per paragraph in parallel Vectors indexed by slice, line or paragraph, and
 * drawn when 'e' arrives.
 */
import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fields carry state between the commands of one paint pass and, for settings paint does not reset
 * (colors, fill and line modes, gradient, stroke cache), from one pass to the next.
 */
public class kvVector extends Applet {
	private Thread m_pict = null;

	/**
	 * One String per line of the picture file, filled by getURL during init; commands that need
	 * extra data ('i', 'p', 'l', 'x') take the following elements from the same enumeration that
	 * paint is walking.
	 */
	private Vector m_DataVector = new Vector(500, 100);

	/**
	 * Fill color for plain, non-gradient shapes; when m_bIsTransparentFill is set no plain fill is
	 * painted.
	 */
	private Color m_FillColor = new Color(255, 255, 255);
	private boolean m_bIsTransparentFill = false;
	/**
	 * Edge color for shape outlines; when m_bIsTransparentEdge is set no outline is drawn.
	 */
	private Color m_EdgColor = new Color(0, 0, 0);
	private boolean m_bIsTransparentEdge = false;
	/**
	 * Fill mode from 't', or copied from the line mode by 'a'; the value 6 switches shape drawing
	 * to XOR mode against black.
	 */
	private int m_nFillMode = 0;
	private boolean m_bGradientFill = false;	// Gradient Fill flag.
	private Color m_GradientColor1 = new Color(255, 255, 255);		// Colors for Gradient Fill.
	private Color m_GradientColor2 = new Color(255, 255, 255);		// Colors for Gradient Fill.
	/**
	 * Type 0 runs the gradient across the whole shape; type 1 runs it from an edge to the centre
	 * and makes the paint cyclic, so it repeats beyond the centre.
	 */
	private int m_nGradientType = 0;		// Gradient Fill Type.
	/**
	 * Only 0, 90 and the sign of any other value are used; every other angle follows the box
	 * diagonal.
	 */
	private int m_nGradientRotateAngle = 0;	// Current Gradient Fill Rotation Angle.

	/**
	 * Line color, mode (6 means XOR) and the requested stroke type and width, all set by 'a'.
	 */
	private Color m_LineColor = new Color(0, 0, 0);
	private int m_nLineMode = 0;
	private int m_nLineType = 0;
	private int m_nLineSize = 1;
	/**
	 * Stroke type and width last applied to m_OffScrGr. 'l' rebuilds the BasicStroke only when the
	 * requested pair differs. The initial 0 and 1 match the requested defaults, so the
	 * Graphics2D's own stroke stays in use until a different pair is requested.
	 */
	private int m_nCurrLineType = 0;
	private int m_nCurrLineSize = 1;
	private int m_nCurrDrawMode = 0;			// Mode of the current drawing object (6 is Xor).

	/**
	 * Distinct fonts used in the text block; slices refer to them by index. m_nSlicesFontStyle
	 * runs parallel to this list and holds each font's raw style bits, so the two are added and
	 * cleared together.
	 */
	private Vector m_ParFonts = new Vector(10, 10);
	/**
	 * Distinct colors used in the text block, referenced by index from m_nSlicesColorIdx.
	 */
	private Vector m_SlicesColor = new Vector(10, 10);
	/**
	 * Per-slice parallel vectors. A slice is a run of text in one font and color, and index i
	 * means the same slice in each vector. X is relative to the start of its line or paragraph. Y
	 * is added below the paragraph's position and changes only when wrapping moves a slice to a
	 * lower line.
	 */
	private Vector m_nSlicesWidths = new Vector(10, 10);
	private Vector m_nSlicesHeights = new Vector(10, 10);
	private Vector m_nSlicesXpos = new Vector(10, 10);
	private Vector m_nSlicesYpos = new Vector(10, 10);
	private Vector m_nSlicesFontIdx = new Vector(10, 10);
	private Vector m_nSlicesColorIdx = new Vector(10, 10);
	/**
	 * Indexed by font index, not by slice index.
	 */
	private Vector m_nSlicesFontStyle = new Vector(10, 10);
	/**
	 * Slice text; m_nSlicesCount tells how many entries are in use.
	 */
	private Vector m_Slices = new Vector(10, 10);

	/**
	 * Text rectangle from the 's' command. A zero width or height makes 'e' use
	 * DisplayTextStringPrim instead of the paragraph layout.
	 */
	private int m_ntRectX; // New Text String Command
	private int m_ntRectY;
	private int m_ntRectWidth;
	private int m_ntRectHeight;
	/**
	 * Number of slices stored so far in the current text block.
	 */
	private int m_nSlicesCount;
	/**
	 * Index of the first slice of the paragraph still open. It becomes m_nSlicesCount when 'y'
	 * closes a paragraph, and 's' resets it to 0.
	 */
	private int m_nPrevSlicesCount;
	/**
	 * Indices into m_ParFonts and m_SlicesColor set by the last GetTextCharAtts call and stamped
	 * on each new slice.
	 */
	private int m_nCurrFontIdx;
	private int m_nCurrColorIdx;
	/**
	 * Given by 's' in tenths of a degree, since DisplayTextStringPrim treats 3600 as a full turn.
	 */
	private int m_nRotationDegree;				// Rotation Degree of the Text String 

	/**
	 * Per paragraph, the cumulative number of wrapped lines up to and including that paragraph, so
	 * entry p−1 is the index of paragraph p's first line.
	 */
	private Vector m_nNumOfLines = new Vector(10, 10);
	/**
	 * 1 while the open paragraph is on its first line; it selects the first indent rather than the
	 * left indent when the line width is computed.
	 */
	private int m_nLineNumberInPar = 1;
	/**
	 * Per wrapped line: first and last slice index (inclusive), total width and aligned X. They
	 * are created on the first wrap and are only emptied, never discarded, by 's'.
	 */
	private Vector m_LineFirstSlice = null;
	private Vector m_LineLastSlice = null;
	private Vector m_nLineWidth = null;
	private Vector m_nLineXpos = null;

	/**
	 * The raw 'g' and 'c' lines last seen. They are replayed, after the command letter is skipped,
	 * to give a paragraph attributes when none were sent for it.
	 */
	private String m_cszParaAtts = "";
	private String m_cszCharAtts = "";
	/**
	 * Wrap mode from the optional last 'g' token: 0 turns wrapping off, 1 breaks at any character,
	 * and any other value breaks at spaces. It is a single field, so it carries over to later
	 * paragraphs.
	 */
	private int m_nParaWrap = 2;

	/**
	 * Paragraph attributes, one entry per paragraph number, written by GetTextParaAtts. The size
	 * of m_nAlignment also shows whether the open paragraph has attributes yet. A unit of 0 makes
	 * the matching value a percentage of the paragraph's tallest line; any other unit uses the
	 * value as is.
	 */
	private Vector m_nAlignment = new Vector(10, 10);
	private Vector m_nFirstIndent = new Vector(10, 10);
	private Vector m_nLeftIndent = new Vector(10, 10);
	private Vector m_nRightIndent = new Vector(10, 10);
	private Vector m_nLineSpacing = new Vector(10, 10);
	private Vector m_nLineSpcUnit = new Vector(10, 10);
	private Vector m_nParSpaceAfter = new Vector(10, 10);
	private Vector m_nParSpcAUnit = new Vector(10, 10);
	private Vector m_nParSpaceBefore = new Vector(10, 10);
	private Vector m_nParSpcBUnit = new Vector(10, 10);
	/**
	 * Layout results per paragraph: height added by wrapping and spacing, Y offset from the top of
	 * the text rectangle, and X for unwrapped paragraphs.
	 */
	private Vector m_nParagraphHeight = new Vector(10, 10);
	private Vector m_nParagraphYpos = new Vector(10, 10);
	private Vector m_nParagraphXpos = new Vector(10, 10);
	/**
	 * For a wrapped paragraph (wrap state 1) these hold a range of line indices; for an unwrapped
	 * one (state 0) they hold a range of slice indices. Both ranges exclude the last value.
	 */
	private Vector m_nParFirstItem = new Vector(10, 10);
	private Vector m_nParLastItem = new Vector(10, 10);
	private Vector m_nParWrapState = new Vector(10, 10);

	/**
	 * In DisplayTextString 0 means top, 1 centre and 2 bottom; DisplayTextStringPrim maps the same
	 * value differently.
	 */
	private int m_nVerticalAlign;
	/**
	 * Sum of the spacing and line heights added for the block, used to align the block vertically.
	 */
	private int m_nTextBlockHeight;
	/**
	 * Running width of the open paragraph's slices. It gives each new slice its X and is compared
	 * with the available width to decide whether to wrap.
	 */
	private int m_nTotalWidth;
	/**
	 * Per paragraph, the tallest font height seen so far; percentage spacing is computed from it.
	 */
	private Vector m_nMaxHeightInLine = new Vector(10, 10);

	/**
	 * Index of the open paragraph; 'e' resets it to 0 after drawing.
	 */
	private int m_nParNumber;
	/**
	 * Rectangle from 'k', applied only to the next 'e' and then dropped.
	 */
	private int m_nTextClipX;
	private int m_nTextClipY;
	private int m_nTextClipWidth;
	private int m_nTextClipHeight;
	private boolean m_bClipText = false;			// If true, start new text clipping.

	private Shape m_ClipShapeCurrent;				// Current graph:Shape cliper for Text.
	/**
	 * paint pushes the full-applet clip first; 'q' mode 2 pushes the current clip before
	 * intersecting, and mode 0 pops it.
	 */
	private Vector m_ClipShapeStack = new Vector(5, 5);			// Stack of graph:Shape clipers for Text

	private boolean m_bIntersectClipShape;			// If true, use the next created graph:Shape as clip for text
	private boolean m_bIntersectClipShape_Shape;	// If true, use the next created graph:Shape as clip for graph:Shape

	/**
	 * Minimum width of a bullet slice, from the optional last token of 'b'.
	 */
	private int m_nBulletIndent;

	/**
	 * MediaTracker ID for the next image; 0 also means the tracker has not been created yet.
	 */
	private int m_nPictID;

	/**
	 * Offscreen buffer sized to the applet at init. Every command draws here, and paint copies the
	 * buffer to the screen at the end.
	 */
	private Image m_OffScrImg;
	private Graphics2D m_OffScrGr;
	
	private String m_PictFile = "";   // Parameter "PictFile"
	private MediaTracker m_imageTracker;

	final private String PARAM_PictFile = "PictFile";

	public String getAppletInfo() {
		return "Name: kvVector\r\n" +
			"Copyright: Example Software Inc.\r\n";
	}
	public String[][] getParameterInfo() {
		String[][] info =
			{
				{ PARAM_PictFile,         "String",     "Parameter description"  }, 
			};
		return info;
	}

	/**
	 * Loads the picture data once and creates the offscreen buffer, which keeps the applet's size
	 * from this moment on.
	 */
	public void init() 
	{
		m_nPictID = 0;

		// Without a PictFile parameter the name stays empty, and for a non-http code base getURL
		// reports that it has nothing to read.
		String s = getParameter(PARAM_PictFile);
		if (s != null) 
		{
			m_PictFile = s;       
		}
		getURL(m_DataVector, m_PictFile);

		// Created after the data is read; paint relies on m_OffScrGr being set here.
		m_OffScrImg = createImage(this.getWidth(), this.getHeight());
		m_OffScrGr = (Graphics2D)m_OffScrImg.getGraphics();
	}
	public void destroy() 
	{
	}

	/**
	 * Reads font name, size, style bits and red, green and blue from a tokenizer already past the
	 * command letter, and makes them current, reusing an equal color or font entry when one
	 * exists. Bit 0x02 means bold and 0x04 italic. The raw bits are also kept, because bits 8, 16,
	 * 32 and 64 (underline, strike-through, superscript, subscript) are applied only when drawing.
	 */
	private void GetTextCharAtts(StringTokenizer tokenaizer, Graphics2D g2)
	{
		String s1;
		String cszFontFullName;
		int nFontSize, nFontStyle;
		int nRed = 0, nGreen = 0, nBlue = 0;
		Font NewFont;
		Color FontColor;

		boolean bFound = false;

		s1 = tokenaizer.nextToken();
		cszFontFullName = s1;

		s1 = tokenaizer.nextToken();
		nFontSize = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		short nSlicesFontStyle = Short.parseShort(s1);
		nFontStyle = nSlicesFontStyle;

		s1 = tokenaizer.nextToken();
		nRed = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		nGreen = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		nBlue = Integer.parseInt(s1);

		// Example: bits 0x06 give BOLD|ITALIC, 0x04 gives ITALIC, and 0x01 or 0 give PLAIN.
		if ((nFontStyle & 0x02) > 0 && (nFontStyle & 0x04) > 0)
			nFontStyle = Font.BOLD | Font.ITALIC;
		else
			if ((nFontStyle & 0x02) > 0)
				nFontStyle = Font.BOLD;
			else 
				if ((nFontStyle & 0x04) > 0)
					nFontStyle = Font.ITALIC;
				else 
					nFontStyle = Font.PLAIN;

		/*
		 * Remember important char's attributes
		 */

		/**********Color**************/

		int nColorIdx = 0, nCount = 0;

		// A linear search keeps the palette free of duplicates, so equal colors share one index.
		nCount = m_SlicesColor.size();
		FontColor = new Color(nRed, nGreen, nBlue);
		for(nColorIdx = 0 ; nColorIdx < nCount ; nColorIdx ++)
		{
			if(((Color)m_SlicesColor.elementAt(nColorIdx)).equals(FontColor))
			{
				m_nCurrColorIdx = nColorIdx;
				bFound = true;
				break;
			}
		}
		if(!bFound)
		{
			m_SlicesColor.addElement(FontColor);
			m_nCurrColorIdx = nCount;
		}

		/****************Font**********************/

		int nFontCount = 0;
		bFound = false;

		nFontCount = m_ParFonts.size();
		NewFont = new Font(cszFontFullName, nFontStyle, nFontSize);

		// A match needs an equal Font and equal raw bits. Fonts that differ only in underline or
		// other drawing-time bits are equal as Fonts, so without the bit check they would share
		// one entry and lose that difference.
		for(nFontCount = 0 ; nFontCount < m_ParFonts.size() ; nFontCount ++)
		{
			Font oldFont = (Font) m_ParFonts.elementAt(nFontCount);
			short OldFontStyle = (Short) m_nSlicesFontStyle.elementAt(nFontCount);

			if (oldFont.equals(NewFont) && OldFontStyle == nSlicesFontStyle)
			{
				m_nCurrFontIdx = nFontCount;
				bFound = true;
				break;
			}
		}

		if(!bFound)
		{
			int nHeight;
			Integer HeightInLine;
			Short SliceFontStyle = new Short(nSlicesFontStyle);
			m_ParFonts.addElement(NewFont); 
			m_nSlicesFontStyle.addElement(SliceFontStyle);

			// When the search fails, the loop counter ends equal to the list size before the add,
			// which is the new font's index.
			m_nCurrFontIdx = nFontCount;

			FontMetrics metrics = g2.getFontMetrics(NewFont);
			nHeight = metrics.getHeight();

			HeightInLine = new Integer(nHeight);

			// Only a newly registered font raises the paragraph's tallest height here; SaveTextStr
			// measures every slice again. Appending assumes the vector holds exactly one entry for
			// each earlier paragraph.
			if(m_nMaxHeightInLine.size() > m_nParNumber)
			{
				if(nHeight > (( Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue())
					m_nMaxHeightInLine.setElementAt(HeightInLine, m_nParNumber);
			}
			else
				m_nMaxHeightInLine.addElement(HeightInLine);
		}
	}

	/**
	 * Reads ten values in order (alignment; left, right and first indent; space-before unit and
	 * value; space-after unit and value; line-spacing unit and value) plus an optional wrap mode.
	 * Each value is stored at index m_nParNumber, either overwriting an existing entry or
	 * appending one.
	 */
	private void GetTextParaAtts(StringTokenizer s)
	{  	
		Integer ParaAtts;
		String s1;
		int nLineSpacing;

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nAlignment.size() > m_nParNumber)
			m_nAlignment.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nAlignment.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nLeftIndent.size() > m_nParNumber)
			m_nLeftIndent.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nLeftIndent.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nRightIndent.size() > m_nParNumber)
			m_nRightIndent.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nRightIndent.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nFirstIndent.size() > m_nParNumber)
			m_nFirstIndent.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nFirstIndent.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nParSpcBUnit.size() > m_nParNumber)
			m_nParSpcBUnit.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nParSpcBUnit.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nParSpaceBefore.size() > m_nParNumber)
			m_nParSpaceBefore.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nParSpaceBefore.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nParSpcAUnit.size() > m_nParNumber)
			m_nParSpcAUnit.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nParSpcAUnit.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nParSpaceAfter.size() > m_nParNumber)
			m_nParSpaceAfter.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nParSpaceAfter.addElement(ParaAtts);

		s1 = s.nextToken();
		ParaAtts = new Integer(s1);

		if(m_nLineSpcUnit.size() > m_nParNumber)
			m_nLineSpcUnit.setElementAt(ParaAtts, m_nParNumber);
		else
			m_nLineSpcUnit.addElement(ParaAtts);

		s1 = s.nextToken();
		nLineSpacing = Integer.parseInt(s1);
		// When the entry is appended, a zero spacing is stored as 100; with unit 0 that is 100% of
		// the tallest line.
		if(nLineSpacing == 0)
			nLineSpacing = 100;

		if(m_nLineSpacing.size() > m_nParNumber)
			m_nLineSpacing.setElementAt(new Integer(s1), m_nParNumber);
		else
			m_nLineSpacing.addElement(new Integer(nLineSpacing));

		if(s.hasMoreTokens())      
		{                        // Paragraph wrapping is optional in the vector file
			s1 = s.nextToken();
			m_nParaWrap = Integer.parseInt(s1);
		}
	}

	/**
	 * Appends one slice to the open paragraph, measured in the current font and placed at the
	 * paragraph's running width, so slices sit side by side until wrapping moves them. Example:
	 * slices 12 and 14 wide get X 0 and 12, leaving m_nTotalWidth at 26.
	 */
	private void SaveTextStr(String cszString, boolean bIsBullet, Graphics2D g2) 			
	{                  // bIsBullet - is it a bullet item. 
		Integer HeightInLine;
		Font CurrentFont;

		// If no 'g' has given this paragraph attributes, the last 'g' and 'c' lines are replayed.
		// This keeps every per-paragraph vector at least m_nParNumber+1 long before layout reads
		// it.
		while (m_nAlignment.size() <= m_nParNumber)
		{
			StringTokenizer sa = new StringTokenizer(m_cszParaAtts, ",");
			sa.nextToken();
			GetTextParaAtts(sa);

			sa = new StringTokenizer(m_cszCharAtts, ",");
			sa.nextToken();
			GetTextCharAtts(sa, g2);
		}

		CurrentFont = (Font) m_ParFonts.elementAt(m_nCurrFontIdx);

		g2.setFont(CurrentFont);
		FontMetrics metrics = g2.getFontMetrics(CurrentFont);

		int slicewidth = metrics.stringWidth(cszString); 
		// A bullet slice is widened to the bullet indent, so the text after it starts at that
		// indent.
		if(bIsBullet)
			if(m_nBulletIndent > slicewidth)
				slicewidth = m_nBulletIndent;

		m_nSlicesWidths.addElement(new Integer(slicewidth));
		m_nSlicesXpos.addElement(new Integer(m_nTotalWidth));
		m_nSlicesFontIdx.addElement(new Integer(m_nCurrFontIdx));
		m_nSlicesColorIdx.addElement(new Integer(m_nCurrColorIdx));

		m_nTotalWidth += slicewidth;

		// Y starts at 0; only the wrapping code moves slices down.
		m_nSlicesYpos.addElement(new Integer(0));

		int y;
		y = metrics.getHeight();

		HeightInLine = new Integer(y);
		if(m_nMaxHeightInLine.size() > m_nParNumber)
		{
			if(y > (( Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue())
				m_nMaxHeightInLine.setElementAt(HeightInLine, m_nParNumber);
		}
		else
			m_nMaxHeightInLine.addElement(HeightInLine);

		m_nSlicesHeights.addElement(new Integer(y));

		m_Slices.addElement(cszString);
		m_nSlicesCount ++;
	}

	/**
	 * Opens a gap at nSliceIdx+1 by copying every later slice one index up. The copies move onto
	 * the next line: X drops by nXofNewLine and Y grows by one line spacing. Slice nSliceIdx then
	 * gets the width of cszSlice, and the new slice gets X 0 and width nNewLineXsize. The caller
	 * raises m_nSlicesCount first, so the first copy targets the old vector size and is appended.
	 */
	private void ShiftRightSlicesInfo(int nSliceIdx, String cszSlice, int nXofNewLine, int nNewLineXsize, Graphics2D g2)
	{
		Integer SliceInfo;
		Integer SliceHeight;
		Integer NewLineHeight;
		int i, nLineSpacing;

		FontMetrics fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(m_nCurrFontIdx));

		// Line spacing in pixels. With unit 0 it is a percentage of the tallest line, so 120 and a
		// height of 15 give 18; otherwise the value is used as is.
		if(((Integer)m_nLineSpcUnit.elementAt(m_nParNumber)).intValue() == 0)         // %
			nLineSpacing = ((( Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue() * 
					(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue()) ) / 100;
		else
			nLineSpacing = ((Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue();

		// Copies run from the top index down, so no slice is overwritten before it has been
		// copied.
		for(i = m_nSlicesCount - 2 ; i >= nSliceIdx ; i --)
		{
			int nX;

			nX = ((Integer)m_nSlicesXpos.elementAt(i)).intValue() - nXofNewLine;

			SliceInfo = new Integer(nX);

			if(m_nSlicesXpos.size() > i + 1)
				m_nSlicesXpos.setElementAt(SliceInfo, i + 1);
			else
				m_nSlicesXpos.addElement(SliceInfo);

			int nY;

			nY = ((Integer)m_nSlicesYpos.elementAt(i)).intValue() + nLineSpacing;
			SliceInfo = new Integer(nY);

			if(m_nSlicesYpos.size() > i + 1)
				m_nSlicesYpos.setElementAt(SliceInfo, i + 1);
			else
				m_nSlicesYpos.addElement(SliceInfo);

			Integer tmpSlice = (Integer)m_nSlicesWidths.elementAt(i);

			if(m_nSlicesWidths.size() > i + 1)
				m_nSlicesWidths.setElementAt(tmpSlice, i + 1);
			else
				m_nSlicesWidths.addElement(tmpSlice);

			tmpSlice = (Integer)m_nSlicesHeights.elementAt(i);

			if(m_nSlicesHeights.size() > i + 1)
				m_nSlicesHeights.setElementAt(tmpSlice, i + 1);
			else
				m_nSlicesHeights.addElement(tmpSlice);

			tmpSlice = (Integer)m_nSlicesFontIdx.elementAt(i);

			if(m_nSlicesFontIdx.size() > i + 1)
				m_nSlicesFontIdx.setElementAt(tmpSlice, i + 1);
			else
				m_nSlicesFontIdx.addElement(tmpSlice);

			tmpSlice = (Integer)m_nSlicesColorIdx.elementAt(i);

			if(m_nSlicesColorIdx.size() > i + 1)
				m_nSlicesColorIdx.setElementAt(tmpSlice, i + 1);
			else
				m_nSlicesColorIdx.addElement(tmpSlice);

			String tmpText = (String)m_Slices.elementAt(i);

			if(m_Slices.size() > i + 1)
				m_Slices.setElementAt(tmpText, i + 1);
			else
				m_Slices.addElement(tmpText);


		}

		// If this paragraph consists of only ONE line then increase 
		// paragraph height by the given line spacing

		if(m_nLineNumberInPar == 1)
		{
			if(nLineSpacing > 0)
			{
				NewLineHeight = new Integer(nLineSpacing);

				for(int ic = m_nPrevSlicesCount ;  ic < m_nSlicesCount ; ic ++)
				{
					SliceHeight = new Integer(((Integer)m_nSlicesYpos.elementAt(ic)).intValue()
							+ NewLineHeight.intValue());
					m_nSlicesYpos.setElementAt(SliceHeight, ic);
				}

				if(m_nParagraphHeight.size() > m_nParNumber)
				{
					int nNewParHeight = ((Integer)m_nParagraphHeight.elementAt(m_nParNumber)).intValue() + nLineSpacing;

					m_nParagraphHeight.setElementAt(new Integer(nNewParHeight), m_nParNumber);
				}
				else
					m_nParagraphHeight.addElement(new Integer(nLineSpacing));

				m_nTextBlockHeight += nLineSpacing;
				m_nLineNumberInPar ++;
			}

		}

		int width;

		fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(m_nCurrFontIdx));

		width = fontmetrics.stringWidth(cszSlice);

		// The widths are set after the copy loop, because that loop copied slice nSliceIdx's old
		// width into the new slice.
		SliceInfo = new Integer(width);
		m_nSlicesWidths.setElementAt(SliceInfo, nSliceIdx);

		SliceInfo = new Integer(0);
		m_nSlicesXpos.setElementAt(SliceInfo, nSliceIdx + 1);

		SliceInfo = new Integer(nNewLineXsize);
		m_nSlicesWidths.setElementAt(SliceInfo, nSliceIdx + 1);

		// Each split adds one line spacing to the paragraph height and to the block height.
		if(m_nParagraphHeight.size() > m_nParNumber)
		{
			int nNewParHeight = ((Integer)m_nParagraphHeight.elementAt(m_nParNumber)).intValue() + nLineSpacing;
			NewLineHeight = new Integer(nNewParHeight);
			m_nParagraphHeight.setElementAt(NewLineHeight, m_nParNumber);
		}
		else
			m_nParagraphHeight.addElement(new Integer(nLineSpacing));

		m_nTextBlockHeight += nLineSpacing;
	}

	/**
	 * Appends a line covering slices nSliceFrom to nSliceTo inclusive, with the sum of their
	 * widths, and counts it in the open paragraph's cumulative line total. The line vectors and
	 * the paragraph's m_nNumOfLines entry must already exist; DoTextWrapping creates both.
	 * DivideSlice may later replace the width and last slice once the last slice is split.
	 */
	private void FillLinesInfo(int nSliceFrom, int nSliceTo)
	{
		Integer SliceFrom = new Integer(nSliceFrom);
		Integer SliceTo = new Integer(nSliceTo);
		int nLineWidth = 0;

		m_LineFirstSlice.addElement(SliceFrom);
		m_LineLastSlice.addElement(SliceTo);

		for(int i = nSliceFrom ; i <= nSliceTo ; i ++)
			nLineWidth += ((Integer)m_nSlicesWidths.elementAt(i)).intValue();

		Integer LineWidth = new Integer(nLineWidth);
		m_nLineWidth.addElement(LineWidth);

		nLineWidth = ((Integer)m_nNumOfLines.elementAt(m_nParNumber)).intValue() + 1;
		m_nNumOfLines.setElementAt(new Integer(nLineWidth), m_nParNumber);
	}

	/**
	 * Splits slice nCurrentSlice so the part that fits between nXofCurrentSlice and nBoxRight
	 * stays on the current line and the rest moves to new lines. New slices are inserted through
	 * ShiftRightSlicesInfo and counted in m_nSlicesCount. A segment is a word plus its trailing
	 * spaces in space mode, or the longest fitting prefix in character mode (m_nParaWrap 1).
	 * Returns the width the last piece takes on its new line, which becomes the caller's running
	 * line width.
	 */
	private int DivideSlice(int nXofCurrentSlice, int nCurrentSlice, int nBoxRight, Graphics2D g2)
	{
		int ntWidth = 0, nSegmentSize = 0;

		int nSegmentStart = 0, nSegmentEnd = 0;
		int nCharsWidth = 0;
		StringBuffer cszWholeSlice = new StringBuffer();

		cszWholeSlice.append((String)m_Slices.elementAt(nCurrentSlice));

		int nStringLen = cszWholeSlice.length();
		// chars is a scratch buffer as long as the slice; ntWidth keeps that length so the buffer
		// can be cleared.
		char chars[] = new char[ntWidth = nStringLen];

		while(nXofCurrentSlice <= nBoxRight && nSegmentEnd < nStringLen )
		{
			// In space mode the segment end first moves to the next space, so a segment holds one
			// word.
			if(m_nParaWrap != 1)
			{
				while(nSegmentEnd < nStringLen &&
						cszWholeSlice.charAt(nSegmentEnd) != ' ')
					nSegmentEnd ++;   //find the next space char.

			}

			// A single space at the very end is taken into the last segment instead of being left
			// as an empty remainder.
			if(nSegmentEnd < nStringLen && cszWholeSlice.charAt(nSegmentEnd) == ' ' &&
					nSegmentEnd + 1 == nStringLen )
				nSegmentEnd ++;

			// The first segment already reaches the end, so the slice has no break point and moves
			// whole to the next line. The current line ends at the previous slice, and this slice
			// and all later ones shift left by the current X and down by one line spacing.
			if(nSegmentEnd == nStringLen && nSegmentStart == 0)
			{
				String cszSlice = cszWholeSlice.toString();
				Integer SliceFontIdx = (Integer)m_nSlicesFontIdx.elementAt(nCurrentSlice);
				FontMetrics fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(SliceFontIdx.intValue()));

				nCharsWidth = fontmetrics.stringWidth(cszSlice);
				Integer XPos = new Integer(nXofCurrentSlice);
				Integer SliceInfo = new Integer(nCurrentSlice - 1);
				// m_nNumOfLines holds the cumulative count, so count−1 indexes the line
				// FillLinesInfo just recorded.
				m_nLineWidth.setElementAt(XPos, ((Integer)m_nNumOfLines.elementAt(m_nParNumber)).intValue() - 1);
				m_LineLastSlice.setElementAt(SliceInfo, ((Integer)m_nNumOfLines.elementAt(m_nParNumber)).intValue() - 1);

				int newLineHeight;

				if(((Integer)m_nLineSpcUnit.elementAt(m_nParNumber)).intValue() == 0)         // %
					newLineHeight = ((( Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue() * 
							(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue()) ) / 100;
				else
					newLineHeight = ((Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue();

				for(int i = m_nSlicesCount - 1 ; i >= nCurrentSlice ; i --)
				{
					int nX;

					nX = ((Integer)m_nSlicesXpos.elementAt(i)).intValue() - nXofCurrentSlice;

					SliceInfo = new Integer(nX);
					m_nSlicesXpos.setElementAt(SliceInfo, i);

					int nY;

					nY = ((Integer)m_nSlicesYpos.elementAt(i)).intValue() + newLineHeight;
					SliceInfo = new Integer(nY);

					m_nSlicesYpos.setElementAt(SliceInfo, i);
				}

				m_nSlicesXpos.setElementAt(new Integer(0), nCurrentSlice);

				if(m_nParagraphHeight.size() > m_nParNumber)
				{
					int nNewParHeight = ((Integer)m_nParagraphHeight.elementAt(m_nParNumber)).intValue() + newLineHeight;
					m_nParagraphHeight.setElementAt(new Integer(nNewParHeight), m_nParNumber);
				}
				else
					m_nParagraphHeight.addElement(new Integer(newLineHeight));

				m_nTextBlockHeight += newLineHeight;

				return nCharsWidth;
			}



			int i;
			for(i = 0 ; i < ntWidth ; i ++)
				chars[i] = 0;

			FontMetrics fontmetrics;
			if(m_nParaWrap == 1)
			{
				cszWholeSlice.getChars(nSegmentStart, nSegmentEnd, chars, 0);
				Integer SliceFontIdx = (Integer)m_nSlicesFontIdx.elementAt(nCurrentSlice);
				fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(SliceFontIdx.intValue()));

				int nendCharIndex;

				// Character mode tries ever shorter prefixes from the segment start until one
				// fits. Example: with 30 pixels left and characters 8 wide, a 3-character prefix
				// (24) is the first that fits.
				for(nendCharIndex = nStringLen; nendCharIndex > nSegmentStart; nendCharIndex --)
				{
					cszWholeSlice.getChars(nSegmentStart, nendCharIndex, chars, 0);
					SliceFontIdx = (Integer)m_nSlicesFontIdx.elementAt(nCurrentSlice);
					fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(SliceFontIdx.intValue()));
					nSegmentSize = fontmetrics.charsWidth(chars, 0, nendCharIndex - nSegmentStart);

					if(nXofCurrentSlice + nSegmentSize <= nBoxRight)
					{
						nSegmentEnd = nendCharIndex;
						break;
					}
				}
			}
			else
			{
				// In space mode the segment also takes the spaces after the word, so a line ends
				// with its trailing blanks.
				if(m_nParaWrap != 1)
				{
					while(nSegmentEnd < nStringLen &&
							cszWholeSlice.charAt(nSegmentEnd) == ' ')
						nSegmentEnd ++;   //find the next non-space char.
				}

				cszWholeSlice.getChars(nSegmentStart, nSegmentEnd, chars, 0);

				Integer SliceFontIdx = (Integer)m_nSlicesFontIdx.elementAt(nCurrentSlice);
				fontmetrics = g2.getFontMetrics((Font) m_ParFonts.elementAt(SliceFontIdx.intValue()));
				nSegmentSize = fontmetrics.charsWidth(chars, 0, nSegmentEnd - nSegmentStart);
			}

			if(nXofCurrentSlice + nSegmentSize > nBoxRight)    // no space to start
			{
				// A one-character first segment that does not fit is skipped, and the loop tries
				// the next segment.
				if(nXofCurrentSlice + nSegmentSize > nBoxRight &&
						nSegmentEnd == 1)
				{
					nSegmentStart = nSegmentEnd;
					continue;
				}

				if(nXofCurrentSlice == 0 && nSegmentStart == 0)// first segment in the slice
				{
					// Placing an oversized first segment anyway makes progress; otherwise a word
					// wider than the line would never be split off.
					nXofCurrentSlice += nSegmentSize;
					nSegmentStart = nSegmentEnd;
				}

				// The part before nSegmentStart stays on the current line; the part from
				// nSegmentStart to the end is measured as the new slice.
				cszWholeSlice.getChars(0, nSegmentStart, chars, 0);
				String cszWholeSliceShort = new String(chars, 0, nSegmentStart);
				// Counted before the shift, so ShiftRightSlicesInfo copies up to the new last
				// index.
				m_nSlicesCount ++;
				cszWholeSlice.getChars(nSegmentStart, nStringLen, chars, 0);

				int nWholeStringWidth = fontmetrics.charsWidth(chars, 0, nStringLen - nSegmentStart);

				Integer nLineWidth = new Integer(nXofCurrentSlice);
				m_nLineWidth.setElementAt(nLineWidth, ((Integer)m_nNumOfLines.elementAt(m_nParNumber)).intValue() - 1);

				ShiftRightSlicesInfo(nCurrentSlice, cszWholeSliceShort, nXofCurrentSlice, nWholeStringWidth, g2);

				m_Slices.setElementAt(cszWholeSliceShort, nCurrentSlice);

				nCurrentSlice ++;

				// The paragraph's tallest height restarts from this slice's font for the new line,
				// or from 0 when nothing moved.
				if(nWholeStringWidth > 0)
					m_nMaxHeightInLine.setElementAt(new Integer(fontmetrics.getHeight()), m_nParNumber);
				else
					m_nMaxHeightInLine.setElementAt(new Integer(0), m_nParNumber);

				// A remainder wider than the whole box is cut again. The buffer is replaced by the
				// remainder, positions restart at 0, and a line holding only this slice is
				// recorded before the loop continues.
				if(nWholeStringWidth > nBoxRight)   // The Slice is too long
				{               
					if(nSegmentStart > 0)
					{
						cszWholeSlice.setLength(0);
						nStringLen -= nSegmentStart;
						cszWholeSlice.append(chars, 0, nStringLen);
					}
					nXofCurrentSlice = nSegmentStart = nSegmentEnd = 0;

					FillLinesInfo(nCurrentSlice, nCurrentSlice);
				}
				else                    // The Slice was saved, just locate its y-pos
				{
					// Otherwise the remainder fits on the new line, so it becomes the new slice's
					// text and its width is returned.
					if(nSegmentStart > 0)
					{
						String cszSliceEnd = new String(chars, 0, nStringLen - nSegmentStart);
						m_Slices.setElementAt(cszSliceEnd, nCurrentSlice);
					}
					return nWholeStringWidth;
				}
			}
			else                            // space is enough, store position, go next
			{
				nXofCurrentSlice += nSegmentSize;
				nSegmentStart = nSegmentEnd;
			}
		}

		return nCharsWidth;
	}  

	/**
	 * Assigns the open paragraph's slices, from m_nPrevSlicesCount on, to lines that fit the
	 * available width, and calls DivideSlice where a line overflows. The first line's width
	 * subtracts the first indent and later lines subtract the left indent, both along with the
	 * right indent. A taller slice that still fits pushes the current line down, so the spacing
	 * follows the new tallest height.
	 */
	private void DoTextWrapping(Graphics2D g2)
	{

		int i, j, nLineWidth = 0, nWidth = 0, nHeight;
		int nFisrtSliceInLine, nLineSpacing;
		int nSliceHeight;    // height of the Slice
		int nParHeight;      // height of the highest slice before wrapping, restored if nothing was measured

		nFisrtSliceInLine = m_nPrevSlicesCount;
		nParHeight = (( Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue();

		// Starting at 0 lets the loop find the tallest slice of each line anew.
		if(m_nMaxHeightInLine.size() > m_nParNumber)
			m_nMaxHeightInLine.setElementAt(new Integer(0), m_nParNumber);
		else
			m_nMaxHeightInLine.addElement(new Integer(0));

		// Adds this paragraph's entry to the cumulative line count, starting from the previous
		// paragraph's total.
		if(m_nNumOfLines.isEmpty())
			m_nNumOfLines.addElement(new Integer(0));
		else
			m_nNumOfLines.addElement(m_nNumOfLines.lastElement());

		for(i = m_nPrevSlicesCount ; i < m_nSlicesCount ; i ++)
		{                   // calculate its y-pos

			int nBoxWidth;

			if(m_nLineNumberInPar == 1)
				nBoxWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
				((Integer)m_nFirstIndent.elementAt(m_nParNumber)).intValue();
			else
				nBoxWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
				((Integer)m_nLeftIndent.elementAt(m_nParNumber)).intValue();

			nSliceHeight = (( Integer)m_nSlicesHeights.elementAt(i)).intValue();
			nHeight = (( Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue();
			if(nSliceHeight > nHeight)
				m_nMaxHeightInLine.setElementAt(new Integer(nSliceHeight), m_nParNumber);

			nWidth = (( Integer)m_nSlicesWidths.elementAt(i)).intValue();
			// This branch handles a fitting slice that is taller than the line so far, unless it
			// is the first one measured. The line moves down so it keeps one line spacing from the
			// previous line's first slice, or from the paragraph top on the first line.
			if(nLineWidth + nWidth <= nBoxWidth && 
					nHeight < nSliceHeight && nHeight > 0)
			{
				int nShiftY = 0;

				if(((Integer)m_nLineSpcUnit.elementAt(m_nParNumber)).intValue() == 0)         // %
					nLineSpacing = ((( Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue() * 
							(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue()) ) / 100;
				else
					nLineSpacing = ((Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue();

				if(m_nLineNumberInPar > 1)
				{
					int nPrevLineFirst = ((Integer)m_LineFirstSlice.lastElement()).intValue();   // the first slice of the prev.line

					// Example: spacing 18, this line's first slice at Y 36 and the previous line's
					// first slice at 20 give a shift of 18 − 36 + 20 = 2.
					nShiftY = nLineSpacing - ((Integer)m_nSlicesYpos.elementAt(nFisrtSliceInLine)).intValue() +
							((Integer)m_nSlicesYpos.elementAt(nPrevLineFirst)).intValue();
				}
				else
					nShiftY = nLineSpacing - ((Integer)m_nSlicesYpos.elementAt(nFisrtSliceInLine)).intValue();

				// Only a positive shift moves anything, and it moves every slice from the line's
				// first to the block's last.
				for(j = nFisrtSliceInLine ; nShiftY > 0 && j < m_nSlicesCount ; j ++)
				{
					Integer nY;
					nY = new Integer(((Integer)m_nSlicesYpos.elementAt(j)).intValue() + nShiftY);
					m_nSlicesYpos.setElementAt(nY, j);       
				}

				if(nShiftY > 0 && m_nParagraphHeight.size() > m_nParNumber)
				{
					Integer NewSlHeight = new Integer(((Integer)m_nParagraphHeight.elementAt(m_nParNumber)).intValue()
							+ nShiftY );
					m_nParagraphHeight.setElementAt(NewSlHeight, m_nParNumber);
					m_nTextBlockHeight += nShiftY;
				}

				nLineWidth += nWidth;
			}      
			else if(nLineWidth + nWidth <= nBoxWidth)
			{
				nLineWidth += nWidth;
			}
			else
			{
				if(m_LineFirstSlice == null)          // Create a line if necessary...
				{
					m_LineFirstSlice = new Vector(10, 10);
					m_LineLastSlice = new Vector(10, 10);
					m_nLineWidth = new Vector(10, 10);
					m_nLineXpos = new Vector(10, 10);
				}

				// The line is recorded up to slice i for now; DivideSlice then trims its last
				// slice and width.
				FillLinesInfo(nFisrtSliceInLine, i);

				int nCurrentSlice = i;        // The current Slice

				int nSlicesCountbefore = m_nSlicesCount;
				// The running width is capped at the box width, so the split never starts past the
				// right edge.
				if(nLineWidth > nBoxWidth)
					nLineWidth = nBoxWidth;
				nLineWidth = DivideSlice(nLineWidth, i, nBoxWidth, g2);
				// The index skips past every slice DivideSlice inserted, so the loop resumes after
				// the pieces and the next line starts at the last piece.
				nFisrtSliceInLine = i + (m_nSlicesCount - nSlicesCountbefore);

				i += m_nSlicesCount - nSlicesCountbefore;
				nCurrentSlice += m_nSlicesCount > nSlicesCountbefore ?
						(m_nSlicesCount - nSlicesCountbefore + 1) : (m_nSlicesCount - nSlicesCountbefore);
			}

		}

		// Slices left after the last break form the final line.
		if(m_nSlicesCount > nFisrtSliceInLine)
		{

			FillLinesInfo(nFisrtSliceInLine, m_nSlicesCount - 1);

		}
		if(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue() == 0)
			m_nMaxHeightInLine.setElementAt(new Integer(nParHeight), m_nParNumber);
	}

	/**
	 * Appends an aligned X for each line in [nLineFromNumber, nLineToNumber): 1 centres and 2
	 * right-aligns the line within the available width, and any other value uses the rectangle's
	 * left edge. Indents are not included; DisplayTextString adds them when drawing. Example:
	 * width 200, right indent 10, first indent 0 and a 120-wide centred line give (190 − 120)/2 +
	 * x = x + 35.
	 */
	private void FillLinesXpos(int nLineFromNumber, int nLineToNumber)
	{

		int nLineNum;
		Integer AlignedX;


		switch(((Integer)m_nAlignment.elementAt(m_nParNumber)).intValue())
		{
		default : for(nLineNum = nLineFromNumber ; nLineNum < nLineToNumber ; nLineNum ++)
		{
			AlignedX = new Integer(m_ntRectX);
			m_nLineXpos.addElement(AlignedX);
		}
		break;

		case 1 : 
			for(nLineNum = nLineFromNumber ; nLineNum < nLineToNumber ; nLineNum ++)
			{                   // xz = CentrePointX - LineWidth[i]/2;  
				Integer LineWidth = (Integer)m_nLineWidth.elementAt(nLineNum);

				int nWidth;
				if(nLineNum == nLineFromNumber)                  // It is a first line
					nWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
					((Integer)m_nFirstIndent.elementAt(m_nParNumber)).intValue();
				else
					nWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
					((Integer)m_nLeftIndent.elementAt(m_nParNumber)).intValue();    

				AlignedX = new Integer((nWidth - LineWidth.intValue()) / 2 + m_ntRectX ); 

				m_nLineXpos.addElement(AlignedX);
			}
		break;

		case 2 : 
			for(nLineNum = nLineFromNumber ; nLineNum < nLineToNumber ; nLineNum ++)
			{                  
				Integer LineWidth = (Integer)m_nLineWidth.elementAt(nLineNum);

				int nWidth;
				if(nLineNum == nLineFromNumber)                  // It is a first line
					nWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
					((Integer)m_nFirstIndent.elementAt(m_nParNumber)).intValue();
				else
					nWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
					((Integer)m_nLeftIndent.elementAt(m_nParNumber)).intValue();    


				AlignedX = new Integer(nWidth - LineWidth.intValue() + m_ntRectX);

				m_nLineXpos.addElement(AlignedX);
			}
		break;
		}
	}

	/**
	 * Finishes layout of the open paragraph. It adds the space before (except for paragraph 0),
	 * then wraps the paragraph into lines when its content is wider than the first-line width and
	 * wrapping is on, or else places it as one aligned line. It records the wrap state, item range
	 * and X, and adds the heights to m_nTextBlockHeight. Empty paragraphs append nothing to the
	 * range and wrap-state vectors.
	 */
	private void CalculateTextDimensions(Graphics2D g2)
	{

		Integer tmpHeight;
		Integer incrHeight = new Integer(0);
		int nParaXpos, nWidth, nParaHeight;
		int nLineSpacing;

		nWidth = m_ntRectWidth - ((Integer)m_nRightIndent.elementAt(m_nParNumber)).intValue() - 
				((Integer)m_nFirstIndent.elementAt(m_nParNumber)).intValue();


		// Example: space before 50 with unit 0 and a tallest line of 16 gives 8 pixels; a nonzero
		// unit uses 50 as is.
		if(((Integer)m_nParSpcBUnit.elementAt(m_nParNumber)).intValue() == 0)         // %
		{
			tmpHeight = ((Integer)m_nParSpaceBefore.elementAt(m_nParNumber));
			incrHeight = new Integer((tmpHeight.intValue()
					* (((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue())) /
					100);
		}
		else
		{
			incrHeight = (Integer)m_nParSpaceBefore.elementAt(m_nParNumber);
		}

		if(m_nParNumber == 0)
			incrHeight = new Integer(0);   // For the first paragraph do not set Space Before


		// The stored Y is relative to the rectangle top, so m_ntRectY is added here and taken off
		// again when it is stored.
		int nYpos = m_ntRectY + ( Integer)m_nParagraphYpos.elementAt(m_nParNumber)
				+ incrHeight.intValue();

		m_nParagraphYpos.setElementAt(new Integer(nYpos - m_ntRectY), m_nParNumber);

		m_nTextBlockHeight += incrHeight.intValue();



		// Wrapping needs a positive width, content wider than that width and a nonzero wrap mode;
		// otherwise the paragraph stays on one line.
		if(nWidth < m_nTotalWidth && nWidth > 0 && m_nParaWrap != 0)
		{
			int nLineFromNumber = 0;

			// This paragraph's lines start where the previous paragraph's cumulative count ended.
			if(m_nParNumber != 0 && m_nNumOfLines.size() != 0)
				nLineFromNumber = ((Integer)m_nNumOfLines.elementAt(m_nParNumber - 1)).intValue();

			DoTextWrapping(g2);                   // The Text-Wrapping

			FillLinesXpos(nLineFromNumber, ((Integer)m_nNumOfLines.elementAt(m_nParNumber)).intValue());

			m_nParFirstItem.addElement(new Integer(nLineFromNumber));
			m_nParLastItem.addElement(m_nNumOfLines.elementAt(m_nParNumber));
			m_nParWrapState.addElement(new Integer(1));          // Flag for Wrapped Paragraph
			m_nParagraphXpos.addElement(new Integer(0));
		}
		else if(m_nSlicesCount > m_nPrevSlicesCount)
		{

			// An unwrapped paragraph adds no lines, so its cumulative count repeats the previous
			// one.
			if(m_nParNumber == 0)
				m_nNumOfLines.addElement(new Integer(0));
			else
				m_nNumOfLines.addElement(m_nNumOfLines.elementAt(m_nParNumber - 1));

			switch(((Integer)m_nAlignment.elementAt(m_nParNumber)).intValue())
			{

			// Example: width 190, content 120 and rectangle x 5 give 40 when centred and 75 when
			// right-aligned.
			case 1 : nParaXpos = (nWidth - m_nTotalWidth) / 2 + m_ntRectX; break;
			case 2:    nParaXpos = nWidth - m_nTotalWidth + m_ntRectX; break;
			default:   nParaXpos = m_ntRectX; break;
			}


			if(((Integer)m_nLineSpcUnit.elementAt(m_nParNumber)).intValue() == 0)         // %
				nLineSpacing = ((( Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue() * 
						(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue()) ) / 100;
			else
				nLineSpacing = ((Integer)m_nLineSpacing.elementAt(m_nParNumber)).intValue();

			nYpos += nLineSpacing;

			// Moving Y down by one line spacing puts it at the line bottom; DisplayTextString
			// raises the baseline from there by the font's maximum descent.
			m_nParagraphYpos.setElementAt(new Integer(((Integer)m_nParagraphYpos.elementAt(m_nParNumber)).intValue() +
					nLineSpacing), m_nParNumber);

			if(m_nParagraphHeight.size() > m_nParNumber)                               
			{
				Integer NewSlHeight = new Integer(((Integer)m_nParagraphHeight.elementAt(m_nParNumber)).intValue()
						+ nLineSpacing );
				m_nParagraphHeight.setElementAt(NewSlHeight, m_nParNumber);
			}
			else
				m_nParagraphHeight.addElement(new Integer(nLineSpacing));

			m_nTextBlockHeight += nLineSpacing;

			// Unlike wrapped lines, an unwrapped paragraph gets its first indent here rather than
			// when it is drawn.
			nParaXpos = nParaXpos + ((Integer)m_nFirstIndent.elementAt(m_nParNumber)).intValue();

			m_nParagraphXpos.addElement(new Integer(nParaXpos));     

			m_nParFirstItem.addElement(new Integer(m_nPrevSlicesCount));
			m_nParLastItem.addElement(new Integer(m_nSlicesCount)); 
			m_nParWrapState.addElement(new Integer(0));          // Flag for NOT-Wrapped Paragraph
		}
		else                                    // If a text string is Empty
		{
			if(m_nParagraphHeight.size() > m_nParNumber)
			{
				nParaHeight = ( Integer)m_nParagraphHeight.elementAt(m_nParNumber) + incrHeight.intValue();

				m_nParagraphHeight.setElementAt(new Integer(nParaHeight), m_nParNumber);
			}
			else
				m_nParagraphHeight.addElement(new Integer(incrHeight.intValue()));

			m_nTextBlockHeight += incrHeight.intValue();
		}
	}


	/**
	 * Draws every closed paragraph, those with indices below m_nParNumber, from the stored layout.
	 * The block moves down by the free space in the text rectangle: none for 0, half for 1, all
	 * for 2. Example: a rectangle 100 high and a block 60 high give 20 when centred.
	 */
	private void DisplayTextString(Graphics2D g2)
	{
		int ndY = 0;
		int extent = 0;

		switch(m_nVerticalAlign)
		{
		case 0 : extent = 0; break;
		case 1 : extent =  (m_ntRectHeight - m_nTextBlockHeight) / 2; break;
		case 2 :  extent = m_ntRectHeight - m_nTextBlockHeight; break;
		default:   extent = 0; break;
		};

		for(int ni = 0 ; ni < m_nParNumber ; ni ++)
		{
			ndY = extent + ((Integer)m_nParagraphYpos.elementAt(ni)).intValue();

			ndY = ndY + m_ntRectY;

			// A wrapped paragraph is drawn line by line through the line vectors, adding the
			// line's aligned X, the slice X and the first or left indent.
			if(((Integer)m_nParWrapState.elementAt(ni)).intValue() == 1)        // text is wrapped
			{
				Integer ParaLineFirst, ParaLineLast, SliceFirst, SliceLast, Xpos, SliceYpos;

				ParaLineFirst = (Integer)m_nParFirstItem.elementAt(ni);

				ParaLineLast  = (Integer)m_nParLastItem.elementAt(ni);

				for(int i = ParaLineFirst.intValue(); i < ParaLineLast.intValue() ; i ++)
				{
					SliceFirst = (Integer)m_LineFirstSlice.elementAt(i);
					SliceLast  = (Integer)m_LineLastSlice.elementAt(i);
					Xpos = (Integer)m_nLineXpos.elementAt(i);         // Should be the first slice pos of the line

					for(int j = SliceFirst.intValue() ; j <= SliceLast.intValue() ; j ++)
					{
						Color col1 = (Color)m_SlicesColor.elementAt((Integer)m_nSlicesColorIdx.elementAt(j));
						Font font = (Font)m_ParFonts.elementAt((Integer)m_nSlicesFontIdx.elementAt(j));

						g2.setColor(col1);   
						g2.setFont(font);
						int nBaseY;

						int maxDescent;
						FontMetrics fontmetrics1 = g2.getFontMetrics(font);
						maxDescent = fontmetrics1.getMaxDescent();

						SliceYpos = (Integer)m_nSlicesYpos.elementAt(j);
						nBaseY = SliceYpos.intValue();
						// The baseline is the slice's line bottom raised by the font's maximum
						// descent, so descenders stay above the line bottom.
						nBaseY += ndY - maxDescent;

						int nIndent;
						if(i == ParaLineFirst.intValue())
							nIndent = ((Integer)m_nFirstIndent.elementAt(ni)).intValue();
						else
							nIndent = ((Integer)m_nLeftIndent.elementAt(ni)).intValue();

						String tmpString = (String)m_Slices.elementAt(j);
						short FontStyle = (Short)m_nSlicesFontStyle.elementAt((Integer)m_nSlicesFontIdx.elementAt(j));

						// Style bits from 8 up are drawn through an AttributedString that carries
						// the font plus underline or strike-through; superscript and subscript
						// move the baseline. Example: height 20 gives 20*3/2 = 30, so superscript
						// rises 9 and subscript drops 7.
						if (FontStyle >= 8) {
							AttributedString as = new AttributedString(tmpString);
							as.addAttribute(TextAttribute.FONT, font);
							
							if ((FontStyle & 8) > 0)
								as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
							if ((FontStyle & 16) > 0)
								as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
							if ((FontStyle & 32) > 0) {
								// superscript
								nBaseY -= (fontmetrics1.getHeight()*3/2) * 30 / 100;
							}
							if ((FontStyle & 64) > 0) {
								// subscript
								nBaseY += (fontmetrics1.getHeight()*3/2) * 25 / 100;
							}
							g2.drawString(as.getIterator(), Xpos + ((Integer)m_nSlicesXpos.elementAt(j)).intValue() + nIndent, nBaseY);
						} else {
							g2.drawString(tmpString, Xpos + ((Integer)m_nSlicesXpos.elementAt(j)).intValue() + nIndent, nBaseY);
						}
					}
				}
			}
			else                                                // text is NOT wrapped
			{
				// An unwrapped paragraph uses its slice range directly, with the paragraph X that
				// already includes the first indent.
				Integer ParaXpos, ParaLineFirst, ParaLineLast;

				ParaXpos = (Integer)m_nParagraphXpos.elementAt(ni);
				ParaLineLast = (Integer)m_nParLastItem.elementAt(ni); 
				ParaLineFirst = (Integer)m_nParFirstItem.elementAt(ni); 


				for(int i = ParaLineFirst.intValue() ; i < ParaLineLast.intValue() ; i ++)
				{

					Color tmpColor = (Color)m_SlicesColor.elementAt((Integer)m_nSlicesColorIdx.elementAt(i));

					Font tmpFont =  (Font)m_ParFonts.elementAt((Integer)m_nSlicesFontIdx.elementAt(i));   

					g2.setColor(tmpColor);   

					g2.setFont(tmpFont);

					FontMetrics fontmetrics = g2.getFontMetrics(tmpFont);
					int maxDescent = fontmetrics.getMaxDescent();

					int nBaseY = ndY - maxDescent;

					short FontStyle = (Short)m_nSlicesFontStyle.elementAt((Integer)m_nSlicesFontIdx.elementAt(i));
					if (FontStyle >= 8) {
						AttributedString as = new AttributedString((String)m_Slices.elementAt(i));
						as.addAttribute(TextAttribute.FONT, tmpFont);
						
						if ((FontStyle & 8) > 0)
							as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						if ((FontStyle & 16) > 0)
							as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
						if ((FontStyle & 32) > 0) {
							// superscript
							nBaseY -= (fontmetrics.getHeight()*3/2) * 30 / 100;
						}
						if ((FontStyle & 64) > 0) {
							// subscript
							nBaseY += (fontmetrics.getHeight()*3/2) * 25 / 100;
						}
						g2.drawString(as.getIterator(), ParaXpos + ((Integer)m_nSlicesXpos.elementAt(i)).intValue(), nBaseY );
					} else {
						g2.drawString((String)m_Slices.elementAt(i), ParaXpos + ((Integer)m_nSlicesXpos.elementAt(i)).intValue(),
			  			nBaseY + ((Integer)m_nSlicesYpos.elementAt(i)).intValue());
					}
				}
			}
		}
	}

	/**
	 * Draws the slices one below another at the rectangle's corner when the text rectangle has no
	 * size, ignoring wrapping. Alignment and the step down use the paragraph vectors at the
	 * slice's own index, when such an entry exists, and each slice is aligned within the widest
	 * one. With a rotation, each slice's anchor turns around the centre of a box as wide as the
	 * widest slice and as high as the summed heights, and the slice is drawn in a rotated font.
	 */
	private void DisplayTextStringPrim(Graphics2D g2)
	{
		int nCurrentHorAlign, nCurrentVerAlign, nVerticalBehaviour;
		int ypos, nMaxWidth, totalHeight, stringWidth;
		int i;
		int centerPointX, centerPointY;
		int numOfSlices, fontIdx;

		Color slicecolor;
		String tmpString;
		Font tmpFont,CurrentFont;
		FontMetrics metrics;

		nCurrentHorAlign  = m_ntRectX;
		nCurrentVerAlign  = m_ntRectY;
		nMaxWidth            = 0;
		stringWidth           = 0;
		totalHeight           = 0;
		numOfSlices  = m_nSlicesCount;

		// Vertical align 0, 1 and 2 map to baseline rules 1, 3 and 5; other values are divided by
		// 4, so 8 gives rule 2 and 16 gives rule 4.
		switch(m_nVerticalAlign)
		{
		case 0 : nVerticalBehaviour = 1; break;
		case 1 : nVerticalBehaviour = 3; break;
		case 2 : nVerticalBehaviour = 5; break;
		default: nVerticalBehaviour = m_nVerticalAlign/4; break;
		}
		for( i = 0; i < numOfSlices; i++ )
		{
			fontIdx = ((Integer)m_nSlicesFontIdx.elementAt(i)).intValue();          

			CurrentFont = (Font) m_ParFonts.elementAt(fontIdx);
			metrics = g2.getFontMetrics(CurrentFont);
			tmpString = (String) m_Slices.elementAt(i);
			int sliceWidth;
			sliceWidth = metrics.stringWidth(tmpString);
			nMaxWidth = (nMaxWidth < sliceWidth)? sliceWidth: nMaxWidth;
			// The summed height serves only to find the rotation centre.
			if( i < m_nParagraphHeight.size())
				totalHeight = totalHeight + ((Integer)m_nParagraphHeight.elementAt(i)).intValue();
		}

		centerPointX = m_ntRectX + nMaxWidth/2;
		centerPointY = m_ntRectY + totalHeight/2;
		ypos                  = 0;


		for( i = 0; i < numOfSlices; i++ )
		{
			nCurrentHorAlign = m_ntRectX;
			slicecolor = (Color)m_SlicesColor.elementAt(((Integer)m_nSlicesColorIdx.elementAt(i)).intValue());
			CurrentFont = (Font) m_ParFonts.elementAt(((Integer)m_nSlicesFontIdx.elementAt(i)).intValue());

			g2.setColor(slicecolor);   
			g2.setFont(CurrentFont);
			metrics = g2.getFontMetrics(CurrentFont);
			stringWidth = metrics.stringWidth((String) m_Slices.elementAt(i));
			int alignment;

			if(i < m_nAlignment.size())
				alignment = ((Integer) m_nAlignment.elementAt(i)).intValue();
			else alignment = 0;
			switch (alignment)
			{
			case 1: nCurrentHorAlign = nCurrentHorAlign + (nMaxWidth - stringWidth)/2; break;
			case 2: nCurrentHorAlign += nMaxWidth - stringWidth; break;
			}

			// baseline of this slice, relative to the top of its paragraph
			switch (nVerticalBehaviour)
			{
			case 2: ypos = nCurrentVerAlign + metrics.getAscent(); break;
			case 3: ypos = nCurrentVerAlign + metrics.getAscent()/2;  break;
			case 4: ypos = nCurrentVerAlign; break;
			case 5: ypos = nCurrentVerAlign - metrics.getDescent(); break;
			default: ypos = nCurrentVerAlign + metrics.getMaxAscent(); break; 
			}

			if (m_nRotationDegree != 0)
			{
				// Angles are in tenths of a degree. 900 gives theta = π·2700/1800 = 1.5π, a
				// rotation that on screen, where y points down, turns the text a quarter turn
				// counterclockwise.
				double theta = Math.PI*(3600 - m_nRotationDegree)/1800;
				AffineTransform at = new AffineTransform();
				at.rotate(theta);
				tmpFont = CurrentFont.deriveFont(at);
				g2.setFont(tmpFont);

				// The anchor rotates about the centre in polar form by the same angle as the font,
				// so the slices keep their relative positions; 0.5 is added before truncating to
				// pixels.
				double x0 = nCurrentHorAlign - centerPointX;
				double y0 = ypos - centerPointY;
				double r0 = Math.sqrt(x0*x0 + y0*y0);
				double theta0 = Math.atan2(y0,x0);
				theta0 += theta;
				double x1 = r0 * Math.cos(theta0);
				double y1 = r0 * Math.sin(theta0);

				g2.drawString((String) m_Slices.elementAt(i), (int)(x1 + 0.5) + centerPointX, (int)(y1 + 0.5) + centerPointY);
				if(i < m_nParagraphHeight.size())
					nCurrentVerAlign = nCurrentVerAlign + ((Integer)m_nParagraphHeight.elementAt(i)).intValue();
			}
			else
			{
				g2.drawString((String) m_Slices.elementAt(i), nCurrentHorAlign , ypos);
				if(i < m_nParagraphHeight.size())
					nCurrentVerAlign = nCurrentVerAlign + ((Integer)m_nParagraphHeight.elementAt(i)).intValue();
			}
		}


	}


	/**
	 * Reads the image's left, top, width and height from the tokenizer, takes the file name and
	 * URL from the next two data lines, loads the image, waits for it, and draws it scaled into
	 * that box.
	 */
	private void HandleImg(StringTokenizer tokenaizer, Graphics theGr, Enumeration e, Applet a)
	{
		// Draw the image data on the Graphics object
		Image imag = null;
		URL url = null;

		String s1 = tokenaizer.nextToken();
		int nLeft = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		int nTop = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		int nWidth = Integer.parseInt(s1);

		s1 = tokenaizer.nextToken();
		int nHeight = Integer.parseInt(s1);

		String cszFilename = (String) e.nextElement();
		String cszURL = (String) e.nextElement();

		try 
		{
			String cszLink;
			// When both the URL line and PictFile contain "link=", the image address is PictFile's
			// text before its last "link=" followed by the URL line from its last "link=" on.
			// Example: P?link=A and Q?link=B give P?link=B.
			int nLinkPos = cszURL.lastIndexOf("link=");

			int nPictLinkPos = m_PictFile.lastIndexOf("link=");
			if(nLinkPos != -1 && nPictLinkPos != -1)      // for image links
			{
				cszLink = cszURL.substring(nLinkPos);
				url = new URL(m_PictFile.substring(0,  nPictLinkPos).concat(cszLink));

				cszURL = "";
			}
			else            
				url = new URL(a.getDocumentBase(), cszFilename);
		}
		catch (MalformedURLException me) 
		{
			System.err.println("Error MalformedURLException");
		}

		imag = a.getImage (url, cszURL);

		// The tracker is created once, for the first image, and reused afterwards.
		if(m_nPictID == 0)
			m_imageTracker = new MediaTracker(a);

		m_imageTracker.addImage(imag, m_nPictID);

		try 
		{
			// Waiting ensures the image is fully loaded before drawImage, which is called with no
			// observer that could repaint later.
			m_imageTracker.waitForID(m_nPictID);
		} 
		catch (InterruptedException ee) 
		{
			System.err.println("Exception: " + ee.getMessage());
		}
		// IDs advance only from 0 to 1, so every image after the first is registered under ID 1,
		// and waitForID waits for all images with that ID.
		if(m_nPictID == 0)
			m_nPictID ++;

		theGr.drawImage(imag, nLeft, nTop, nWidth, nHeight, null);

	}


	/**
	 * Replays the whole command list into the offscreen image and copies the result to g. Each
	 * pass starts from a white, unclipped buffer in paint mode. Colors, modes, stroke and gradient
	 * settings from earlier commands persist until a command changes them.
	 */
	public void paint(Graphics g) {

		int nDecodedShape;
		int i, f_x, f_y, f_w_width,  nBoxLeft, nBoxTop;
		int f_h_height, xr, yr, nPointCount, xe, ye;
		boolean bParClosed = false;
		String s;
		String cszCodedString = "";         // Text String Info

		Enumeration e = m_DataVector.elements();

		Graphics2D g2 = (Graphics2D) g;
		BasicStroke bsNew;

		// Dash patterns for line types 2 to 5, as alternating on and off lengths in user-space
		// units.
		final float dash1[] = {18.0f, 6.0f};
		final float dash2[] = {8.0f, 3.0f, 3.0f, 3.0f};
		final float dash3[] = {8.0f, 3.0f, 3.0f, 3.0f, 3.0f, 3.0f};
		final float dash4[] = {3.0f, 3.0f};

		Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());

		m_OffScrGr.setPaintMode();                // each replay starts in paint mode, unclipped
		m_nCurrDrawMode = 0;
		m_OffScrGr.setClip(r);
		m_OffScrGr.setPaint(Color.white);
		m_OffScrGr.fill(r);
		m_ClipShapeCurrent = m_OffScrGr.getClip();

		// This full-area clip is the bottom of the clip stack; 'q' mode 0 never pops below it.
		m_ClipShapeStack.addElement(m_ClipShapeCurrent);  // save the current Clip

		while (e.hasMoreElements())
		{
			s = (String)e.nextElement();
			StringTokenizer s1 = new StringTokenizer(s, ",");

			// The command is the first character of the first comma-separated token; the remaining
			// tokens are its arguments.
			nDecodedShape = s1.nextToken().charAt(0);

			switch (nDecodedShape)
			{
			// Setup Outline Attributes
			case 'a':
				String s2 = s1.nextToken();
				int colorR = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int colorG = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int colorB = Integer.parseInt(s2);
				m_LineColor = new Color(colorR, colorG, colorB);
				s2 = s1.nextToken();
				m_nLineMode = Integer.parseInt(s2);

				if(s1.hasMoreTokens())              // Line type and size are optional
				{
					s2 = s1.nextToken();
					m_nLineType = Integer.parseInt(s2);
					s2 = s1.nextToken();
					m_nLineSize = Integer.parseInt(s2);
				}

				// 'a' also makes the line settings the shape settings: the fill mode follows the
				// line mode, the fill becomes transparent and the edge takes the line color. A
				// size of zero or less leaves the edge transparency flag as it was.
				m_nFillMode = m_nLineMode;
				m_bIsTransparentFill = true;
				if(m_nLineSize > 0)
					m_bIsTransparentEdge = false;
				m_EdgColor = m_LineColor;
				break;

			case 'u' :
			case 'b' :                                      // New Bullet Item Command 
				boolean bIsBullet;
				bIsBullet = nDecodedShape == 'b';   // bIsBullet - is it a bullet item.
				i = 0;
				bParClosed = false; 
				s2 = s1.nextToken();
				int slicelength;

				// For 'u' the token is the number of encoded characters; 'b' always builds one
				// character and ignores it.
				slicelength = (nDecodedShape == 'b') ? 1 : Integer.parseInt(s2);

				StringBuffer Slices = new StringBuffer(slicelength);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1); // creates a buffer of 1 byte
				int nBulletChar = 0;

				if(bIsBullet == false)
				{
					int nHiByte = 0;
					int word, nCharByte;
					// each token packs one character byte and the high byte used to decode it

					for(int nSliceCount = 0 ; nSliceCount < slicelength ; nSliceCount ++)
					{
						s2 = s1.nextToken();
						// Each token packs one UTF-16 code unit, with the character byte low and
						// the high byte above it. ByteArrayOutputStream.toString(int) joins the
						// two bytes into one char, so 0x0141 becomes char 0x0141.
						word = Integer.parseInt(s2);          // read an integer

						nCharByte  = word & 0x000000FF;    // access the first byte 
						nHiByte = (word & 0x0000FF00) >> 8;    // access the second byte 

						baos.reset();                         // reseting the buffer

						baos.write(nCharByte);                    // Writing one byte to this byte array output stream
						Slices.append(baos.toString(nHiByte));  // Getting the buffer as a string
					}
				}
				else
				{
					nBulletChar = 183;

					baos.reset();
					baos.write(nBulletChar);             // Write the bullet character (code 183)
					Slices.append(baos.toString(0));
				}

				if(bIsBullet == true)
				{                          // process tokens for Bullet. new Size
					// After the bullet character the line holds one more token, skipped here, and
					// then an optional indent.
					s2 = s1.nextToken();
					if(s1.hasMoreTokens())      // Bullet indent is optional
					{
						s2 = s1.nextToken();
						m_nBulletIndent = Integer.parseInt(s2);   
					}
				}
				SaveTextStr(new String(Slices), bIsBullet, m_OffScrGr);
				break;

			case 'c' :
				GetTextCharAtts(s1, m_OffScrGr);
				// The raw line is kept so a later paragraph without its own 'c' can replay it.
				m_cszCharAtts = s;
				break;

			case 'g' :                                      // Text Paragraph Command
				GetTextParaAtts(s1);
				m_cszParaAtts = s;

				break;

			case 'd' :
				// Round rectangle
				s2 = s1.nextToken();
				f_x = Integer.parseInt(s2);
				s2 = s1.nextToken();
				f_y = Integer.parseInt(s2);
				s2 = s1.nextToken();
				f_w_width = Integer.parseInt(s2);
				s2 = s1.nextToken();
				f_h_height = Integer.parseInt(s2);

				s2 = s1.nextToken();
				int nArcWidth = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int nArcHeight = Integer.parseInt(s2);

				// XOR mode is switched only when moving into or out of mode 6, as tracked by
				// m_nCurrDrawMode, so repeated shapes in the same mode leave it alone.
				if (m_nFillMode == 6 && m_nCurrDrawMode != 6) 
				{
					m_OffScrGr.setXORMode(Color.black);
					m_nCurrDrawMode = 6;
				}
				else if(m_nFillMode != 6 && m_nCurrDrawMode == 6) 
				{
					m_OffScrGr.setPaintMode();
					m_nCurrDrawMode = m_nFillMode;
				}

				// Gradient end points, computed the same way for 'r', 'o' and 'p'. Angle 0 runs
				// vertically, 90 horizontally, and any other angle along the box diagonal, with
				// only its sign choosing the direction. Example for angle 0 and a box at top 10,
				// height 40: type 0 runs from y 50 to y 10, type 1 from 10 to 30.
				if(m_bGradientFill) 
				{  // Draw If Gradient Fill
					int nGradientX1,nGradientY1,nGradientX2,nGradientY2;

					if(m_nGradientRotateAngle != 0 && m_nGradientRotateAngle != 90) {
						double dAngle;
						dAngle = Math.atan2(f_h_height, f_w_width)
								*(m_nGradientRotateAngle / Math.abs(m_nGradientRotateAngle));
						// Example with width 40 and height 30: sin 0.6 and cos 0.8 give a
						// projection of 24 and shifts of 14 and 19, so type 0 runs from the centre
						// minus (14, 19) to the centre plus (14, 19).
						double dProjection = f_w_width*Math.sin(dAngle);
						int nShiftX = (int)(dProjection*Math.sin(dAngle)+0.5);
						int nShiftY = (int)(dProjection*Math.cos(dAngle)+0.5);
						nGradientX1 = f_x + f_w_width / 2 - nShiftX;
						nGradientY1 = f_y + f_h_height / 2 - nShiftY;
						nGradientX2 = f_x + f_w_width / 2 + nShiftX * ((m_nGradientType + 1) % 2);
						nGradientY2 = f_y + f_h_height / 2 + nShiftY * ((m_nGradientType + 1) % 2);
					}
					else if(m_nGradientRotateAngle == 90) {
						nGradientX1 = f_x + f_w_width * ((m_nGradientType + 1) % 2);
						nGradientY1 = f_y + f_h_height / 2;
						nGradientX2 = f_x + f_w_width / 2 * (m_nGradientType % 2);
						nGradientY2 = f_y + f_h_height / 2;
					}
					else {
						nGradientX1 = f_x + f_w_width / 2;
						nGradientY1 = f_y + f_h_height * ((m_nGradientType + 1) % 2);
						nGradientX2 = f_x + f_w_width / 2;
						nGradientY2 = f_y + f_h_height / 2 * (m_nGradientType % 2);
					}

					RoundRectangle2D.Float curRect = new RoundRectangle2D.Float(f_x, f_y,
							f_w_width, f_h_height, nArcWidth, nArcHeight);
					boolean bCyclic = false;
					if(m_nGradientType == 1) {
						bCyclic = true;
					}
					GradientPaint paint = new GradientPaint(nGradientX1, nGradientY1,
							m_GradientColor1, nGradientX2, nGradientY2,
							m_GradientColor2, bCyclic);
					m_OffScrGr.setPaint(paint);
					m_OffScrGr.fill(curRect);
					// The gradient branch fills whatever the transparent-fill flag says; only the
					// outline follows its own flag.
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.draw(curRect);
					}
				}
				else 
				{
					if(!m_bIsTransparentFill) 
					{
						m_OffScrGr.setColor(m_FillColor);
						// The fill gets one extra pixel each way because AWT outlines cover
						// width+1 by height+1 pixels while fills cover width by height.
						m_OffScrGr.fillRoundRect(f_x, f_y, f_w_width+1, f_h_height+1, nArcWidth, nArcHeight);
					}
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor); 
						m_OffScrGr.drawRoundRect(f_x, f_y, f_w_width, f_h_height, nArcWidth, nArcHeight);
					}
				}

				// Clip mode 1 replaces the clip with this shape without saving the old clip. Mode
				// 2 saves the old clip on the stack and intersects it, so 'q' mode 0 can restore
				// it.
				if( m_bIntersectClipShape ) 
				{  // Intersect Clip for Text
					Shape curObj = new RoundRectangle2D.Float(f_x, f_y, f_w_width, f_h_height, nArcWidth, nArcHeight);
					m_OffScrGr.setClip( curObj );
					m_bIntersectClipShape = false;
				}
				else if( m_bIntersectClipShape_Shape ) 
				{
					m_ClipShapeCurrent = m_OffScrGr.getClip();
					m_ClipShapeStack.addElement(m_ClipShapeCurrent);
					Shape curObj = new RoundRectangle2D.Float(f_x, f_y, f_w_width, f_h_height, nArcWidth, nArcHeight);
					m_OffScrGr.clip( curObj );
					m_bIntersectClipShape_Shape = false;
				}
				break;

			case 'e' :
				// When 'y' has already counted the paragraph (bParClosed), its attributes are at the
				// previous index.
				int nPar = (bParClosed) ? m_nParNumber - 1 : m_nParNumber;


				// Without slices there is nothing to lay out, and m_nParNumber is not reset in
				// that case.
				if(m_nSlicesCount == 0)
					break;

				int LineHeight;

				LineHeight = ((Integer) m_nMaxHeightInLine.elementAt(nPar)).intValue();

				// Guarantees a nonzero tallest height, so percentage spacing does not come out as
				// zero.
				if(LineHeight == 0)
				{
					FontMetrics metrics = m_OffScrGr.getFontMetrics((Font)m_ParFonts.elementAt(m_nCurrFontIdx));
					m_nMaxHeightInLine.setElementAt(new Integer(metrics.getHeight()), nPar);
				}

				// Supplies 100% line spacing when the paragraph has no spacing entry or a zero
				// one.
				if(m_nLineSpacing.size() == nPar){
					m_nLineSpcUnit.addElement(new Integer(0));
					m_nLineSpacing.addElement(new Integer(100));
				} else {
					LineHeight = ((Integer) m_nLineSpacing.elementAt(nPar)).intValue();
					if(LineHeight == 0){
						m_nLineSpacing.setElementAt(new Integer(100), nPar);
						m_nLineSpcUnit.setElementAt(new Integer(0), nPar);
					}
				}
				// A paragraph already closed by 'y' is not laid out a second time.
				if(bParClosed == false)
				{
					CalculateTextDimensions(m_OffScrGr);
					m_nParNumber ++;
				}

				// Text is always drawn in paint mode.
				if(m_nCurrDrawMode == 6)
				{
					m_OffScrGr.setPaintMode();
					m_nCurrDrawMode = 0;
				}

				if(m_bClipText)
				{                                                        // Clip for Text if necessary
					// The text clip goes on a copy of the Graphics, so the offscreen clip and the
					// shape clip stack stay as they were; the copy is disposed after drawing.
					Graphics theGr1 = m_OffScrGr.create();
					theGr1.clipRect(m_nTextClipX, m_nTextClipY,
							m_nTextClipWidth, m_nTextClipHeight );

					// A text rectangle of zero size selects the simple drawing with one slice per
					// row.
					if( m_ntRectWidth != 0 && m_ntRectHeight != 0 )
						DisplayTextString((Graphics2D) theGr1);
					else
						DisplayTextStringPrim((Graphics2D) theGr1);
					theGr1.dispose();
					m_bClipText = false;
				}
				else
				{
					if( m_ntRectWidth != 0 && m_ntRectHeight != 0 )
						DisplayTextString(m_OffScrGr);
					else
						DisplayTextStringPrim(m_OffScrGr);
				}

				m_nParNumber = 0;      // Nullify it
				break;

			case 'i' :                                                 // Image Command
				// HandleImg takes its two extra data lines from the same enumeration.
				HandleImg(s1, m_OffScrGr, e, this);
				break;

			case 'k' :                                                 // Set Clip for Text

				m_nTextClipX = Integer.parseInt(s1.nextToken());	
				m_nTextClipY = Integer.parseInt(s1.nextToken());
				m_nTextClipWidth = Integer.parseInt(s1.nextToken());
				m_nTextClipHeight = Integer.parseInt(s1.nextToken());

				// The clip is held until the next 'e'.
				m_bClipText = true;
				break;

			case 'q' :      // Set Clip for Shape
				s2 = s1.nextToken();
				int nMode = Integer.parseInt(s2);
				switch(nMode)
				{
				case 0 :                              // Restore Clip
					int nStack = m_ClipShapeStack.size();
					if( nStack > 1 )
					{
						// The top entry is the clip saved before the last mode 2 intersection.
						// When only the base entry is left, it is reused and not removed.
						m_ClipShapeCurrent = (Shape)m_ClipShapeStack.elementAt(nStack-1);
						m_ClipShapeStack.removeElementAt(nStack-1);
					}
					else
						m_ClipShapeCurrent = (Shape)m_ClipShapeStack.elementAt(0);

					m_OffScrGr.setClip(m_ClipShapeCurrent);

					break;

				case 1: m_bIntersectClipShape = true;                    // Intersect Clip for Text
				break;

				case 2 : m_bIntersectClipShape_Shape = true;             // Intersect Clip for Shape
				break;
				}
				break;

			case 'y':                                          // New String Command Ver3                 
				// Uses the same attribute replay as SaveTextStr, so a 'y' before any text still
				// finds attributes for this paragraph.
				while (m_nAlignment.size() <= m_nParNumber)
				{
					StringTokenizer sa = new StringTokenizer(m_cszParaAtts, ",");
					sa.nextToken();
					GetTextParaAtts(sa);

					sa = new StringTokenizer(m_cszCharAtts, ",");
					sa.nextToken();
					GetTextCharAtts(sa, m_OffScrGr);
				}

				// A 'y' that follows new slices closes the current paragraph and opens the next
				// one. The next paragraph's y is placed below the previous one plus space after;
				// wrapped paragraphs also add their height. bParClosed then stops 'e' from closing the
				// same paragraph again.
				if( !bParClosed && m_nPrevSlicesCount != m_nSlicesCount)     // New Paragraph
				{
					if(((Integer) m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue() == 0)
					{
						FontMetrics metrics = m_OffScrGr.getFontMetrics((Font)m_ParFonts.elementAt(m_nCurrFontIdx));
						m_nMaxHeightInLine.setElementAt(new Integer(metrics.getHeight()), m_nParNumber);
					}

					if(m_nLineSpacing.size() == m_nParNumber){
						m_nLineSpcUnit.addElement(new Integer(0));
						m_nLineSpacing.addElement(new Integer(100));
					} else {
						LineHeight = ((Integer) m_nLineSpacing.elementAt(m_nParNumber)).intValue();
						if(LineHeight == 0){
							m_nLineSpacing.setElementAt(new Integer(100), m_nParNumber);
							m_nLineSpcUnit.setElementAt(new Integer(0), m_nParNumber);
						}
					}

					CalculateTextDimensions(m_OffScrGr);

					m_nPrevSlicesCount = m_nSlicesCount;
					int nSpaceA;

					if( ((Integer) m_nParSpcAUnit.elementAt(m_nParNumber)).intValue() == 0 ) // %
						nSpaceA = ((( Integer)m_nParSpaceAfter.elementAt(m_nParNumber)).intValue() * 
								(((Integer)m_nMaxHeightInLine.elementAt(m_nParNumber)).intValue()) ) / 100;
					else
						nSpaceA = ((Integer)m_nParSpaceAfter.elementAt(m_nParNumber)).intValue();

					m_nParNumber ++;
					bParClosed = true;                  // for adding Paragraph's count
					m_nLineNumberInPar = 1;
					int nYpos;
					// A wrapped paragraph's stored Y is its top, so its height is added; an
					// unwrapped paragraph's Y already sits at its line bottom. Example: top 20,
					// height 48 and space after 6 give 74 for the next paragraph.
					if(((Integer)m_nParWrapState.elementAt(m_nParNumber - 1)).intValue() == 1)
					{
						nYpos = ((Integer)m_nParagraphYpos.elementAt(m_nParNumber - 1)).intValue() + 
								nSpaceA;
						if ( m_nParagraphHeight.size() >= m_nParNumber) 
							nYpos += ((Integer)m_nParagraphHeight.elementAt(m_nParNumber - 1)).intValue();
					}
					else
						nYpos = ((Integer)m_nParagraphYpos.elementAt(m_nParNumber - 1)).intValue() + nSpaceA; 

					m_nParagraphYpos.addElement(new Integer(nYpos));

					m_nTextBlockHeight += nSpaceA;

					m_nTotalWidth = 0;
				}
				else
				{
					int nYpos;
					// A 'y' with no new slices adds an empty line: the open paragraph's Y moves
					// down by the previous paragraph's tallest height, for example 40 + 16 = 56.
					int nPrev = (m_nParNumber > 0) ? m_nParNumber - 1 : m_nParNumber; 
					int nPrevMaxSliceHeight = (m_nMaxHeightInLine.isEmpty()) ? 0:
						((Integer) m_nMaxHeightInLine.elementAt(nPrev)).intValue();

					nYpos = ((Integer)m_nParagraphYpos.elementAt(m_nParNumber)).intValue() + nPrevMaxSliceHeight;

					m_nParagraphYpos.setElementAt(new Integer(nYpos), m_nParNumber);
				}
				break;

			case 'r' :                                                // Rectangle Command
				// Rectangle
				s2 = s1.nextToken();   

				nBoxLeft = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nBoxTop = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int nBoxWidth = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int nBoxHeight = Integer.parseInt(s2);

				if (m_nFillMode == 6 && m_nCurrDrawMode != 6) 
				{
					m_OffScrGr.setXORMode(Color.black);
					m_nCurrDrawMode = 6;
				}
				else if (m_nFillMode != 6 && m_nCurrDrawMode == 6) 
				{
					m_OffScrGr.setPaintMode();
					m_nCurrDrawMode = m_nFillMode;
				}

				if(m_bGradientFill) 
				{    // Draw If Gradient Fill
					int nGradientX1,nGradientY1,nGradientX2,nGradientY2;

					if(m_nGradientRotateAngle != 0 && m_nGradientRotateAngle != 90) 
					{
						double dAngle;
						dAngle = Math.atan2(nBoxHeight, nBoxWidth)
								*(m_nGradientRotateAngle / Math.abs(m_nGradientRotateAngle));
						double dProjection = nBoxWidth*Math.sin(dAngle);
						int nShiftX = (int)(dProjection*Math.sin(dAngle)+0.5);
						int nShiftY = (int)(dProjection*Math.cos(dAngle)+0.5);
						nGradientX1 = nBoxLeft + nBoxWidth / 2 - nShiftX;
						nGradientY1 = nBoxTop + nBoxHeight / 2 - nShiftY;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 + nShiftX * ((m_nGradientType + 1) % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2 + nShiftY * ((m_nGradientType + 1) % 2);
					}
					else if(m_nGradientRotateAngle == 90) 
					{
						nGradientX1 = nBoxLeft + nBoxWidth * ((m_nGradientType + 1) % 2);
						nGradientY1 = nBoxTop + nBoxHeight / 2;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 * (m_nGradientType % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2;
					}
					else 
					{
						nGradientX1 = nBoxLeft + nBoxWidth / 2;
						nGradientY1 = nBoxTop + nBoxHeight * ((m_nGradientType + 1) % 2);
						nGradientX2 = nBoxLeft + nBoxWidth / 2;
						nGradientY2 = nBoxTop + nBoxHeight / 2 * (m_nGradientType % 2);
					}
					Rectangle curRect = new Rectangle(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					boolean bCyclic = false;
					if(m_nGradientType == 1) 
					{
						bCyclic = true;
					}
					GradientPaint paint = new GradientPaint(nGradientX1, nGradientY1,
							m_GradientColor1, nGradientX2, nGradientY2,
							m_GradientColor2, bCyclic);
					m_OffScrGr.setPaint(paint);
					m_OffScrGr.fill( curRect );
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.draw(curRect);
					}
				}
				else 
				{
					if(!m_bIsTransparentFill) 
					{
						m_OffScrGr.setColor(m_FillColor);
						m_OffScrGr.fillRect(nBoxLeft, nBoxTop, nBoxWidth+1, nBoxHeight+1);
					}
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.drawRect(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					}
				}

				if( m_bIntersectClipShape ) 
				{
					Rectangle curRect = new Rectangle(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					m_OffScrGr.setClip( curRect );
					m_bIntersectClipShape = false;
				}
				else if( m_bIntersectClipShape_Shape ) 
				{         //  For Clip for Shape
					m_ClipShapeCurrent = m_OffScrGr.getClip();
					m_ClipShapeStack.addElement(m_ClipShapeCurrent);
					Rectangle curRect = new Rectangle(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					m_OffScrGr.clip( curRect );   
					m_bIntersectClipShape_Shape = false;
				}
				break;

			case 'o' :                                      //Ellipse Command
				s2 = s1.nextToken();
				nBoxLeft = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nBoxTop = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nBoxWidth = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nBoxHeight = Integer.parseInt(s2);

				if (m_nFillMode == 6 && m_nCurrDrawMode != 6) 
				{
					m_OffScrGr.setXORMode(Color.black);
					m_nCurrDrawMode = 6;
				}
				else if (m_nFillMode != 6 && m_nCurrDrawMode == 6) 
				{
					m_OffScrGr.setPaintMode();
					m_nCurrDrawMode = m_nFillMode;
				}

				if(m_bGradientFill) 
				{       // Draw If Gradient Fill
					int nGradientX1,nGradientY1,nGradientX2,nGradientY2;

					if(m_nGradientRotateAngle != 0 && m_nGradientRotateAngle != 90) 
					{
						double dAngle;
						dAngle = Math.atan2(nBoxHeight, nBoxWidth)
								*(m_nGradientRotateAngle / Math.abs(m_nGradientRotateAngle));
						double dProjection = nBoxWidth*Math.sin(dAngle);
						int nShiftX = (int)(dProjection*Math.sin(dAngle)+0.5);
						int nShiftY = (int)(dProjection*Math.cos(dAngle)+0.5);
						nGradientX1 = nBoxLeft + nBoxWidth / 2 - nShiftX;
						nGradientY1 = nBoxTop + nBoxHeight / 2 - nShiftY;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 + nShiftX * ((m_nGradientType + 1) % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2 + nShiftY * ((m_nGradientType + 1) % 2);
					}
					else if(m_nGradientRotateAngle == 90) 
					{
						nGradientX1 = nBoxLeft + nBoxWidth * ((m_nGradientType + 1) % 2);
						nGradientY1 = nBoxTop + nBoxHeight / 2;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 * (m_nGradientType % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2;
					}
					else 
					{
						nGradientX1 = nBoxLeft + nBoxWidth / 2;
						nGradientY1 = nBoxTop + nBoxHeight * ((m_nGradientType + 1) % 2);
						nGradientX2 = nBoxLeft + nBoxWidth / 2;
						nGradientY2 = nBoxTop + nBoxHeight / 2 * (m_nGradientType % 2);
					}

					Ellipse2D.Double curOval = new Ellipse2D.Double(nBoxLeft, nBoxTop,
							nBoxWidth, nBoxHeight);
					boolean bCyclic = false;
					if(m_nGradientType == 1) 
					{
						bCyclic = true;
					}
					GradientPaint paint = new GradientPaint(nGradientX1, nGradientY1,
							m_GradientColor1, nGradientX2, nGradientY2,
							m_GradientColor2, bCyclic);
					m_OffScrGr.setPaint(paint);
					m_OffScrGr.fill(curOval);
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.draw(curOval);
					}
				}
				else 
				{
					if(!m_bIsTransparentFill) 
					{
						m_OffScrGr.setColor(m_FillColor);
						m_OffScrGr.fillOval(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					}
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.drawOval(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					}
				}

				if( m_bIntersectClipShape ) 
				{
					Ellipse2D.Double curOval = new Ellipse2D.Double(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					m_OffScrGr.setClip( curOval );
					m_bIntersectClipShape = false;
				}
				else if( m_bIntersectClipShape_Shape ) 
				{             // For Clip for Shape
					m_ClipShapeCurrent = m_OffScrGr.getClip();
					m_ClipShapeStack.addElement(m_ClipShapeCurrent);
					Ellipse2D.Double curOval = new Ellipse2D.Double(nBoxLeft, nBoxTop, nBoxWidth, nBoxHeight);
					m_OffScrGr.clip( curOval );
					m_bIntersectClipShape_Shape = false;
				}
				break;

			case 'p' :                                              //Polygone Command
				i = 0;
				s2 = s1.nextToken();
				nPointCount = Integer.parseInt(s2);

				int xpoints1[] = new int[nPointCount + 2];
				int ypoints1[] = new int[nPointCount + 2];

				// Points follow on extra data lines, up to four x,y pairs per line; 6 points take
				// one line of 4 pairs and one of 2.
				for(i = 0 ; i < nPointCount ; i ++)
				{
					// get the line String for polygon points from vector
					String cszPolygonString = (String) e.nextElement();
					s1 = new StringTokenizer(cszPolygonString, ",");

					int nStringPointCount = 0;  

					while(nStringPointCount < 4 && i < nPointCount)
					{
						s2 = s1.nextToken();       // get the next point from that line.
						xpoints1[i] = Integer.parseInt(s2);

						s2 = s1.nextToken();
						ypoints1[i] = Integer.parseInt(s2); 

						nStringPointCount ++;
						i ++; 
					}
					// Undoes the outer loop's increment, since the inner loop has already moved i
					// past the last point read.
					if(i < nPointCount)
						i--;
				}

				if (m_nFillMode == 6 && m_nCurrDrawMode != 6) 
				{
					m_OffScrGr.setXORMode(Color.black);
					m_nCurrDrawMode = 6;
				}
				else if (m_nFillMode != 6 && m_nCurrDrawMode == 6) 
				{
					m_OffScrGr.setPaintMode();
					m_nCurrDrawMode = m_nFillMode;
				}

				if(m_bGradientFill) 
				{       // Draw If Gradient Fill
					// The gradient uses the polygon's bounding box as its box.
					Polygon curPolygon = new Polygon(xpoints1, ypoints1, nPointCount);
					Rectangle curRect=curPolygon.getBounds();
					nBoxLeft = curRect.x;
					nBoxTop = curRect.y;
					nBoxWidth = curRect.width;
					nBoxHeight = curRect.height;

					int nGradientX1,nGradientY1,nGradientX2,nGradientY2;
					if(m_nGradientRotateAngle != 0 && m_nGradientRotateAngle != 90) 
					{
						double dAngle;
						dAngle = Math.atan2(nBoxHeight, nBoxWidth)
								*(m_nGradientRotateAngle / Math.abs(m_nGradientRotateAngle));
						double dProjection = nBoxWidth*Math.sin(dAngle);
						int nShiftX = (int)(dProjection*Math.sin(dAngle)+0.5);
						int nShiftY = (int)(dProjection*Math.cos(dAngle)+0.5);
						nGradientX1 = nBoxLeft + nBoxWidth / 2 - nShiftX;
						nGradientY1 = nBoxTop + nBoxHeight / 2 - nShiftY;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 + nShiftX * ((m_nGradientType + 1) % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2 + nShiftY * ((m_nGradientType + 1) % 2);
					}
					else if(m_nGradientRotateAngle == 90) 
					{
						nGradientX1 = nBoxLeft + nBoxWidth * ((m_nGradientType + 1) % 2);
						nGradientY1 = nBoxTop + nBoxHeight / 2;
						nGradientX2 = nBoxLeft + nBoxWidth / 2 * (m_nGradientType % 2);
						nGradientY2 = nBoxTop + nBoxHeight / 2;
					}
					else 
					{
						nGradientX1 = nBoxLeft + nBoxWidth / 2;
						nGradientY1 = nBoxTop + nBoxHeight * ((m_nGradientType + 1) % 2);
						nGradientX2 = nBoxLeft + nBoxWidth / 2;
						nGradientY2 = nBoxTop + nBoxHeight / 2 * (m_nGradientType % 2);
					}
					boolean bCyclic = false;
					if(m_nGradientType == 1) 
					{
						bCyclic = true;
					}
					GradientPaint paint = new GradientPaint(nGradientX1, nGradientY1,
							m_GradientColor1, nGradientX2, nGradientY2,
							m_GradientColor2, bCyclic);
					m_OffScrGr.setPaint(paint);
					m_OffScrGr.fill(curPolygon);
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor);
						m_OffScrGr.draw(curPolygon);
					}
				}
				else 
				{
					if(!m_bIsTransparentFill) 
					{
						m_OffScrGr.setColor(m_FillColor);
						m_OffScrGr.fillPolygon(xpoints1, ypoints1, nPointCount);
					}
					if(!m_bIsTransparentEdge) 
					{
						m_OffScrGr.setColor(m_EdgColor); 
						m_OffScrGr.drawPolygon(xpoints1, ypoints1, nPointCount);
					}
				}

				if( m_bIntersectClipShape ) 
				{
					m_ClipShapeCurrent = m_OffScrGr.getClip();
					Polygon curPolygon = new Polygon(xpoints1, ypoints1, nPointCount);
					m_OffScrGr.setClip( curPolygon );
					m_bIntersectClipShape = false;
				}
				else if( m_bIntersectClipShape_Shape ) 
				{          //  For Clip for Shape
					m_ClipShapeCurrent = m_OffScrGr.getClip();
					m_ClipShapeStack.addElement(m_ClipShapeCurrent);
					Polygon curPolygon = new Polygon(xpoints1, ypoints1, nPointCount);
					m_OffScrGr.clip( curPolygon );
					m_bIntersectClipShape_Shape = false;
				}
				break;
			case 'l' :                                           //Line Command
				// Polyline
				s2 = s1.nextToken();
				nPointCount = Integer.parseInt(s2);
				// get the line String for polyline points from vector
				cszCodedString = (String) e.nextElement();
				s1 = new StringTokenizer(cszCodedString, ",");

				if (nPointCount > 1) 
				{
					if (m_nLineMode == 6 && m_nCurrDrawMode != 6) 
					{
						m_OffScrGr.setXORMode(Color.black);
						m_nCurrDrawMode = 6;
					}
					else if (m_nLineMode != 6 && m_nCurrDrawMode == 6) 
					{
						m_OffScrGr.setPaintMode();
						m_nCurrDrawMode = m_nLineMode;
					}

					m_OffScrGr.setColor(m_LineColor);

					// The stroke is rebuilt only when the requested type or width differs from
					// what is applied.
					if( m_nLineType != m_nCurrLineType || m_nLineSize != m_nCurrLineSize )   
					{
						int cap = BasicStroke.CAP_BUTT;
						m_nCurrLineType = m_nLineType;              // Set Line Type and Size
						m_nCurrLineSize = m_nLineSize;

						bsNew = null;
						// Type 2 uses the long dash, 3 the short dash, 4 dash-dot and 5
						// dash-dot-dot; any other type is solid. All use butt caps and bevel
						// joins.
						switch(m_nCurrLineType)
						{
						default:  bsNew = new BasicStroke(m_nCurrLineSize, 
								cap, 
								BasicStroke.JOIN_BEVEL);
						break;

						case 2:  bsNew = new BasicStroke(m_nCurrLineSize, 
								cap, 
								BasicStroke.JOIN_BEVEL,
								0.0f, dash1, 0.0f);
						break;

						case 3:  bsNew = new BasicStroke(m_nCurrLineSize, 
								cap, 
								BasicStroke.JOIN_BEVEL,
								0.0f, dash4, 0.0f);

						break;   

						case 4:  bsNew = new BasicStroke(m_nCurrLineSize, 
								cap, 
								BasicStroke.JOIN_BEVEL,
								0.0f, dash2, 0.0f);
						break;

						case 5: bsNew = new BasicStroke(m_nCurrLineSize, 
								cap, 
								BasicStroke.JOIN_BEVEL,
								0.0f, dash3, 0.0f);
						break;
						}     
						m_OffScrGr.setStroke(bsNew);
					}

					s2 = s1.nextToken();
					xe = Integer.parseInt(s2);
					s2 = s1.nextToken();
					ye = Integer.parseInt(s2);		
					// The first data line holds points 1 to 4 and each later line the next four.
					// Each segment starts at the previous point, so the polyline continues across
					// lines. Example: 6 points use lines of 4 and 2 points and draw 5 segments.
					int nStringPointCount = 1;           // reading coords from the line (vector file)
					while(nStringPointCount < nPointCount)                // number of points in this
					{
						s2 = s1.nextToken();
						xr = Integer.parseInt(s2);

						s2 = s1.nextToken();
						yr = Integer.parseInt(s2);
						m_OffScrGr.drawLine(xe, ye, xr, yr);
						xe = xr;
						ye = yr;
						nStringPointCount++;
						if((nStringPointCount % 4) == 0 && (nStringPointCount < nPointCount))
						{
							cszCodedString = (String) e.nextElement();
							s1 = new StringTokenizer(cszCodedString, ",");
						}
					}
				}
				break;
			case 't' :
				// set colors
				s2 = s1.nextToken();
				int nR = Integer.parseInt(s2);

				s2 = s1.nextToken();
				int nG = Integer.parseInt(s2);
				s2 = s1.nextToken();
				int nB = Integer.parseInt(s2);
				// A component of -1 marks the edge, and below it the fill, as transparent and
				// keeps the old color.
				if ((nR != -1) && (nG != -1) && (nB != -1))
				{
					m_EdgColor = new Color(nR, nG, nB);
					m_bIsTransparentEdge = false;
				}
				else
					m_bIsTransparentEdge = true;
				s2 = s1.nextToken();
				nR = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nG = Integer.parseInt(s2);
				s2 = s1.nextToken();
				nB = Integer.parseInt(s2);
				if ((nR != -1) && (nG != -1) && (nB != -1))
				{
					m_FillColor = new Color(nR, nG, nB);
					m_bIsTransparentFill = false;
				}
				else
					m_bIsTransparentFill = true;
				s2 = s1.nextToken();
				m_nFillMode = Integer.parseInt(s2);
				m_bGradientFill = false;
				// Extra tokens turn on a gradient fill from the fill color to a second color. When
				// the fill was marked transparent, the previous fill color becomes the first
				// gradient color.
				if(s1.hasMoreTokens()) {
					m_bGradientFill = true;
					s2 = s1.nextToken();
					int nR1 = Integer.parseInt(s2);
					s2 = s1.nextToken();
					int nG1 = Integer.parseInt(s2);
					s2 = s1.nextToken();
					int nB1 = Integer.parseInt(s2);
					s2 = s1.nextToken();
					m_nGradientType = Integer.parseInt(s2);
					s2 = s1.nextToken();
					m_nGradientRotateAngle = Integer.parseInt(s2);
					Color aColor= new Color(nR1, nG1, nB1);
					m_GradientColor1 = m_FillColor;
					m_GradientColor2 = aColor;
				}
				break;
			case 'x' :
				bParClosed = false;                                      // the old string command
				// The text of an 'x' command is the whole next data line, so it may contain
				// commas.
				cszCodedString = (String) e.nextElement();
				SaveTextStr(cszCodedString, false, m_OffScrGr);
				break;
			case 's' :                                      // start of the vector part
				m_nParNumber = 0;
				bParClosed = false;
				m_nLineNumberInPar = 1;
				// Slice, font, color, line and layout vectors are emptied. The other paragraph
				// attribute vectors keep their old entries, which GetTextParaAtts overwrites by
				// index because the emptied m_nAlignment makes each paragraph reload its
				// attributes.
				m_ParFonts.removeAllElements();
				m_nSlicesWidths.removeAllElements();
				m_nSlicesHeights.removeAllElements();
				m_nSlicesXpos.removeAllElements();
				m_nSlicesYpos.removeAllElements();
				m_Slices.removeAllElements();
				m_nSlicesFontIdx.removeAllElements();
				m_SlicesColor.removeAllElements();
				m_nSlicesColorIdx.removeAllElements();
				m_nSlicesFontStyle.removeAllElements();

				if(m_LineFirstSlice != null)
				{
					m_LineFirstSlice.removeAllElements();
					m_LineLastSlice.removeAllElements();
					m_nLineWidth.removeAllElements();
					m_nLineXpos.removeAllElements();
				}

				m_nNumOfLines.removeAllElements();
				m_nMaxHeightInLine.removeAllElements();
				m_nParagraphHeight.removeAllElements();
				m_nParagraphYpos.removeAllElements();
				m_nParagraphXpos.removeAllElements();
				m_nParFirstItem.removeAllElements();
				m_nParLastItem.removeAllElements();
				m_nParWrapState.removeAllElements();
				m_nAlignment.removeAllElements();

				m_nSlicesCount = 0;
				m_nPrevSlicesCount = 0;
				m_nTotalWidth = 0;
				m_nTextBlockHeight = 0;
				m_nBulletIndent = 0;
				// Paragraph 0 starts at the top of the text rectangle.
				m_nParagraphYpos.addElement(new Integer(0));

				s2 = s1.nextToken();
				m_ntRectX = Integer.parseInt(s2);
				s2 = s1.nextToken();
				m_ntRectY = Integer.parseInt(s2);
				s2 = s1.nextToken();
				m_ntRectWidth = Integer.parseInt(s2);
				s2 = s1.nextToken();
				m_ntRectHeight = Integer.parseInt(s2);
				s2 = s1.nextToken();
				m_nVerticalAlign = Integer.parseInt(s2);
				m_nRotationDegree = 0;

				s2 = s1.nextToken();
				m_nRotationDegree = Integer.parseInt(s2);


				// Defaults until the file sends 'g' or 'c': zero alignment, indents and spacing,
				// 100% line spacing and wrap mode 2 (break at spaces); characters get size 8,
				// style bits 1 (plain) and color 0,0,0.
				m_cszParaAtts = "g,0,0,0,0,0,0,0,0,0,100,2";
				m_cszCharAtts = "c,Times New Roman,8,1,0,0,0";

				StringTokenizer sa = new StringTokenizer(m_cszCharAtts, ",");
				sa.nextToken();

				// Loading the default font creates font index 0 and paragraph 0's first tallest
				// height, which later slices and 'e' rely on.
				GetTextCharAtts(sa, m_OffScrGr);
				break;

			default:
				break;
			}
		}

		// The finished buffer is copied in one call, so a partly drawn picture never appears on
		// screen.
		g.drawImage(m_OffScrImg,0,0,null);
	}

	/**
	 * Reads the file line by line into DataVec, one element per line. An http code base tries
	 * the name as an absolute URL first, then relative to the document base.
	 */
	void getURL(Vector DataVec, String sFilename)
	{
		URL url = null;
		URL theCodeBase = getCodeBase();
		BufferedInputStream bf;
		DataInputStream ds = null;

		int nPosition = 0;

		if(theCodeBase.getProtocol().compareTo("http") == 0 )
		{
			try 
			{
				// A full URL is used as is; a relative name raises MalformedURLException and is
				// then resolved against the document base.
				url = new URL(sFilename);
			}
			catch (MalformedURLException e1) 
			{

				try 
				{
					url = new URL(getDocumentBase(), sFilename);
				}
				catch (MalformedURLException e2) 
				{
					System.err.println("Failed to open data file " + url);
					return;
				}
			}

		}
		else 
		{ 
			String cszURL = null;
			String cszCodedUrl = null;
			if(sFilename.length() == 0)       // no PictFile parameter: there is nothing to read
			{
				System.err.println("Input File read failed");
				return;
			}
			char cFirst = sFilename.charAt(0);
			// Names starting with a separator or a dot are appended to the document base's
			// directory, meaning its text up to and including the last '/'. Example: a base ending
			// in dir/page and the name ./a give dir/./a.
			if(cFirst == '\\' || cFirst == '/' || cFirst == '.')
			{
				cszURL = getDocumentBase().toString();
				if(cszURL.charAt(cszURL.length()-1) != '/')
				{       
					int k1 = cszURL.length()-1;
					StringBuffer att1=new StringBuffer(cszURL);

					while(k1 >= 0 && att1.charAt(k1) != '/')
						k1--;

					if(att1.charAt(k1) == '/'){
						att1.setLength(k1+1);
						att1.append(sFilename);
						cszCodedUrl = new String(att1);
					}
					else
						cszCodedUrl = cszURL + sFilename;
				}
				else
					cszCodedUrl = cszURL + sFilename;
			}
			else
			{                 
				// A bare file name is joined to the code base; a name containing a path separator
				// is taken as a complete URL.
				nPosition = sFilename.indexOf('/');
				if(nPosition == -1)
					nPosition = sFilename.indexOf('\\');

				if(nPosition == -1)
					cszCodedUrl = getCodeBase() + sFilename;
				else
				{
					cszCodedUrl = sFilename;
				}
			}

			try 
			{
				url = new URL(cszCodedUrl);
			}
			catch (MalformedURLException e1) 
			{
				{
					// If that address is malformed, the name is retried against the document
					// base's directory in the same way as above.
					cszURL = getDocumentBase().toString();
					if(cszURL.charAt(cszURL.length()-1) != '/')
					{       
						int k1 = cszURL.length()-1;
						StringBuffer att1 = new StringBuffer(cszURL);

						while(k1 >= 0 && att1.charAt(k1) != '/')
							k1--;

						if(att1.charAt(k1) == '/'){
							att1.setLength(k1+1);
							att1.append(sFilename);
							cszCodedUrl = new String(att1);
						}
						else
							cszCodedUrl = cszURL + sFilename;
					}
					else
						cszCodedUrl = cszURL + sFilename;
				}

				try 
				{
					url = new URL(cszCodedUrl);
				} 
				catch (MalformedURLException ee) 
				{
					System.err.println("Error MalformedURLException");
				}
			}
		}

		try 
		{
			InputStream iStream = url.openStream();
			bf = new BufferedInputStream(iStream);
			ds = new DataInputStream(bf);

			String cszRdStr = "";

			// DataInputStream.readLine turns each byte into one char and strips the line ending;
			// every line, blank ones included, becomes one element.
			while((cszRdStr = ds.readLine()) != null)
				DataVec.addElement(cszRdStr);
		} catch (IOException e1) {
			System.err.println("Input File read failed");
		}

		try 
		{
			// Closing the outermost stream also closes the buffered and underlying streams.
			if(ds != null)
				ds.close(); 
		} 
		catch (IOException ee) 
		{
			System.err.println("Error Closing file(s)");
		}
	}
	/**
	 * Calls paint instead of the default update, so the background is not cleared first.
	 */
	public void update (Graphics g)
	{

		// paint covers the whole area with the offscreen image, so skipping the background clear
		// loses nothing and avoids a flash of background.
		paint (g);
	}
}
