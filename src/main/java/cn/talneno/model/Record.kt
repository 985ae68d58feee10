/*
 * Pairs a required id and nullable createdAt with a payload of any type T.
 */
package cn.talneno.model

data class Record<T> (val id: String, val createdAt: String?, val data: T)
