/*
 * Declares another member-less MessageWrapper subclass, told apart from its siblings only by type.
 */
package cn.talneno.model

class MessageTextSend(message: Message) : MessageWrapper(message)
