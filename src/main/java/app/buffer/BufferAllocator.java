/*
 * Hands out ByteBuffers from ByteBufferList, with the size held between minSize and
 * ByteBufferList.MAX_ITEM_SIZE. allocate uses baseSize, which setBaseSize sets to twice its
 * argument.
 */
package app.buffer;

import java.nio.ByteBuffer;

import com.koushikdutta.async.ByteBufferList;

public class BufferAllocator {
    int baseSize = 0;
    final int maxSize = ByteBufferList.MAX_ITEM_SIZE;
    int minSize = 4096;

    public ByteBuffer allocate() {
        return allocateSized(this.baseSize);
    }

    // Clamps the requested size between the minimum and the global maximum
    public ByteBuffer allocateSized(int i) {
        int max = this.maxSize;
        return ByteBufferList.obtain(Math.min(Math.max(i, this.minSize), max));
    }

    public int getMinSize() {
        return this.minSize;
    }

    public BufferAllocator setMinSize(int i) {
        this.minSize = Math.max(0, i);
        return this;
    }

    public void setBaseSize(long j) {
        // Casts to int before doubling, so setBaseSize(3000) stores 6000. Any result below minSize
        // is raised to minSize when allocateSized clamps it.
        this.baseSize = ((int) j) * 2;
    }
}
