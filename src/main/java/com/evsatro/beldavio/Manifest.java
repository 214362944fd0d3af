/*
 * Declares one permission name as a string constant inside a nested holder class.
 */
package com.evsatro.beldavio;

/**
 *
*声明常量 
*/
public final class Manifest {
	public static final class permission {
        public static final String JPUSH_MESSAGE="com.evsatro.beldavio.permission.JPUSH_MESSAGE";}
}
