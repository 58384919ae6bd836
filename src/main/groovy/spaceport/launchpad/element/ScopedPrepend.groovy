package spaceport.launchpad.element

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

/** Marks an element, which will be prepend'ed to the {@code head} tag. This markup will
 * only be included for the current file. */
@Retention(RetentionPolicy.RUNTIME)
@interface ScopedPrepend {}
