package spaceport.launchpad.element

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

/** Marks an element, which will be appended to the {@code head} tag. */
@Retention(RetentionPolicy.RUNTIME)
@interface Append {}
