/*
 * Decodes PDF417 barcodes through ZXing. decodeAll runs the detector once. For each set of eight
 * located points it estimates the narrowest and widest codeword spans from horizontal point
 * distances. It then hands the bits and points 4 to 7 to the scanning decoder, and wraps the text,
 * raw bytes, points and error-correction level in a Result. The public decode asks for a single
 * symbol and returns the first result, and reset has no state to clear.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PDF417Reader implements Reader
{
    /**
     * Any exception from detection, or from decoding one symbol, propagates, so one failing symbol
     * also drops the results already built for the others.
     */
    private static Result[] decodeAll(final BinaryBitmap image, final Map hints, final boolean multiple) throws ChecksumException, FormatException, NotFoundException {
        final ArrayList list = new ArrayList();
        final PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
        final Iterator<ResultPoint[]> iterator = ((List<ResultPoint[]>) detectorResult.getPoints()).iterator();
        while (iterator.hasNext()) {
            final ResultPoint[] points = iterator.next();
            final DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
            final Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // When getOther returns null, the result simply carries no extra-metadata entry.
            final PDF417ExtraMetadata pdf417ExtraMetadata = (PDF417ExtraMetadata)decoderResult.getOther();
            if (pdf417ExtraMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ExtraMetadata);
            }
            list.add(result);
        }
        return (Result[]) list.toArray(new Result[list.size()]);
    }
    
    /**
     * Largest of four horizontal spans (0–4, 6–2, 1–5, 7–3). The 6–2 and 7–3 spans are scaled by
     * 17/18 in integer math, so 54 becomes 54*17/18 = 51, and a pair with a missing point counts
     * as 0.
     */
    private static int maxWidth(final ResultPoint[] array) {
        return Math.max(Math.max(pointDistance(array[0], array[4]), pointDistance(array[6], array[2]) * 17 / 18), Math.max(pointDistance(array[1], array[5]), pointDistance(array[7], array[3]) * 17 / 18));
    }
    
    private static int pointDistance(final ResultPoint first, final ResultPoint second) {
        if (first == null || second == null) {
            return 0;
        }
        // Only the x difference counts, and the int cast truncates it toward zero, so 12.9 becomes
        // 12.
        return (int)Math.abs(first.getX() - second.getX());
    }
    
    /**
     * Uses the same four spans and 17/18 scaling as maxWidth, combined with min instead of max.
     */
    private static int minWidth(final ResultPoint[] array) {
        return Math.min(Math.min(minPointDistance(array[0], array[4]), minPointDistance(array[6], array[2]) * 17 / 18), Math.min(minPointDistance(array[1], array[5]), minPointDistance(array[7], array[3]) * 17 / 18));
    }
    
    private static int minPointDistance(final ResultPoint first, final ResultPoint second) {
        if (first == null || second == null) {
            // A missing point yields Integer.MAX_VALUE here, where pointDistance yields 0.
            return Integer.MAX_VALUE;
        }
        return (int)Math.abs(first.getX() - second.getX());
    }

    @Override
    public Result decode(final BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(final BinaryBitmap image, final Map hints) throws ChecksumException, FormatException, NotFoundException {
        // false asks the detector for one symbol rather than all of them.
        final Result[] all = decodeAll(image, hints, false);
        if (all != null && all.length != 0) {
            final Result result = all[0];
            if (result != null) {
                return result;
            }
        }
        // Reached when nothing was decoded or the first slot is null.
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    public void reset() {
    }
}
