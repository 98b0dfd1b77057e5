package com.bravilin.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * A qualifier annotation used in conjunction with a {@link android.content.Context} to indicate application
 * context.
 * </p>
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationContext {
}
