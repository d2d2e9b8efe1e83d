/*
 * Formats elapsed and remaining times given in seconds as short English phrases, encodes and
 * decodes base64 text, and formats whole amounts with a shared DecimalFormat. base64Encode and
 * base64Decode size a char array and hand it to NewBase64Encode or NewBase64Decode, which work
 * through the static lookup tables and return how many chars of that array hold the result. Each
 * char is treated as one byte on both sides, so only its low eight bits are encoded.
 */
package com.belratix.base.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class StringUtil {
	//delta is in seconds
	final static int DAY = 86400;
	final static int WEEK = 604800;
	final static int MINUTE = 60;
	final static int HOUR = 3600;
	/**
	 * Picks the largest unit the delta stays under and rounds up within it, so 90 seconds gives 2
	 * minutes ago and 3601 seconds gives 2 hours ago; a week or more is shown as a calendar date
	 * instead.
	 */
	public static String friendlyStringForTimeInterval(int delta) {
		String deltaText;
		int floor;
		if (delta < MINUTE) 
		{
			// Zero reads as a second ago; any other value under a minute is shown exactly, with
			// the plural dropped only for 1.
			deltaText = delta == 0 ? "a second ago" : delta + " second" 
					+ (delta == 1 ? "" : "s") + " ago";				
		}
		else if (delta < HOUR)
		{	
			// Math.ceil rounds up, whatever the variable is called: 61 seconds becomes 2 minutes.
			floor = (int) Math.ceil(delta / 60F);
			deltaText = floor + " minute" + (floor == 1 ? "" : "s") + " ago";
		}
		else if (delta < DAY)
		{
			floor = (int) Math.ceil(delta / 3600F);
			deltaText = floor + " hour" + (floor == 1 ? "" : "s") + " ago";
		}
		else if (delta < WEEK)
		{
			floor = (int) Math.ceil(delta / 86400F);
			deltaText = floor + " day" + (floor == 1 ? "" : "s") + " ago";
		}
		else {			
			// Multiplying by 1000L keeps the product in long arithmetic, since an int would
			// overflow past about 24.8 days and every delta reaching here is at least a week; the
			// date is formatted in the default locale.
			Date date = new Date(System.currentTimeMillis() - delta * 1000L);
			deltaText = DateFormat.getDateInstance().format(date);
	}	
	return deltaText; 
	}
	//elapsedTime should be in seconds
	public static String shortTimeRemainingString(double elapsedTime) {
		String remainingTimeString = "";
		
		// Days are rounded to nearest, so 36 hours (129600 seconds) gives 1.5, rounded to 2 days
		// left; the singular form is used for 1 day.
		if (elapsedTime >= 24 * 60 * 60) {
			int days = (int) Math.round(elapsedTime / (60 * 60 * 24.0));
			remainingTimeString = days > 1 ? String.format("%d days left", days) : String.format("%d day left", days);
		} else if (elapsedTime >= 60 * 60) {
			// Less than a day
			double minutes = elapsedTime - (60 * 60 *  (int) (elapsedTime / (60 * 60)));
			
			// Whole hours come from truncation and minutes from the floored remainder, so 5400
			// seconds gives 1 hr 30 mins left and 3660 gives 1 hr 1 min left; a zero remainder
			// drops the minutes part.
			int hours = (int) (elapsedTime / (60 * 60));
			minutes = Math.floor(minutes / 60.0);
			remainingTimeString = hours > 1 ? 
					(minutes > 1 ? String.format("%d hrs %d mins left", hours, (int) minutes) :
						(minutes == 0 ? String.format("%d hrs left", hours) :
							String.format("%d hrs %d min left", hours, (int) minutes)))
						: (minutes > 1 ? String.format("%d hr %d mins left", hours, (int) minutes) : 
							(minutes == 0 ? String.format("%d hr left", hours, (int) minutes) : String.format("%d hr %d min left", hours, (int) minutes)));
		} else if (elapsedTime >= 60) {
			// Less than an hour
			double seconds = elapsedTime - (60 *  (int) (elapsedTime / (60)));
			
			// Same split one unit down: 125 seconds gives 2 mins 5 secs left, and fractional
			// seconds are floored, so 60.9 gives 1 min left.
			int minutes = (int) (elapsedTime / (60));
			seconds = Math.floor(seconds);
			remainingTimeString = minutes > 1 ? 
					(seconds > 1 ? String.format("%d mins %d secs left", minutes, (int) seconds) : 
						(seconds == 0 ? String.format("%d mins left", minutes, (int) seconds) : String.format("%d mins %d sec left", minutes, (int) seconds)))
						: (seconds > 1 ? String.format("%d min %d secs left", minutes, (int) seconds) :
							(seconds == 0 ? String.format("%d min left", minutes, (int) seconds) : String.format("%d min %d sec left", minutes, (int) seconds)));
		} else {
			// Less than a minute
			int seconds = (int) Math.ceil(elapsedTime);
			// Under a minute the value is rounded up, so 0.2 seconds reads 1 sec left and exactly
			// 0 reads 0 sec left.
			remainingTimeString = seconds > 1 ? String.format("%d secs left", seconds) : String.format("%d sec left", seconds);
		}	
		
		return remainingTimeString;
	}
	
	static final int BINARY_UNIT_SIZE = 3;
	static final int BASE64_UNIT_SIZE = 4;

	public static String base64Encode(String sFileString) {
		String retString = null;
		char[] inputBuffer = sFileString.toCharArray();
		// Sized as NewBase64Encode needs: four output chars per started group of three input
		// chars, two more per 64 output chars for line breaks, and one for the trailing zero char;
		// 100 input chars give 136 + 4 + 1 = 141.
		int outputBufferSize = BASE64_UNIT_SIZE
				* ((inputBuffer.length + BINARY_UNIT_SIZE - 1) / BINARY_UNIT_SIZE);
		outputBufferSize += 2 * (outputBufferSize / 64) + 1;
		char[] outputBuffer = new char[outputBufferSize];
		// Word wrap is on, so lines of 64 encoded chars are separated by CRLF; the returned length
		// leaves out the trailing zero char.
		int outputLength = NewBase64Encode(inputBuffer, true, outputBuffer);

		retString = new String(outputBuffer, 0, outputLength);

		return retString;
	}

	public static String base64Decode(String p_string) {
		String retString = null;
		char[] inputBuffer = p_string.toCharArray();
		// Three chars per started group of four input chars, so 8 input chars allow 6.
		char[] outputBuffer = new char[BINARY_UNIT_SIZE
				* ((BASE64_UNIT_SIZE - 1 + inputBuffer.length) / BASE64_UNIT_SIZE)];
		int outputLength = NewBase64Decode(inputBuffer, outputBuffer);

		retString = new String(outputBuffer, 0, outputLength);

		return retString;
	}

	/**
	 * Indexed directly by an encoded 6-bit value.
	 */
	static char[] base64EncodeLookup = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	// marks characters that are not part of the base64 alphabet
	static char base64ZeroValue = 65;

	/**
	 * Indexed by input char code; entries holding base64ZeroValue mark characters the decoder
	 * skips, the rest give that character's 6-bit value.
	 */
	static char[] base64DecodeLookup = {
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, 62,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, 63, 52, 53, 54,
			55, 56, 57, 58, 59, 60, 61, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, 0,

			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
			43, 44, 45, 46, 47, 48, 49, 50, 51,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue, base64ZeroValue, base64ZeroValue, base64ZeroValue,
			base64ZeroValue };

	/**
	 * Reads input in groups of up to four accepted characters, turns each group into three chars
	 * and advances the write position by one less than the group's size, so a full group adds 3
	 * and a final group of 2 adds 1; later groups overwrite the unused slots. Each input char is
	 * used as an index into base64DecodeLookup, so its code must fall within that table.
	 */
	public static int NewBase64Decode(char[] inputBuffer, char[] outputBuffer) {
		int bufferReadIndex = 0;
		int inRemaining = inputBuffer.length;
		int bufferWriteIndex = 0;

		int outputBufferSize = BINARY_UNIT_SIZE
				* ((BASE64_UNIT_SIZE - 1 + inRemaining) / BASE64_UNIT_SIZE);
		// An array allocated here stays local to this method, so callers pass one of at least
		// outputBufferSize chars, as base64Decode does.
		if (outputBuffer == null || outputBuffer.length < outputBufferSize) {
			outputBuffer = new char[outputBufferSize];
		}

		while (bufferReadIndex < inputBuffer.length) {
			// Fresh per group, so the missing symbols of a short final group read as zero bits.
			char[] inBuffer = new char[BASE64_UNIT_SIZE];
			char[] outBuffer = new char[BINARY_UNIT_SIZE];
			int inBufferLength = 0;

			for (; bufferReadIndex < inputBuffer.length
					&& inBufferLength < BASE64_UNIT_SIZE; bufferReadIndex++) {
				char b;

				b = base64DecodeLookup[inputBuffer[bufferReadIndex]];

				if (b == base64ZeroValue)
					continue;

				inBuffer[inBufferLength++] = b;
			}

			outBuffer[0] = (char) ((inBuffer[0] << 2) | (inBuffer[1] >> 4));
			outBuffer[1] = (char) (((inBuffer[1] << 4) & 0xff) | (inBuffer[2] >> 2));
			outBuffer[2] = (char) (((inBuffer[2] << 6) & 0xff) | inBuffer[3]);

			System.arraycopy(outBuffer, 0, outputBuffer, bufferWriteIndex,
					outBuffer.length);

			// A final group made only of skipped characters has length 0 and, through Math.max,
			// adds nothing.
			bufferWriteIndex += Math.max(0, inBufferLength - 1);
		}

		return bufferWriteIndex;
	}

	/**
	 * Encodes three input chars at a time into four alphabet chars of six bits each, with CRLF
	 * after every 48 input chars when wordwrap is set, '=' padding for one or two leftover chars,
	 * and a zero char after the text; returns the count of chars before that zero.
	 */
	public static int NewBase64Encode(char[] inputBuffer, boolean wordwrap,
			char[] outputBuffer) {
		int inRemaining = inputBuffer.length;
		int outRemaining = 0;
		int bufferReadIndex = 0;
		int bufferWriteIndex = 0;

		int inPerLine = 48;
		// 48 input chars make 64 output chars per line.
		int outPerLine = (inPerLine * BASE64_UNIT_SIZE) / BINARY_UNIT_SIZE;
		int wordwrapOverhead = 2;

		outRemaining = BASE64_UNIT_SIZE
				* (inRemaining / BINARY_UNIT_SIZE + ((inRemaining % BINARY_UNIT_SIZE == 0) ? 0
						: 1));

		if (wordwrap) {
			outRemaining += wordwrapOverhead
					* (outRemaining / outPerLine);
		}

		// As in the decoder, an array allocated here stays local, so base64Encode passes one of
		// this size.
		int outputBufferSize = outRemaining + 1;
		if (outputBuffer == null || outputBuffer.length < outputBufferSize) {
			outputBuffer = new char[outputBufferSize];
		}

		// An absolute input index marking where the current line ends, not a count; without
		// wordwrap the whole input is one line.
		int perLineRemaining = wordwrap ? inPerLine : inRemaining;

		while (true) {
			// Clamping the last line to the input end is also how the check below recognises the
			// last line.
			if (perLineRemaining > inRemaining) {
				perLineRemaining = inRemaining;
			}

			// Only complete groups are encoded here; one or two leftover chars wait for the
			// padding step.
			for (; bufferReadIndex + BINARY_UNIT_SIZE - 1 < perLineRemaining; bufferReadIndex += BINARY_UNIT_SIZE) {
				outputBuffer[bufferWriteIndex++] = base64EncodeLookup[(inputBuffer[bufferReadIndex] & 0xfc) >> 2];
				outputBuffer[bufferWriteIndex++] = base64EncodeLookup[((inputBuffer[bufferReadIndex] & 0x3) << 4)
						| ((inputBuffer[bufferReadIndex + 1] & 0xf0) >> 4)];
				outputBuffer[bufferWriteIndex++] = base64EncodeLookup[((inputBuffer[bufferReadIndex + 1] & 0xf) << 2)
						| ((inputBuffer[bufferReadIndex + 2] & 0xc0) >> 6)];
				outputBuffer[bufferWriteIndex++] = base64EncodeLookup[inputBuffer[bufferReadIndex + 2] & 0x3f];
			}

			// For 100 input chars the lines end at 48 and 96, the last line encodes chars 96 to 98
			// as a full group, and char 99 alone takes the two-'=' branch, giving 140 chars in
			// all.
			if (perLineRemaining == inRemaining) {
				if (bufferReadIndex + 1 < perLineRemaining) {
					outputBuffer[bufferWriteIndex++] = base64EncodeLookup[(inputBuffer[bufferReadIndex] & 0xfc) >> 2];
					outputBuffer[bufferWriteIndex++] = base64EncodeLookup[((inputBuffer[bufferReadIndex] & 0x3) << 4)
							| ((inputBuffer[bufferReadIndex + 1] & 0xf0) >> 4)];
					outputBuffer[bufferWriteIndex++] = base64EncodeLookup[(inputBuffer[bufferReadIndex + 1] & 0xf) << 2];
					outputBuffer[bufferWriteIndex++] = '=';
				} else if (bufferReadIndex < perLineRemaining) {
					outputBuffer[bufferWriteIndex++] = base64EncodeLookup[(inputBuffer[bufferReadIndex] & 0xfc) >> 2];
					outputBuffer[bufferWriteIndex++] = base64EncodeLookup[((inputBuffer[bufferReadIndex] & 0x3) << 4)];
					outputBuffer[bufferWriteIndex++] = '=';
					outputBuffer[bufferWriteIndex++] = '=';
				}

				outputBuffer[bufferWriteIndex++] = 0;

				// Empty input writes only the zero char and returns 0.
				return bufferWriteIndex - 1;
			}

			// Reached only while input remains past this line, so no CRLF follows the last line
			// and input of exactly 48 chars gets none.
			outputBuffer[bufferWriteIndex++] = '\r';
			outputBuffer[bufferWriteIndex++] = '\n';

			bufferReadIndex = perLineRemaining;
			perLineRemaining += inPerLine;
		}

	}
	public static String stringWithAmount(long n) {
		// Uses the default locale's digit grouping, so 1234567 may read 1,234,567.
		return decimal.format(n);
	}
	static final DecimalFormat decimal = new DecimalFormat();
}
