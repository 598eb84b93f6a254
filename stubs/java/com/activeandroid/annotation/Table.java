/*
 * Stand-in for ActiveAndroid's @Table, written from this app's model (db.MessageEntity); it is not
 * the library's code. Inherited here, so subclass instances of a model use its table.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
