/*
 * Holds one flag reporting whether a requested name is still available.
 */
package cn.talneno.net.result

data class CheckNameResult(val isNameAvailable: Boolean)
