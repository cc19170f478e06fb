/*
 * Cuts a string into consecutive pieces of the given length, with a shorter last piece; a null or
 * empty string, or a length of zero, gives an empty list.
 */
package com.mideria.util;

import java.util.ArrayList;

public class StringSplitter {
	
		public static ArrayList<String> splitByLength( 
				String str, 
				int length 
		) {
			int len;

		    if( str == null || str.length() == 0 || length == 0 ) {
		    	return new ArrayList<String>();
		    }
		    ArrayList<String> chunks = new ArrayList<String>();

		    // For example, "abcdefg" with length 3 gives "abc", "def" and "g".
		    while( str.length() > 0 ) {
		    	if( str.length() < length ) {
		    		len = str.length();
		    	} else {
		    		len = length;
		    	}
		        String data = str.substring( 0, len );
		        chunks.add( data );
		        str = str.substring( len, str.length() );
		    }

		    return chunks;
		}
		
}
