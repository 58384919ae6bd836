/*
 * Base class for hookable alerts: the constructor stores the key, priority and passive flag,
 * compiles a case-insensitive pattern for keys starting with '~', then registers the instance with
 * Alerts.notifyOf.
 */
package spaceport.computer.alerts

import java.util.regex.Pattern

import spaceport.computer.Alerts

/**
 * The abstract {@code AlertType} gets extended by specific types of alerts that can be hooked.
 */
abstract class AlertType {
    final hookString // the string that triggers this hook
    final int priority
    private Pattern compiledPattern
     
    final boolean passive
    
	AlertType(hookString, int priority = 0, boolean passive = false) {
		this.hookString = hookString
		this.priority = priority
        this.passive = passive
        
		// For '~player death' the tilde is stripped and each space becomes \s, giving the pattern
		// player\sdeath.
		if(hookString && hookString.toString().startsWith('~')) {
		    // compile pattern for matching
		    def regex = hookString.toString().substring(1).replace(' ', '\\s')
		    compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
		}
			
		Alerts.notifyOf(this)
	}
	
	final Pattern getCompiledPattern() {
	    return compiledPattern
	}
	
	/**
	 * Called when the hook is triggered. This is the main functionality interface.
	 * 
	 * @param context the object the alert was triggered with
	 */
	abstract void buzz(context)
	
	/**
	 * Drop hook
	 */
	abstract void dispose()
}
