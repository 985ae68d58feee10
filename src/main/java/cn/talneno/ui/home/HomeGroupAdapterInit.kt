/*
 * Builds the SlimAdapter for the home feed list and attaches it to the fragment's contentRV. Three
 * row types are registered after registerContent: a content header, a followed-topics row and a
 * banner row. The topics row hosts a nested horizontal list driven by the fragment's shared
 * topicsAdapter. The banner row stores its wrapper in the Banner view's tag, so rebinding the same
 * data skips setup. The fragment's view must exist when this runs, since contentRV is looked up
 * through view!!.
 */
package cn.talneno.ui.home

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.extension.registerContent
import cn.talneno.ui.group.GroupTopicsActivity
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
import org.jetbrains.anko.startActivity

/**
 * Each invocation builds a fresh SlimAdapter rather than reusing an earlier one.
 */
class HomeGroupAdapterInit(private val fragment: HomeGroupFragment) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .registerContent(fragment.context)
                .register(R.layout.item_home_group_content_header, ContentHeaderInjector)
                .register(R.layout.item_home_followed_topics, object : SlimInjector<HomeGroupFragment.RecommendTopics> {
                    override fun onInject(data: HomeGroupFragment.RecommendTopics, injector: IViewInjector<out IViewInjector<*>>) {
                        // One empty check drives opposite visibility: moreTV and topicRV use
                        // toVisibilityReverse while emptyTV uses toVisibility.
                        val empty = data.data.isEmpty()
                        injector.visibility(R.id.moreTV, empty.toVisibilityReverse())
                            .visibility(R.id.topicRV, empty.toVisibilityReverse())
                            .visibility(R.id.emptyTV, empty.toVisibility())
                            .text(R.id.titleTV, "话题话题")
                            .text(R.id.moreTV, "更多")
                            .with(R.id.topicRV, object : IViewInjector.Action<RecyclerView> {
                                override fun action(recyclerView: RecyclerView) {
                                    // The nested list keeps its adapter across rebinds, so
                                    // topicsAdapter and the horizontal layout manager are set up
                                    // only on the first bind of this view. Every later bind only
                                    // pushes new data.
                                    if (recyclerView.adapter == null) {
                                        fragment.topicsAdapter.attachTo(recyclerView.also {
                                            it.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
                                        })
                                    }
                                    // The topics are wrapped with a 10dp ExtraSpace item at each
                                    // end. A list of 3 topics becomes 5 items: spacer, 3 topics,
                                    // spacer.
                                    fragment.topicsAdapter.updateData(mutableListOf<Any>().also {
                                        it.add(ExtraSpace(asDp(10), true))
                                        it.addAll(data.data)
                                        it.add(ExtraSpace(asDp(10), true))
                                    })
                                }
                            })
                            .clicked(R.id.moreTV, android.view.View.OnClickListener {
                                // The context is null once the fragment is detached, and the click
                                // then does nothing.
                                fragment.context?.startActivity<GroupTopicsActivity>()
                            })
                    }
                })
                .register(R.layout.item_home_banner, object : SlimInjector<HomeGroupFragment.BannerWrapper> {
                    override fun onInject(wrapper: HomeGroupFragment.BannerWrapper, injector: IViewInjector<out IViewInjector<*>>) {
                        injector.with(R.id.banner, object : IViewInjector.Action<Banner<cn.talneno.model.Banner, BannerImageAdapter<cn.talneno.model.Banner>>> {
                            override fun action(banner: Banner<cn.talneno.model.Banner, BannerImageAdapter<cn.talneno.model.Banner>>) {
                                // Already bound to this data, nothing to rebuild
                                if (banner.tag == wrapper) return

                                banner.setBannerGalleryEffect(8, 8, 8, 1.0f)

                                // The adapter is created from wrapper.data, so a new wrapper gets
                                // a new adapter instead of updated contents in the old one.
                                banner.setAdapter(object : BannerImageAdapter<cn.talneno.model.Banner>(wrapper.data) {
                                    override fun onBindView(holder: BannerImageHolder, data: cn.talneno.model.Banner, position: Int, size: Int) {
                                        Glide.with(holder.imageView)
                                            .load(data.image?.thumbL)
                                            .placeholder(R.drawable.holder_4)
                                            .into(holder.imageView)

                                        // Tapping a slide calls that slide's own navigate. Nothing
                                        // happens if the fragment has lost its context.
                                        holder.imageView.onClick {
                                            fragment.context?.let {
                                                data.navigate(it)
                                            }
                                        }
                                    }

                                    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerImageHolder {
                                        // Slide holders are built in code rather than inflated.
                                        // Each is a rounded image view that fills the page and
                                        // center-crops its image.
                                        val imageView = RoundedImageView(fragment.context)
                                        imageView.setCornerRadius(asDp(4))
                                        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                        return BannerImageHolder(imageView)
                                    }
                                })
                                // Registering the fragment as lifecycle observer lets the banner
                                // follow the fragment's lifecycle.
                                banner.addBannerLifecycleObserver(fragment)
                                banner.setIndicator(CircleIndicator(fragment.context))
                                // The tag is set only after setup finishes, and the check at the
                                // top compares it with ==. A wrapper equal to the stored one
                                // therefore skips the whole rebuild.
                                banner.tag = wrapper
                            }
                        })
                    }
                })
                .attachTo(fragment.view!!.findViewById<RecyclerView>(R.id.contentRV).also {
                    // Item animations are turned off for the main list. fragment.view!! throws if
                    // this runs before the view exists or after it is destroyed.
                    it.itemAnimator = null
                    it.layoutManager = LinearLayoutManager(it.context)
                })
    }
}
