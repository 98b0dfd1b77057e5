/*
 * Draws square avatar tiles showing the uppercase first letters of up to four names, splitting the
 * tile into one to four panes, and keeps them in a memory cache. setAvatarBitmap chooses the path:
 * a non-empty URL goes to Picasso, and otherwise getLetters builds letters, a key is formed from
 * LOCAL_URL plus those letters, and generateBitmap runs only on a cache miss. The paint, bounds
 * rect and canvas fields are shared by every generateBitmap call, so each branch sets the text
 * size before measuring. transform crops any bitmap to a circle with a white rim, and
 * getDefaultAvatar uses it.
 */
package com.bravilin.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.AvatarCache;
import com.bravilin.utils.AvatarLetterUtils;
import com.squareup.picasso.Picasso;

/**
 * Class for generate letter tile Bitmap from the first letters of up to four display names
 */
public class LetterTileProvider {
    /**
     * This caps both how many names getLetters reads and the largest layout generateBitmap draws.
     */
    public static final int MAX_COUNT_LETTERS = 4;
    private final TextPaint mPaint = new TextPaint();
    private final Rect mBounds = new Rect();
    private final Canvas mCanvas = new Canvas();
    private int mTileSize;
    private int mColorBackGround;
    private int mTileBigLetterFontSize;
    private int mTileSmallLetterFontSize;
    private AvatarCache mAvatarCache;

    private static final int BORDER_COLOR = Color.WHITE;
    private static final int BORDER_RADIUS = 5;

    public LetterTileProvider(Context context) {
        final Resources res = context.getResources();
        mTileSize = res.getDimensionPixelSize(R.dimen.contact_letter_tile_size);

        final int textColor  = ContextCompat.getColor(context, R.color.white);

        mColorBackGround  = ContextCompat.getColor(context, R.color.color_avatars_bg);
        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setColor(textColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mTileBigLetterFontSize = res.getDimensionPixelSize(R.dimen.contact_big_letter_font_size);
        mTileSmallLetterFontSize = res.getDimensionPixelSize(R.dimen.contact_small_letter_font_size);
        // maxMemory is converted to kilobytes before dividing. For example, a 256 MB heap gives
        // 262144 KB, so AvatarCache receives 26214.
        if (mAvatarCache == null) {
            final int memclass = (int) (Runtime.getRuntime().maxMemory() / 1024L);
            int cacheSize;
            // Use 1/10th of the available memory for this memory cache.
            cacheSize = memclass / 10;
            mAvatarCache = new AvatarCache(cacheSize);
        }
    }

    public Bitmap generateBitmap(char[] letters) {
        // A new bitmap is made on every call; the shared canvas is only retargeted to it.
        final Bitmap output = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = mCanvas;
        canvas.setBitmap(output);
        canvas.drawColor(mColorBackGround);
        // Stroke width matters for the divider lines drawn with this same paint.
        mPaint.setStrokeWidth(3);
        int halfWidth = mTileSize / 2;
        int halfHeight = mTileSize / 2;
        if (letters.length == 1) {
            // Draw letter centered vertically.
            mPaint.setTextSize(mTileBigLetterFontSize);
            mPaint.getTextBounds(letters, 0, 1, mBounds);
            // The baseline is the centre plus half the glyph height. With a 100 px tile and bounds
            // top -30, bottom 0, yPos is 50 + 15 = 65, so the glyph spans 35..65 and sits centred.
            int yPos = halfHeight + ((mBounds.bottom - mBounds.top) / 2);
            canvas.drawText(letters, 0, 1, halfWidth, yPos, mPaint);
        } else if (letters.length == 2) {
            // Draw two letters side by side.
            mPaint.setTextSize(mTileBigLetterFontSize);
            mPaint.getTextBounds(letters, 0, 1, mBounds);
            int yPos1 = halfHeight + ((mBounds.bottom - mBounds.top) / 2);
            // The two letters centre at a quarter and three quarters of the width, 25 and 75 on a
            // 100 px tile, with a full-height divider between them.
            canvas.drawText(letters, 0, 1, halfWidth / 2, yPos1, mPaint);
            mPaint.getTextBounds(letters, 1, 1, mBounds);
            int yPos2 = halfHeight + ((mBounds.bottom - mBounds.top) / 2);
            canvas.drawText(letters, 1, 1, halfWidth * 3 / 2, yPos2, mPaint);
            //Draw vertical line
            canvas.drawLine(halfWidth, 0, halfWidth, halfHeight * 2, mPaint);
        } else if (letters.length == 3) {
            mPaint.setTextSize(mTileBigLetterFontSize);
            mPaint.getTextBounds(letters, 0, 1, mBounds);
            // The first letter is drawn big in the bottom half, centred near y = 75 on a 100 px
            // tile. Letters two and three are small, in the top quadrants near y = 25.
            int y1 = halfHeight * 3 / 2 + ((mBounds.bottom - mBounds.top) / 2);
            canvas.drawText(letters, 0, 1, halfWidth, y1, mPaint);
            mPaint.setTextSize(mTileSmallLetterFontSize);
            mPaint.getTextBounds(letters, 1, 1, mBounds);
            int y2 = halfHeight / 2 + ((mBounds.bottom - mBounds.top) / 2);
            canvas.drawText(letters, 1, 1, halfWidth / 2, y2, mPaint);
            mPaint.getTextBounds(letters, 2, 1, mBounds);
            // The third letter reuses y2 from the second letter's bounds.
            canvas.drawText(letters, 2, 1, halfWidth * 3 / 2, y2, mPaint);
            //Draw vertical line
            canvas.drawLine(halfWidth, 0, halfWidth, halfHeight, mPaint);
            //Draw Horisontal line
            canvas.drawLine(0, halfHeight, halfWidth * 2, halfHeight, mPaint);
        } else if (letters.length == MAX_COUNT_LETTERS) {
            // Four small letters go one per quadrant, and the dividers cross in the middle.
            mPaint.setTextSize(mTileSmallLetterFontSize);
            mPaint.getTextBounds(letters, 0, 1, mBounds);
            int y1 = halfHeight / 2 + ((mBounds.bottom - mBounds.top) / 2);
            canvas.drawText(letters, 0, 1, halfWidth / 2, y1, mPaint);
            mPaint.getTextBounds(letters, 1, 1, mBounds);
            canvas.drawText(letters, 1, 1, halfWidth * 3 / 2, y1, mPaint);
            mPaint.getTextBounds(letters, 2, 1, mBounds);
            int y2 = halfHeight * 3 / 2; //y position
            canvas.drawText(letters, 2, 1, halfWidth / 2, y2 + ((mBounds.bottom - mBounds.top) / 2), mPaint);
            mPaint.getTextBounds(letters, 3, 1, mBounds);
            canvas.drawText(letters, 3, 1, halfWidth * 3 / 2, y2 + ((mBounds.bottom - mBounds.top) / 2), mPaint);
            //Draw vertical line
            canvas.drawLine(halfWidth, 0, halfWidth, halfHeight * 2, mPaint);
            //Draw Horisontal line
            canvas.drawLine(0, halfHeight, halfWidth * 2, halfHeight, mPaint);
        }
        // For an empty array, or any length above MAX_COUNT_LETTERS, only the background is drawn.
        return output;
    }

    public static char[] getLetters(String[] displayNames) {
        // Names after the fourth are ignored, and null or empty names become '?'. For example,
        // {"ann", "", "bob"} gives {'A', '?', 'B'}.
        int size = Math.min(MAX_COUNT_LETTERS, displayNames.length);
        final char[] letters = new char[size];
        final String[] displayNamesParts = displayNames;
        for (int index = 0; index < size; index++) {
            if (TextUtils.isEmpty(displayNamesParts[index])) {
                letters[index] = '?';
            } else {
                String displayPart = displayNamesParts[index];
                letters[index] = Character.toUpperCase(displayPart.charAt(0));
            }
        }
        return letters;
    }

    /**
     * The key holds only the letters, so different names with the same initials share one cached
     * tile.
     */
    private static String getKeyFromDisplayNames(char[] letters) {
        return new String(letters);
    }

    public void setAvatarBitmap(ImageView imgview, int placeholder, String url, String[] displayName) {
        if (imgview == null) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            Picasso.with(imgview.getContext()).load(url).
                    placeholder(placeholder).
                    noFade().
                    into(imgview);
        } else {
            // Any pending Picasso load for this view is cancelled first, so a late download can't
            // replace the letter tile.
            Picasso.with(imgview.getContext()).cancelRequest(imgview);
            if (displayName == null || displayName.length == 0) {
                imgview.setImageDrawable(null);
                imgview.setImageResource(placeholder);
            } else {
                char[] letters = getLetters(displayName);
                final String key = LOCAL_URL + getKeyFromDisplayNames(letters);
                Bitmap bitmap = mAvatarCache.get(key);
                if (bitmap == null) {
                    bitmap = generateBitmap(letters);
                    mAvatarCache.put(key, bitmap);
                }
                imgview.setImageBitmap(bitmap);
            }
        }
    }

    public static final String LOCAL_URL = "myurl://";

    /**
     * A null name becomes a one-element array, so it shows a '?' tile rather than the placeholder.
     */
    public void setAvatarBitmap(ImageView imgview, int placeholder, String url, String displayName) {
        setAvatarBitmap(imgview, placeholder, url, new String[]{displayName});
    }

    public static Bitmap getDefaultAvatar(QliqUser qliqUser) {
        // This uses the shared provider from AvatarLetterUtils, skips the cache and returns the
        // circular version.
        char[] letters = getLetters(new String[]{qliqUser.getDisplayName()});
        Bitmap bitmap = AvatarLetterUtils.getTileProvider().generateBitmap(letters);
        return transform(bitmap);
    }


    public static Bitmap transform(Bitmap source) {
        // The source is centre-cropped to a square. For example, 120x80 gives size 80, x = 20, y =
        // 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The shader and the output are both size x size, so CLAMP never shows: the square maps
        // straight onto the canvas.
        BitmapShader shader = new BitmapShader(squaredBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);


        float r = size / 2f;

        //draw border
        Paint paintBorder = new Paint();
        paintBorder.setColor(BORDER_COLOR);
        paintBorder.setAntiAlias(true);
        // A full white circle is drawn first. The image circle, BORDER_RADIUS (5 px) smaller, is
        // then painted over it, leaving a 5 px ring.
        canvas.drawCircle(r, r, r, paintBorder);


        //draw bitmap
        canvas.drawCircle(r, r, r - BORDER_RADIUS, paint);

        squaredBitmap.recycle();
        return bitmap;
    }
}
