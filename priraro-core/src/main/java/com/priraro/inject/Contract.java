package com.priraro.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an interface as a service contract that implementations are looked up by.
 */
@Target(ElementType.TYPE)
public @interface Contract {
}
