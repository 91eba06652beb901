/*
 * Tracks which chunks of the data file are allocated, using a bitmap read page by page from the
 * freemap file and a free count for each region that lets searches skip regions that cannot meet a
 * request. Subclasses search with nextFreeInRegion, nextFreeInDatabase or largeAlloc, then mark
 * chunks with allocOrFree and extend the map with grow. Every change goes through saveState and
 * changePage, which keep the first copy of the header fields and of each page after begin, so
 * abort can roll them back. flushBuffer writes only the dirty pages.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The allocation bitmap of the data file, kept in the freemap file. Everything here is counted
 * in chunks; Allocator converts bytes to chunks.
 * <p>
 * Chunk c is bit (1 &lt;&lt; (c &amp; 7)) of map byte c &gt;&gt; 3; a set bit means allocated. The
 * map starts after the file header, and the freespace index follows it. A region is the 0x8000
 * chunks of one 4096-byte map page, and freespaceIndex holds the number of free chunks of each
 * region, so that searches can pass over full regions.
 * <p>
 * Map pages are read when first needed and written by flushBuffer. The changes since begin can
 * be undone by abort.
 */
public abstract class Freemap {
	/** Chunks in a region, which is one map page. */
	static final int REGION_CHUNKS = 0x8000;
	/** Bytes in a map page. */
	static final int PAGE_SIZE = REGION_CHUNKS >> 3;

	/*
	 * The header fields, read and written by CachedFreemap.
	 */
	int nChunks;
	/**
	 * Kept in step by allocOrFree and allocOrFreeAll, never recounted from the bits.
	 */
	int nAllocatedChunks;
	/** The length of the map in bytes. */
	int freemapLength;
	/**
	 * The number of regions, one index entry each; the last region may be partial.
	 */
	int freespaceIndexLength;
	/** The region where nextFreeInDatabase starts its search. */
	int regionRover;
	/**
	 * Each entry counts free chunks, not allocated ones; only the first freespaceIndexLength
	 * entries are used.
	 */
	int[] freespaceIndex;

	/**
	 * Reads and writes hold the lock of file.getSCRAF(), so each seek stays together with the read
	 * or write that follows it.
	 */
	private final ObjectTable.CachedFreemap file;

	/** Map pages in memory; null where a page has not been read yet. */
	private byte[][] pages = new byte[0][];
	/**
	 * pages, dirty and savedPages are always grown together by ensurePages, so an index valid for
	 * one is valid for all.
	 */
	private boolean[] dirty = new boolean[0];
	/**
	 * The length of the map on disk, or -1 until the first use after construction, when the
	 * header fields have been read. Map bytes beyond it are taken as zero rather than read.
	 */
	private int diskLength = -1;

	/*
	 * The state to go back to on abort, taken at the first change after begin (or after
	 * construction). savedPages holds the first-changed copy of each page changed since; it is
	 * all null while nothing is saved.
	 */
	private boolean saved = false;
	private int savedNChunks;
	private int savedNAllocatedChunks;
	private int savedFreemapLength;
	private int savedFreespaceIndexLength;
	private int savedRegionRover;
	private int[] savedFreespaceIndex;
	private byte[][] savedPages = new byte[0][];

	/**
	 * A read is counted only when bytes were actually requested from the file.
	 */
	private int countPageReads = 0;
	private int countPageWrites = 0;

	/**
	 * Creates a map of initialChunks free chunks. Nothing is read here: for an existing file,
	 * the header fields are set after construction. needToFill marks the whole map for writing.
	 */
	protected Freemap(int initialChunks, boolean needToFill, ObjectTable.CachedFreemap file) {
		this.file = file;
		nChunks = initialChunks;
		nAllocatedChunks = 0;
		// Example: 10 chunks give a 2-byte map and one region whose index entry is 10, all free.
		freemapLength = mapLength(nChunks);
		freespaceIndexLength = indexLength(nChunks);
		freespaceIndex = new int[freespaceIndexLength];
		for (int r = 0; r < freespaceIndexLength; r++) {
			freespaceIndex[r] = regionChunks(r, nChunks);
		}
		regionRover = 0;
		// The new pages are all zero, so the first flushBuffer writes an all-free map over
		// whatever the file held.
		if (needToFill) {
			int n = pageCount(freemapLength);
			ensurePages(n);
			for (int p = 0; p < n; p++) {
				pages[p] = new byte[PAGE_SIZE];
				dirty[p] = true;
			}
		}
	}

	private static int mapLength(int chunks) {
		return (int) (((long) chunks + 7) >> 3);
	}

	private static int indexLength(int chunks) {
		// Example: 0x8001 chunks give two regions, the second holding 1 chunk according to
		// regionChunks.
		return (int) (((long) chunks + REGION_CHUNKS - 1) / REGION_CHUNKS);
	}

	private static int pageCount(int mapBytes) {
		return (int) (((long) mapBytes + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	/**
	 * The number of chunks region r holds in a map of the given size.
	 */
	private static int regionChunks(int r, int chunks) {
		long start = (long) r * REGION_CHUNKS;
		// A region wholly past chunks gets 0, and the last partial region gets the remainder.
		return (int) Math.max(0, Math.min(REGION_CHUNKS, chunks - start));
	}

	/*
	 * Pages
	 */

	private void ensurePages(int n) {
		if (n > pages.length) {
			int length = Math.max(n, pages.length * 2);
			byte[][] newPages = new byte[length][];
			System.arraycopy(pages, 0, newPages, 0, pages.length);
			pages = newPages;
			boolean[] newDirty = new boolean[length];
			System.arraycopy(dirty, 0, newDirty, 0, dirty.length);
			dirty = newDirty;
			byte[][] newSaved = new byte[length][];
			System.arraycopy(savedPages, 0, newSaved, 0, savedPages.length);
			savedPages = newSaved;
		}
	}

	private void noteDiskLength() {
		if (diskLength < 0) {
			// The length is taken only once, so the header fields set after construction decide
			// how much of the map is on disk.
			diskLength = freemapLength;
		}
	}

	/**
	 * Returns page p, reading the part of it that lies within the map on disk.
	 */
	private byte[] page(int p) {
		noteDiskLength();
		ensurePages(p + 1);
		byte[] page = pages[p];
		if (page == null) {
			page = new byte[PAGE_SIZE];
			int start = p * PAGE_SIZE;
			// For the last page on disk, n is below PAGE_SIZE; for a page wholly past the map on
			// disk, n is not positive and the page stays all zero, which means free.
			int n = Math.min(PAGE_SIZE, diskLength - start);
			if (n > 0) {
				try {
					synchronized (file.getSCRAF()) {
						file.seek(file.FREEMAP_HEADER_SIZE + (long) start);
						int got = 0;
						while (got < n) {
							int r = file.read(page, got, n - got);
							if (r <= 0) {
								break;	// Past the end of the file: the rest stays free
							}
							got += r;
						}
					}
				} catch (IOException e) {
					throw new FatalInternalException("IOException: " + e + " while reading the freemap.");
				}
				countPageReads++;
			}
			pages[p] = page;
		}
		return page;
	}

	/**
	 * Returns page p for changing: keeps a copy for abort and marks it to be written.
	 */
	private byte[] changePage(int p) {
		// Reading first also grows savedPages through ensurePages, so savedPages[p] is in range,
		// and the copy holds the page as it was before any change since begin.
		byte[] page = page(p);
		saveState();
		if (savedPages[p] == null) {
			savedPages[p] = (byte[]) page.clone();
		}
		dirty[p] = true;
		return page;
	}

	/**
	 * Takes the state that abort goes back to, unless already taken since begin.
	 */
	private void saveState() {
		if (!saved) {
			noteDiskLength();
			saved = true;
			savedNChunks = nChunks;
			savedNAllocatedChunks = nAllocatedChunks;
			savedFreemapLength = freemapLength;
			savedFreespaceIndexLength = freespaceIndexLength;
			savedRegionRover = regionRover;
			savedFreespaceIndex = (int[]) freespaceIndex.clone();
		}
	}

	private boolean bit(int chunk) {
		// Example: chunk 40000 is in page 1, byte 904 (7232 >> 3), bit 0.
		return (page(chunk / REGION_CHUNKS)[(chunk % REGION_CHUNKS) >> 3] & (1 << (chunk & 7))) != 0;
	}

	/*
	 * Queries
	 */

	/**
	 * Returns true if the chunk is allocated; chunks outside the map are free.
	 */
	public boolean getChunk(int chunk) {
		if (chunk < 0 || chunk >= nChunks) {
			return false;
		}
		return bit(chunk);
	}

	/**
	 * Returns the number of consecutive free chunks ending with the given one, counting
	 * downwards.
	 */
	protected int countFreeBitsBackwards(int chunk) {
		int n = 0;
		// Chunks at or beyond nChunks count as free, so a start past the end counts back into the
		// map until it reaches an allocated chunk or chunk 0.
		for (int c = chunk; c >= 0 && (c >= nChunks || !bit(c)); c--) {
			n++;
		}
		return n;
	}

	/**
	 * Returns the first chunk in [from, to) that is allocated if allocated is true, else free;
	 * or to if there is none. Whole map bytes in the other state are passed over at once.
	 */
	private int firstInState(int from, int to, boolean allocated) {
		byte other = allocated ? 0 : (byte) 0xFF;
		int c = from;
		while (c < to) {
			// A whole byte is skipped only when c is on a byte boundary and all eight of its
			// chunks lie inside [from, to); otherwise bits are tested one by one.
			if ((c & 7) == 0 && c + 8 <= to
				&& page(c / REGION_CHUNKS)[(c % REGION_CHUNKS) >> 3] == other) {
				c += 8;
			} else if (bit(c) == allocated) {
				return c;
			} else {
				c++;
			}
		}
		return to;
	}

	private static int alignUp(int chunk, int align) {
		// Example: alignUp(13, 8) is 16; an align of 0 or 1 means no alignment.
		return (align <= 1) ? chunk : ((chunk + align - 1) / align) * align;
	}

	/**
	 * Returns the first aligned start in [from, to) of count free chunks that end within the
	 * map, or -1. The run may extend past to.
	 */
	private int findRun(int from, int to, int count, int align) {
		int s = alignUp(from, align);
		// s < to limits only where a run may start, while s + count <= nChunks keeps the whole run
		// inside the map.
		while (s < to && s + count <= nChunks) {
			int q = firstInState(s, s + count, true);
			if (q == s + count) {
				return s;
			}
			// q is the first allocated chunk of the candidate, so no run can start before the next
			// free chunk after it; the search resumes there, rounded up to align.
			s = alignUp(firstInState(q + 1, nChunks, false), align);
		}
		return -1;
	}

	/**
	 * Searches the region of start for count free chunks, first from start to the end of the
	 * region, then from the start of the region. A start outside the map counts as 0.
	 * @return the first chunk of the run, or -1.
	 */
	protected int nextFreeInRegion(int start, int count, int align) {
		if (start < 0 || start >= nChunks) {
			start = 0;
		}
		int regionStart = (start / REGION_CHUNKS) * REGION_CHUNKS;
		int regionEnd = (int) Math.min((long) regionStart + REGION_CHUNKS, nChunks);
		int s = findRun(start, regionEnd, count, align);
		if (s < 0) {
			// The second pass covers the part of the region before start; a run found there may
			// reach past start.
			s = findRun(regionStart, start, count, align);
		}
		return s;
	}

	/**
	 * Searches the regions from regionRover on, wrapping once, passing over those with fewer
	 * than count free chunks. On success the found region becomes the rover.
	 * @return the first chunk of the run, or -1.
	 */
	protected int nextFreeInDatabase(int count, int align) {
		int nRegions = freespaceIndexLength;
		int rover = (regionRover >= 0 && regionRover < nRegions) ? regionRover : 0;
		for (int i = 0; i < nRegions; i++) {
			int r = (rover + i) % nRegions;
			// The index holds only a count, so a region with enough free chunks can still fail
			// when they are not consecutive or not aligned.
			if (freespaceIndex[r] < count) {
				continue;
			}
			int regionStart = r * REGION_CHUNKS;
			int s = findRun(regionStart, regionStart + regionChunks(r, nChunks), count, align);
			if (s >= 0) {
				if (regionRover != r) {
					// Moving the rover is a change, so it is recorded for abort like any other
					// change.
					saveState();
					regionRover = r;
				}
				return s;
			}
		}
		return -1;
	}

	/**
	 * First fit over the whole map, passing over full regions.
	 * @return the first chunk of the run, or -1.
	 */
	protected int largeAlloc(int count) {
		for (int r = 0; r < freespaceIndexLength; r++) {
			if (freespaceIndex[r] == 0) {
				continue;
			}
			int regionStart = r * REGION_CHUNKS;
			// A run may begin in this region and continue into the following ones, so requests
			// larger than a region can be met; a region with no free chunk cannot hold the start
			// of a run.
			int s = findRun(regionStart, regionStart + regionChunks(r, nChunks), count, 1);
			if (s >= 0) {
				return s;
			}
		}
		return -1;
	}

	/*
	 * Changes
	 */

	/**
	 * Extends the map to newNChunks chunks, all free. A smaller size is ignored.
	 */
	protected void grow(int newNChunks) {
		if (newNChunks <= nChunks) {
			return;
		}
		saveState();
		int oldLength = freemapLength;
		int oldNChunks = nChunks;
		nChunks = newNChunks;
		freemapLength = mapLength(nChunks);
		int newIndexLength = indexLength(nChunks);
		if (newIndexLength > freespaceIndex.length) {
			int[] index = new int[newIndexLength];
			System.arraycopy(freespaceIndex, 0, index, 0, freespaceIndex.length);
			freespaceIndex = index;
		}
		freespaceIndexLength = newIndexLength;
		// Starting at the old last region adds the gain of a partial region as well as the new
		// regions; growing from 0x9000 to 0x11000 chunks adds 0x7000 to region 1 and 0x1000 to
		// region 2.
		for (int r = oldNChunks / REGION_CHUNKS; r < newIndexLength; r++) {
			freespaceIndex[r] += regionChunks(r, nChunks) - regionChunks(r, oldNChunks);
		}
		// The map now covers file bytes that held the old index, so every page from the old end
		// on must be written.
		int n = pageCount(freemapLength);
		ensurePages(n);
		// changePage also keeps copies of these pages for abort, so the growth is undone along
		// with the other changes.
		for (int p = oldLength / PAGE_SIZE; p < n; p++) {
			changePage(p);
		}
	}

	/**
	 * Allocates or frees count chunks from start. Every chunk must be in the other state.
	 */
	protected void allocOrFree(int start, int count, boolean alloc) {
		// The long sum keeps a large start + count from wrapping past the size check.
		if (start < 0 || count < 0 || (long) start + count > nChunks) {
			throw new FatalInternalException("Invalid freemap range: " + start + " + " + count);
		}
		int end = start + count;
		// All chunks are checked before any is changed, so a bad range throws with the map
		// untouched.
		for (int c = start; c < end; c++) {
			if (bit(c) == alloc) {
				throw new FatalInternalException(alloc
					? "Attempt to allocate already allocated space."
					: "Attempt to free already free space.");
			}
		}
		for (int c = start; c < end; c++) {
			int r = c / REGION_CHUNKS;
			// changePage is called for every chunk, but it copies a page only the first time after
			// begin.
			byte[] page = changePage(r);
			int i = (c % REGION_CHUNKS) >> 3;
			page[i] = (byte) (alloc ? (page[i] | (1 << (c & 7))) : (page[i] & ~(1 << (c & 7))));
			freespaceIndex[r] += alloc ? -1 : 1;
		}
		nAllocatedChunks += alloc ? count : -count;
	}

	/**
	 * Grows the map to newNChunks if it is smaller, then allocates or frees every chunk.
	 */
	protected void allocOrFreeAll(int newNChunks, boolean alloc) {
		grow(newNChunks);
		// grow returns early when the map is already large enough, so this call makes sure the
		// counts and rover are saved before they change.
		saveState();
		int n = pageCount(freemapLength);
		for (int p = 0; p < n; p++) {
			byte[] page = changePage(p);
			int chunks = regionChunks(p, nChunks);
			Arrays.fill(page, (byte) 0);
			if (alloc) {
				// Example: a last region of 13 chunks gets byte 0 as 0xFF and byte 1 as 0x1F,
				// which leaves the bits past the map clear.
				Arrays.fill(page, 0, chunks >> 3, (byte) 0xFF);
				if ((chunks & 7) != 0) {
					page[chunks >> 3] = (byte) ((1 << (chunks & 7)) - 1);
				}
			}
			// A page and a region are the same unit, so p indexes freespaceIndex directly.
			freespaceIndex[p] = alloc ? 0 : chunks;
		}
		nAllocatedChunks = alloc ? nChunks : 0;
		regionRover = 0;
	}

	/*
	 * Transactions and the file
	 */

	/**
	 * The state now is the one abort goes back to.
	 */
	void begin() {
		saved = false;
		for (int p = 0; p < savedPages.length; p++) {
			savedPages[p] = null;
		}
	}

	/**
	 * Goes back to the state at the last begin, or at construction if there was none. The pages
	 * put back are written by the next flushBuffer.
	 */
	void abort() {
		if (!saved) {
			return;
		}
		nChunks = savedNChunks;
		nAllocatedChunks = savedNAllocatedChunks;
		freemapLength = savedFreemapLength;
		freespaceIndexLength = savedFreespaceIndexLength;
		regionRover = savedRegionRover;
		// The saved array is used directly; begin below clears saved, so the next change clones
		// the array again before altering it.
		freespaceIndex = savedFreespaceIndex;
		int n = pageCount(freemapLength);
		for (int p = 0; p < savedPages.length; p++) {
			if (savedPages[p] == null) {
				continue;
			}
			// Pages past the restored length are dropped and not written; with diskLength capped
			// below, they read back as zero if the map grows again.
			if (p < n) {
				pages[p] = savedPages[p];
				dirty[p] = true;
			} else {
				pages[p] = null;
				dirty[p] = false;
			}
		}
		// File bytes past the restored map may hold map bytes of the undone changes.
		diskLength = Math.min(diskLength, freemapLength);
		begin();
	}

	/**
	 * Writes the changed map pages. The file header, written next, gives the map's length.
	 */
	void flushBuffer() {
		noteDiskLength();
		try {
			for (int p = 0; p < dirty.length; p++) {
				if (!dirty[p]) {
					continue;
				}
				int start = p * PAGE_SIZE;
				// Only bytes within the map are written; a dirty page wholly past the map is just
				// marked clean.
				int n = Math.min(PAGE_SIZE, freemapLength - start);
				if (n > 0) {
					synchronized (file.getSCRAF()) {
						file.seek(file.FREEMAP_HEADER_SIZE + (long) start);
						file.write(pages[p], 0, n);
					}
					countPageWrites++;
				}
				dirty[p] = false;
			}
		} catch (IOException e) {
			throw new FatalInternalException("IOException: " + e + " while writing the freemap.");
		}
		diskLength = freemapLength;
	}

	/**
	 * Drops the pages in memory without writing them.
	 */
	void close() {
		// Later page calls read from the file again; diskLength, the header fields and the
		// counters are kept.
		pages = new byte[0][];
		dirty = new boolean[0];
		savedPages = new byte[0][];
		saved = false;
	}

	public void getCounters(Properties pairs, boolean doReset) {
		StringBuffer buf = new StringBuffer("com.zenvenix.imp.pro.Freemap.count");
		Utilities.putIntegerProperty(pairs, buf, "PageReads", countPageReads);
		Utilities.putIntegerProperty(pairs, buf, "PageWrites", countPageWrites);
		if (doReset) {
			countPageReads = 0;
			countPageWrites = 0;
		}
	}
}
