/*
 * Declares a member-less MessageWrapper subclass; only its type tells it apart from siblings.
 */
package cn.talneno.model

class MessageNotSupported(message: Message): MessageWrapper(message)
