/*
 * Declares a MessageWrapper subclass with no members, so only its type sets it apart.
 */
package cn.talneno.model

class MessageImageSend(message: Message) : MessageWrapper(message)
