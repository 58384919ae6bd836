package spaceport.launchpad.element

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

/** Marks the element, as listening for changes from the handler. */
@Retention(RetentionPolicy.RUNTIME)
@interface Bind {}
