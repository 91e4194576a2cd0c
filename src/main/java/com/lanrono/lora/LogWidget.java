/*
 * Shows colored text as a bottom-anchored, scrollable log. add breaks each incoming text into
 * width-fitting pieces stored in lines. layout then walks back from the newest visible line to
 * pick firstToDraw and positions the lines top-down from top. scrollOffset counts how many of the
 * newest lines are scrolled out below. drag converts pointer movement into that offset, using the
 * line height of the first line's font. scrollRect must be set before setScrollBackground is
 * called, and before any layout while sScroll is set, because both read it.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

public class LogWidget {
    private Array<ColoredText> lines;
    private float left, top, width, height, margin;
    private Rectangle bounds;
    private int topLines = 0;
    private int scrollOffset = 0;
    private float dragPos = 0, dragStartPos;
    public boolean isDragging= false;
    private int firstToDraw = 0;
    public Rectangle scrollRect;
    private int minScrollHeight;
    public Color defaultColor = Color.YELLOW;
    public Sprite sScroll = null;
    private Sprite sScrollBack = null;

    public float scrollResetTimer = 0;

    public LogWidget(float left, float top, float width, float height, float margin) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.margin = margin;

        // top is the upper edge, so in y-up coordinates the box spans from top - height up to top.
        bounds = new Rectangle(left,top-height,width,height);
        lines = new Array<ColoredText>(10);
    }

    public int getMinScrollHeight() {
        return minScrollHeight;
    }

    public void resetScroll(){
        scrollResetTimer = 0;
        isDragging = false;
        scrollOffset = 0;
        dragPos = 0;
        layout();
    }

    public void setMinScrollHeight(int minScrollHeight) {
        this.minScrollHeight = minScrollHeight;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    private int calculateTopLines() {
        int usedHeight = 0;
        for (int i = 0; i < lines.size; i++) {
            float next = lines.get(i).getHeight(width) + margin + usedHeight;
            if(next>height)return i;
            usedHeight = (int) next;
        }
        return lines.size;
    }

    public void setScrollBackground(Sprite scroll) {
        sScrollBack = scroll;
        sScrollBack.setBounds(scrollRect.x,scrollRect.y,scrollRect.width,scrollRect.height);
    }

    private void layout() {
        float freeHeight = height;
        // Index just past the newest visible line.
        int i = lines.size - scrollOffset;

        // ide unazad od poslednjeg vidljivog reda dok ima mesta
        for (firstToDraw = i; (firstToDraw > 0) && (firstToDraw <= lines.size); ) {
            float lineHeight = lines.get(firstToDraw - 1).getHeight(width) + margin;
            if (lineHeight <= freeHeight) {
                freeHeight -= lineHeight;
                firstToDraw--;
            }
            else
                break;
        }

        // This early return covers an empty log, and also a newest line that is taller than the
        // whole box while scrollOffset is 0.
        if (firstToDraw >= lines.size)
            return;

        // topLines is computed once, when the content first overflows, and stays until clear
        // resets it. It limits the offset to lines.size - topLines.
        if ((firstToDraw>0)&&(topLines==0))topLines = calculateTopLines();

        if(sScroll!=null) {
            int h = (int) (scrollRect.height / lines.size);
            if (h < minScrollHeight)h = minScrollHeight;
            // An offset of 0 puts the thumb at the bottom of scrollRect. The maximum offset puts
            // it at the top: with height 200, 20 lines, topLines 5 and offset 15, h is 10 and y is
            // 15 * 190 / 15 = 190.
            int y = (int) (scrollRect.y + ((lines.size - topLines) == 0 ? 0 : (scrollOffset * (scrollRect.height - h) / (lines.size - topLines))));
            sScroll.setBounds(scrollRect.x, y, scrollRect.width, h);
        }

        ColoredText gt;

        float yp = top;
        for (int j = firstToDraw; j < lines.size; j++) {
            gt = lines.get(j);
            gt.setPosition(left,yp,width,Align.left);
            yp -= gt.getHeight(width) + margin;
        }
    }

    public void add(ColoredText at) {
        int i, i2;
        GlyphLayout gl = new GlyphLayout();
        i = 0;

        // Caps the text at 2000 pieces.
        for(int j=0;j<2000;j++) {
            gl.setText(at.font,at.text.substring(i));
            float tw = gl.width;


            i2 = at.text.length();

            // Steps back to earlier spaces until the piece fits. For "aa bb cc" with room only for
            // "aa bb", the break lands at index 5.
            while (tw > width) {
                i2 = at.text.lastIndexOf(" ", i2 - 1);

                if (i2 < i) { //nema razmaka za prelom, ostatak teksta ide u jedan red
                    i2 = at.text.length();
                    break;
                }

                gl.setText(at.font, at.text.substring(i, i2));
                tw = gl.width;
            }

            lines.add(at.copy(i, i2, defaultColor));

            if (i2 == at.text.length())
                break;

            // Skips the space at the break, so the next piece starts at its following word.
            i = i2 + 1;
        }

        layout();
    }

    public void clear() {
        lines.clear();
        firstToDraw = 0;
        topLines = 0;
        resetScroll();
    }

    public void drag(float pos) {
        // Dragging is ignored until the content has overflowed.
        if (topLines==0)return;

        scrollResetTimer = 6;

        float delta = dragStartPos - pos;
        dragStartPos = pos;

        // dragPos accumulates pixels, and dividing by the line height turns them into a line
        // offset. Moving toward lower positions increases the offset.
        float dragPosNew = (dragPos + delta) / lines.get(0).getFont().getLineHeight();

        int newOffset = (int)dragPosNew;
        if (scrollOffset==newOffset){
            dragPos = dragPos + delta;
            return;
        }
        scrollOffset = newOffset;
        // When the offset is clamped, dragPos is left unchanged, so dragging past either end does
        // not build up further distance.
        if (scrollOffset>(lines.size-topLines))
            scrollOffset=lines.size-topLines;
        else if (scrollOffset<0) {
            scrollOffset = 0;
        }
        else
            dragPos = dragPos + delta;
        layout();
    }

    public void dragStart(float pos) {
        // Must be called before drag so that the first delta is measured from the touch-down
        // position.
        dragStartPos = pos;
        isDragging = true;
    }

    public void draw(SpriteBatch batch) {
        if (firstToDraw >= lines.size)return;

        // Lines scrolled out below, from lines.size - scrollOffset on, are skipped.
        for (int i = firstToDraw; i < (lines.size - scrollOffset); i++) {
            lines.get(i).draw(batch);
        }

        if(sScrollBack!=null)sScrollBack.draw(batch);
        if(sScroll!=null)sScroll.draw(batch);
    }
}
