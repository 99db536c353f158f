package com.jalnovia.brownie.util;

import android.os.SystemClock;

import com.jalnovia.analytics.LAP;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Class for compress/decompress the configuration and switch status of bridges.
 */
public class ZLibUtils {

    private static final String ZIP_CHARSET = "UTF-8";
    private static final String TAG = "ZLibUtils";

    /**
     * Encodes the text as UTF-8 and deflates it with default zlib settings. Returns null only if
     * the charset is unsupported.
     */
    public static byte[] compress(String stringToCompress) {

        long timeBeforeCall = SystemClock.uptimeMillis();

        byte[] compressedData = null;
        try {
            byte[] stringBytes = stringToCompress.getBytes(ZIP_CHARSET);

            Deflater deflater = new Deflater();
            deflater.setInput(stringBytes);
            deflater.finish();

            // The data is deflated in a single call, so at most input length plus 512 bytes are
            // written and returned.
            byte[] tempArray = new byte[stringBytes.length + 512];
            int compressedSize = deflater.deflate(tempArray);
            deflater.end();
            compressedData = new byte[compressedSize];
            System.arraycopy(tempArray, 0, compressedData, 0, compressedSize);

            long timeAfterCall = SystemClock.uptimeMillis();
            LAP.log(TAG, "compress", "stringToCompress.length()=%d; compressedSize=%d; timeTaken=%d",
                    stringToCompress.length(), compressedSize, (timeAfterCall - timeBeforeCall));

        } catch (UnsupportedEncodingException e) {
            LAP.exception(TAG, "compress", e);
        }

        return compressedData;
    }

    /**
     * Inflates until the stream ends or no input is left. Empty input yields an empty array, and malformed data
     * yields null after the stack trace is printed.
     */
    public static byte[] decompress(byte[] bytesToDecompress) {

        long timeBeforeCall = SystemClock.uptimeMillis();

        byte[] decompressedData = null;
        // Decompressor
        Inflater decompressor = new Inflater();
        int arraySize = bytesToDecompress.length;
        decompressor.setInput(bytesToDecompress, 0, arraySize);

        List<Byte> decompressedDataList = new ArrayList<>();
        try {
            while (!decompressor.finished()) {
                // Each chunk is the size of the compressed input. Output is gathered byte by byte
                // and copied into an array once the stream ends or no more output can be produced.
                byte[] buf = new byte[arraySize];
                int decompressedbytesCount = decompressor.inflate(buf);
                if (decompressedbytesCount == 0
                        && (decompressor.needsInput() || decompressor.needsDictionary()))
                    break;
                for (int i = 0; i < decompressedbytesCount; i++)
                    decompressedDataList.add(buf[i]);
            }
            arraySize = decompressedDataList.size();
            decompressedData = new byte[arraySize];
            for (int i = 0; i < arraySize; i++) {
                decompressedData[i] = decompressedDataList.get(i);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        // Frees the inflater's native memory on both the success and failure paths.
        decompressor.end();

        long timeAfterCall = SystemClock.uptimeMillis();
        LAP.log(TAG, "decompress", "bytesToDecompress.length=%d; decompressedData.length=%d; timeTaken=%d",
                bytesToDecompress.length, decompressedData != null ? decompressedData.length : 0,
                (timeAfterCall - timeBeforeCall));

        return decompressedData;
    }
}
