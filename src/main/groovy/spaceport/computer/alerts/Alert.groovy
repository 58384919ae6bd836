package spaceport.computer.alerts

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/**
 * Marks a static method to be called when an alert is triggered.
 *
 * <h2>Loading order</h2>
 *
 * Loading order is handled by a priority system. A higher priority means that
 * these hooks will be called at the beginning.
 *
 * <p>
 *   This annotation is used like this:
 * </p>
 * <pre>
 * class MyAlerts {
 *     {@code @Alert}(value = "PLAYER_DEATH", priority = 10)
 *     public static void playerDied(Event e){
 *         // what to do on player death
 *     }
 * }
 * </pre>
 */

@Retention(RetentionPolicy.RUNTIME) // Yes, this has to be runtime
@Target(ElementType.METHOD)
public @interface Alert {
	/**
	 * Defines which hook to attach to. A value starting with {@code ~}
	 * is treated as a case-insensitive regular expression.
	 * @return the key of this Alert
	 */
	public String value()
	
	/**
	 * The priority of this {@code Alert}. 
	 * @return the priority
	 */
	public int priority() default 0
	
	/**
	 * Whether the hook should be non-blocking/passive. 
	 * @return whether passive or not.
	 */
	public boolean passive() default false
}
