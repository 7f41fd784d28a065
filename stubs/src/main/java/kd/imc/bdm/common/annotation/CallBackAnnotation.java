package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.imc.bdm.common.constant.CallBackEnum;

/** Replacement of the base-data module (kd.imc.bdm): marks a method as the handler of a callback id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallBackAnnotation {
    /** Callback ids (action ids) handled. */
    String[] value();

    /** Kind of callback handled. */
    CallBackEnum callback() default CallBackEnum.CLOSED;
}
