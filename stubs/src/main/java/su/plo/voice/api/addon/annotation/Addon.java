// Stand-in for Plasmo Voice's @Addon: marks a class as a Plasmo Voice add-on.
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {
    String id();

    String name() default "";

    String version();

    String[] authors() default {};
}
