/*
 * Prints a fixed greeting to standard output and ignores its arguments.
 */
package edu.valrotra.dmc;

/**
 * Hello world!
 *
 */
public class App {
	
    public static void main( String[] args ) {
        System.out.println( "Hello World!" );
    }
    
}
