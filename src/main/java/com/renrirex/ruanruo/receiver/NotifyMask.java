/*
 * Single-bit flags, one per notification kind, meant to be combined with bitwise OR and tested
 * with AND; for example, QUESTION | LETTER is 0x5.
 */
package com.renrirex.ruanruo.receiver;

public class NotifyMask {
	public static final int QUESTION = 0x00000001;
	public static final int ANSWER = 0x00000002;
	public static final int LETTER = 0x00000004;
	public static final int EVALUATE = 0x00000008;
	public static final int AGREE = 0x00000010;
}
