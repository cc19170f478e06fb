/*
 * Static logging front end. Each public level method returns at once when the level is NONE;
 * otherwise logFormatted or logAt builds a tag from the calling frame (simple class name, method,
 * line) and a message from the joined arguments, and emit writes it. emit splits long messages
 * into logcat chunks when console output is on, and keeps a bounded in-memory history once
 * enableHistory has been called. The level field only switches logging off; it never filters by
 * severity.
 */
package com.mideria.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Logger {

	private static class CallerInfo {
		public String className = "";
		public String methodName = "";
		public int lineNumber = 0;
	}
	
	public enum LogLevel { NONE, VERBOSE, DEBUG, INFO, WARN, ERROR, SECRET };
	private static LogLevel level = LogLevel.INFO;
	private static boolean consoleEnabled = true;
	private static boolean historyEnabled = false;
	private static List<String> history = new ArrayList<String>();
	
	private static String simpleClassName( String fullClassName ) {
		String altClassName = "";
		
		if( StringUtils.isNotBlank(fullClassName) ) {
			if( fullClassName.contains(".") ) {
				int last = fullClassName.lastIndexOf(".");
				
				// A name without a dot yields an empty string rather than the name itself; for
				// example "com.mideria.mcm.Foo" gives "Foo", but "Foo" gives "".
				if( last > 0 ) {
					altClassName = fullClassName.substring( last+1 );
				}
			}
		}
		return altClassName;
	}
	
	public static void enableHistory() {
		historyEnabled = true;
	}
	
	public static void showShortToast(Context c, Object... msgs ) {
		Toast.makeText( c, joinArgs(msgs), Toast.LENGTH_SHORT )
		.show();
	}
	
	private static void emit(
			LogLevel level, 
			String tag, 
			String msg
	) {
		if( Logger.level != LogLevel.NONE ) {
			// SECRET entries reach the history only while console output is on; they are written
			// to logcat at debug priority.
			boolean secretLogSkipped = (level == LogLevel.SECRET) && !consoleEnabled;
			
			if( consoleEnabled ) {
				final int CHUNK_SIZE = 1000; // long messages are written in chunks of this many characters
				List<String> tokens = new ArrayList<String>();
				tokens.add( msg );

				// Messages up to 1000 characters go out as one piece; a 2500-character message
				// becomes pieces of 1000, 1000 and 500.
				if( !StringUtils.isBlank(msg) && msg.length() > CHUNK_SIZE ) {
					tokens.clear();
					for( int i=0; i<msg.length(); i+=CHUNK_SIZE ) {
						if( (i+CHUNK_SIZE) < msg.length() ) {
							tokens.add( msg.substring(i, i+CHUNK_SIZE) );
						} else {
							tokens.add( msg.substring(i) );
						}
					}
				} // end-if need tokens

				for( String token : tokens ) {		
					if( level == LogLevel.VERBOSE ) {
						Log.v(tag, token);
					} else if( level == LogLevel.DEBUG || level == LogLevel.SECRET ) {
						Log.d(tag, token);					
					} else if( level == LogLevel.INFO ) {
						Log.i(tag, token);					
					} else if( level == LogLevel.WARN ) {
						Log.w(tag, token);					
					} else if( level == LogLevel.ERROR ) {
						Log.e(tag, token);
					}
				} // end-for each token to log				
			} // end-if console enabled
			
			if( historyEnabled && !(secretLogSkipped) ) {
				// History holds at most 1000 entries, dropping the oldest first, and stores the
				// whole message rather than the chunks.
				if( history.size() >= 1000 ) {
					history.remove(0);
				}
				history.add(tag+" : "+msg);
			}
		} // end-if logging enabled
	}
	
	private static void logAt(
			LogLevel level,
			Object... args
	) {
		if( Logger.level != LogLevel.NONE ) {
			CallerInfo info = getCallerInfo();
			// The method name appears in both the tag and the message, so logEnter called from
			// onCreate logs "onCreate + " with a trailing space.
			String tag = info == null ? "<no class info>" : info.className+" _ "+info.methodName+" _ "+info.lineNumber;
			String msg = (info == null ? "" : info.methodName)+" "+joinArgs(args);

			emit( level, tag, msg);
		}
	}
	
	public static void setConsoleOutput( boolean enable ) {
		consoleEnabled = enable;
	}
	
	public static void log( Object... args ) {
		// Uses the configured level as the message's priority, which is INFO by default, so log
		// writes through Log.i.
		if( level != LogLevel.NONE )
			logFormatted( level, args );
	}

	public static void disableLogging() {
		Logger.level = LogLevel.NONE;
	}
	
	public static void showLongToast(Context c, Object... msgs ) {
		Toast.makeText( c, joinArgs(msgs), Toast.LENGTH_LONG ).show();
	}

	private static void logFormatted( 
			LogLevel level, 
			Object... args
	) {
		if( Logger.level != LogLevel.NONE ) {
			CallerInfo info = getCallerInfo();
			String tag = info == null ? "<no class info>" : info.className+" _ "+info.methodName+" _ "+info.lineNumber;
			String msg = joinArgs(args);

			emit( level, tag, msg);
		}
	}
	
	public static void debug(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.DEBUG, msgs );
	}

	public static void logEnter() {
		if( level != LogLevel.NONE )
			logAt( level, "+" );
	}

	public static void verbose(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.VERBOSE, msgs );
	}
	
	private static CallerInfo getCallerInfo() {
		CallerInfo caller = null;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		// Frame 5 is a fixed depth counted from this method, so any extra Logger layer between a
		// public method and getCallerInfo changes which frame is reported; a shorter stack gives
		// null and the tag "<no class info>".
		if( stackTrace != null && stackTrace.length >= 6 && stackTrace[5] != null ) {
			caller = new CallerInfo();
			caller.className = simpleClassName(stackTrace[5].getClassName());
			caller.methodName = stackTrace[5].getMethodName();
			caller.lineNumber = stackTrace[5].getLineNumber();
		}
		
		return caller;
	}
	
	public static void info(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.INFO, msgs );
	}
	
	public static void warn(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.WARN, msgs );
	}
	
	public static void error(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.ERROR, msgs );
	}
	
	public static void secret(Object... msgs ) {
		if( level != LogLevel.NONE )
			logFormatted( LogLevel.SECRET, msgs );
	}

	/**
	 * Every argument is followed by a space, so ("a", null, 3) gives "a null 3 ", and no arguments
	 * give an empty string.
	 */
	private static String joinArgs(Object...args) {
		StringBuffer buf = new StringBuffer();
		
		for( Object o : args ) {
			buf.append( o == null ? "null" : o.toString() );
			buf.append( " " );
		}
		
		return buf.toString();
	}
	
}
