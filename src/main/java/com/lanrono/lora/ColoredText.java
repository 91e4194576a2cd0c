package com.lanrono.lora;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * One text in coloured runs for one font. Each character keeps its own colour; the runs are drawn
 * through the font's colour markup, switched on only while the text is laid out.
 */
public class ColoredText {
	public String text = "";
	public BitmapFont font;
	private Array<Color> boje = new Array<Color>();
	private BitmapFontCache cache;
	private float x, y, width;
	private int align;
	private boolean postavljen = false, izmenjen = false;

	public ColoredText(BitmapFont font) {
		this.font = font;
		cache = new BitmapFontCache(font);
	}

	public BitmapFont getFont() {
		return font;
	}

	public String getText() {
		return text;
	}

	public void add(String tekst, Color color) {
		text += tekst;
		for (int i = 0; i < tekst.length(); i++)
			boje.add(color);
		izmenjen = true;
	}

	public void addWhite(String tekst) {
		add(tekst, Color.WHITE);
	}

	public void clear() {
		text = "";
		boje.clear();
		izmenjen = true;
	}

	/**
	 * Characters start..end with their colours; the white ones take color.
	 */
	public ColoredText copy(int start, int end, Color color) {
		ColoredText ct = new ColoredText(font);
		for (int i = start; i < end; i++)
			ct.add(text.substring(i, i + 1), boje.get(i).equals(Color.WHITE) ? color : boje.get(i));
		return ct;
	}

	private String markup() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (i == 0 || !boje.get(i).equals(boje.get(i - 1))) {
				if (i > 0) sb.append("[]");
				sb.append("[#").append(boje.get(i).toString()).append("]");
			}
			char c = text.charAt(i);
			sb.append(c == '[' ? "[[" : String.valueOf(c));
		}
		if (text.length() > 0) sb.append("[]");
		return sb.toString();
	}

	/**
	 * Height of the text wrapped at the given width.
	 */
	public float getHeight(float width) {
		font.getData().markupEnabled = true;
		GlyphLayout gl = new GlyphLayout(font, markup(), Color.WHITE, width, Align.left, true);
		font.getData().markupEnabled = false;
		return gl.height;
	}

	public void setPosition(float x, float y, float width, int align) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.align = align;
		postavljen = true;
		izmenjen = false;
		font.getData().markupEnabled = true;
		cache.setText(markup(), x, y, width, align, true);
		font.getData().markupEnabled = false;
	}

	public void draw(SpriteBatch batch) {
		if (!postavljen) return;
		if (izmenjen) setPosition(x, y, width, align);
		cache.draw(batch);
	}
}
