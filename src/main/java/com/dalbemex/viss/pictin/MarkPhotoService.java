/*
 * Stamps a watermark onto a saved photo and writes the result back over the same file. It reads
 * the photo path, place name, sample size and brightness and contrast from the start intent, then
 * loads the bitmap and adjusts it if needed. It draws the current date and the place name on
 * semi-transparent black bands. About 300 ms after saving, it broadcasts "PHOTO_OK", which
 * ImageAdjustActivity listens for, and asks the media scanner to index the file. drawBitmap
 * chooses a layout from the measured text widths, and the split methods fill topLine and
 * bottomLine for drawPlace to render.
 */
package com.dalbemex.viss.pictin;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class MarkPhotoService extends Service {

    private static final String TAG = "MARK_PHOTO_SERVICE";
    private String photoPath;
    private String placeName;
    private String date;
    private int inSampleSize = 0;
    private int contrast;
    private int brightness;

    /**
     * These flags choose the date format in onStartCommand. With both false, the combined date and
     * time format is used.
     */
    private static Boolean dateCheckBox = false;
    private static Boolean timeCheckBox = false;

    /**
     * These fields are shared between the split methods and drawPlace: the two text rows, whether
     * each row is full, and whether the rows are left-aligned.
     */
    private boolean bottomLineFull = false;
    private boolean topLineFull = false;
    private Boolean twoLinesText = false;
    private String bottomLine = "";
    private String topLine = "";
    private Typeface typeFace;
    /**
     * textSize is set in drawBitmap before any measuring, and measureText, drawDate and drawPlace
     * all read it.
     */
    private float textSize;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        photoPath = intent.getStringExtra("PHOTOPATH");
        placeName = intent.getStringExtra("PLACENAME");
        inSampleSize = intent.getIntExtra("INSAMPLESIZE", 2);
        contrast = intent.getIntExtra("CONTRAST", 1);
        brightness = intent.getIntExtra("BRIGHTNESS", 0);

        typeFace = Typeface.createFromAsset(getAssets(), "fonts/UnGraphic.ttf");
        // Date only applies when dateCheckBox is true and timeCheckBox is false. Time only applies
        // in the reverse case. Both other combinations give date and time.
        SimpleDateFormat df = new SimpleDateFormat((dateCheckBox && !timeCheckBox) ? "dd MMM yyyy" :
                (!dateCheckBox && timeCheckBox) ? "HH:mm" : "dd MMM yyyy HH:mm");
        date = df.format(Calendar.getInstance().getTime());

        BitmapTools bitmapTools = new BitmapTools();
        try {
            Bitmap photo = bitmapTools.getBitmap(photoPath, inSampleSize);
            // Contrast 1 and brightness 0 mean no change, so an untouched photo skips the
            // adjustment.
            if (contrast != 1 || brightness != 0) {
                photo = bitmapTools.changeBitmapContrastBrightness(photo, contrast, brightness);
            }
            photo = drawBitmap(photo, placeName, date);
            // The watermarked bitmap overwrites the original file at photoPath.
            bitmapTools.saveBitmap(photo, photoPath);
            // The Handler belongs to the thread running onStartCommand, which is the main thread.
            // The broadcast runs there 300 ms later, after stopSelf has already been called.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendBroadcast();
                }
            }, 300);
        } catch (Exception e) {
            // If any step fails, no "PHOTO_OK" broadcast is posted.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // The photo file is kept as it is.
            e.printStackTrace();
        }
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    public void refreshGallery(String photoPath) {
        File imageFile = new File(photoPath);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service only, and it does not support binding.
        return null;
    }

    private Bitmap drawBitmap(Bitmap bitmapImage, String place, String date) {
        int imageHeight;
        int imageWidth;
        float dateLength;
        float placeLength;
        imageHeight = bitmapImage.getHeight();
        imageWidth = bitmapImage.getWidth();
        // The text size is one twentieth of the shorter side, using integer division, so a
        // 3000x4000 photo gives 150.
        textSize = (imageHeight > imageWidth) ? imageWidth / 20 : imageHeight / 20;
        placeLength = measureText(place, textSize);
        // The date width includes its w/60 left margin, which is 50 for a photo 3000 px wide.
        dateLength = measureText(date, textSize) + (imageWidth / 60);
        Bitmap newBitmap = Bitmap.createBitmap(imageWidth, imageHeight, bitmapImage.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmapImage, 0, 0, null);

        // Case one applies when place, date and a w/16 gap fit on one line. The date goes
        // bottom-left and the place bottom-right in a one-line band. The place is narrower than
        // the image here, so splitWatermark keeps it whole on bottomLine.
        if (placeLength + dateLength + imageWidth / 16 < imageWidth) {
            splitWatermark(place, imageWidth);
            drawBottomFrame(canvas, imageHeight, imageWidth, 1);
            drawDate(canvas, imageHeight, imageWidth, 1);
            drawPlace(canvas, imageHeight, imageWidth);
        } else if (placeLength + (imageWidth / 32) < imageWidth) {
            splitWatermark(place, imageWidth);
            drawBottomFrame(canvas, imageHeight, imageWidth, 1);
            drawTopFrame(canvas, imageHeight, imageWidth);
            drawDate(canvas, imageHeight, imageWidth, 3);
            drawPlace(canvas, imageHeight, imageWidth);
        } else {
            // Case three applies when the place is too wide even alone. The bottom band is two
            // rows tall and the date sits in the top band.
            drawBottomFrame(canvas, imageHeight, imageWidth, 2);
            drawTopFrame(canvas, imageHeight, imageWidth);
            drawDate(canvas, imageHeight, imageWidth, 3);

            if (place.endsWith(")") && place.contains("(")) {
                String parenthesisPart = place.substring(place.indexOf("("), place.lastIndexOf(")") + 1);
                // A trailing parenthesised part narrower than the image gets its own bottom row.
                // Otherwise the words are wrapped starting from the front.
                if (measureText(parenthesisPart, textSize) < imageWidth) {
                    splitParenthesis(place, imageWidth);
                    drawPlace(canvas, imageHeight, imageWidth);
                } else {
                    twoLinesText = true;
                    splitWatermarkTopFirst(place, imageWidth);
                    drawPlace(canvas, imageHeight, imageWidth);
                }
            } else {
                twoLinesText = true;
                splitWatermarkTopFirst(place, imageWidth);
                drawPlace(canvas, imageHeight, imageWidth);
            }
        }
        return newBitmap;
    }

    private void drawBottomFrame(Canvas canvas, int h, int w, int numOfLines) {
        int bottomRectHeight = 0;
        int framePaintTransparency = 140;
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.BLACK);
        // An alpha of 140 out of 255 keeps the photo visible beneath the band.
        rectPaint.setAlpha(framePaintTransparency);

        if (numOfLines == 1) {
            // The band is h/18 tall in portrait and h/14 otherwise for one row, and h/10 and h/8
            // for two rows. For h = 4000 in portrait, one row spans y 3778 to 4000.
            bottomRectHeight = (h > w) ? h - h / 18 : h - h / 14;
        } else {
            bottomRectHeight = (h > w) ? h - h / 10 : h - h / 8;
        }
        canvas.drawRect(0, h, w, bottomRectHeight, rectPaint);
    }

    private void drawTopFrame(Canvas canvas, int h, int w) {
        // The top band uses the same heights as a one-row bottom band, measured from the top edge.
        int topRectHeight = (h > w) ? h / 18 : h / 14;
        int framePaintTransparency = 140;
        Paint rectLinePaint = new Paint();
        rectLinePaint.setAntiAlias(true);
        rectLinePaint.setColor(Color.BLACK);
        rectLinePaint.setAlpha(framePaintTransparency);
        canvas.drawRect(0, topRectHeight, w, 0, rectLinePaint);
    }

    private void drawDate(Canvas canvas, int h, int w, int line) {
        int dateHeightPlacement = 0;
        if (line == 1) {
            dateHeightPlacement = (h > w) ? h - h / 60 : h - h / 52;
        } else if (line == 2) {
            dateHeightPlacement = (h > w) ? h - h / 16 : h - h / 14;
        } else if (line == 3) {
            dateHeightPlacement = (h > w) ? h / 27 : h / 19;
        }

        Paint textDatePaint = new Paint();
        textDatePaint.setTypeface(typeFace);
        textDatePaint.setTextSize(textSize);
        textDatePaint.setAntiAlias(true);
        textDatePaint.setColor(Color.WHITE);
        // The x position is a w/60 left margin, and the text is the date field set in
        // onStartCommand.
        canvas.drawText(date, w / 60, dateHeightPlacement, textDatePaint);
    }

    private void drawPlace(Canvas canvas, int h, int w) {
        // These are the baselines for the upper and lower rows of the bottom band. For h = 4000 in
        // portrait they are 3750 and 3936.
        int topLineHeightPlacement = (h > w) ? h - h / 16 : h - h / 14;
        int bottomLineHeightPlacement = (h > w) ? h - h / 62 : h - h / 52;

        Paint textPlacePaint = new Paint();
        textPlacePaint.setTypeface(typeFace);
        textPlacePaint.setTextSize(textSize);
        textPlacePaint.setAntiAlias(true);
        textPlacePaint.setColor(Color.WHITE);

        float bottomTextMeasure = textPlacePaint.measureText(bottomLine);
        float topTextMeasure = textPlacePaint.measureText(topLine);

        // In two-line mode each row is left-aligned at w/60. Otherwise it is right-aligned with a
        // w/60 margin, so a 1200 px row on a 3000 px image starts at 3000 - 1200 - 50 = 1750.
        float topPointStart = (twoLinesText) ?  w / 60 : w - topTextMeasure - w / 60;
        float bottomPointStart = (twoLinesText) ? w / 60 : w - bottomTextMeasure - w / 60;

        // With no top row, the single bottom row is right-aligned whatever twoLinesText holds.
        if (topLine.isEmpty()) {
            canvas.drawText(bottomLine, w - bottomTextMeasure - w / 60, bottomLineHeightPlacement, textPlacePaint);
        } else {
            canvas.drawText(topLine, topPointStart, topLineHeightPlacement, textPlacePaint);
            canvas.drawText(bottomLine, bottomPointStart, bottomLineHeightPlacement, textPlacePaint);
        }
    }

    private void splitWatermark(String place, int imageWidth) {
        final String space = " ";
        final String splitSymbol = "_";

        // The name is split only when it contains a space and is wider than the image. Otherwise
        // it stays whole on the bottom row.
        if (place.contains(space) && measureText(place, textSize) > imageWidth) {
            String[] words = place.split(space);

            // Walks the words from last to first and prepends each to bottomLine while the text,
            // measured with an underscore separator, fits with a w/30 margin. After the first word
            // that does not fit, bottomLineFull stays set and later words go to topLine with a
            // w/60 margin. Words that fit neither row are dropped. For example, "Grand Old Town
            // Cafe" can become "Grand Old" on top and "Town Cafe" below.
            for (int i = words.length - 1; i >= 0; i--) {
                if (bottomLine.isEmpty()) {
                    bottomLine = words[i];
                } else {
                    if (!bottomLineFull && (measureText(bottomLine + splitSymbol +
                            words[i], textSize) + imageWidth / 30) < imageWidth) {
                        bottomLine = words[i].concat(space + bottomLine);
                    } else {
                        bottomLineFull = true;
                        if (topLine.isEmpty()) {
                            topLine = words[i];
                        } else {
                            if ((measureText(topLine + splitSymbol + words[i], textSize)
                                    + imageWidth / 60) < imageWidth) {
                                topLine = words[i].concat(space + topLine);
                            }
                        }
                    }
                }
            }
        } else {
            bottomLine = place;
        }
    }

    private void splitWatermarkTopFirst(String place, int imageWidth) {
        final String space = " ";
        final String splitSymbol = "_";

        if (place.contains(space) && measureText(place, textSize) > imageWidth) {
            String[] words = place.split(space);

            // Works like splitWatermark in the other direction: it appends words to topLine from
            // the first word onward with a w/30 margin, then fills bottomLine with a w/60 margin.
            // Words that fit neither row are dropped.
            for (int i = 0; i < words.length; i++) {
                if (topLine.isEmpty()) {
                    topLine = words[i];
                } else {
                    if (!topLineFull && (measureText(topLine + splitSymbol +
                            words[i], textSize) + imageWidth / 30) < imageWidth) {
                        topLine = topLine.concat(space + words[i]);
                    } else {
                        topLineFull = true;
                        if (bottomLine.isEmpty()) {
                            bottomLine = words[i];
                        } else {
                            if ((measureText(bottomLine + splitSymbol +
                                    words[i], textSize) + imageWidth / 60) < imageWidth) {
                                bottomLine = bottomLine.concat(space + words[i]);
                            }
                        }
                    }
                }
            }
        } else {
            bottomLine = place;
        }
        // twoLinesText is set on both paths, so drawPlace left-aligns both rows whenever a top row
        // exists.
        twoLinesText = true;
    }

    /**
     * Moves the parenthesised part to the bottom line and the rest to the top line, e.g. "Cafe
     * (Old Town)" -> "Cafe " and "(Old Town)". If the whole name fits, it is the bottom line.
     */
    private void splitParenthesis(String place, int imageWidth) {
        if (measureText(place, textSize) > imageWidth) {
            bottomLine = place.substring(place.indexOf("("), place.lastIndexOf(")") + 1);
            topLine = place.replace(bottomLine, "");
        } else {
            bottomLine = place;
        }
        twoLinesText = true;
    }

    private float measureText(String text, float textSize) {
        // A new Paint with the same typeface and size as the drawing paints, so the measured
        // widths match what drawDate and drawPlace render.
        Paint paint = new Paint();
        paint.setTypeface(typeFace);
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    private void sendBroadcast() {
        // This action matches the filter in ImageAdjustActivity, which closes its dialog and
        // finishes when it receives the broadcast.
        Intent intent = new Intent("PHOTO_OK");
        sendBroadcast(intent);
        refreshGallery(photoPath);
    }
}
