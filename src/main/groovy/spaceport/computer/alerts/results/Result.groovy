/*
 * Base result for an alert, holding cancel and call flags, collected matches and the raw context.
 */
package spaceport.computer.alerts.results

class Result {
    boolean cancelled = false
    boolean called = false
    List<String> matches = []
    Object context

    Result(Object context) {
        this.context = context
    }
}
