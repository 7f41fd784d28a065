package kd.sdk.annotation;

/** Stand-in of the host platform (kd.sdk): marks an SDK member as deprecated. */
public @interface SdkDeprecated {
}
