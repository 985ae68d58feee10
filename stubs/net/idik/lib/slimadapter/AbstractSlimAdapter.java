// Stand-in for SlimAdapter (net.idik.lib.slimadapter), which no registry here serves: the list engine.
// Items are bound by their class to a layout and an injector; getData() hands back the very list given to
// updateData() (null before the first update). Kept in Java so getData() is a platform type: the app both
// null-checks it and calls it directly. SlimAdapter (Kotlin) adds the reified register<T>.
package net.idik.lib.slimadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import net.idik.lib.slimadapter.viewinjector.DefaultViewInjector;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSlimAdapter extends RecyclerView.Adapter<AbstractSlimAdapter.SlimViewHolder> {

    private final List<Class<?>> types = new ArrayList<>();
    private final List<Integer> layouts = new ArrayList<>();
    private final List<SlimInjector<Object>> injectors = new ArrayList<>();
    private List<Object> data;

    /** Binds items of class {@code type} (subclasses too) to {@code layoutRes}, filled by {@code injector}. */
    @SuppressWarnings("unchecked")
    public <T> SlimAdapter register(int layoutRes, Class<T> type, SlimInjector<T> injector) {
        Class<?> boxed = box(type);
        int index = types.indexOf(boxed);
        if (index >= 0) {
            layouts.set(index, layoutRes);
            injectors.set(index, (SlimInjector<Object>) injector);
        } else {
            types.add(boxed);
            layouts.add(layoutRes);
            injectors.add((SlimInjector<Object>) injector);
        }
        return (SlimAdapter) this;
    }

    /** The list last passed to updateData (the same instance), or null before the first update. */
    public List<Object> getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public SlimAdapter updateData(List<? extends Object> data) {
        this.data = (List<Object>) data;
        notifyDataSetChanged();
        return (SlimAdapter) this;
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item == null) throw new IllegalStateException("null item at position " + position);
        int index = types.indexOf(item.getClass());
        if (index < 0) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).isInstance(item)) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) throw new IllegalStateException("no layout registered for " + item.getClass().getName());
        return index;
    }

    @Override
    public SlimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
        return new SlimViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SlimViewHolder holder, int position) {
        injectors.get(getItemViewType(position)).onInject(getItem(position), holder.injector);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    public static class SlimViewHolder extends RecyclerView.ViewHolder {
        final DefaultViewInjector injector;

        SlimViewHolder(View itemView) {
            super(itemView);
            injector = new DefaultViewInjector(itemView);
        }
    }
}
