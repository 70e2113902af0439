/*
 * Assembles a download in memory as one byte array instead of a file. onDownloadStart must run
 * first, because it allocates the array sized to the block size, or keeps the old one when
 * resuming. writeBuffer then copies each block's inclusive byte range into that array, and
 * onDownloadUpdate records progress. onDownloadSuccess checks the MD5 when one is given, returns
 * the array in a Bundle under "output" and releases its own reference.
 */
package com.galnotra.sdk.base.downloader;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

class ByteOutputWriter implements BufferWriter {
    private static final String TAG = "ByteOutputWriter";

    private byte[] output;

    private final Set<Long> configWorkingIndexSet = new HashSet<>();
    private long configMaxDownloadedIndex = -1;
    private String md5;

    ByteOutputWriter(String md5) {
        this.md5 = md5;
    }

    /**
     * Keeps the existing buffer and progress if they still fit the given size and index;
     * otherwise allocates a fresh buffer and resets the progress.
     */
    private boolean checkConfigValid(long blockSize, long maxIndex) {
        // The array is reused only if its length still matches and a recorded index lies in [0,
        // maxIndex). For example, length 1024, index 500 and maxIndex 1000 resume from index 500.
        if (output != null &&
                output.length == blockSize && configMaxDownloadedIndex >= 0 && configMaxDownloadedIndex < maxIndex) {
            return true;
        }

        // blockSize must fit in an int, because the array length is cast.
        output = new byte[(int) blockSize];

        configMaxDownloadedIndex = -1;
        configWorkingIndexSet.clear();

        return false;
    }

    @Override
    public boolean writeBuffer(DownloadManager.Buffer buffer) {
        if (buffer != null &&
                buffer.block != null &&
                buffer.block.task != null
        ) {
            int start = (int) buffer.block.getRangeStart();
            int end = (int)buffer.block.getRangeEnd();

            // Ranges are inclusive, so start 0 and end 99 copy 100 bytes from
            // buffer.buffer[0..99].
            if (end < start || start < 0 || end >= output.length) {
                return false;
            }

            for (int i = start; i <= end; ++i) {
                output[i] = buffer.buffer[i-start];
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isSameWriter(BufferWriter writer) {
        // Any ByteOutputWriter counts as the same writer, whatever its md5.
        return writer instanceof ByteOutputWriter;
    }

    @Override
    public DownloadTask.Error onDownloadStart(long blockSize, long maxWritePosition, long skipParam, WriterInitListener listener) {
        checkConfigValid(blockSize, maxWritePosition);

        if (listener != null) {
            // The listener receives a copy of the set, so changes it makes do not reach this
            // writer's state.
            listener.onWriterInit(configMaxDownloadedIndex, new HashSet<>(configWorkingIndexSet));
        }

        return DownloadTask.Error.newSuccessResult();
    }

    @Override
    public DownloadTask.Error onDownloadUpdate(long totalSize, long maxWritePosition, long maxReadPosition, Set<Long> workingIndexSet) {
        // The index is overwritten, not raised, while working indexes only accumulate until the
        // next reset.
        configMaxDownloadedIndex = maxWritePosition;
        if (workingIndexSet != null) {
            configWorkingIndexSet.addAll(workingIndexSet);
        }
        return DownloadTask.Error.newSuccessResult();
    }

    @Override
    public DownloadTask.Error onDownloadFail(DownloadTask.Error error) {
        return error;
    }

    @Override
    public DownloadTask.Error onDownloadSuccess() {
        // An empty or null md5 skips verification, and the comparison ignores case.
        if (md5 != null && md5.length() > 0) {
            long startStamp = System.currentTimeMillis();
            String calc = MD5Util.getBufferMD5(output);
            LOGD("md5 check finished, consumption is %d...", System.currentTimeMillis() - startStamp);
            if (!md5.equalsIgnoreCase(calc)) {
                DownloadTask.Error error = new DownloadTask.Error();
                error.errCode = 21;
                error.errMsg = "MD5 mismatch";
                return error;
            }
        }

        DownloadTask.Error error = DownloadTask.Error.newSuccessResult();
        if (output != null && output.length > 0) {
            error.extra = new Bundle();
            error.extra.putByteArray("output", output);
            // Once the array is handed out, the next onDownloadStart fails the reuse check and
            // allocates a fresh one.
            output = null;
        }
        return error;
    }

    @Override
    public String getTargetPath() {
        // There is no file path, since the output stays in memory.
        return null;
    }

    private static void LOGD(String fmt, Object...args) {
        Logger.d(TAG, String.format(fmt, args));
    }
}
