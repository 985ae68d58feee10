/*
 * Builds the SlimAdapter for the fragment's contentRV. registerContent supplies the shared content
 * rows. ContentHeader rows pass their pager and indicator views to fragment.inflateGroups, and
 * BannerWrapper rows set up an image banner. Attaching the adapter also installs a linear layout
 * and a scroll listener. That listener clears the group page prompt and shows or hides the
 * groupsRV strip as the list scrolls. It dereferences fragment.view with !!, so it must be called
 * only after the fragment's view exists.
 */
package cn.talneno.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.visible
import cn.talneno.extension.registerContent
import com.bumptech.glide.Glide
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import io.alterac.blurkit.RoundedImageView
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.jetbrains.anko.onClick

class GroupSingleAdapterInit(private val fragment: HomeGroupSingleFragment) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
            .registerContent(fragment.context)
            .register<HomeGroupSingleFragment.ContentHeader>(R.layout.item_home_group_content_header) { header, injector ->
                val pager = injector.findViewById<ViewPager>(R.id.groupVP)
                // inflateGroups gets the header's own data along with the pager and indicator
                // found in this row.
                val indicator = injector.findViewById<ViewGroup>(R.id.indicatorFL)
                fragment.inflateGroups(pager, indicator, header.data)
            }
            .register<HomeGroupSingleFragment.BannerWrapper>(R.layout.item_home_banner) { wrapper, injector ->
                injector.with<Banner<cn.talneno.model.Banner, BannerImageAdapter<cn.talneno.model.Banner>>>(
                    R.id.banner
                ) { banner ->
                    // Already bound to this data; skip rebuilding the banner
                    if (banner.tag == wrapper) return@with
                    // Setup below runs only on the first bind of a given wrapper, because the tag
                    // check returns early afterwards.
                    banner.setBannerGalleryEffect(8, 8, 8, 1f)
                    // The banner pages over wrapper.data, one image per Banner model.
                    banner.setAdapter(object : BannerImageAdapter<cn.talneno.model.Banner>(wrapper.data) {
                        override fun onBindView(
                            holder: BannerImageHolder,
                            data: cn.talneno.model.Banner,
                            position: Int,
                            size: Int
                        ) {
                            // The large thumbnail is loaded with holder_4 as the placeholder while
                            // it loads.
                            Glide.with(holder.imageView).load(data.image?.thumbL).placeholder(R.drawable.holder_4)
                                .into(holder.imageView)
                            holder.imageView.onClick {
                                // The click hands the fragment's context to the model's navigate;
                                // a detached fragment has no context, so nothing happens.
                                fragment.context?.let(data::navigate)
                            }
                        }

                        override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerImageHolder {
                            // The holder view is built in code rather than inflated: a
                            // RoundedImageView with 4 dp corners that fills its parent and
                            // center-crops.
                            val view = RoundedImageView(fragment.context)
                            view.setCornerRadius(4.asDp())
                            view.layoutParams =
                                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            view.scaleType = ImageView.ScaleType.CENTER_CROP
                            return BannerImageHolder(view)
                        }
                    })
                    // Registering the fragment as lifecycle owner lets the banner react to the
                    // fragment's lifecycle.
                    banner.addBannerLifecycleObserver(fragment)
                    banner.setIndicator(CircleIndicator(fragment.context))
                    // The tag is set only after all setup calls, so if one of them throws, the
                    // banner stays untagged and is set up again on the next bind.
                    banner.tag = wrapper
                }
            }
            .attachTo(fragment.view!!.findViewById<RecyclerView>(R.id.contentRV).apply {
                // With no item animator, rebinding rows does not play change animations.
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
                // The listener goes on the same contentRV view being configured here; each call of
                // invoke adds one more listener to it.
                fragment.view!!.findViewById<RecyclerView>(R.id.contentRV).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // Any scroll-state change, including the start of a drag, hides the group
                        // page prompt.
                        fragment.hideGroupPagePrompt()
                    }

                    // Show the group strip once the header has scrolled out of view
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        // A first visible position of 0 or 1 keeps the strip hidden, and 2 or more
                        // shows it. An empty list reports -1 and also takes the hide branch.
                        if (first > 1) {
                            fragment.view!!.findViewById<RecyclerView>(R.id.groupsRV).visible()
                            fragment.view!!.findViewById<View>(R.id.groupsDivider).visible()
                        } else {
                            fragment.view!!.findViewById<RecyclerView>(R.id.groupsRV).invisible()
                            fragment.view!!.findViewById<View>(R.id.groupsDivider).invisible()
                        }
                    }
                })
            })
    }
}
