/*
 * Keeps a priority-ordered registry of alert handlers, held only by weak references, and
 * dispatches one or more hook strings to them. A handler matches when its compiled regex fully
 * matches the string, or, if it has no pattern, when its hook string equals the string ignoring
 * case. notifyOf registers a handler, prunes collected ones and re-sorts the list. invoke and
 * invokeAll build one Result from the context's resultType, pass it to each matching handler in
 * turn and stop once the result is cancelled.
 */
package spaceport.computer

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Matcher

import spaceport.computer.alerts.AlertType
import spaceport.computer.alerts.results.Result

class Alerts {
    // this class is a hook handler; dispatch iterates a snapshot while notifyOf registers
    private static List<WeakReference<AlertType>> registered = new CopyOnWriteArrayList<>()

    synchronized static void notifyOf(AlertType hookHandler) {
        registered.add(new WeakReference<AlertType>(hookHandler))
        registered.removeIf{ it.get() == null }
        registered.sort({ refA, refB ->
            // swapped the position of a and b so they get reverse sorted
            def a = refA.get(), b = refB.get()
            // Cleared references sort to the end, and the rest sort by descending priority; for
            // example, priorities 1, 5 and 3 end up ordered 5, 3, 1.
            return a == null ? 1 : b == null ? -1 : b.priority <=> a.priority
        })
    }

    // runs every registered hook whose pattern or hook string matches, highest priority first
    static Result invoke(String hookString, Object context) {
        if(registered.isEmpty()) {
            return new Result(context)
        }
        Result result = null
        // When resultType is a Class, it must have a public constructor taking exactly one Object;
        // otherwise a plain Result is used.
        if(context.resultType instanceof Class) {
            result = (context.resultType as Class).getConstructor(Object).newInstance(context)
            result.context = context
        }
        if(result == null) result = new Result(context)
        for(WeakReference hook_ref : registered) {
            // This check runs before every handler, so a handler that cancels the result keeps all
            // later, lower-priority handlers from running.
            if(result.cancelled) return result
            AlertType hook = hook_ref.get()
            if(hook != null) {
                try {
                    if (hook.compiledPattern != null) {
                        // return matching groups as well
                        Matcher matcher = hook.compiledPattern.matcher( hookString )
                        if(matcher.matches()) {
                            // The list is reset for each matching handler so groups don't pile up;
                            // for example, the pattern ship-(\d+) against ship-42 leaves matches
                            // as ["42"].
                            result.matches = [] // clear it
                            // groupCount doesn't include the default 0 group, which is full match so just ignore that
                            for(int i = 1 ; i <= matcher.groupCount() ; i++) {
                                result.matches.add(matcher.group(i))
                            }
                            hook.buzz(result)
                            // Passive handlers still run but never mark the result as called.
                            if(!hook.passive) result.called = true
                        }
                    } else if (hook.hookString.equalsIgnoreCase(hookString)) {
                        hook.buzz(result)
                        if(!hook.passive) result.called = true
                    }
                } catch(Exception e) { e.printStackTrace() }
            }
        }
        return result
    }

    // use this to construct result once and reuse it, but this creates a situation where the same result can be called multiple times
    static Result invokeAll(List<String> hookStrings, Object context) {
        // An empty registry or an empty list returns a fresh Result without consulting resultType.
        if(registered.isEmpty() || hookStrings == null || hookStrings.isEmpty()) {
            return new Result(context)
        }
        Result result = null
        if(context.resultType instanceof Class) {
            result = (context.resultType as Class).getConstructor(Object).newInstance(context)
            result.context = context
        }
        if(result == null) result = new Result(context)
        for(WeakReference hook_ref : registered) {
            if(result.cancelled) return result
            AlertType hook = hook_ref.get()
            if(hook != null) {
                // An exception from a handler skips its remaining strings, and the next handler
                // still runs.
                try {
                    // Handlers form the outer loop, so one handler sees every string before the
                    // next handler, and it can be buzzed once for each string it matches.
                    for(String hookString in hookStrings) {
                        // This break only leaves the string loop; the check on the outer loop then
                        // returns the cancelled result.
                        if(result.cancelled) break
                        if (hook.compiledPattern != null) {
                            // return matching groups as well
                            Matcher matcher = hook.compiledPattern.matcher(hookString)
                            if (matcher.matches()) {
                                result.matches = []
                                // groupCount doesn't include the default 0 group, which is full match so just ignore that
                                for (int i = 1; i <= matcher.groupCount(); i++) {
                                    result.matches.add(matcher.group(i))
                                }
                                hook.buzz(result)
                                if (!hook.passive) result.called = true
                            }
                        } else if (hook.hookString.equalsIgnoreCase(hookString)) {
                            hook.buzz(result)
                            if (!hook.passive) result.called = true
                        }
                    }
                } catch(Exception e) { e.printStackTrace() }
            }
        }
        return result
    }
}
