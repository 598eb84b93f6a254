/*
 * Stand-in for ActiveAndroid's @Column, written from this app's model (db.MessageEntity); it is not
 * the library's code. Supported field types: int, long, String and byte[].
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";
}
