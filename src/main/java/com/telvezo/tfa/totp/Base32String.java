/*
 * Decodes base32 text into bytes through one shared instance built on the standard 32-letter
 * alphabet. The static decode passes its input to that instance's decodeString, which normalizes
 * the text, looks up each character in a map built by the constructor, and packs the bit groups
 * into bytes. Cloning always throws, so no second copy of the shared instance is made by clone.
 */
package com.telvezo.tfa.totp;

import java.util.HashMap;
import java.util.Locale;

public class Base32String {
	// singleton
	private final static Base32String standard = new Base32String( "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567" );

	private char[] alphabetChars;
	private HashMap<Character, Integer> charIndex;
	private int mask;
	private int bitsPerChar;
	private String alphabet;

	@SuppressWarnings( "serial" )
	public static class DecodingException extends Exception {

		public DecodingException( String msg ) {
			super( msg );
		}
	}

	protected Base32String( String alphabet ) {
		this.alphabet = alphabet;
		this.alphabetChars = this.alphabet.toCharArray();
		// With the 32-character alphabet the mask is 31 and bitsPerChar is 5, because 32 has five
		// trailing zero bits; both values assume an alphabet length that is a power of two.
		this.mask = this.alphabetChars.length - 1;
		this.bitsPerChar = Integer.numberOfTrailingZeros( this.alphabetChars.length );

		this.charIndex = new HashMap<Character, Integer>();

		for( int i = 0; i < this.alphabetChars.length; i++ ) {
			this.charIndex.put( this.alphabetChars[i], i );
		}
	}

	/**
	 * Decode base32 encoded string into byte array
	 * 
	 * @throws DecodingException if the string holds a character outside the alphabet
	 */
	public static byte[] decode( String encodedString ) throws DecodingException {
		return getInstance().decodeString( encodedString );
	}

	static Base32String getInstance() {
		return standard;
	}

	protected byte[] decodeString( String encodedString ) throws DecodingException {
		// Surrounding whitespace, every dash and space, and any trailing '=' padding are removed,
		// and the text is upper-cased in the US locale so lowercase input matches the alphabet.
		String normalized = encodedString.trim().replaceAll( "-", "" ).replaceAll( " ", "" )
				.replaceFirst( "[=]*$", "" ).toUpperCase( Locale.US );

		if( normalized.length() == 0 ) {
			return new byte[0];
		}

		// The output size rounds total bits down to whole bytes: 8 characters give 40 bits and 5
		// bytes, while 3 characters give 15 bits and 1 byte, and the leftover bits are dropped.
		byte[] decodedBytes = new byte[(normalized.length() * this.bitsPerChar / 8)];
		char[] encodedChars = normalized.toCharArray();

		int buffer = 0;
		int bitCount = 0;
		int bufferCount = 0;
		for( char c : encodedChars ) {
			if( !this.charIndex.containsKey( c ) ) {
				throw new DecodingException( "Illegal character: " + c );
			}
			// consume character
			buffer <<= this.bitsPerChar;
			buffer |= (this.charIndex.get( c ) & this.mask);
			bitCount += this.bitsPerChar;

			if( bitCount >= 8 ) {
				// The buffer keeps old bits, so shifting right by bitCount minus 8 lines up the
				// oldest unwritten 8 bits, and the byte cast discards everything above them.
				decodedBytes[bufferCount] = (byte) (buffer >> (bitCount - 8));
				bitCount -= 8;
				bufferCount++;
			}
		}

		return decodedBytes;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
