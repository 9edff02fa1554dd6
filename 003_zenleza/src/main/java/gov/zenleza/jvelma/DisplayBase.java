/*
 * Base for displays that render a fixed-size ARGB frame. draw fills the frame with black, then
 * calls doPreDraw to set the header text, drawHeader to paint the header strip, and drawGraphs,
 * which subclasses implement and which usually place sub-images with blitThis. The drawing context
 * exists only during draw, so blitThis has an effect only inside those calls.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmautils.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public abstract class DisplayBase implements IGraphicsDisplay {
	
	protected final GlobalState gS;
	protected final int widthMain;
	protected final int heightMain;
	/**
	 * Non-null only while draw is running; it is disposed and cleared at the end of draw.
	 */
	private Graphics2D g2Main;
	
	private String rHeaderText;
	protected int headerHeight;
	
	private static final Font HEADER_FONT = new Font(Font.DIALOG, Font.BOLD, 14);

	public DisplayBase(int widthMain, int heightMain, GlobalState gS) {
		this.widthMain = widthMain;
		this.heightMain = heightMain;
		this.gS = gS;
		this.g2Main = null;
		
		// The 24-pixel header is reserved at the top; for example heightMain 600 gives a quarter
		// height of (600 − 24) / 4 = 144.
		this.headerHeight = 24;
		this.rHeaderText = "";
	}
	
	public int getDrawTop() {
		return headerHeight;
	}
	
	public int getQuarterWidth() {
		return widthMain / 4;
	}

	public int getThirdWidth() {
		return widthMain / 3;
	}

	public int getQuarterHeight() {
		return (heightMain - headerHeight) / 4;
	}
	
	public int getThirdHeight() {
		return (heightMain - headerHeight) / 3;
	}
	
	public BufferedImage draw(ISimulatorClock clock) {
		BufferedImage bimMain = new BufferedImage(widthMain, heightMain, BufferedImage.TYPE_INT_ARGB);
		g2Main = bimMain.createGraphics();
		g2Main.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2Main.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		g2Main.setColor(Color.BLACK);
		g2Main.fillRect(0, 0, widthMain, heightMain);
		
		// Order matters: doPreDraw sets the header text that drawHeader reads, and drawGraphs runs
		// last.
		doPreDraw(clock);
		drawHeader(clock);
		drawGraphs(clock);
		
		g2Main.dispose();
		g2Main = null;
		return bimMain;
	}
	
	protected void doPreDraw(ISimulatorClock clock) {
		setRHeaderText(getDefaultHeaderText(clock));
	}
	
	protected void drawHeader(ISimulatorClock clock) {
		// Empty header text skips the header entirely, so an override of doPreDraw can set "" to
		// suppress it.
		if (!rHeaderText.isEmpty()) {
			BufferedImage bimHeader = getHeaderImage(widthMain, headerHeight, "", rHeaderText);
			blitThis(bimHeader,  0, 0);
	    }
	}
	
	protected abstract void drawGraphs(ISimulatorClock clock);
	
	/**
	 * Outside draw g2Main is null and the call does nothing.
	 */
	protected void blitThis(BufferedImage bim, int x, int y) {
		if (g2Main != null) {
		    g2Main.drawImage(
		    		bim, 
		    		x, y, 
		    		x + bim.getWidth(), y + bim.getHeight(), 
		    		0, 0, 
		    		bim.getWidth(), 
		    		bim.getHeight(), 
		    		null);
		}
	}
    
    protected BufferedImage getHeaderImage(int headerWidth, int headerHeight, String leftText, String rightText) {
		// Init BufferedImage object bimHeader of type TYPE_INT_ARGB & its Graphics2D object g2Header
		BufferedImage bimHeader = new BufferedImage(headerWidth, headerHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2Header = bimHeader.createGraphics();
		g2Header.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2Header.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// request font for use during this paint event
		g2Header.setFont(HEADER_FONT);
		FontMetrics useMetrics = g2Header.getFontMetrics();

		// Horizontal text margin, none for very narrow headers
		int horizontalMarginWidth = (headerWidth < 10) ? 0 : 5;

		// Determine y value for String based on diff b/w headerHeight & string height
		int fontHeight = useMetrics.getHeight();
		// Baseline is centered vertically; for example font height 17, descent 4 and header height
		// 24 give 17 − 4 + (24 − 17) / 2 = 16.
		int yTextPos = fontHeight - useMetrics.getDescent() + (headerHeight - fontHeight) / 2;

		// request the color black
		g2Header.setColor(Color.BLACK);
		// paint a black background
		g2Header.fillRect(0, 0, headerWidth, headerHeight);
		// Set the draw color to white
		g2Header.setColor(Color.WHITE);
		    
		if (!Utils.isNullOrEmpty(leftText)) {
		    int xTextPos = horizontalMarginWidth;
		    g2Header.drawString(leftText, xTextPos, yTextPos);
		}
		
		if (!Utils.isNullOrEmpty(rightText)) {
		    int textWidth = (int) useMetrics.getStringBounds(rightText, g2Header).getBounds2D().getWidth();
		    // Right-aligns the text; for example header width 200, text width 80 and margin 5 give
		    // x = 115.
		    int xTextPos = headerWidth - (textWidth + horizontalMarginWidth);
		    g2Header.drawString(rightText, xTextPos, yTextPos);
		}
		
		g2Header.dispose();
		return bimHeader;
    } //end method
	
    protected void setRHeaderText(String text) {
            rHeaderText = text;
    }

    /**
     * Builds "month.day,year [ n/total ]", where n is getLoop() + 1, so a zero-based loop 0 of 3
     * reads "[ 1/3 ]".
     */
    protected String getDefaultHeaderText(ISimulatorClock clock) {
            StringBuilder sbHeader = new StringBuilder(80);
            sbHeader.delete(0, sbHeader.length());
            sbHeader.append(clock.getMonString());
            sbHeader.append(".");
            sbHeader.append(clock.getDayOfMonth());
            sbHeader.append(",");
            sbHeader.append(clock.getYear());
            sbHeader.append(" [ ");
            sbHeader.append(clock.getLoop() + 1);
            sbHeader.append("/");
            sbHeader.append(clock.getNumberOfLoops());
            sbHeader.append(" ]");

            return sbHeader.toString();
    }//end method

}
