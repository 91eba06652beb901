package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.util.Properties;

/**
 * A class to manage free space. Provides alloc() and free methods for
 * allocating and freeing chunks of storage.
 */
public class Allocator extends Freemap {
	/** The size of one allocation chunk in bytes. */
	public int chunkSize;
	/** 2**chunkWidth = chunkSize. */
	public int chunkWidth;
	/** chunkSize - 1. */
	public int chunkMask;
	/** A cursor into the area of the freemap that contains free space. */
	public int rover;
	private int oldRover;
	private int maxFileSizeChunks;

	private int countFrees = 0;
	private int countAllocations = 0;
	private int countAllocationsInsideRegion = 0;
	private int countAllocationsOutsideRegion = 0;
	private int countAllocationsWithGrowth = 0;
	private int countLargeAllocations = 0;
	private int countLargeAllocationsWithGrowth = 0;
	private int countBytesAllocated = 0;

	public Allocator(int initialSize, int chunkSize, boolean needToFill,
		ObjectTable.CachedFreemap freemap) {
		super(checkSizes(initialSize, chunkSize), needToFill, freemap);
		this.chunkSize = chunkSize;
		/* chunkSize is known to be a power of 2. */
		chunkWidth = 0;
		// Computes chunkWidth as log2 of chunkSize, for example 512 gives chunkWidth 9 and
		// chunkMask 511.
		int i = chunkSize;
		while (i > 1) {
			chunkWidth++;
			i >>= 1;
		}
		chunkMask = (1 << chunkWidth) - 1;
		// Largest chunk count whose byte offset still fits in an int, for example
		// Integer.MAX_VALUE >> 9 = 4194303 chunks.
		maxFileSizeChunks = Integer.MAX_VALUE >> chunkWidth;
	}

	/**
	 * Aborts the current transaction, restoring the rover.
	 * Valid only between begin and commit/abort.
	 */
	void abort() {
		// Puts back the rover saved by begin(), so searches resume where they did before the
		// transaction.
		rover = oldRover;
		super.abort();
	}

	/**
	 * Allocates chunks of free space.
	 * @param size the number of bytes to allocate.
	 * @return the allocated space.
	 */
	public int alloc(int size) {
		return alloc(size, chunkSize);
	}

	/**
	 * Allocates chunks of free space.
	 * @param size the number of bytes to allocate.
	 * @param align the requested alignment; the space is always aligned to one chunk.
	 * @return the allocated space.
	 */
	public int alloc(int size, int align) {
		int offset;
		if (size <= 0)
			throw new FatalInternalException("Invalid size: " + size);
		if (align == 0)
			align = 1;
		align = 1;
		countAllocations++;
		countBytesAllocated += size;
		int alignMask = align - 1;
		if (align < 0 || (align & (alignMask)) != 0)
			throw new FatalInternalException("Invalid alignment: " + chunkSize);
		// Rounds bytes up to whole chunks, for example 1000 bytes with 512-byte chunks gives (1000
		// + 511) >> 9 = 2.
		int sizeChunks = (size + chunkMask) >> chunkWidth;
		int alignChunks = (align + chunkMask) >> chunkWidth;
		int alignMaskChunks = alignMask >> chunkWidth;
		// don't bother searching the database if the freemap is small
		boolean searchDatabase = (freemapLength * 8) > (1024*32);
		// Requests under 0x8000 chunks search forward from the rover; larger ones go through
		// largeAlloc.
		if (sizeChunks < 0x8000) {	/* its a small allocation */
			offset = nextFreeInRegion(rover, sizeChunks, alignChunks);
			if (offset < 0) {
				if (searchDatabase) {
					offset = nextFreeInDatabase(sizeChunks, alignChunks);
				}
				if (offset < 0) {
					// Couldn't find a place. Extend the free area
					offset = ((nChunks + alignMaskChunks) / alignChunks) * alignChunks;
					grow(offset, sizeChunks);
					countAllocationsWithGrowth++;
					// See if freemap ends with a free block
					int freeChunks = countFreeBitsBackwards(offset - 1);
					if (freeChunks >= alignChunks) {
						// Begin at the start of the trailing free area
						offset = ((offset - freeChunks + alignMaskChunks) /  alignChunks) * alignChunks;
					}
				} else {
					countAllocationsOutsideRegion++;
				}
			} else {
				countAllocationsInsideRegion++;
			}
		} else { /* its a large allocation */
			offset = largeAlloc(sizeChunks);
			if (offset < 0) {
				// Couldn't find a place. Extend the free area
				countLargeAllocationsWithGrowth++;
				// A large block placed by growth starts at the old end of the map.
				offset = nChunks;
				grow(nChunks, sizeChunks);
				// See if freemap ends with a free block
				int freeChunks = countFreeBitsBackwards(offset - 1);
				if (freeChunks >= alignChunks) {
					// Begin at the start of the trailing free area
					offset -= freeChunks;
				}
			} else {
				countLargeAllocations++;
			}
		}
		// Chunks are marked allocated before the rover moves past them.
		super.allocOrFree(offset, sizeChunks, true);
		// The rover wraps to 0 at the end, so the next search restarts from the front.
		rover = offset + sizeChunks;
		if (rover >= nChunks)
			rover = 0;
		if ((offset & alignMaskChunks) != 0)
			throw new FatalInternalException("improper alignment: " + offset + " " + alignChunks);
		// Converts the chunk index back to a byte offset.
		return offset << chunkWidth;
	}
	/**
	 * Allocates all of the free space. Extends the freemap as far as necessary,
	 * given the new size in bytes.
	 */
	public void allocAll(int newSize) {
		if (newSize < 0)
			throw new FatalInternalException("Invalid newSize: " + newSize);
		allocOrFreeAll(((newSize + chunkMask) >> chunkWidth), true);
		rover = 0;
	}
	/**
	 * Allocates a chunk of free space.
	 * @param offset the address to allocate.
	 * @param size the length to allocate.
	 */
	public void allocAt(int offset, int size) {
		allocOrFree(offset, size, true);
	}
	/**
	 * Common code for freeing and allocating space.
	 */
	protected void allocOrFree(int offset, int size, boolean alloc) {
		int offsetChunks = offset >> chunkWidth;
		// The offset must be non-negative and chunk aligned, for example 1000 with 512-byte chunks
		// gives 1 << 9 = 512, which differs, so it throws.
		if (offset < 0 || offset != (offsetChunks << chunkWidth))
			throw new FatalInternalException("Invalid offset: " + offset);
		if (size <= 0)
			throw new FatalInternalException("Invalid size: " + size);
		int sizeChunks = (size + chunkMask) >> chunkWidth;
		// A range past the end cannot be allocated yet, so freeing it fails, while allocating it
		// grows the map first.
		if (offsetChunks + sizeChunks > nChunks) {
			if (!alloc) {
				throw new FatalInternalException("Attempt to free already free space.");
			} else {
				grow(offsetChunks, sizeChunks);
			}
		}
		super.allocOrFree(offsetChunks, sizeChunks, alloc);
	}
	/**
	 * Starts an Allocator transaction..
	 */
	void begin() {
		// Saved so abort() can restore the rover.
		oldRover = rover;
		super.begin();
	}
	/**
	 * Returns true if a given range of file addresses is free.
	 */
	public boolean checkFree(int offset, int size) {
		int startChunk = offset >> chunkWidth;
		// round up to whole chunks
		int nChunks = (size + chunkSize - 1) >> chunkWidth;
		// Stops at the first allocated chunk.
		while (nChunks-- > 0) {
			if (super.getChunk(startChunk++))
				return false;
		}
		return true;
	}
	/**
	 * Checks that the sizes are valid.
	 */
	private static int checkSizes(int initialSize, int chunkSize) {
		if (initialSize <= 0)
			throw new FatalInternalException("Invalid initial size: " + initialSize);
		// A power of two has one bit set, for example 512 & 511 = 0 but 768 & 767 != 0.
		if (chunkSize <= 0 || (chunkSize & (chunkSize - 1)) != 0)
			throw new FatalInternalException("Invalid chunk size: " + chunkSize);
		return (initialSize + chunkSize - 1) / chunkSize;
	}
	/**
	 * Frees a chunk of space.
	 * @param offset the start address of the space to be freed.
	 * @param size the size of the space to be freed.
	 */
	public void free(int offset, int size) {
		countFrees++;
		allocOrFree(offset, size, false);
		// Moving the rover back lets the next small allocation find the freed space.
		if (offset < rover) {
			rover = offset;
		}
	}
	/**
	 * Frees all allocated storage. Grows if necessary to the given size.
	 * @param size the new size of the storage.
	 */
	public void freeAll(int size) {
		allocOrFreeAll(goodSize(0, ((size + chunkMask) >> chunkWidth)), false);
		rover = 0;
	}
	/**
	 * Returns the amount of allocated space.
	 */
	public int getAllocated() {
		return nAllocatedChunks << chunkWidth;
	}
	/**
	 * Returns the allocated status of one chunk.
	 */
	public boolean getChunk(int offset) {
		return super.getChunk(offset >> chunkWidth);
	}
	/**
	 * Returns a set of performance counters.
	 * @param pairs a Properties object to contain the counters.
	 * @param doReset true means reset the counters after gathering them.
	 */
	public void getCounters(Properties pairs, boolean doReset) {
		super.getCounters(pairs, doReset);
		StringBuffer buf = new StringBuffer("com.zenvenix.imp.pro.Allocator.count");
		Utilities.putIntegerProperty(pairs, buf, "Allocations", countAllocations);
		Utilities.putIntegerProperty(pairs, buf, "Frees", countFrees);
		Utilities.putIntegerProperty(pairs, buf, "AllocationsInsideRegion", countAllocationsInsideRegion);
		Utilities.putIntegerProperty(pairs, buf, "AllocationsOutsideRegion", countAllocationsOutsideRegion);
		Utilities.putIntegerProperty(pairs, buf, "AllocationsWithGrowth", countAllocationsWithGrowth);
		Utilities.putIntegerProperty(pairs, buf, "LargeAllocations", countLargeAllocations);
		Utilities.putIntegerProperty(pairs, buf, "LargeAllocationsWithGrowth", countLargeAllocationsWithGrowth);
		Utilities.putIntegerProperty(pairs, buf, "BytesAllocated", countBytesAllocated);
		if (doReset) {
			countAllocations = 0;
			countFrees = 0;
			countAllocationsInsideRegion = 0;
			countAllocationsOutsideRegion = 0;
			countAllocationsWithGrowth = 0;
			countLargeAllocations = 0;
			countLargeAllocationsWithGrowth = 0;
			countBytesAllocated = 0;
		}
	}
	/**
	 * Returns the amount of free space.
	 */
	public int getFree() {
		return (nChunks - nAllocatedChunks) << chunkWidth;
	}
	/**
	 * Returns the total size of the freemap.
	 */
	public int getSize() {
		return nChunks << chunkWidth;
	}
	/**
	 * Returns the new chunk count: nChunks if the request already fits, otherwise the larger of
	 * the requested end and 1.5 * nChunks, capped at maxFileSizeChunks. For example, nChunks 100
	 * with end 110 gives 150, and with end 200 gives 200.
	 */
	private int goodSize(int startChunk, int count) {
		// Grow by at least half of the current size
		long sum = (long) startChunk + count;
		if (sum > maxFileSizeChunks) {
			throw new FatalInternalException(
				"Attempt to grow past the maximum database size of " +
				(maxFileSizeChunks << chunkWidth));
		}
		if (sum <= nChunks)
			return nChunks;
		long newSize = ((long) nChunks) + (nChunks / 2);
		if (newSize > maxFileSizeChunks) {
			newSize = maxFileSizeChunks;
		}
		return Math.max(((int) sum), (int) newSize);
	}
	/**
	 * The parameter nChunks shadows the field.
	 */
	protected void grow(int startChunk, int nChunks) {
		super.grow(goodSize(startChunk, nChunks));
	}
}
