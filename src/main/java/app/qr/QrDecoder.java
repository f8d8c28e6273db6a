package app.qr;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.qrcode.detector.Detector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

/**
 * Decodes a QR code from a binary bitmap, either as a pure barcode
 * or by locating it with the detector first.
 */
public class QrDecoder implements Reader
{
    private final Decoder decoder;

    public QrDecoder()
    {
        decoder = new Decoder();
    }

    /*
     * Extract the pure bit matrix.
     *
     * @param image the image to extract the matrix from
     * @return a matrix of only the QR code bits
     */
    private static BitMatrix extractPureBitMatrix(final BitMatrix image)
        throws NotFoundException
    {
        // The first and last black pixels bound the code; either one is null when the image holds
        // no black pixel.
        final int[] leftTopBlack = image.getTopLeftOnBit();
        final int[] rightBottomBlack = image.getBottomRightOnBit();

        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Measured along the diagonal from the top-left black pixel, which has to lie on a finder
        // pattern.
        final float moduleSize = computeModuleSize(leftTopBlack, image);

        // x and y represent coordinates in image space
        int y = leftTopBlack[1];
        final int bottom = rightBottomBlack[1];
        int x = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // Make sure there's a rough estimate we can work with that is valid
        if (x >= right || y >= bottom) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Only the right edge moves, so the square's side comes from the vertical extent; a side
        // reaching past the image width fails.
        if (bottom - y != right - x) {
            // widen or narrow to the right so that it becomes a perfect square
            right = x + (bottom - y);
            if (right >= image.getWidth()) {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        // Counts modules across the span, e.g. a 210-pixel span at 10 pixels per module gives 21.
        int matrixSize = Math.round((right - x + 1) / moduleSize);
        int matrixSizeY = Math.round((bottom - y + 1) / moduleSize);
        if (matrixSize <= 0 || matrixSizeY <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The rounded width and height must agree, or the grid would not be square.
        if (matrixSizeY != matrixSize) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Push in the "border" by half the module width so that we start from the middle of the modules
        int tolerance = (int) (moduleSize / 2.0f);
        y += tolerance;
        x += tolerance;

        // Pull back if the last module would land beyond the black area
        int overshootX = x + (int) ((matrixSize - 1) * moduleSize) - right;
        // Example: a 205-pixel span from x 0 to right 204 at 10 pixels per module rounds to 21
        // modules; after the 5-pixel push-in the last sample lands at 205, 1 past right, so x
        // moves back to 4. An overshoot above the tolerance means the estimate is off.
        if (overshootX > 0) {
            if (overshootX > tolerance) {
                throw NotFoundException.getNotFoundInstance();
            }
            x -= overshootX;
        }
        int overshootY = y + (int) ((matrixSizeY - 1) * moduleSize) - bottom;
        if (overshootY > 0) {
            if (overshootY > tolerance) {
                throw NotFoundException.getNotFoundInstance();
            }
            y -= overshootY;
        }

        // Now just read off the bits
        final BitMatrix bits = new BitMatrix(matrixSize, matrixSizeY);
        for (int iY = 0; iY < matrixSizeY; iY++) {
            // Integer truncation picks one pixel per module, with no averaging.
            final int iOffsetY = y + (int) (iY * moduleSize);
            for (int iX = 0; iX < matrixSize; iX++) {
                if (image.get(x + (int) (iX * moduleSize), iOffsetY)) {
                    bits.set(iX, iY);
                }
            }
        }

        return bits;
    }

    private static float computeModuleSize(final int[] leftTopBlack, final BitMatrix image)
        throws NotFoundException
    {

        final int height = image.getHeight();
        final int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        // Walks diagonally through the finder pattern, whose 1:1:3:1:1 runs span 7 modules; the
        // fifth color change is the first pixel past it.
        while (x < width && y < height) {
            if (inBlack != image.get(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Reaching an edge before the fifth change means no full finder pattern was crossed.
        if (x == width || y == height) {
            throw NotFoundException.getNotFoundInstance();
        }

        // E.g. 70 pixels from the start to that point gives 10 pixels per module.
        return (x - leftTopBlack[0]) / 7.0f;
    }

    /**
     * Pure mode reports no corner points; one shared empty array serves every call.
     */
    private static final ResultPoint [] emptyPoints = new ResultPoint[0];


    /**
     * Decodes an Image of a QR code
     */
    @Override
    public Result decode(final BinaryBitmap image)
        throws NotFoundException, ChecksumException, FormatException
    {
        // Null hints select the detector path.
        return decode(image, null);
    }

    @Override
    public final Result decode(final BinaryBitmap image, final Map hints)
        throws NotFoundException, ChecksumException, FormatException
    {
        final DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the key's presence counts; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            final BitMatrix bits = extractPureBitMatrix(image.getBlackMatrix());
            decoderResult = decoder.decode(bits, hints);
            points = emptyPoints;
        } else {
            final DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
            decoderResult = decoder.decode(detectorResult.getBits(), hints);
            points = detectorResult.getPoints();
        }

        // If the code was mirrored: swap the bottom right and the top left points.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
        }

        final Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        final List byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        final String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        if (decoderResult.hasStructuredAppend()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
        }
        return result;
    }


    /**
     * The reader keeps no per-image state, so there is nothing to clear.
     */
    @Override
    public void reset()
    {
    }

}
