package com.torvirix.common.model;

// This is bitmask manager as separate class.
// Encapsulates bitmask data type and behaviors:
//    + Sets "dirty" flag for any managed flag when it is flipped.
//    + Bitmask variable is private. The outside code must interact by set/get.
public class Bitmask {
	private static final long BITMASK_ALL_OFF = 0;
	private static final long BITMASK_ALL_ON = ~BITMASK_ALL_OFF;
	private static final int FLAG_COUNT = 64;
	private static final long[] FLAGS = new long[FLAG_COUNT]; // For each index, populated with a bitmask of all zero except for one 1 bit
																														// It is for translating index (0,...,63) into the corresponding single-bit bitmask.
	private long mnBitmask;
	private long mnDirty;
	
	static {
		// Populate bitmap array for managed flags. They will be located by index for fast runtime usage
		long nFlag = 1; // 0x0000000000000001 (bit 0 turned on)
		int i = 0;
		while (nFlag != 0) { // At end, nFlag will be shifted continuously left and be 0 (bit 63 of the ORIGINAL 1 turned on then shifted left into sign bit)
			FLAGS[i++] = nFlag;
			nFlag <<= 1; // Note when done, i = 64!
		}
	}
	
	public Bitmask() {
		this.mnBitmask = BITMASK_ALL_OFF;
		this.mnDirty = BITMASK_ALL_OFF; // Nothing dirty yet
	}
	
	/**
	 * Adopts an initial value without marking anything dirty, unlike setBitmask().
	 */
	public Bitmask(long nBitmask) {
		this.mnBitmask = nBitmask;
		this.mnDirty = BITMASK_ALL_OFF; // Nothing dirty yet
	}
	
	public void setBitmask(long nBitmask) {
		this.mnBitmask = nBitmask;
		// Marks all 64 bits dirty even when nBitmask equals the current value, so getIsDirty() is
		// then always true.
		this.mnDirty = BITMASK_ALL_ON; // Everything is dirty
	}
	
	public long getBitmask() {
		return this.mnBitmask;
	}
	
	// Sets flag at index
	// If current flag value is equal to given value for given flag, simply return (no dirty propagation because no change)
	// Otherwise, flip the bit and set dirty bit
	public void setFlag(int nIndex, boolean bValue) {
		// nIndex must be 0..63; any other value throws ArrayIndexOutOfBoundsException from the
		// FLAGS lookup, before anything changes.
		long nFlag = FLAGS[nIndex]; // Get flag bit corresponding to index
		boolean bIsCurrentlyOn = (mnBitmask & nFlag) != 0 ? true : false; // Determine state of flag in member bitmask
		if (bIsCurrentlyOn != bValue) { // Flag change needed
			// Set or reset flag given its index (use OR to set, use AND complement to reset)
			if (bValue) {
				mnBitmask |= nFlag;
			} else {
				mnBitmask &= ~nFlag;
			}
			// The dirty bit stays set if the flag is later flipped back. For example, setFlag(3,
			// true) then setFlag(3, false) leaves the value unchanged but bit 3 still dirty.
			mnDirty |= nFlag; // Set corresponding dirty bit to 1 because flag has flipped
		}
	}
	
	// Gets OFF/ON value for a flag, given its index
	public boolean getFlag(int nIndex) {
		return (mnBitmask & FLAGS[nIndex]) != 0 ? true : false;
	}
	
	// Returns true if dirty is set. Otherwise, return false.
	public boolean getIsDirty() {
		return mnDirty != BITMASK_ALL_OFF;
	}
	
	// Returns true if dirty is set on 1 managed flag. Otherwise, return false.
	public boolean getIsDirty(int nIndex) {
		return (mnDirty & FLAGS[nIndex]) != 0 ? true : false;
	}
	
	// Resets all dirty bits in mnDirty to 0
	public void resetDirty() {
		this.mnDirty = BITMASK_ALL_OFF;
	}
	
	public void resetDirty(int nIndex) {
		// Set corresponding dirty bit to 0 by ANDing dirty bitmask with a mask which is the bitwise NOT of the individual flag corresponding to the given index
		mnDirty &= ~FLAGS[nIndex];
	}
	
	@Override
	public String toString() {
		// %#x adds the 0x prefix, e.g. "mnBitmask=0x5, mnDirty=0x4".
		return String.format("mnBitmask=%#x, mnDirty=%#x", mnBitmask, mnDirty);
	}
}
