/*
 * Draws text from one strip image where glyphs sit side by side, each as wide as its entry in the
 * width array and as tall as the image. The constructor turns the widths into strip offsets and
 * stores an {offset, width} pair per character. drawString places the pen by anchor and draws each
 * known character through drawChar and drawRegion, putting the caller's clip back between glyphs.
 * Characters outside the table are skipped both when drawing and when measuring.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // =========================================================================
    // Fields
    // =========================================================================

    private Image fontImage;
    private int[] charWidths;
    private int[] charOffsets;
    /**
     * Keys are one-character strings; values are Integer[2] arrays holding the glyph's x offset in
     * the strip and its width.
     */
    private Hashtable glyphs = new Hashtable();

    /**
     * The i-th width passed to the constructor belongs to the i-th character here.
     */
    public static final String charset = "abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZабвгдежзийклмнопрстуфхцчшщъыьэюяАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ()\"-*#<?/";
    private char[] charMap;

    private int penX = 0;
    private int penY = 0;
    // =========================================================================
    // Constructors
    // =========================================================================

    /** Construct a new Font from a path to a bitmap image, and a width declaration */
    public BitmapFont(String path, int[] cwidths, byte style) {
        charMap = charset.toCharArray();
        loadImage(path);
        charWidths = new int[cwidths.length];
        charOffsets = new int[cwidths.length];
        for(int i = 0; i < cwidths.length; i++){
            charWidths[i] = cwidths[i];
            // Offsets are running sums of the earlier widths: widths {3,4,2} give offsets {0,3,7}.
            if(i != 0) charOffsets[i] = charOffsets[i-1] + charWidths[i-1];
        }

        for(int i = 0; i < cwidths.length; i++){
            glyphs.put(String.valueOf(charMap[i]), new Integer[] { new Integer(charOffsets[i]), new Integer(charWidths[i])});
        }
    }

    // =========================================================================
    // Methods
    // =========================================================================

    Integer[] lastGlyph;

    /**
     * Anchor combinations not listed fall to the default and draw from (x, y) as the top-left
     * corner. BASELINE is treated like BOTTOM, lifting the text by the full image height.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anc) {
        if(s == null)   return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        char[] chars = s.toCharArray();
        penX = x;
        penY = y;
        switch(anc){
            case Graphics.HCENTER|Graphics.TOP:
                // For "ab" with widths 3 and 4, stringWidth is 9, so the pen moves left by 4.
                penX -= stringWidth(s)>>1;
                break;
            case Graphics.RIGHT|Graphics.TOP:
                penX -= stringWidth(s);
                break;
            case Graphics.HCENTER|Graphics.BOTTOM:
                penX -= stringWidth(s)>>1;
                penY -= getFontHeight();
                break;
            case Graphics.LEFT|Graphics.BOTTOM:
            case Graphics.LEFT|Graphics.BASELINE:
                penY -= getFontHeight();
                break;
            case Graphics.RIGHT|Graphics.BOTTOM:
            case Graphics.RIGHT|Graphics.BASELINE:
                penX -= stringWidth(s);
                penY -= getFontHeight();
                break;
            default: // no offset
                break;
        }
        for(int i = 0; i < chars.length; i++){
            if(!glyphs.containsKey(String.valueOf(chars[i]))) continue;
            // drawRegion narrows the clip and then widens it to the screen, so the caller's clip
            // is put back before each glyph.
            g.setClip(clipX, clipY, clipW, clipH);
            drawChar(g, chars[i], penX, penY, Graphics.TOP|Graphics.LEFT);
            // Advance by the glyph width plus one pixel of spacing, matching stringWidth.
            penX += ((Integer[])glyphs.get(String.valueOf(chars[i])))[1].intValue() + 1;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawChar(Graphics g, char c, int x, int y, int anc){
        lastGlyph = ((Integer[])glyphs.get(String.valueOf(c)));
        drawRegion(g, fontImage, lastGlyph[0].intValue(), 0, lastGlyph[1].intValue(), fontImage.getHeight(), x, y, anc);
    }

    private static void drawRegion(Graphics g, Image image, int src_x, int src_y, int width, int height, int x_dest, int y_dest, int anchor) {
        if(image == null) return;
        x_dest += alignOffsetX(width, anchor);
        y_dest += alignOffsetY(height, anchor);
        g.clipRect(x_dest, y_dest, width, height);
        int clip_w = g.getClipWidth();
        int clip_h = g.getClipHeight();
        // Clip sizes are never negative, so the draw is skipped only when the intersection has
        // zero width and zero height.
        int clip = clip_w | clip_h;
        if(clip > 0) {
            // The whole strip is drawn shifted left by src_x so the glyph lands at x_dest, and the
            // clip hides its neighbours.
            g.drawImage(image, x_dest - src_x, y_dest - src_y, 0);
        }
        // Leaves the clip at the full screen; drawString puts the caller's clip back.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

private static int alignOffsetX(int width, int anchor) {
    // HCENTER is tested before RIGHT. drawChar always passes TOP|LEFT, so glyphs get no offset
    // here.
    if((anchor & Graphics.HCENTER) == Graphics.HCENTER){
        return -(width >>> 1);
    } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT){
        return -width;
    } else {
        return 0;
    }
}

private static int alignOffsetY(int height, int anchor) {
    if((anchor & Graphics.VCENTER) == Graphics.VCENTER){
        return -(height >>> 1);
    } else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM){
        return -height;
    } else {
        return 0;
    }
}



private void loadImage(String path){
    try {
        fontImage = Image.createImage(path);
    } catch (Exception e) {
        e.printStackTrace();
        System.out.println("image creation error");
    }
    System.gc(); // reclaim memory after loading
}


public final int stringWidth(String s) {
    if(s == null) return 0;
    int sw = 0;
    char[] chars = s.toCharArray();
    for(int i = 0; i < s.length(); i++){
        if(!glyphs.containsKey(String.valueOf(chars[i]))) continue;
        // Each counted character adds one trailing pixel, so "ab" with widths 3 and 4 measures 9,
        // not 7.
        sw += ((Integer[])glyphs.get(String.valueOf(chars[i])))[1].intValue() + 1;
    }
    return sw;
}

private int getFontHeight(){
    return fontImage.getHeight();
}

}
