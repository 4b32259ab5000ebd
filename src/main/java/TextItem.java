/*
 * Draws one fixed string in its own font and color at the position kept by MovingSprite, which
 * also takes the timer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextItem extends MovingSprite
{
	private String text;
	
	private Font font;
	
	private int anchor;
	
	private int color;
	
	TextItem(String text, Font font, int color, int x, int y, int timer,
			int anchor)
	{
		super(x, y, timer);

		this.font   = font;
		this.text   = text;
		this.anchor = anchor;
		this.color  = color;
	}
	
	final void paint(Graphics g)
	{
		g.setFont(font);
		g.setColor(color);
		
		// The anchor flags pick which point of the text's box lands on posX, posY.
		g.drawString(text, posX, posY, anchor);
	}
}
