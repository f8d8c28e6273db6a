/*
 * Checks the app's QrDecoder and QuadDetector against symbols drawn with ZXing's own writers, as
 * plain JUnit with no Android runtime. image turns a BitMatrix into ARGB pixels, with set bits
 * drawn black and unset bits white, then binarizes them with HybridBinarizer. The QR test
 * round-trips a URL and expects an all-white image to throw NotFoundException. The DataMatrix test
 * scales up a symbol and expects four corners and the original text.
 */
package app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.detect.QuadDetector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class ZxingCopiesTest {

    private static BinaryBitmap image(BitMatrix matrix) {
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row, so (x, y) goes to index y * w + x.
                pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void qrDecoderReadsWrittenCodeAndRejectsBlankImage() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("https://example.org/kids?id=42", BarcodeFormat.QR_CODE, 200, 200);
        QrDecoder decoder = new QrDecoder();
        assertEquals("https://example.org/kids?id=42", decoder.decode(image(code)).getText());
        // A new BitMatrix has no bits set, so the image is all white and holds no code.
        assertThrows(NotFoundException.class, () -> decoder.decode(image(new BitMatrix(200, 200))));
    }

    @Test
    public void quadDetectorFindsDataMatrixCorners() throws Exception {
        // A requested size of 0x0 yields the bare symbol at one pixel per module.
        BitMatrix symbol = new DataMatrixWriter().encode("KidsLove", BarcodeFormat.DATA_MATRIX, 0, 0);
        // Each module becomes a 6x6 block inside a 30-pixel white margin. For example, a 14-module
        // side would become 14 * 6 + 2 * 30 = 144 pixels.
        int scale = 6, margin = 30;
        BitMatrix padded = new BitMatrix(symbol.getWidth() * scale + 2 * margin, symbol.getHeight() * scale + 2 * margin);
        for (int y = 0; y < symbol.getHeight(); y++) {
            for (int x = 0; x < symbol.getWidth(); x++) {
                if (symbol.get(x, y)) {
                    padded.setRegion(margin + x * scale, margin + y * scale, scale, scale);
                }
            }
        }
        DetectorResult result = new QuadDetector(padded).detect();
        assertEquals(4, result.getPoints().length);
        // The detector's sampled bits are decoded directly, so the text only matches if the
        // corners were found correctly.
        assertEquals("KidsLove", new Decoder().decode(result.getBits()).getText());
    }
}
