package com.pelviria.roastingintelligence.ui.components;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders texts (links) as QR code images of a fixed size. The margin is the part of the image
 * size left white around the code, e.g. 0.25 leaves an eighth of the size on each side.
 */
public class QrCodeRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(QrCodeRenderer.class);

    private final int width;

    private final int height;

    private final double margin;

    public QrCodeRenderer(int width, int height, double margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
    }

    public Image render(String text) {
        return render(width, height, margin, text);
    }

    /** Renders the text as a QR code filling the whole image, or returns null if it cannot be encoded. */
    public static Image renderImage(int width, int height, String text) {
        return render(width, height, 0, text);
    }

    private static Image render(int width, int height, double margin, String text) {
        // For example, width 200 and margin 0.25 give 25 px on each side and a code area of 150
        // px.
        int borderX = (int) Math.round(width * margin / 2);
        int borderY = (int) Math.round(height * margin / 2);
        BitMatrix matrix;
        try {
            // Math.max keeps the size positive when margin is 1 or more. Empty text makes the
            // encoder throw, which returns null.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.max(1, width - 2 * borderX),
                    Math.max(1, height - 2 * borderY), Map.of(EncodeHintType.MARGIN, 0));
        } catch (WriterException | IllegalArgumentException ex) {
            LOGGER.error("Cannot render QR code for {}", text, ex);
            return null;
        }
        WritableImage image = new WritableImage(width, height);
        PixelWriter writer = image.getPixelWriter();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - borderX;
                int my = y - borderY;
                // Pixels outside the matrix are white, and the bounds check keeps get() inside it.
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                writer.setColor(x, y, dark ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }
}
