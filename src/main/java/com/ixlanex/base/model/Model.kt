package com.ixlanex.base.model

/**
 * Names the table that a model is stored in.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Model(val tableName: String)
