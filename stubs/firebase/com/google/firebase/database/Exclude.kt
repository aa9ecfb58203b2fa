// Stand-in for the Firebase SDK, which no Maven registry serves: a property that is never stored.
package com.google.firebase.database

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
