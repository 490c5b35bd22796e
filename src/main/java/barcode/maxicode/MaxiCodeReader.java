package barcode.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 *
 */
public final class MaxiCodeReader implements Reader {

  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the result decoded from the MaxiCode
   * @throws NotFoundException if a MaxiCode cannot be found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws ChecksumException, FormatException, NotFoundException {
    // Only pure images are handled. Without the PURE_BARCODE key, including when hints is null, no
    // search is attempted and NotFound is thrown at once.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }
    
    BitMatrix notsure = image.getBlackMatrix();
    BitMatrix bits = sampleGrid(notsure);

    DecoderResult decoderResult = decoder.decode(bits, hints);
    // No result points are reported, since the symbol is read from a pure image and never located
    // point by point.
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);

    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
   
  }

  /** 
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix sampleGrid(BitMatrix notsure) throws NotFoundException {
    // A null rectangle means the image has no black pixel at all.
    int[] enclosingRectangle = notsure.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(30, 33);

    // The symbol is sampled as 30 columns by 33 rows at each cell's centre. With height 330, row y
    // is read at top + 10y + 5.
    for (int y = 0; y < 33; y++) {
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows are shifted right by half a module. With width 300, x=0 reads at left + 5 on
        // even rows and at left + 10 on odd rows.
        int ix = left + (x * width + width / 2 + (y & 0x01) * width/2) / 30;
        if (notsure.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }

    return bits;
  }

}
