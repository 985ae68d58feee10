/*
 * Wraps an image message from another user, as chosen by Message.wrapper.
 */
package cn.talneno.model

class MessageImageReceive(message: Message): MessageWrapper(message)
