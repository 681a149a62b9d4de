/*
 * Browse fragment whose headers are built from CategoriesLab. Each category becomes a CategoryRow
 * page, followed by an EpgRow and a SettingsRow. The main fragment registry maps each row class to
 * the page it opens: ChannelRowsFragment for the category id, EpgFragment, or SettingsFragment.
 * Headers are drawn by HeadersFragment, and a tutorial view model is bound to the activity's
 * content view once for each view.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import co.cytero.tvapp.CategoriesLab
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import co.cytero.tvapp.ui.viewmodel.tutorial.Tutorial
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R

/**
 * The TV browse screen: a header per category (its rows in ChannelRowsFragment), then the EPG and
 * the settings. Shows the tutorial notification while it is on screen.
 */
class MainFragment : BrowseSupportFragment() {

    /**
     * CategoryRow keeps the id that its page factory passes to ChannelRowsFragment.newInstance.
     */
    class CategoryRow(val categoryId: String, title: String) : PageRow(HeaderItem(title))
    class EpgRow(title: String) : PageRow(HeaderItem(title))
    class SettingsRow(title: String) : PageRow(HeaderItem(title))

    private val rows = ArrayObjectAdapter(ListRowPresenter())
    private var tutorial: Tutorial.ViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        headersState = HEADERS_ENABLED
        // The adapter starts empty; showCategories fills it once MainActivity has loaded the
        // categories.
        adapter = rows
        // The cast inside the factory holds because this factory is registered only for
        // CategoryRow.
        mainFragmentRegistry.registerFragment(CategoryRow::class.java, factory { ChannelRowsFragment.newInstance((it as CategoryRow).categoryId) })
        mainFragmentRegistry.registerFragment(EpgRow::class.java, factory { EpgFragment() })
        mainFragmentRegistry.registerFragment(SettingsRow::class.java, factory { SettingsFragment() })
    }

    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment = HeadersFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tutorial = Tutorial.ViewModel.Impl(CyteroApplication.getInstance().appComponent.schedulersSet).also {
            it.bind(Tutorial.View.Impl(requireActivity().findViewById(android.R.id.content), this))
        }
    }

    override fun onDestroyView() {
        tutorial?.dispose()
        super.onDestroyView()
    }

    /** Rebuilds the headers from CategoriesLab. */
    fun showCategories() {
        // A null diff callback replaces every header. Example: two categories give four headers,
        // in this order: both categories, then the guide, then the settings.
        rows.setItems(
            CategoriesLab.get().categories.map { CategoryRow(it.categoryId, it.title) } +
                    EpgRow(getString(R.string.tv_guide)) + SettingsRow(getString(R.string.tv_settings)),
            null
        )
    }

    /**
     * Adapts a Kotlin lambda to leanback's FragmentFactory.
     */
    private fun factory(create: (Any) -> Fragment) = object : FragmentFactory<Fragment>() {
        override fun createFragment(row: Any): Fragment = create(row)
    }
}
