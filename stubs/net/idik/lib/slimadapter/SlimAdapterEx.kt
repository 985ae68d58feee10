// Stand-in for SlimAdapterEx (net.idik.lib.slimadapter), which no registry here serves: the app only creates
// it through SlimAdapter.create(SlimAdapterEx::class.java) and uses it as a SlimAdapter.
package net.idik.lib.slimadapter

open class SlimAdapterEx : SlimAdapter()
