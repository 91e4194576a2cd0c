package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * Small table support.
 */
public class TableWidget {
	private enum DragType {
		NONE, BAR, CONTENT;
	}

	private int rowsM = 0;
	private int colsM = 0;

	private Array<Integer> rowHeights;
	private Array<Integer> columnWidths;
	private Array<Integer> columnAligns;
	private Array<String> data;
	private Array<BitmapFontCache> cellsM;

	private Rectangle rect;
	private int totalH = 0; // total height of measured content
	private float scrollOffset = 0; // scroll position
	private float dragStart = 0;
	private float scrollBarWidth = 0;
	private DragType drag = DragType.NONE;
	private Sprite sOdd = null;
	private Sprite sEven = null;
	private Sprite sScrollBack = null;
	private Sprite sScrollBar = null;
	private Sprite sBackground = null;
	private int flexibleColumn;
	private int padding;

    /**
     * @param font default font used by this table
     * @param rows max number of rows
     * @param cols max number of columns
     * @param flexibleColumn the strechable column
     * @param padding cell padding
     */
	public TableWidget(BitmapFont font, int rows, int cols, int flexibleColumn, int padding) {
		this.flexibleColumn = flexibleColumn;
		this.padding = padding;
		rowHeights = new Array<Integer>(rows);
		columnWidths = new Array<Integer>(cols);
		columnAligns = new Array<Integer>(cols);
		data = new Array<String>(rows * cols);
		cellsM = new Array<BitmapFontCache>(rows * cols);

		for (int col = 0; col < cols; col++) {
			columnWidths.add(0);
			columnAligns.add(Align.left);
			for (int row = 0; row < rows; row++) {
				data.add("");
				cellsM.add(new BitmapFontCache(font));
			}
		}

		for (int row = 0; row < rows; row++) {
			rowHeights.add(0);
		}

		rowsM = rows;
		colsM = cols;

		rect = new Rectangle();
	}

    /**
     * Resets the scrollbar to the top of the table.
     */
    public void resetScrollbar() {
		scrollOffset = 0;
		dragStart = 0;
	}

    /**
     * Background is painted first, below content. Sprites OK to be null.
     *
     * @param even even case sprite
     * @param odd odd case sprite
     */
	public void setBackground(Sprite sBackground, Sprite odd, Sprite even) {
		sOdd = odd;
		sEven = even;
		this.sBackground = sBackground;
	}

	public void setScrollBar(int scrollBarWidth, Sprite back, Sprite slider) {
		this.scrollBarWidth = scrollBarWidth;
		sScrollBack = back;
		sScrollBar = slider;
	}

    /**
     * Sets the data column content alignment.
     *
     * @param col column index
     * @param align horizontal align
     */
	public void setAlignment(int col, int align) {
		columnAligns.set(col, align);
	}

    /**
     * Sets the column value at the given position atomically.
     *
     * @param row exact row index
     * @param col exact column index
     * @param txt text to put for the data cell
     * @param color color for the text
     */
	public void set(int row, int col, String txt, Color color) {
		BitmapFontCache cache = set(row, col, txt);
		cache.setColor(color);
	}

    /**
     *
     * @param row exact row index
     * @param col exact column index
     * @param txt text to put for the data cell
     * @return the cache of text currently cached
     */
	public BitmapFontCache set(int row, int col, String txt) {
		// Cells are stored row-major at row * colsM + col.
		data.set(row * colsM + col, txt);

		// stretch column
		BitmapFontCache cache = cellsM.get(row * colsM + col);
		GlyphLayout layout = cache.setText(txt, 0, 0);

		// Column widths only grow here, measured without wrapping; clear() resets them.
		if (layout.width > columnWidths.get(col)) {
			columnWidths.set(col, (int) layout.width);
		}

		return cache;
	}

    /**
     * Relays out the widget and keeps the current position size and scroll bar.
     */
    public void reLayout(){
        // layout expects the top edge, so the stored bottom is shifted up by the height.
        layout(rect.x, rect.y + rect.height,rect.width, rect.height);
    }


    /**
	 * Relays out the widget and updates the scroll bar. After this
	 * <code>getRectangle()</code> returns the proper area.
	 *
	 * @param x
	 *            x position in the parent coordinate system
	 * @param y
	 *            y position in the parent coordinate system
	 * @param w
	 *            desired width or 0
	 * @param h
	 *            desired height or totalH
	 * @return the measured width and height of the content
	 */
	public Vector2 layout(float x, float y, float w, float h) {
		// y is the top edge, while rect stores its bottom-left corner, so the rectangle spans from
		// y - h up to y.
		rect.set(x, y - h, w, h);

		if (sBackground != null) {
			sBackground.setBounds(x, y - h, w, h);
		}

		if (sScrollBack != null) {
			sScrollBack.setBounds(x + w - scrollBarWidth, y - h, scrollBarWidth, h);
		}

		// depending on padding and non-flexible column widths calc width
		int cellsWidth = 0;
		for (int col = 0; col < colsM; col++) {
			// With a width given, the flexible column is left out here because its width is
			// computed from what remains. With w == 0 it is measured like the others.
			if (!(col == flexibleColumn && w != 0)) {
				cellsWidth += columnWidths.get(col) + padding * 2;
			}
		}

		// if width is given, re-adjust the flexible column
		if (w > 0) {
			// Example: w=300, other columns 100 including padding, padding 5, bar 10 gives
			// 300-100-10-10 = 180.
			columnWidths.set(flexibleColumn, (int) (w - cellsWidth - padding * 2 - scrollBarWidth));
		} else {
			// With no width given, the reported width includes room for the scroll bar.
			cellsWidth += scrollBarWidth;
		}

		// depending on cell font and padding calc height
		totalH = 0;
		int lastRowWithData = 0;

		for (int row = 0; row < rowsM; row++) {
			float dx = x;
			int bestRowHeight = 0;
			boolean rowHasData = false;

			for (int col = 0; col < colsM; col++) {
				BitmapFontCache cache = cellsM.get(row * colsM + col);
				final CharSequence chars = data.get(row * colsM + col);

				// Cells are laid out top-down from y, wrapped to their column width; each row
				// starts below the rows above it.
				GlyphLayout layout = cache.setText(chars, (int) (padding + dx), (int) (y - (padding + totalH)),
						columnWidths.get(col), columnAligns.get(col), true);

				// A row's height is its tallest cell plus padding above and below.
				layout.height += padding * 2;

				// max height influences new row position
				if (bestRowHeight < layout.height) {
					bestRowHeight = (int) layout.height;
				}

				dx += columnWidths.get(col) + padding * 2;
				rowHasData = rowHasData || !data.get(row * colsM + col).isEmpty();
			}

			rowHeights.set(row, bestRowHeight);
			totalH += bestRowHeight;

			if (rowHasData) {
				lastRowWithData = totalH;
			}
		}

		// don't allow invisible rows to skew the scroll target
		totalH = lastRowWithData;

		scroll();

		return new Vector2(cellsWidth, totalH);
	}

	public void draw(SpriteBatch bat) {
		if (sBackground != null) {
			sBackground.draw(bat);
		}

		// scroll bar only if rect height is less than data anyway
		if (rect.height < totalH) {
			if (sScrollBack != null) {
				sScrollBack.draw(bat);
			}
			if (sScrollBar != null) {
				sScrollBar.draw(bat);
			}
		}

		// get out of scroll offset
		int y = (int) scrollOffset;
		int row = 0;

		// scrollOffset is never positive after clamping. This skips whole rows above the view,
		// including a partly hidden one.
		while (y < 0) {
			y += rowHeights.get(row);
			++row;
		}

		while (row < rowsM) {
			y += rowHeights.get(row);

			// stop once rows no longer fit the visible height
			if (y > rect.height) {
				break;
			}

			for (int col = 0; col < colsM; col++) {
				BitmapFontCache cache = cellsM.get(row * colsM + col);
				cache.draw(bat);
			}

			++row;
		}
	}

	public void clear() {
		for (int col = 0; col < colsM; col++) {
			for (int row = 0; row < rowsM; row++) {
				// data clear implies cache clear
				set(row, col, "");
			}

			columnWidths.set(col, 0);
		}

		for (int row = 0; row < rowsM; row++) {
			rowHeights.set(row, 0);
		}

		resetScrollbar();
		// Moves the caches back to their laid-out positions and resets the slider.
		scroll();

		drag = DragType.NONE;
	}

	/**
	 * Handle any controls for scrolling.
	 * 
	 * @param mx
	 *            x
	 * @param my
	 *            y
	 */
	public void handleControls(float mx, float my) {
		if (Gdx.input.justTouched() && rect.contains(mx, my)) {
			dragStart = my;
			if (sScrollBar != null && sScrollBar.getBoundingRectangle().contains(mx, my)) {
				drag = DragType.BAR;
			} else {
				drag = DragType.CONTENT;
			}
		} else if (Gdx.input.isTouched() && drag != DragType.NONE) {
			if (dragStart != my) {
				if (drag == DragType.BAR) {
					// totalH / rect.height is float division. With totalH=600 and height 200,
					// dragging the slider 10 units scrolls the content 30.
					scrollOffset += (totalH / rect.height) * (my - dragStart);
				} else {
					scrollOffset += dragStart - my;
				}

				dragStart = my;

				// Clamped to 0 at the top and -scrollRange at the bottom.
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}

				int scrollRange = Math.max(totalH - (int) rect.height, 0);
				if (scrollOffset < -scrollRange) {
					scrollOffset = -scrollRange;
				}

				scroll();
			}
		} else {
			drag = DragType.NONE;
		}
	}

	private void scroll() {
		for (int i = 0; i < rowsM * colsM; i++) {
			// Cache positions are offsets from the laid-out text, so a negative scrollOffset moves
			// every cell up.
			cellsM.get(i).setPosition(0, -scrollOffset);
		}

		setScrollBar();
	}

	public Rectangle getRectangle() {
		return rect;
	}

	public void setScrollBar() {
		// don't do anything if scroll bar can't be drawn
		if (sScrollBar == null) {
			return;
		}

		// set proper size and position of scroll slider
		int scrollRange = totalH - (int) rect.height;
		float sliderHeight = 0;
		float sliderY = 0;

		// Content that fits gets a full-height slider, so there is no division by scrollRange
		// here.
		if (rect.height >= totalH) {
			sliderHeight = rect.height;
			sliderY = rect.y;
		} else {
			// Example: height 200, totalH 600 gives a slider 66 high. Offset 0 puts it at the top
			// of the track, and offset -scrollRange puts it at rect.y.
			sliderHeight = (int) (rect.height * rect.height / totalH);
			sliderY = (int) (rect.y + (rect.height - sliderHeight) + (rect.height - sliderHeight) * scrollOffset / scrollRange);
		}

		sScrollBar.setBounds(rect.x + rect.width - scrollBarWidth, sliderY, scrollBarWidth, sliderHeight);
	}

}
