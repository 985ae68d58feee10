// Stand-in for SlimAdapter (net.idik.lib.slimadapter), which no registry here serves: fills one item's views.
// The injector parameter is IViewInjector<?> (seen from Kotlin as IViewInjector<*>): the app overrides
// onInject with IViewInjector<*>, IViewInjector<out IViewInjector<*>> and nullable variants, and a raw type
// would erase the generics of every call made through the injector (with<T>, findViewById<T>).
package net.idik.lib.slimadapter;

import net.idik.lib.slimadapter.viewinjector.IViewInjector;

public interface SlimInjector<T> {
    void onInject(T data, IViewInjector<?> injector);
}
