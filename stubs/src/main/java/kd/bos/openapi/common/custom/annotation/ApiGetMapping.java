package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in of the host's annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiGetMapping {
    String value();
    String desc() default "";
}
