package printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

public class BitmapDecoder {

    public static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Moves the image right by `left` white dots so it sits centred on the paper
    public static Bitmap padLeft(Bitmap bitmap, int left) {
        return draw(bitmap, bitmap.getWidth() + left, bitmap.getHeight(), left, 0);
    }

    // White space of `padding` dots above and below the image
    public static Bitmap addPadding(Bitmap bitmap, int padding) {
        return draw(bitmap, bitmap.getWidth(), bitmap.getHeight() + 2 * padding, 0, padding);
    }

    private static Bitmap draw(Bitmap bitmap, int width, int height, int left, int top) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, left, top, null);
        return result;
    }

    // ESC/POS raster image (GS v 0): one bit per dot, dark dots set
    public static byte[] toPrinterBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] bytes = new byte[8 + rowBytes * height];
        bytes[0] = 0x1D;
        bytes[1] = 0x76;
        bytes[2] = 0x30;
        bytes[4] = (byte) rowBytes;
        bytes[5] = (byte) (rowBytes >> 8);
        bytes[6] = (byte) height;
        bytes[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 127 && Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000) {
                    bytes[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bytes;
    }
}
