package com.mideria.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StringUtils {

	/**
	 * Returns an string limited to the specified length.
	 * @param input text String to limit the size of
	 * @param maxLength Maximum size
	 * @return A massaged input string 
	 */
	public static String truncate( String input, int maxLength ) {
		// A negative maxLength returns the input untouched, even null. Any other value turns null
		// into "".
		String truncated = input;
		
		if( maxLength >= 0 ) {
			if( truncated == null )
				truncated = "";
			
			if( truncated.length() > maxLength )
				truncated = truncated.substring( 0, maxLength );
		}

		return truncated;
	}
	
	/**
	 * Forms an output string replacing all occurrences of string tokens of the form {#} with the string 
	 * representation of supplied replacement values.
	 * @param subjectTemplate Input string containing string token to replace.
	 * @param replacements Array of objects (including Strings) to inject into the input string.
	 * @return An output string with all replacement tokens replaced with the string representation of an associated object. 
	 */
	public static String format(
			String subjectTemplate, 
			Object... replacements 
	) {
		// A blank template comes back unchanged.
		StringBuffer modified = new StringBuffer( subjectTemplate );
		
		if( isNotBlank(subjectTemplate) ) {
			List<String> replacementTokens = new ArrayList<String>();
			
			if( replacements != null && replacements.length > 0 ) {
				for( Object replacement : replacements ) {
					// Substitute in blank object to ensure number of replacement tokens 
					// match size of replacements array.
					if( replacement == null ) {
						replacement = "";
					}
					// The token index follows the position in the replacements array, so the i-th
					// value fills every "{i}".
					String token = composeReplacementToken( replacementTokens.size() );
					replacementTokens.add( token );
					
					int location = 0;
					
					// remove all previous occurrences of the token to replace
					String bufferContents = modified.toString();			
					// Each pass rescans the whole buffer, so text inserted for "{0}" that contains
					// "{1}" is itself replaced in the next round. Within a pass the search goes on
					// after the inserted text, so a value holding its own token is left as it is.
					while( (location = bufferContents.indexOf( token, location )) >= 0 ) {
						modified.delete( location, location+token.length() );
						
						// replace removed token with replacement value
						modified.insert( location, replacement );
						location += String.valueOf( replacement ).length();
						bufferContents = modified.toString();			
					} // end-while still active tokens
				} // end-for each replacement value
			}
		} // any string to work on?
		
		return modified.toString();
	}
	
	// private method to create token moustache structure
	private static String composeReplacementToken( int idx ) {
		return "{"+idx+"}";
	}
	
	/**
	 * Interprets supplied string as a delimited list of key - value pairs separated using supplied character sequence 
	 * and strips out leading and trailing spaces for both keys and values.
	 * @param input Input string to parse
	 * @param keyValueSeparator Sequence of characters separating key from value
	 * @param listSeparator Sequence of characters separating key-value pairs
	 * @return A Hashtable containing key-value pairs found in the parsed input string.
	 */
	
	public static Hashtable<String,String> parseDelimitedMap(
			String input, 
			String keyValueSeparator, 
			String listSeparator
	) {
		// Keys are trimmed and upper-cased, and values are trimmed. A pair that does not split
		// into exactly two parts is dropped, and a later duplicate key replaces an earlier one.
		// For example, " user : bob ; id:7;" gives USER=bob and ID=7.
		Hashtable<String,String> map = new Hashtable<String,String>();
		
		String[] pairs = StringUtils.split(input, listSeparator);
		for( String pair : pairs ) {
			pair = pair.trim();
			
			if( StringUtils.hasText(pair) ) {
				String[] tokens = StringUtils.split(pair, keyValueSeparator);
				if( tokens.length == 2 ) {
					String key = tokens[0].trim().toUpperCase();
					String value = tokens[1].trim();
					map.put( key, value );
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Returns true if input string is null, composed wholly of spaces or has zero length.
	 * @param input String to query.
	 * @return True if input string is null, composed wholly of spaces or has zero length.
	 */
	public static boolean isBlank( String input ) {
		// trim strips every character up to the space, so tabs and line breaks also count as
		// blank.
		return input == null || input.trim().length() == 0;
	}

	/**
	 * Returns true if input string contains specified word within it.
	 * @param input Input string to query.
	 * @param word Word to locate within the Input string.
	 * @return True if word is present within the input string. Neither value can be null or zero-length.
	 */
	public static boolean contains( String input, String word ) {
		boolean hasIt = false;

		// Null or empty arguments give false rather than an exception.
		if( input != null && input.length() > 0 && word != null && word.length() > 0 ) {
			hasIt = input.indexOf(word) >= 0;
		}
		
		return hasIt;
	}
	
	/**
	 * API convenience version of {@link #split(String, String, boolean)}.
	 * @param input Input string to parse
	 * @param simpleChar Sequence of characters used to separate words within input string.
	 * @return Array of words composing input string split by the separator.
	 * @see #split(String, String, boolean)
	 */
	public static 
	String[] split(String input, String simpleChar) {
		return split( input, simpleChar, false );
	}

	/**
	 * Splits input string into an array of words using token as a separator.
	 * @param input Input string to parse
	 * @param token Sequence of characters used to separate words within input string. Can be a blank string, nullifying this argument.
	 * @param removeEmptyWords Currently ignored.
	 * @return Array of words composing input string split by token sequence.
	 */
	public static String[] split(
			String input, 
			String token,
			boolean removeEmptyWords
	) {
		// When the separator does not occur, the result is empty rather than holding the input.
		// Empty words between separators are kept, but a blank remainder after the last separator
		// is dropped: "a,,b," split on "," gives ["a", "", "b"].
		List<String> words = new ArrayList<String>();
		
		if( isNotBlank(input) && isNotBlank(token) ) {
			
			if( contains( input, token) ) {
				int idx = -1;
				while( (idx = input.indexOf(token)) >= 0 ) {
					String aWord;
					
					if( idx == 0 )
						aWord = "";
					else
						aWord = input.substring( 0, idx );				
					input = input.substring( idx + token.length() );
					words.add( aWord );
				}
				if( isNotBlank(input) ) {
					words.add(input);
				}
			} // token was found in input string
		}

		String[] ws = new String[ words.size() ];
		words.toArray( ws );

		return ws;
	}
	
	/**
	 * Returns true if parameter string is not null or is composed entirely of spaces or is zero-length.
	 * @param value Input string to query.
	 * @return True is string is not null and does not have zero length or is not composed entirely of spaces.
	 */
	public static boolean isNotBlank( String value ) {
		return !isBlank(value);
	}
	
	/**
	 * Synonym for {@link #isNotBlank(String)}.
	 * @param text String to query.
	 * @return True if string is not null or empty.
	 */
	public static boolean hasText( String text ) {
		return isNotBlank(text);
	}
	
	/**
	 * Returns the trimmed string with all space characters removed.
	 * @param word String to strip spaces from.
	 * @return String without spaces.
	 */
	public static String removeSpaces(String word) {
		StringBuffer tokenString = new StringBuffer();

		if( word != null ) {
			word = word.trim();
			
			for( int i=0, size=word.length(); i< size; ++i ) {
				char c;
				
				// Only the space character is removed inside the word. Tabs stay inside it, though
				// trim has already dropped them at the ends.
				if ((c = word.charAt(i)) != ' ')
					tokenString.append(word.charAt(i));
			}
		}
		return tokenString.toString();
	}	
	
	/**
	 * Scans supplied string extracting all digits it contains.
	 * @param word String to extract digits from.
	 * @return The extracted digits as an int, or -1 if there are none.
	 */
	public static 
	int extractDigits( String word ) {
		// Only ASCII digits are kept and any sign is lost, e.g. "A-1B23" gives 123. More digits
		// than an int can hold make parseInt throw NumberFormatException.
		StringBuffer digits = new StringBuffer();
		String aString = "0123456789";
			
		int len = word.length();
		for( int i=0; i< len; i++ ) {
			char theOne = word.charAt(i);
			int idx = aString.indexOf( theOne );
			if( idx >= 0 ) {
				digits.append( theOne );
			}
		}
	
		int value = digits.length() > 0 ? Integer.parseInt(digits.toString()) : -1;
		
		return value;
	}
	
	/**
	 * Synonym for {@link #parseQuotedMap(String, String)} with a separator string of "=".
	 * @param input String to parse key-value pairs from
	 * @return A Hashtable of key-value pairs found in parsed string input.
	 * @see #parseQuotedMap(String, String)
	 */
	public static Hashtable<String,String> parseEqualsMap(
			String input 
	) {
		return parseQuotedMap( input, "=" );
	} 
	
	/**
	 * Synonym for {@link #parseDelimitedMap(String, String, String)} with separators ":", and ";".
	 * @param input String to parse key-value pairs from
	 * @return A Hashtable of key-value pairs found in parsed string input.
	 * @see #parseDelimitedMap(String, String, String)
	 */
	public static Hashtable<String,String> parseColonMap(
			String input 
	) {
		return parseDelimitedMap( input, ":", ";");
	}
	
	/**
	 * Takes supplied input string and interprets it as a sequence of key-value pairs separated by the 
	 * specified token sequence, where values are enclosed in double quotes, and returns parsed keys 
	 * and values stored in a Hashtable. For example, with the token "=" the string:
	 *    publisher="desktop com" gateway="vdi1.example"
	 * would return the following mapping of key-value pairs: 
	 * 		publisher==desktop com
	 * 		gateway==vdi1.example
			
	 * @param input String to parse key-value pairs from
	 * @param token String token separating the key and value
	 * @return A Hashtable of key-value pairs found in parsed string input.
	 */
	public static Hashtable<String,String> parseQuotedMap(
			String input, 
			String token
	) {
		Hashtable<String,String> map = new Hashtable<String,String>();
		// Splitting on double quotes makes the chunks alternate between key text and quoted value,
		// e.g. k="v" j="w" gives "k=", "v", " j=", "w". Input without quotes yields an empty map.
		String[] chunks = split( input, "\"" );
		String key = "";
		
		for( String data : chunks ) {
			String value = data.trim();
			if( StringUtils.hasText(value) ) {
				int idx = value.indexOf( token );
				// A chunk holding the separator starts a new key, taken as the last
				// space-separated word before the separator, so "x y=" sets key "y". A quoted
				// value that itself contains the separator is treated as a key chunk.
				if( idx >= 0 ) {
					key = truncate( value, idx ).trim();
					idx = key.indexOf( " " );
					if( idx >= 0 ) {
						int i = -1;
						while( (i = key.indexOf(" ", idx+1)) > 0 ) {
							idx = i;
						}
						key = key.substring( idx+1 );
					}
				} else {
					// A value only reaches the map if a key precedes it. The key is then cleared
					// so it is used once.
					if( isNotBlank(key) )
						map.put(key, value);
					key = "";
				}
			}
		}
		
		return map;
	}
	
}
