/*
 * Prints the class name, line number and exception message to standard output, ignoring severity.
 */
package com.talvolin.completeviewnvr.utils;

/**
 * Handles Errors
 */
public class ErrorHandler {
	
public static void handleError(int severity, Exception e, String classname, int lineNumber){
		
		System.out.println("ENCOUNTERED AN ERROR in "+classname+" at line "+lineNumber+": "+e.getMessage());
		
	}
}
