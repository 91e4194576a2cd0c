/*
 * Clickable button that draws a nine-patch background behind a cached, centred label and an
 * optional subtitle. The constructor scales sizes by density, grows the button when the text does
 * not fit, centres the text vertically and builds the hit rectangle. When visible is false, draw()
 * draws nothing and checkClick() ignores clicks.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;

public class MenuButton {

	private NinePatch background;
	/**
	 * bfcSubtitle is created only when the constructor gets a non-empty subtitle and a second
	 * font, and setSubtitle needs it to exist.
	 */
	private BitmapFontCache bfcLabel, bfcSubtitle = null;
	private int subtitleY;
	private float labelY;
	private Rectangle rect;
	private ClickHandler click;
	/**
	 * Passed to the click handler so that one handler can tell buttons apart.
	 */
	public String customId = "";
    public boolean visible = true;
    public boolean hasText = false;
    
	public void setLabel(String tekst) {
		// Uses the click rectangle's x and width, which are truncated to whole pixels. The text is
		// centered with wrapping on.
		bfcLabel.setText(tekst,  rect.x, labelY, rect.width, Align.center, true);
		hasText = !tekst.isEmpty();
	}

	public void setSubtitle(String tekst) {
		bfcSubtitle.setText(tekst,  rect.x, subtitleY, rect.width, Align.center, true);
	}

	/**
	 * Returns true for any hit inside the rectangle, even when no handler is set.
	 */
	public boolean checkClick(float x, float y) {
		if (!visible) return false;
		if (rect.contains(x, y)) {
			if (click != null) click.click(customId);
			return true;
		}
		return false;
	}
	
	public Rectangle getBounds() {
		return rect;
	}

	/**
	 * Passes null for y2, so y must not be null here.
	 */
	public MenuButton(BitmapFont font, float density, NinePatch bkgd, float x, Float y, float sirina, float visina, String tekst, ClickHandler click) {
		this(font, null, density, bkgd, x, y, null, sirina, visina, tekst, "", click);
	}

	public MenuButton(BitmapFont font, BitmapFont font2, float density, NinePatch bkgd, float x, Float y, Float y2, float sirina, float visina, String tekst, String subtitle, ClickHandler click) {
		hasText = !tekst.isEmpty();
		background = bkgd;
		GlyphLayout lay = new GlyphLayout();
		lay.setText(font, tekst);
		float labelH = lay.height;
		float subH = 0;
		if (!subtitle.isEmpty() && font2 != null) {
			GlyphLayout laySub = new GlyphLayout();
			laySub.setText(font2, subtitle);
			subH = laySub.height + 5 * density;
		}
		float tekstH = labelH + subH;
		// Visina dugmeta: tekst sa marginom ako ne staje u zadatu visinu
		float dugmeH;
		// A margin of 20*density goes round the text. With visina 40 and density 1.5, the limit is
		// 30: text 36 high gives a height of 66, while shorter text keeps a height of 60.
		if (tekstH > (visina - 20) * density) dugmeH = tekstH + 20 * density;
		else dugmeH = visina * density;
		// With y null, y2 is taken as the bottom edge and the top is placed one button height
		// above it.
		if (y == null) y = y2 + dugmeH;
		// Tekst se centrira vertikalno unutar dugmeta
		labelY = y - (int)(dugmeH / 2 - tekstH / 2);
		bfcLabel = new BitmapFontCache(font);
		bfcLabel.setText(tekst,  x, labelY, sirina * density, Align.center, true);
		if(!subtitle.isEmpty() && font2 != null) {
			bfcSubtitle = new BitmapFontCache(font2);
			// The subtitle starts below the label, one label height plus a gap of 5*density lower.
			subtitleY = (int) (labelY - labelH - 5 * density);
			bfcSubtitle.setText(subtitle,  x, subtitleY, sirina * density, Align.center, true);
		}
		// Napravi dir gde klik ima efekat
		rect = new Rectangle(x,  (int)(y - dugmeH), (int)(sirina * density), (int)dugmeH);
		this.click = click;
	}	
	
	public void draw(SpriteBatch batch) {
		if (!visible) return;
		background.draw(batch, rect.x, rect.y, rect.width, rect.height);
		bfcLabel.draw(batch);
		if (bfcSubtitle != null) bfcSubtitle.draw(batch);
	}
}
