/*
 * Gives every wrapper subclass one read-only Message, which must be passed in at construction.
 */
package cn.talneno.model

abstract class MessageWrapper(val message: Message)
