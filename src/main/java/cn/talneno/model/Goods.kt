package cn.talneno.model

data class Goods(
        val id: String,
        val name: String?
)
