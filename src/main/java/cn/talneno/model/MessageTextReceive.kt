/*
 * Declares a MessageWrapper subclass adding nothing; callers tell it apart by type alone.
 */
package cn.talneno.model

class MessageTextReceive(message: Message) : MessageWrapper(message)
